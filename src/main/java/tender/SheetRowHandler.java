/*
 * Turns worksheet XML into a list of string arrays, one per row element. Each cell's column comes
 * from the letters of its r reference and its text from a v or t child. Cells typed s are looked
 * up in the shared-string list. Rows are cut after the last filled column, and skipped columns are
 * left as null.
 */
package tender;

import java.util.ArrayList;
import java.util.Arrays;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public final class SheetRowHandler extends DefaultHandler {

    public final ArrayList sharedStrings;
    public final ArrayList rows;
    public final StringBuilder valueBuffer = new StringBuilder();
    /**
     * Null outside a row; cells seen at that time are ignored.
     */
    public String[] rowCells;
    public String cellType;
    public int columnIndex;
    public int columnCount = 0;
    public boolean inValue;

    public SheetRowHandler(ArrayList sharedStrings, ArrayList rows) {
        this.sharedStrings = sharedStrings;
        this.rows = rows;
    }

    @Override
    public final void characters(char[] ch, int start, int length) {
        if (inValue) {
            valueBuffer.append(ch, start, length);
        }
    }

    @Override
    public final void endElement(String namespaceURI, String localName, String qName) {
        String tag = localName.isEmpty() ? qName : localName;
        if (tag.equals("v") || tag.equals("t")) {
            inValue = false;
        }
        // Cells without a reference, or beyond column 64, are dropped.
        if (tag.equals("c") && rowCells != null && columnIndex >= 0 && columnIndex < 64) {
            String value = valueBuffer.toString();
            if ("s".equals(cellType)) {
                try {
                    // A bad or out-of-range index leaves the raw index text as the cell value.
                    value = (String) sharedStrings.get(Integer.parseInt(value.trim()));
                } catch (RuntimeException ignored) {
                }
            }
            rowCells[columnIndex] = value;
            columnCount = Math.max(columnCount, columnIndex + 1);
        }
        if (tag.equals("row") && rowCells != null) {
            // The copy is trimmed to the highest column seen; a row with no stored cells gives an
            // empty array.
            rows.add(Arrays.copyOf(rowCells, columnCount));
            rowCells = null;
        }
    }

    @Override
    public final void startElement(String namespaceURI, String localName, String qName, Attributes attributes) {
        String tag = localName.isEmpty() ? qName : localName;
        if (tag.equals("row")) {
            rowCells = new String[64];
            columnCount = 0;
        } else if (tag.equals("c")) {
            columnIndex = -1;
            String reference = attributes.getValue("r");
            if (reference != null) {
                // column letters of the cell reference (A = 1, ..., Z = 26, AA = 27, ...)
                int column = 0;
                int index = 0;
                while (index < reference.length()) {
                    int code = reference.charAt(index);
                    if (code < 'A' || code > 'Z') {
                        break;
                    }
                    // Example: AB12 gives A=1, then 1*26+2=28, so column index 27; the digits end
                    // the loop.
                    column = (column * 26) + (code - 64);
                    index++;
                }
                columnIndex = column - 1;
            }
            cellType = attributes.getValue("t");
            valueBuffer.setLength(0);
        } else if (tag.equals("v") || tag.equals("t")) {
            inValue = true;
        }
    }
}
