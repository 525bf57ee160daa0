/*
 * Loads a bill of quantities from GAEB XML into a flat item list plus the BoQ ID. It does this
 * either by a full SAX parse through GaebXmlParser or by a quick regex scan of the start of the
 * file.
 */
package tender;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

public final class BillOfQuantities {

    /**
     * Captures the ID only when it is the first attribute of a BoQ element and is in double
     * quotes, e.g. <BoQ ID="X1"> gives X1.
     */
    public static final Pattern BOQ_ID_PATTERN = Pattern.compile("<BoQ\\s+ID=\"([^\"]+)\"");

    /**
     * Filled by GaebXmlParser during parse and never cleared, so parsing twice into one instance
     * appends.
     */
    public final ArrayList items = new ArrayList();
    public String boqId = null;

    /** Reads a GAEB XML file into items and boqId and returns the items. */
    public ArrayList parse(InputStream in) throws IOException {
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            factory.newSAXParser().parse(in, new GaebXmlParser(this));
        } catch (ParserConfigurationException | SAXException e) {
            // Parser setup errors and XML errors both surface as IOException, so callers handle
            // one exception type.
            throw new IOException("Ungültige GAEB-XML-Datei: " + e.getMessage(), e);
        }
        return items;
    }

    /** Reads up to the first 16 KiB of the stream and extracts the BoQ ID from it, or returns null. */
    public static String readBoqId(InputStream in) {
        try {
            byte[] buffer = new byte[16384];
            int nRead = 0;
            while (nRead < buffer.length) {
                int count = in.read(buffer, nRead, buffer.length - nRead);
                // Stops at end of stream, and also on a zero-length read, keeping whatever was
                // read so far.
                if (count <= 0) {
                    break;
                }
                nRead += count;
            }
            Matcher matcher = BOQ_ID_PATTERN.matcher(new String(buffer, 0, nRead, StandardCharsets.UTF_8));
            return matcher.find() ? matcher.group(1) : null;
        } catch (IOException ignored) {
        }
        return null;
    }
}
