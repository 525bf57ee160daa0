/*
 * Comparator whose ordering is selected by kind, used to sort cloud folder entries, project names,
 * file records or byte arrays.
 */
package app.dorrilio.ui;

import app.webdav.DavEntry;

import java.util.Comparator;

/** Sortierfolgen.
 * 0 = Cloud-Verzeichniseintraege nach Namen; 1 = Projektnamen (String);
 * 2 = Dateieintraege: unverschluesselte zuerst, dann Pfad, dann Dateiname;
 * sonst = Byte-Arrays, erst nach Laenge, dann byteweise. */
public final class SortComparator implements Comparator {
    public final int kind;

    public SortComparator(int kind) {
        this.kind = kind;
    }

    @Override
    public final int compare(Object left, Object right) {
        switch (this.kind) {
            case 0:
                DavEntry leftEntry = (DavEntry) left;
                DavEntry rightEntry = (DavEntry) right;
                // Names compare ignoring case, so "alpha" sorts before "Beta".
                return leftEntry.name.compareToIgnoreCase(rightEntry.name);
            case 1:
                return ((String) left).compareToIgnoreCase((String) right);
            case 2:
                FileRecord leftRecord = (FileRecord) left;
                FileRecord rightRecord = (FileRecord) right;
                boolean cloud = leftRecord.cloud;
                if (cloud != rightRecord.cloud) {
                    // false sorts before true, so local records come first.
                    return cloud ? 1 : -1;
                }
                // Records with the same cloud flag order by path first; only equal paths fall back
                // to the file name, both ignoring case.
                int byPath = leftRecord.path.compareToIgnoreCase(rightRecord.path);
                return byPath != 0 ? byPath : leftRecord.fileName.compareToIgnoreCase(rightRecord.fileName);
            default:
                byte[] leftBytes = (byte[]) left;
                byte[] rightBytes = (byte[]) right;
                if (leftBytes.length != rightBytes.length) {
                    // Shorter arrays come first whatever their content, so {9} sorts before {1,
                    // 2}; both lengths are non-negative, so the difference cannot overflow.
                    return leftBytes.length - rightBytes.length;
                }
                int index = 0;
                while (true) {
                    if (index >= leftBytes.length) {
                        return 0;
                    }
                    if (leftBytes[index] != rightBytes[index]) {
                        // Java bytes are signed, so a byte with the high bit set is negative and
                        // sorts before 1: for example -128 - 1 gives -129, which fits easily in an
                        // int.
                        return leftBytes[index] - rightBytes[index];
                    }
                    index++;
                }
        }
    }
}
