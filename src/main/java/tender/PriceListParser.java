/*
 * Reads only prices from GAEB XML. Every Item element becomes an ArchiveItem with its ID and a
 * dotted number built from nested RNoPart attributes. Its UP and IT text become the unit and total
 * price, and the item is appended to boq.items when the Item closes. BoQCtgy elements only
 * contribute number parts and produce no item. A Cur element sets the currency suffix for all
 * prices read after it.
 */
package tender;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public final class PriceListParser extends DefaultHandler {

    public final BillOfQuantities boq;
    public ArchiveItem currentItem;
    public final StringBuilder valueBuffer = new StringBuilder();
    public String openTag;
    public String currentCode = "";
    /**
     * Stays empty until a Cur element is read, so earlier prices carry no suffix.
     */
    public String currency = "";

    public PriceListParser(BillOfQuantities boq) {
        this.boq = boq;
    }

    @Override
    public final void characters(char[] ch, int start, int length) {
        if (openTag != null) {
            valueBuffer.append(ch, start, length);
        }
    }

    @Override
    public final void endElement(String namespaceURI, String localName, String qName) {
        String tag = localName != null && !localName.isEmpty() ? localName : qName;
        if (openTag != null && tag.equals(openTag)) {
            // UP maps to the unit price, IT to the total price, Cur to the currency
            String value = valueBuffer.toString().trim();
            if (tag.equals("Cur")) {
                currency = value.equalsIgnoreCase("EUR") ? "€" : value;
            } else if (currentItem != null && !value.isEmpty()) {
                // Formats to two decimals via formatNumber and appends the currency directly;
                // after Cur EUR the suffix is the euro sign.
                value = FileExtensions.formatNumber(value, 2) + currency;
                if (tag.equals("UP")) {
                    currentItem.unitPrice = value;
                } else {
                    currentItem.totalPrice = value;
                }
            }
            openTag = null;
        }
        if (tag.equals("Item")) {
            // collect the finished item in document order
            if (currentItem != null) {
                boq.items.add(currentItem);
            }
            currentItem = null;
        }
        if (tag.equals("Item") || tag.equals("BoQCtgy")) {
            int index = currentCode.lastIndexOf('.');
            // Removes the last number part when an Item or BoQCtgy closes, e.g. 01.02.0010 becomes
            // 01.02.
            currentCode = currentCode.contains(".") ? currentCode.substring(0, index) : "";
        }
    }

    @Override
    public final void startElement(String namespaceURI, String localName, String qName, Attributes attributes) {
        String tag = localName != null && !localName.isEmpty() ? localName : qName;
        if (tag.equals("BoQ") && boq.boqId == null) {
            boq.boqId = attributes.getValue("ID");
        }
        if (tag.equals("Item") || tag.equals("BoQCtgy")) {
            currentCode = FileExtensions.appendNumberPart(currentCode, attributes.getValue("RNoPart"));
        }
        if (tag.equals("Item")) {
            currentItem = new ArchiveItem();
            currentItem.id = attributes.getValue("ID");
            currentItem.number = currentCode;
            currentItem.displayNumber = currentCode;
        } else if (tag.equals("UP") || tag.equals("IT") || tag.equals("Cur")) {
            openTag = tag;
            valueBuffer.setLength(0);
        }
    }
}
