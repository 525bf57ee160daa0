/*
 * Runnable that sets a shared AtomicBoolean to true when run; every kind has the same effect.
 */
package app.dorrilio.ui;

import java.util.concurrent.atomic.AtomicBoolean;

public final class FlagSetter implements Runnable {

	public final AtomicBoolean flag;

	public final int kind;

	public FlagSetter(AtomicBoolean flag, int kind) {
		this.kind = kind;
		this.flag = flag;
	}

	@Override
	public final void run() {
		switch (kind) {
			case 0: {
				flag.set(true);
				break;
			}
			default: {
				flag.set(true);
				break;
			}
		}
	}
}
