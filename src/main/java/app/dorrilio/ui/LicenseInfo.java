/*
 * Holds a license status code, a timestamp and the whole days left until that timestamp; status 4
 * or 5 counts as locked.
 */
package app.dorrilio.ui;

public final class LicenseInfo {

	public final int status;
	public final long installTime;
	public final int daysLeft;

	public LicenseInfo(int n, long installTime, long now) {
		this.status = n;
		this.installTime = installTime;
		// Whole days remaining, rounded up and never negative.
		this.daysLeft = (int) Math.max(0L, (installTime - now + 86399999L) / 86400000L);
	}

	public final boolean isLocked() {
		int status = this.status;
		if (status == 4) {
			return true;
		}
		return status == 5;
	}
}
