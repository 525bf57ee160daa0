/*
 * Collects a shared-string table into the given list, one entry per si element. The list index
 * therefore equals the string index that cells refer to.
 */
package tender;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public final class SharedStringsHandler extends DefaultHandler {

    public final ArrayList strings;
    public final StringBuilder textBuffer = new StringBuilder();
    public boolean inText;

    public SharedStringsHandler(ArrayList strings) {
        this.strings = strings;
    }

    @Override
    public final void characters(char[] ch, int start, int length) {
        if (inText) {
            textBuffer.append(ch, start, length);
        }
    }

    @Override
    public final void endElement(String namespaceURI, String localName, String qName) {
        // Assumes the parser always reports a non-null localName.
        String tag = localName.isEmpty() ? qName : localName;
        if (tag.equals("t")) {
            inText = false;
        }
        if (tag.equals("si")) {
            // Text of every t element inside one si is joined, so entries made of several runs
            // become one string.
            strings.add(textBuffer.toString());
        }
    }

    @Override
    public final void startElement(String namespaceURI, String localName, String qName, Attributes attributes) {
        String tag = localName.isEmpty() ? qName : localName;
        if (tag.equals("si")) {
            textBuffer.setLength(0);
        }
        // Any other start tag turns collection off, so only text directly inside t elements is
        // kept.
        inText = tag.equals("t");
    }
}
