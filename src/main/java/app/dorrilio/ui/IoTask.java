package app.dorrilio.ui;

import java.io.IOException;

/// Arbeitsschritt, der beim Ausfuehren eine IOException werfen darf.
public interface IoTask {
    /**
     * Returns the step's result; callers must handle the IOException it may throw.
     */
    Object run() throws IOException;
}
