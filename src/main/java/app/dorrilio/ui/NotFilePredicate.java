/*
 * Accepts any File that is not a regular file, including directories and missing paths.
 */
package app.dorrilio.ui;

import java.io.File;
import java.util.function.Predicate;

public final class NotFilePredicate implements Predicate {

	@Override
	public final boolean test(final Object file) {
		File candidate = (File) file;
		return !candidate.isFile();
	}
}
