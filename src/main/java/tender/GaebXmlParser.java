/*
 * Turns GAEB XML SAX events into ArchiveItem objects appended to the sink's item list. Item,
 * BoQCtgy, Remark and AddText elements each start a new item, while currentCode builds the dotted
 * number from nested RNoPart attributes. Inside an item, one of three capture modes is active at a
 * time. Detail text is rebuilt as escaped HTML for longText, outline or label text is flattened
 * into shortText, and Qty or QU text goes into quantity. Items are appended when their element
 * closes; categories get numbers and texts but are never appended.
 */
package tender;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public final class GaebXmlParser extends DefaultHandler {

    public final BillOfQuantities sink;
    /**
     * Dotted number of the open Item/BoQCtgy chain; one part is added at each start and removed at
     * each end.
     */
    public String currentCode = "";
    public ArchiveItem currentItem;
    /**
     * An Item interrupted by an AddText, resumed when that AddText closes.
     */
    public ArchiveItem pendingItem;
    public String remarkTag;
    public String descTag;
    public String qtyTag;
    /**
     * Set once currentItem is in the list, so an Item end that follows an LblTx end does not add
     * the item twice.
     */
    public boolean itemAdded;
    /**
     * True between an image start and its end inside detail text, where the text is the image
     * payload.
     */
    public boolean inImage;
    public final StringBuilder descBuffer = new StringBuilder();
    public final StringBuilder textBuffer = new StringBuilder();

    public GaebXmlParser(BillOfQuantities sink) {
        this.sink = sink;
    }

    private static String escapeAttribute(String value) {
        return FileExtensions.escapeHtml(String.valueOf(value)).replace("\"", "&quot;");
    }

    @Override
    public final void characters(char[] ch, int start, int length) {
        if (descTag != null) {
            // Image text goes inside the src attribute, so it is trimmed and quote-escaped like an
            // attribute value.
            if (inImage) {
                descBuffer.append(escapeAttribute(new String(ch, start, length).trim()));
            } else {
                descBuffer.append(FileExtensions.escapeHtml(new String(ch, start, length)));
            }
        } else if (remarkTag != null || qtyTag != null) {
            textBuffer.append(ch, start, length);
        }
    }

    @Override
    public final void endElement(String namespaceURI, String localName, String qName) {
        ArrayList archiveItems = sink.items;
        String tag = localName != null && !localName.isEmpty() ? localName : qName;
        if (descTag != null) {
            if (tag.equals(descTag)) {
                if (currentItem != null) {
                    // Nested markup was written into descBuffer as it arrived, and the outer
                    // element itself was never written, so the buffer is the inner HTML.
                    currentItem.longText = descBuffer.toString().trim();
                }
                descTag = null;
            } else if (inImage) {
                // Closes both the src value opened in startElement and the img tag.
                descBuffer.append("\">");
                inImage = false;
            } else {
                descBuffer.append("</").append(tag).append('>');
            }
        } else {
            if (remarkTag != null) {
                if (tag.equals(remarkTag)) {
                    if (currentItem != null) {
                        // Runs of spaces and newlines become single spaces, so "Aushub\n   Boden"
                        // gives "Aushub Boden".
                        currentItem.shortText = textBuffer.toString().replaceAll("\\s+", " ").trim();
                    }
                    remarkTag = null;
                    // the end of LblTx also completes the current item
                    if (!tag.equals("LblTx")) {
                        return;
                    }
                } else {
                    // Without this, <p>Aushub</p><p>Boden</p> would read AushubBoden; other inner
                    // tags add nothing.
                    if (tag.equals("p") || tag.equals("br") || tag.equals("li")) {
                        textBuffer.append(' ');
                    }
                    return;
                }
            }
            // Structural handling runs for any end tag that does not close the open Qty or QU
            // element.
            if (qtyTag == null || !tag.equals(qtyTag)) {
                // add the completely parsed item; categories are not added here
                if (tag.equals("Item") || tag.equals("Remark") || tag.equals("AddText") || tag.equals("LblTx")) {
                    if (currentItem != null && !itemAdded) {
                        currentItem.displayNumber = currentItem.number;
                        archiveItems.add(currentItem);
                        itemAdded = true;
                    }
                    if (tag.equals("AddText") && pendingItem != null) {
                        currentItem = pendingItem;
                        // The resumed item may not be in the list yet, so the flag is taken from
                        // the list. If the item is missing, its own Item end appends it later.
                        itemAdded = archiveItems.contains(pendingItem);
                        pendingItem = null;
                    }
                }
                if (tag.equals("Item") || tag.equals("BoQCtgy")) {
                    // Drops the last part: 01.02.0010 becomes 01.02, and a code without a dot
                    // becomes empty.
                    int index = currentCode.lastIndexOf('.');
                    currentCode = currentCode.contains(".") ? currentCode.substring(0, index) : "";
                }
            } else {
                if (currentItem != null) {
                    // Qty is formatted with three decimals. QU is appended to the existing
                    // quantity with a space, and trim leaves just the unit when no quantity came
                    // first.
                    currentItem.quantity = (tag.equals("Qty")
                            ? FileExtensions.formatNumber(textBuffer.toString(), 3)
                            : (currentItem.quantity + " " + textBuffer.toString().trim()).trim());
                }
                qtyTag = null;
            }
        }
    }

    @Override
    public final void startElement(String namespaceURI, String localName, String qName, Attributes attributes) {
        String tag = localName != null && !localName.isEmpty() ? localName : qName;
        if (descTag != null) {
            // Writes an img tag with height, width and a src of data:Type;Encoding, then leaves
            // src open for the payload text that follows.
            if (tag.equalsIgnoreCase("image")) {
                inImage = true;
                descBuffer.append("<img height=\"" + escapeAttribute(attributes.getValue("height"))
                        + "\" width=\"" + escapeAttribute(attributes.getValue("width"))
                        + "\" src=\"data:" + escapeAttribute(attributes.getValue("Type"))
                        + ";" + escapeAttribute(attributes.getValue("Encoding")) + ","
                );
            } else {
                // Other nested elements are copied with their qualified names and escaped
                // attributes, so longText keeps the markup.
                descBuffer.append('<').append(tag);
                for (int i = 0; i < attributes.getLength(); i++) {
                    descBuffer.append(' ').append(attributes.getQName(i)).append("=\"");
                    descBuffer.append(FileExtensions.escapeHtml(attributes.getValue(i)).replace("\"", "&quot;")).append('"');
                }
                descBuffer.append('>');
            }
        } else {
            // Only the first BoQ ID in the document is kept.
            if (tag.equals("BoQ") && sink.boqId == null) {
                sink.boqId = attributes.getValue("ID");
            }
            // start a new item; an item followed by AddText is kept to be resumed afterwards
            if (tag.equals("Item") || tag.equals("BoQCtgy") || tag.equals("Remark") || tag.equals("AddText")) {
                // Only an item whose type is 21 is parked, so a Remark or category followed by
                // AddText is simply replaced.
                if (tag.equals("AddText") && currentItem != null && currentItem.type.equals("21")) {
                    pendingItem = currentItem;
                }
                currentItem = new ArchiveItem();
                itemAdded = false;
                // AddText items keep whatever type a new ArchiveItem has.
                currentItem.id = attributes.getValue("ID");
                if (tag.equals("Item")) {
                    currentItem.type = "21";
                } else if (tag.equals("BoQCtgy")) {
                    currentItem.type = "11";
                } else if (tag.equals("Remark")) {
                    currentItem.type = "20";
                }
            }
            if (tag.equals("Item") || tag.equals("BoQCtgy")) {
                // currentItem was just created for this tag, so the number lands on the new Item
                // or category.
                currentCode = FileExtensions.appendNumberPart(currentCode, attributes.getValue("RNoPart"));
                currentItem.number = currentCode;
            }
            // Starting a capture mode clears its buffer. Remark and quantity modes share
            // textBuffer, so their elements must not overlap.
            if (tag.equals("DetailTxt") || tag.equals("DetailAddText")) {
                descTag = tag;
                descBuffer.setLength(0);
            } else if (tag.equals("OutlineText") || tag.equals("OutlineAddText") || tag.equals("LblTx")) {
                remarkTag = tag;
                textBuffer.setLength(0);
            } else if (tag.equals("Qty") || tag.equals("QU")) {
                qtyTag = tag;
                textBuffer.setLength(0);
            }
        }
    }
}
