package app.dorrilio.ui;

import java.util.ArrayList;

/**
 * Holds search results plus an error message.
 */
public final class SearchState2 {
    public ArrayList items;
    public String errorMessage;
}
