package app.dorrilio.ui;

import app.webdav.DavEntry;

import java.util.Comparator;

/** Sortierfolgen.
 * 0 = Cloud-Verzeichniseintraege nach Namen; 1 = Projektnamen (String);
 * 2 = Dateieintraege: unverschluesselte zuerst, dann Pfad, dann Dateiname;
 * sonst = Byte-Arrays, erst nach Laenge, dann byteweise. */
public final class SortComparator implements Comparator {
    public final int kind;

    public SortComparator(int i) {
        this.kind = i;
    }

    @Override
    public final int compare(Object obj, Object obj2) {
        switch (this.kind) {
            case 0:
                DavEntry davEntry = (DavEntry) obj;
                DavEntry davEntry2 = (DavEntry) obj2;
                return davEntry.name.compareToIgnoreCase(davEntry2.name);
            case 1:
                return ((String) obj).compareToIgnoreCase((String) obj2);
            case 2:
                FileRecord fileRecord = (FileRecord) obj;
                FileRecord fileRecord2 = (FileRecord) obj2;
                boolean encrypted = fileRecord.encrypted;
                if (encrypted != fileRecord2.encrypted) {
                    // false sorts before true, so unencrypted records come first.
                    return encrypted ? 1 : -1;
                }
                // Path and file name are both compared ignoring case, and the file name only
                // breaks ties on the path.
                int compareToIgnoreCase2 = fileRecord.path.compareToIgnoreCase(fileRecord2.path);
                return compareToIgnoreCase2 != 0 ? compareToIgnoreCase2 : fileRecord.fileName.compareToIgnoreCase(fileRecord2.fileName);
            default:
                byte[] bArr = (byte[]) obj;
                byte[] bArr2 = (byte[]) obj2;
                // Shorter arrays come first whatever their content. A length difference cannot
                // overflow.
                if (bArr.length != bArr2.length) {
                    return bArr.length - bArr2.length;
                }
                int index = 0;
                while (true) {
                    if (index >= bArr.length) {
                        return 0;
                    }
                    if (bArr[index] != bArr2[index]) {
                        // Bytes are signed, so 0x80 (-128) sorts before 0x01. The difference stays
                        // within -255 to 255.
                        return bArr[index] - bArr2[index];
                    }
                    index++;
                }
        }
    }
}
