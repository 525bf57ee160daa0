/*
 * Mutable pair of an untyped item list and a label.
 */
package app.dorrilio.ui;

import java.util.ArrayList;

public final class ItemList {

    public final ArrayList items = new ArrayList();
    public String label;
}
