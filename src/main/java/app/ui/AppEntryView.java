/*
 * Subclass of PagedView built from the given JSON data and base page, always passing 0 as the
 * third constructor argument.
 */
package app.ui;

import app.data.JsonData;
import app.pager2.PagedView;
import com.quaridor.ccmd.ui.UiElement;

public class AppEntryView extends PagedView {
    public AppEntryView(JsonData jsonData, UiElement basePage) {
        super(jsonData, basePage, 0);
    }
}
