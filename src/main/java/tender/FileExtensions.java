/*
 * Turns bill-of-quantities files into lists of ArchiveItem. readFixedWidth and readTagged parse
 * GAEB text directly, while readCsv and readXlsxSheets yield String[] rows that parseSheetRows
 * maps through header names. appendItems then copies prices from one list onto another by
 * normalised position number. Shared helpers give every reader the same German number and price
 * formats, HTML-escaped long text joined with <br>, and dotted numbers built by appendNumberPart.
 */
package tender;

import android.text.TextUtils;

import app.dorrilio.ui.SearchUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

/**
 * File names, number formats and the readers for GAEB 90, GAEB 2000 and spreadsheets.
 */
public abstract class FileExtensions {

    /** A GAEB 2000 line: "#begin[Name]", "#end[Name]" or "[Name]value[end]". */
    public static final Pattern TAG_PATTERN = Pattern.compile("(#begin|#end)?\\[(\\w+)\\](.*?)(?:\\[end\\])?");

    /** Header cells (lower case, letters only) of number, short text, quantity, unit, unit price and total price. */
    public static final String[] SHEET_HEADERS = {"oz|ordnungszahl|pos|posnr|position|nr|nummer",
            "kurztext|text|bezeichnung|leistung", "menge", "einheit|eh|me", "ep|einheitspreis|preis",
            "gp|gesamtpreis|positionspreis"};

    /** Escapes &amp;, &lt;, &gt; and quotes; other characters stay literal. */
    public static String escapeHtml(String text) {
        return TextUtils.htmlEncode(text);
    }

