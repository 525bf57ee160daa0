/*
 * A plain holder with public mutable fields; both stay null until the loader sets them.
 */
package app.dorrilio.ui;

import java.util.ArrayList;

/**
 * A document as ImportHelper.loadDocument reads it: its items, and the message shown with them
 * (such as missing prices), or null.
 */
public final class LoadedDocument {
    public ArrayList items;
    public String errorMessage;
}
