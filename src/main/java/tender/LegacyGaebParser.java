/*
 * Reads an older tender XML format with German tag names into ArchiveItem objects, matching names
 * after lowercasing. Group, item and remark elements push a new item and its dotted number onto
 * two parallel stacks and append the item to boq.items at once. The list is therefore in document
 * order, with parents before children. Fields are filled later through the item on top of the
 * stack. Long-text elements rebuild their markup as escaped HTML, single-value elements collect
 * plain text, and a currency element sets the suffix for prices read after it.
 */
package tender;

import java.util.ArrayDeque;
import java.util.Locale;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public final class LegacyGaebParser extends DefaultHandler {

    public final BillOfQuantities boq;
    /**
     * Pushed and popped together with numberStack, one entry per open group, item or remark
     * element.
     */
    public final ArrayDeque itemStack = new ArrayDeque();
    public final ArrayDeque numberStack = new ArrayDeque();
    public final StringBuilder textBuffer = new StringBuilder();
    public final StringBuilder descBuffer = new StringBuilder();

    /**
     * Open single-value element; while it is set, nested start tags are ignored.
     */
    public String collectingTag;
    /**
     * Open long-text element; it takes precedence over every other handling until it closes.
     */
    public String textTag;
    /**
     * Stays empty until a currency element is read, so earlier prices are formatted with an empty
     * currency.
     */
    public String currency = "";

    public LegacyGaebParser(BillOfQuantities boq) {
        this.boq = boq;
    }

    public static boolean isGroupTag(String tag) {
        return (tag.equals("lg") || tag.equals("ulg") || tag.equals("hg") || tag.equals("og") || tag.equals("leistungsgruppe")
                || tag.equals("unterleistungsgruppe") || tag.equals("obergruppe") || tag.equals("hauptgruppe") || tag.equals("grundtext"));
    }

    public static boolean isRemarkTag(String tag) {
        return (tag.contains("vorbemerk") || tag.contains("hinweis") || tag.contains("bemerkung") || tag.equals("vertragsbestimmungen"));
    }

    public static boolean isItemTag(String tag) {
        return (tag.equals("position") || tag.equals("pos") || tag.equals("folgeposition"));
    }

    public static boolean isDetailTag(String tag) {
        return (tag.equals("stichwort") || tag.equals("kurztext") || tag.equals("kt") || tag.equals("ueberschrift")
                || tag.equals("überschrift") || tag.equals("bezeichnung") || tag.equals("lgbez") || tag.equals("ulgbez")
                || tag.equals("titel") || tag.equals("lgtext") || tag.equals("ulgtext"));
    }

    @Override
    public final void characters(char[] ch, int start, int length) {
        if (textTag != null) {
            descBuffer.append(FileExtensions.escapeHtml(new String(ch, start, length)));
        } else if (collectingTag != null) {
            textBuffer.append(ch, start, length);
        }
    }

    @Override
    public final void endElement(String namespaceURI, String localName, String qName) {
        // Locale.ROOT keeps the lowercasing independent of the default locale.
        String tag = (localName != null && !localName.isEmpty() ? localName : qName).toLowerCase(Locale.ROOT);
        if (textTag != null) {
            if (tag.equals(textTag)) {
                ArchiveItem current = (ArchiveItem) itemStack.peek();
                if (current != null) {
                    current.longText = descBuffer.toString().trim();
                }
                textTag = null;
            } else {
                // Closing tags of nested markup are copied; the long-text element's own tags are
                // not.
                descBuffer.append("</").append(tag).append('>');
            }
            return;
        }
        if (collectingTag != null) {
            if (tag.equals(collectingTag)) {
                // Whitespace runs collapse to one space before the value is used.
                String value = textBuffer.toString().replaceAll("\\s+", " ").trim();
                collectingTag = null;
                if (tag.equals("waehrung") || tag.equals("währung") || tag.equals("currency")) {
                    // EUR in any letter case becomes the euro sign; other codes are kept as
                    // written.
                    currency = value.equalsIgnoreCase("EUR") ? "€" : value;
                } else {
                    ArchiveItem current = (ArchiveItem) itemStack.peek();
                    if (current != null) {
                        if (isDetailTag(tag)) {
                            // Only the first detail element fills shortText, so a later title or
                            // keyword does not overwrite it.
                            if (current.shortText.isEmpty()) {
                                current.shortText = value;
                            }
                        } else if (tag.equals("menge")) {
                            // The formatted amount goes before any text already present. A unit
                            // read before menge therefore still ends up after the amount.
                            current.quantity = FileExtensions.formatNumber(value, 3) + (current.quantity.isEmpty() ? "" : " " + current.quantity);
                        } else if (tag.equals("eh") || tag.equals("einheit") || tag.equals("me")) {
                            current.quantity = (current.quantity + " " + value).trim();
                        } else if (tag.equals("ep") || tag.equals("einheitspreis") || tag.equals("preis")) {
                            // The first unit price wins; later ones are ignored.
                            if (current.unitPrice.isEmpty()) {
                                current.unitPrice = FileExtensions.formatPrice(value, currency);
                            }
                        } else if (current.totalPrice.isEmpty()) {
                            current.totalPrice = FileExtensions.formatPrice(value, currency);
                        }
                    }
                }
            }
        } else if (isGroupTag(tag) || isItemTag(tag) || isRemarkTag(tag)) {
            // The isEmpty checks keep unmatched end tags from making ArrayDeque.pop throw
            // NoSuchElementException.
            if (!itemStack.isEmpty()) {
                itemStack.pop();
            }
            if (!numberStack.isEmpty()) {
                numberStack.pop();
            }
        }
    }

    @Override
    public final void startElement(String namespaceURI, String localName, String qName, Attributes attributes) {
        String tag = (localName != null && !localName.isEmpty() ? localName : qName).toLowerCase(Locale.ROOT);
        if (textTag != null) {
            descBuffer.append('<').append(tag);
            for (int i = 0; i < attributes.getLength(); i++) {
                descBuffer.append(' ').append(attributes.getQName(i)).append("=\"");
                descBuffer.append(FileExtensions.escapeHtml(attributes.getValue(i)).replace("\"", "&quot;")).append('"');
            }
            descBuffer.append('>');
            return;
        }
        if (collectingTag != null) {
            return;
        }
        // The currency element is recognized anywhere, even outside any group.
        if (tag.equals("waehrung") || tag.equals("währung") || tag.equals("currency")) {
            collectingTag = tag;
            textBuffer.setLength(0);
        } else if (isGroupTag(tag) || isItemTag(tag) || isRemarkTag(tag)) {
            // The number attribute is looked up as nr, then Nr, then nummer.
            String nr = attributes.getValue("nr");
            if (nr == null) {
                nr = attributes.getValue("Nr");
            }
            if (nr == null) {
                nr = attributes.getValue("nummer");
            }
            String parentNr = numberStack.isEmpty() ? "" : (String) numberStack.peek();
            if (nr != null && !nr.isEmpty()) {
                if (!parentNr.isEmpty()) {
                    // Examples: group nr 02 under 01 gives 01.02; item nr A under 01.02 gives
                    // 01.02A; item nr 0010 under 01.02 gives 01.02.0010.
                    nr = ((isItemTag(tag) && nr.length() <= 1) ? parentNr.concat(nr) : parentNr + "." + nr);
                }
                parentNr = nr;
            }
            // With no nr, the parent's number is pushed unchanged, so children still build on it.
            numberStack.push(parentNr);
            ArchiveItem item = new ArchiveItem();
            item.type = isItemTag(tag) ? "21" : (isRemarkTag(tag) ? "20" : "11");
            // Remarks show no number but still pass theirs on to nested elements.
            item.number = (isRemarkTag(tag) ? "" : parentNr);
            item.displayNumber = item.number;
            itemStack.push(item);
            boq.items.add(item);
        } else if (!itemStack.isEmpty()) {
            if (tag.equals("langtext") || tag.equals("lt") || tag.equals("beschreibung") || tag.equals("text") || tag.equals("ausschreibungstext")) {
                textTag = tag;
                descBuffer.setLength(0);
            } else if (isDetailTag(tag) || tag.equals("menge") || tag.equals("eh") || tag.equals("einheit") || tag.equals("me")
                    || tag.equals("ep") || tag.equals("einheitspreis") || tag.equals("preis") || tag.equals("gp")
                    || tag.equals("positionspreis") || tag.equals("gesamtpreis")) {
                collectingTag = tag;
                textBuffer.setLength(0);
            }
        }
    }
}
