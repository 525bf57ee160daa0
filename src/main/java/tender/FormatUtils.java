/*
 * Shared text helpers: a digit-sequence pattern, scaled number formatting in German style, and
 * splitting a whole stream into lines.
 */
package tender;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.regex.Pattern;

public abstract class FormatUtils {

    /** Matches an 11-digit number followed by up to four characters, framed by whitespace. */
    public static final Pattern ITEM_PATTERN = Pattern.compile("\\s([0-9]{11})(.{0,4})\\s");

    /** Divides the number by 10^scale and formats it with German grouping and scale decimals. */
    public static String formatScaled(String number, int scale) {
        // Example: ("1234567", 2) gives 12345.67, printed as 12.345,67. Input that is not a number
        // throws NumberFormatException.
        return String.format(Locale.GERMANY, "%,." + scale + "f", (Double.parseDouble(number.trim()) / Math.pow(10, scale)));
    }

    /** Reads all lines (CRLF/LF/CR) from a stream. */
    public static String[] readLines(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        int nRead;
        byte[] data = new byte[8192];
        while ((nRead = in.read(data)) > 0) {
            buffer.write(data, 0, nRead);
        }
        // CRLF is tried first, so it counts as one break. split drops trailing empty lines.
        return FileExtensions.decodeText(buffer.toByteArray()).split("\r\n|\n|\r");
    }
}