    /** UTF-8 without BOM when the bytes are valid UTF-8, otherwise windows-1252. */
    public static String decodeText(byte[] data) {
        try {
            // newDecoder reports malformed input instead of replacing it, which is what sends
            // invalid bytes to the catch; a leading BOM survives decoding and is cut off here.
            String text = StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(data)).toString();
            return text.startsWith("\uFEFF") ? text.substring(1) : text;
        } catch (CharacterCodingException e) {
            // Fallback for bytes that are not valid UTF-8, such as a lone 0xE4 for 'ä' in a legacy
            // file.
            return new String(data, Charset.forName("windows-1252"));
        }
    }

    /** Formats a decimal (point, or comma with dots as grouping) with German grouping; other text comes back trimmed. */
    public static String formatNumber(String value, int scale) {
        String text = value.trim();
        try {
            // "1.234,5" has a comma, so the dots go and the comma becomes a point, and 1234.5
            // prints as "1.234,50" at scale 2. "1.5" has no comma and reads as 1.5, giving "1,50",
            // while "abc" fails to parse and returns "abc".
            return String.format(Locale.GERMANY, "%,." + scale + "f",
                    Double.parseDouble(text.contains(",") ? text.replace(".", "").replace(',', '.') : text));
        } catch (NumberFormatException e) {
            return text;
        }
    }

    public static String formatPrice(String value, String currency) {
        // Blank input gives "", so no lone currency sign appears; otherwise the currency follows
        // without a space, e.g. "12.5" and "€" give "12,50€".
        return value.trim().isEmpty() ? "" : formatNumber(value, 2) + currency;
    }

    /** Reads back a formatted price such as "1.234,56€"; null when there is none. */
    public static Double parsePrice(String price) {
        try {
            // "1.234,56€" keeps only "1234,56", which parses as 1234.56; a blank price leaves "",
            // which fails to parse and yields null.
            return Double.valueOf(price.replaceAll("[^0-9,-]", "").replace(',', '.'));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Adds one level to a dotted position number. */
    public static String appendNumberPart(String current, String part) {
        String text = part == null ? "" : part.trim();
        // "01" and "0010" give "01.0010"; an empty current returns the part alone, and a null part
        // counts as "".
        return current.isEmpty() ? text : current + "." + text;
    }

    /** Lower-case extension of the last path segment, or "". */
    public static String normalizedExtension(String name) {
        // For "dir/Test.X83" the last segment is "Test.X83" and the result is "x83"; a name
        // without a dot gives "".
        String last = name.substring(name.lastIndexOf('/') + 1);
        int dot = last.lastIndexOf('.');
        return dot < 0 ? "" : last.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    /** The format family: "x", "d" or "p" for GAEB, "onlv" for ÖNORM, else the extension. */
    public static String extensionOf(String name) {
        String ext = normalizedExtension(name);
        // "x83" becomes "x", "onlb" becomes "onlv", and anything else, such as "csv", is returned
        // unchanged.
        return ext.matches("[dxp]8\\d") ? ext.substring(0, 1) : (ext.equals("onlb") ? "onlv" : ext);
    }

    public static boolean isLvFile(String name) {
        String ext = normalizedExtension(name);
        return SearchUtils.lvExtensions.contains(ext) || SearchUtils.spreadsheetExtensions.contains(ext);
    }

    /** GAEB files that carry their prices. */
    public static boolean isCoverFile(String name) {
        String ext = normalizedExtension(name);
        // The second digit must be 0, 2 or 4 to 9, so "x84" qualifies while "x83" and "x81" do
        // not, and only when lvExtensions lists the extension.
        return SearchUtils.lvExtensions.contains(ext) && ext.matches("[dxp]8[024-9]");
    }

    private static String field(String line, int from, int to) {
        // Columns past the end of a short line read as "", and a field cut by the line end is
        // trimmed, so short records never throw.
        return from < line.length() ? line.substring(from, Math.min(to, line.length())).trim() : "";
    }

    /**
     * Reads GAEB 90 (D8x): one record a line, its type in columns 1-2 (the record number in 75-80 is
     * not read). 08 currency code in 3-5; 11 category, its whole OZ in 3-11 (e.g. "0102" below "01");
     * 12 category label in 3-74; 20 remark, heading in 3-74; 21 item: OZ in 3-11, quantity in 24-34
     * (3 implied decimals) and unit in 35-38, unit price in 40-50 and total in 52-63 (2 implied
     * decimals, blank without prices); 25 short text and 26 long text lines in 3-74. The dotted number
     * is the category's number plus the rest of the OZ, as in the XML files.
     */
    public static ArrayList readFixedWidth(InputStream in) throws IOException {
        ArrayList items = new ArrayList();
        // Open categories, innermost on top, each keyed by its raw OZ so that later OZs can be
        // matched against it by prefix.
        ArrayDeque<PendingItem> groups = new ArrayDeque<>();
        ArchiveItem item = null;
        String currency = "";
        // item is the entry of the last 11, 20 or 21 record; the text records 12, 20, 25 and 26
        // attach to it.
        for (String line : FormatUtils.readLines(in)) {
            String kind = field(line, 0, 2);
            String text = field(line, 2, 74);
            if (kind.equals("08")) {
                // "EUR" in any case becomes "€", and other codes are kept as text and appended to
                // the prices that follow.
                currency = field(line, 2, 5).equalsIgnoreCase("EUR") ? "€" : field(line, 2, 5);
            } else if (kind.equals("11") || kind.equals("20") || kind.equals("21")) {
                item = new ArchiveItem();
                item.type = kind;
                items.add(item);
            }
            if (kind.equals("11") || kind.equals("21")) {
                String oz = field(line, 2, 11);
                while (!groups.isEmpty() && !oz.startsWith(groups.peek().key)) groups.pop();
                // Categories whose OZ is not a prefix of this one were just closed. With open
                // categories "01" and "0102" (numbered "01.02"), item "01020010" becomes
                // "01.02.0010", and a later category "02" closes both and is numbered "02".
                item.number = groups.isEmpty() ? oz
                        : appendNumberPart(groups.peek().position.number, oz.substring(groups.peek().key.length()));
                item.displayNumber = item.number;
                if (kind.equals("11")) groups.push(new PendingItem(oz, item));
            }
            if (kind.equals("21")) {
                Matcher m = FormatUtils.ITEM_PATTERN.matcher(line);
                // The quantity is taken only when the first ITEM_PATTERN match starts at index 22;
                // group 1 gets three implied decimals and the trimmed group 2 follows after a
                // space.
                if (m.find() && m.start() == 22) item.quantity = (FormatUtils.formatScaled(m.group(1), 3) + " " + m.group(2).trim()).trim();
                // A blank or non-digit price field leaves the price "", which is how files without
                // prices read.
                if (field(line, 39, 50).matches("\\d+")) item.unitPrice = FormatUtils.formatScaled(field(line, 39, 50), 2) + currency;
                if (field(line, 51, 63).matches("\\d+")) item.totalPrice = FormatUtils.formatScaled(field(line, 51, 63), 2) + currency;
            } else if (item != null && (kind.equals("12") || kind.equals("20") || kind.equals("25"))) {
                item.shortText = (item.shortText + " " + text).trim();
            } else if (item != null && kind.equals("26")) {
                // Each 26 line is escaped before joining with <br>, so longText is HTML and
                // characters such as < in the source stay literal.
                item.longText += (item.longText.isEmpty() ? "" : "<br>") + escapeHtml(text);
            }
        }
        return items;
    }

    /**
     * Reads GAEB 2000 (P8x): blocks "#begin[Name]" ... "#end[Name]" and values "[Name]value[end]", one a
     * line. LVBereich (category), Vorbemerkung (remark) and Position (item) blocks start entries; OZ is
     * the entry's own number part below its enclosing block. Kurztext/Bezeichnung/Titel, Langtext (a value or a
     * block of text lines), Menge, ME/Einheit, EP and GP/GB fill the innermost entry; Waehrung sets the currency.
     */
    public static ArrayList readTagged(InputStream in) throws IOException {
        ArrayList items = new ArrayList();
        // Each pending entry's key is the number of its enclosing block, taken when its #begin
        // line is read. A parent's OZ must therefore come before its nested blocks for numbers to
        // nest.
        ArrayDeque<PendingItem> open = new ArrayDeque<>();
        String currency = "";
        boolean inLongText = false;
        for (String line : FormatUtils.readLines(in)) {
            String text = line.trim();
            // Peeked before any push or pop, so on a #begin line top is the parent, and on other
            // lines it is the innermost open entry.
            PendingItem top = open.peek();
            // Inside a Langtext block every line, tags included, is text. The closing line falls
            // through, clears inLongText, and is then ignored as an #end that opens no entry.
            if (inLongText && !text.equals("#end[Langtext]")) {
                if (top != null) top.position.longText += (top.position.longText.isEmpty() ? "" : "<br>") + escapeHtml(text);
                continue;
            }
            inLongText = text.equals("#begin[Langtext]");
            // With matches(), the lazy value group plus the optional [end] strips a trailing
            // "[end]": both "[OZ]0010[end]" and "[OZ]0010" give name "OZ" and value "0010".
            // Non-tag lines are skipped.
            Matcher m = TAG_PATTERN.matcher(text);
            if (!m.matches()) continue;
            String name = m.group(2);
            String value = m.group(3).trim();
            String kind = name.equals("LVBereich") ? "11" : (name.equals("Vorbemerkung") ? "20" : (name.equals("Position") ? "21" : ""));
            if (!kind.isEmpty() && "#begin".equals(m.group(1))) {
                ArchiveItem item = new ArchiveItem();
                item.type = kind;
                items.add(item);
                open.push(new PendingItem(top == null ? "" : top.position.number, item));
            } else if (!kind.isEmpty()) {
                // Any #end of the three entry blocks pops the innermost entry whatever its name;
                // poll on an empty stack just returns null.
                open.poll();
            } else if (name.equals("Waehrung")) {
                currency = value.equalsIgnoreCase("EUR") ? "€" : value;
            } else if (top != null && m.group(1) == null) {
                ArchiveItem item = top.position;
                switch (name) {
                    case "OZ":
                        item.number = appendNumberPart(top.key, value);
                        item.displayNumber = item.number;
                        break;
                    case "Kurztext":
                    case "Bezeichnung":
                    case "Titel":
                        item.shortText = (item.shortText + " " + value).trim();
                        break;
                    case "Langtext":
                        item.longText += (item.longText.isEmpty() ? "" : "<br>") + escapeHtml(value);
                        break;
                    case "Menge":
                        // Menge goes in front of any unit already stored, so "[ME]m2" followed by
                        // "[Menge]1250" still gives "1.250,000 m2".
                        item.quantity = (formatNumber(value, 3) + " " + item.quantity).trim();
                        break;
                    case "ME":
                    case "Einheit":
                        item.quantity = (item.quantity + " " + value).trim();
                        break;
                    case "EP":
                        // The currency used is the one seen so far, so a Waehrung line after a
                        // price does not change that price.
                        item.unitPrice = formatPrice(value, currency);
                        break;
                    case "GP":
                    case "GB":
                        item.totalPrice = formatPrice(value, currency);
                        break;
                }
            }
        }
        return items;
    }

    /** Rows of cells, split at ';' (or ',' when the first line has no ';'); quotes around cells are removed. */
    public static ArrayList readCsv(InputStream in) throws IOException {
        String[] lines = FormatUtils.readLines(in);
        String separator = lines[0].contains(";") ? ";" : ",";
        ArrayList rows = new ArrayList();
        for (String line : lines) {
            // The lookahead splits only where an even number of quotes follows, that is outside
            // quoted cells: a;"b;c";d gives three cells. Limit -1 keeps trailing empty cells.
            String[] cells = line.split(separator + "(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)", -1);
            for (int i = 0; i < cells.length; i++) {
                // Strips one quote at each end and halves doubled quotes, so "say ""hi""" becomes
                // say "hi".
                cells[i] = cells[i].trim().replaceAll("^\"|\"$", "").replace("\"\"", "\"");
            }
            rows.add(cells);
        }
        return rows;
    }

    /** The rows of all worksheets of an xlsx file, one after the other. */
    public static ArrayList readXlsxSheets(InputStream in) throws IOException {
        ArrayList strings = new ArrayList();
        ArrayList sheets = new ArrayList();
        ArrayList rows = new ArrayList();
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            SAXParser parser = factory.newSAXParser();
            ZipInputStream zip = new ZipInputStream(in);
            byte[] buf = new byte[16384];
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                String name = entry.getName();
                // Every other zip entry is skipped unread.
                if (!name.equals("xl/sharedStrings.xml") && !name.matches("xl/worksheets/sheet\\d*\\.xml")) continue;
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                // Each entry is buffered in full, since sheets are parsed only after the loop.
                for (int n; (n = zip.read(buf)) > 0; ) data.write(buf, 0, n);
                // the sheets are parsed once all shared strings are known
                if (name.equals("xl/sharedStrings.xml")) {
                    parser.parse(new ByteArrayInputStream(data.toByteArray()), new SharedStringsHandler(strings));
                } else {
                    // Sheets keep zip entry order, and the rows of all of them go into one list.
                    sheets.add(data.toByteArray());
                }
            }
            for (Object sheet : sheets) {
                parser.parse(new ByteArrayInputStream((byte[]) sheet), new SheetRowHandler(strings, rows));
            }
        } catch (ParserConfigurationException | SAXException e) {
            // Parser setup and XML errors surface as IOException, so callers handle a single
            // exception type.
            throw new IOException(e.getMessage(), e);
        }
        return rows;
    }

    private static String cell(String[] row, int index) {
        // A missing column (-1), a short row or a null cell all read as "".
        return index >= 0 && index < row.length && row[index] != null ? row[index].trim() : "";
    }

    /** Items from the rows below the first row that names a number or short text column (see SHEET_HEADERS). */
    public static ArrayList parseSheetRows(List rows) {
        ArrayList items = new ArrayList();
        int[] columns = null;
        for (Object o : rows) {
            String[] row = (String[]) o;
            if (columns == null) {
                int[] found = {-1, -1, -1, -1, -1, -1};
                for (int i = 0; i < row.length; i++) {
                    for (int k = 0; k < found.length; k++) {
                        // Header cells are lower-cased and cut to letters before a whole-string
                        // match. "Pos.-Nr." becomes "posnr" and matches, while "Menge (m)" becomes
                        // "mengem" and does not; each column keeps the first matching cell.
                        if (found[k] < 0 && cell(row, i).toLowerCase(Locale.ROOT).replaceAll("[^a-zäöüß]", "").matches(SHEET_HEADERS[k])) {
                            found[k] = i;
                        }
                    }
                }
                // Rows before the header row are dropped; a row naming only quantity or price
                // columns does not count as the header.
                if (found[0] >= 0 || found[1] >= 0) columns = found;
                continue;
            }
            ArchiveItem item = new ArchiveItem();
            item.type = "21";
            item.number = cell(row, columns[0]);
            item.displayNumber = item.number;
            item.shortText = cell(row, columns[1]);
            // Rows with neither number nor short text are skipped.
            if (item.number.isEmpty() && item.shortText.isEmpty()) continue;
            item.quantity = (formatNumber(cell(row, columns[2]), 3) + " " + cell(row, columns[3])).trim();
            item.unitPrice = formatPrice(cell(row, columns[4]), "");
            item.totalPrice = formatPrice(cell(row, columns[5]), "");
            items.add(item);
        }
        return items;
    }

    /** Copies the prices of the entries onto the matching items of type "21"; returns how many were priced. */
    public static int appendItems(ArrayList items, List entries) {
        HashMap<String, ArchiveItem> prices = new HashMap<>();
        for (Object o : entries == null ? new ArrayList() : entries) {
            ArchiveItem entry = (ArchiveItem) o;
            // Entries with neither price are left out, and among entries with the same key the
            // first one wins.
            if (!entry.unitPrice.isEmpty() || !entry.totalPrice.isEmpty()) prices.putIfAbsent(numberKey(entry.number), entry);
        }
        int priced = 0;
        for (Object o : items) {
            ArchiveItem item = (ArchiveItem) o;
            ArchiveItem entry = prices.get(numberKey(item.number));
            // matchesItem also rejects an empty key, so items without a number are never priced.
            if (item.type.equals("21") && entry != null && matchesItem(item, entry)) {
                // Only non-empty entry prices overwrite, so an entry carrying just a total keeps
                // the item's unit price.
                if (!entry.unitPrice.isEmpty()) item.unitPrice = entry.unitPrice;
                if (!entry.totalPrice.isEmpty()) item.totalPrice = entry.totalPrice;
                priced++;
            }
        }
        return priced;
    }

    /** The same position: equal numbers once separators and leading zeros are left aside. */
    public static boolean matchesItem(ArchiveItem item, ArchiveItem entry) {
        String key = numberKey(item.number);
        return !key.isEmpty() && key.equals(numberKey(entry.number));
    }

    private static String numberKey(String number) {
        // A dot is prepended, then each separator run with its leading zeros becomes one dot.
        // "01.0010" gives ".1.10", the same as "1.10", and an all-zero part keeps one "0":
        // "01.0000" gives ".1.0".
        return number.trim().isEmpty() ? "" : ("." + number.trim()).replaceAll("[^0-9A-Za-z]+0*(?=[0-9A-Za-z])", ".");
    }
}
