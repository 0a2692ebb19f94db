/*
 * A PagedView built from JSON data and a page, always passing 1 as the third constructor argument.
 */
package app.ui;

import app.data.JsonData;
import app.pager2.PagedView;

import com.quaridor.ccmd.ui.UiElement;

public class ActionButton extends PagedView {

    public ActionButton(JsonData data, UiElement page) {
        super(data, page, 1);
    }
}
