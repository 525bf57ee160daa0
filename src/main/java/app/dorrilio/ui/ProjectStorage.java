/*
 * Keeps the list of opened files in one text file in app-private storage, with each FileRecord
 * serialized and the records joined by a single separator character. Loading refreshes each cloud
 * record's offline flag from the cache and drops local records whose absolute path no longer
 * exists. Read and write errors are swallowed, which gives an empty or partial list on load and a
 * silently skipped save.
 */
package app.dorrilio.ui;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public abstract class ProjectStorage {
    // Entries in projektliste.txt are separated by the record separator character.
    public static final String SEPARATOR = String.valueOf((char) 0x1E);

    public static ArrayList<FileRecord> loadProjects(Context context) {
        ArrayList<FileRecord> result = new ArrayList<>();
        File file = new File(context.getFilesDir(), "projektliste.txt");
        if (!file.exists()) return result;
        try (InputStream stream = new FileInputStream(file)) {
            // A read count of -1 is clamped to 0, so the text is then empty and the method returns
            // an empty list.
            byte[] data = new byte[(int) file.length()];
            int count = stream.read(data);
            String text = new String(data, 0, Math.max(count, 0), StandardCharsets.UTF_8);
            if (text.isEmpty()) return result;

            // The -1 limit keeps empty trailing chunks; those chunks, and any other chunk that
            // parses to null, are skipped.
            for (String chunk : text.split(SEPARATOR, -1)) {
                FileRecord record = FileRecord.parse(chunk);
                if (record == null) continue;
                // Cloud records take their offline state from the cache. Local records with an
                // absolute path are dropped when that file no longer exists.
                if (record.cloud) {
                    record.storedOffline = CloudCache.isCached(context, record.title);
                } else if (record.title.startsWith("/") && !new File(record.title).exists()) {
                    continue;
                }
                result.add(record);
            }
        } catch (IOException ignored) {
        }
        return result;
    }

    public static void saveProjects(Context context, List<FileRecord> projects) {
        StringBuilder data = new StringBuilder();
        for (FileRecord record : projects) {
            // Separators go only between records, so an empty list writes an empty file, which
            // loadProjects reads back as an empty list.
            if (data.length() > 0) data.append(SEPARATOR);
            data.append(record.serialize());
        }
        try (OutputStream stream = new FileOutputStream(
                new File(context.getFilesDir(), "projektliste.txt"))) {
            stream.write(data.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException ignored) {
        }
    }
}
