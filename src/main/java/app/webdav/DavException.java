/*
 * IOException carrying a numeric error code, the HTTP status (0 where none applies) and a detail
 * stored as empty when null; all three appear in the message.
 */
package app.webdav;

import java.io.IOException;

public final class DavException extends IOException {
    public final int errorCode;
    public final String detail;
    public final int httpStatus;

    public DavException(int errorCode, int httpStatus, String detail, Exception cause) {
        super("WebDAV error " + errorCode + " (HTTP " + httpStatus + "): " + detail, cause);
        this.errorCode = errorCode;
        this.httpStatus = httpStatus;
        this.detail = detail == null ? "" : detail;
    }
}
