/*
 * Builds pages from JSON element descriptions through UiElement.createElement and renders them
 * into a FrameLayout inside a CcmdActivity. Each test drives the resulting views by typing,
 * clicking, using dialogs or scrolling. It then checks element values, cached state and view
 * properties. The setup in startActivity runs only the application steps the widgets need, because
 * the real start stops early. After every interaction, idle drains the main looper so that posted
 * work has run before the assertions.
 */
package com.quaridor.ccmd.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.data.DataManager;
import app.data.JsonData;
import app.format.DimensionValue;
import app.format.FormatSource;
import app.ui.CircleProgressView;
import app.ui.FontLoader;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import com.quaridor.ccmd.data.content.StartHost;

/** Widget elements built as a page's element tree and rendered in CcmdActivity. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class WidgetElementsTest {
    /**
     * The date test replaces this with a fully set-up activity, because its dialog needs one.
     */
    private CcmdActivity activity;
    /**
     * Each call to show replaces this, so layOut and later addView calls act on the most recent
     * page.
     */
    private ViewGroup host;

    @Before
    public void startActivity() {
        // CcmdApplication.onCreate stops on a hidden string (see StartHost); of its steps, these
        // are the ones the widgets rest on.
        android.app.Application app = RuntimeEnvironment.getApplication();
        StartHost.initDataManager();
        DimensionValue.setDisplayMetrics(app.getResources().getDisplayMetrics());
        FontLoader.loadFonts(app);
        // CcmdActivity.onCreate stops on a hidden string too (BaseActivity -> DataLoader reads
        // assets by hidden names), so the page is built in the activity as Android hands it over.
        activity = Robolectric.buildActivity(CcmdActivity.class).get();
    }

    /**
     * Wraps the given child JSON in a vertical container named "page" and renders it with
     * isFirstTimePageLoad set. It places the result in a new host and drains the looper, so the
     * elements can be found and their views are populated when the call returns.
     */
    private UiElement show(String children) {
        UiElement page = UiElement.createElement(new JsonData("{\"type\":\"ContainerVertical\",\"name\":\"page\",\"children\":[" + children + "]}"), null);
        host = new android.widget.FrameLayout(activity);
        host.addView(page.render(activity, new JsonData("{\"isFirstTimePageLoad\":true}")));
        idle();
        return page;
    }

    /**
     * Runs every task queued on the main looper; handlers and text watchers post their work there.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void typingUpdatesTheValueAndRunsTheChangeActions() {
        // The InputText's changeActions hold a Set command that writes "changed" into the Label
        // named echo, so a single edit can be checked both on the field and on a second element.
        UiElement page = show("{\"type\":\"InputText\",\"name\":\"email\",\"changeActions\":[{\"cmd\":\"Set\",\"target\":\"echo\",\"property\":\"value\",\"value\":\"changed\"}]},"
                + "{\"type\":\"Label\",\"name\":\"echo\",\"value\":\"before\"}");
        UiElement input = page.findElement("email", null);
        EditText field = (EditText) input.getViewHolder().getView();
        field.requestFocus();
        field.setText("a@b.co");
        idle();

        // Typing updates both the element's value and its "value" node, and it also fires the
        // change action on echo.
        assertEquals("a@b.co", input.getValue());
        assertEquals("a@b.co", input.getNodeValue("value"));
        assertEquals("changed", page.findElement("echo", null).getNodeValue("value"));
    }

    @Test
    public void pickingADateWritesItInTheFieldsPattern() throws Exception {
        // The date dialog is a fragment, so this page is shown in a created CcmdActivity, behind
        // CcmdApplication.onCreate's hidden-string stop (see StartHost).
        StartHost.startApplication(null);
        activity = Robolectric.buildActivity(CcmdActivity.class).setup().get();
        // The DatePicker's "format" names an entry in FormatSource, whose pattern decides how the
        // picked date is written.
        FormatSource.load(new JsonData("{\"ShortDate\":{\"pattern\":\"MM/dd/yyyy\",\"type\":\"Date\"}}"));
        UiElement page = show("{\"type\":\"DatePicker\",\"name\":\"birthday\",\"format\":\"ShortDate\"}");
        EditText field = (EditText) page.findElement("birthday", null).getViewHolder().getView();
        field.performClick();
        idle();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, so 2 is March and the MM/dd/yyyy pattern gives
        // 03/05/2024.
        dialog.updateDate(2024, 2, 5);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertEquals("03/05/2024", field.getText().toString());

        // With a dotted pattern, the picker opens again on the date picked.
        FormatSource.load(new JsonData("{\"DotDate\":{\"pattern\":\"dd.MM.yyyy\",\"type\":\"Date\"}}"));
        field = (EditText) show("{\"type\":\"DatePicker\",\"name\":\"due\",\"format\":\"DotDate\"}").findElement("due", null).getViewHolder().getView();
        field.performClick();
        idle();
        dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateDate(2024, 2, 5);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The same picked date in dd.MM.yyyy becomes 05.03.2024.
        assertEquals("05.03.2024", field.getText().toString());
        field.performClick();
        idle();
        // Reopening opens a dialog at year 2024, month 2, day 5. The dotted text is read back into
        // the picker's date rather than opening on today.
        DatePicker reopened = ((DatePickerDialog) ShadowDialog.getLatestDialog()).getDatePicker();
        assertEquals("2024 2 5", reopened.getYear() + " " + reopened.getMonth() + " " + reopened.getDayOfMonth());
    }

    @Test
    public void tappingASwitchFlipsAndKeepsItsState() {
        // The switch starts off because "selected" is "false".
        UiElement page = show("{\"type\":\"Toggle\",\"name\":\"news\",\"selected\":\"false\"}");
        UiElement toggle = page.findElement("news", null);
        SwitchCompat view = (SwitchCompat) toggle.getViewHolder().getView();
        view.performClick();
        idle();

        assertEquals("true", toggle.getNodeValue("selected"));
        // The flipped state is also cached under the page name, the toggle's instance id and its
        // name, which is what keeps it across renders.
        assertEquals("true", UiElement.getCachedValue(page.getName(), toggle.getInstanceId(), "news"));
    }

    @Test
    public void aSelectedSwitchWithNoKeptStateShowsOn() {
        // The toggle is rendered without a page or host, so no state for it has been cached.
        UiElement toggle = UiElement.createElement(new JsonData("{\"type\":\"Toggle\",\"name\":\"offers\",\"selected\":\"true\"}"), null);

        // withPreviousState asks for the cached state; with none kept, the element's own
        // "selected" of "true" decides, and the switch shows on.
        assertTrue(((SwitchCompat) toggle.render(activity, new JsonData("{\"withPreviousState\":\"true\"}"))).isChecked());
    }

    @Test
    public void progressAndPunchesShowTheirValues() {
        UiElement page = show("{\"type\":\"ContainerProgress\",\"name\":\"ring\",\"displayType\":\"FILLPROGRESS\",\"totalValue\":\"10\",\"progressValue\":\"4\"},"
                + "{\"type\":\"ContainerPunches\",\"name\":\"card\",\"value\":\"punch.png\",\"imageSource\":\"local\",\"replicatingChildCount\":\"4\",\"selectedChildCount\":\"3\"}");
        ProgressWidget ring = (ProgressWidget) page.findElement("ring", null);
        // The fraction is progressValue over totalValue: 4 / 10 = 0.4.
        assertEquals(0.4f, ring.getProgressFraction(), 0.0001f);
        // With displayType FILLPROGRESS, the container's first child is a CircleProgressView.
        assertTrue(((ViewGroup) ring.getViewHolder().getView()).getChildAt(0) instanceof CircleProgressView);

        PunchesComponent card = (PunchesComponent) page.findElement("card", null);
        assertPunches(card, 4, 3);
        // Shown a second time, the card still shows the same punches.
        host.addView(card.render(activity, new JsonData()));
        // A second render with empty data must not add punches or reset them, so the same 4
        // visible and 3 selected punches are expected.
        assertPunches(card, 4, 3);
    }

    /**
     * The punch row always holds 6 punch elements. The first "visible" ones are VISIBLE and the
     * rest INVISIBLE, so they keep their space. The first "selected" ones report isSelected.
     */
    private static void assertPunches(PunchesComponent card, int visible, int selected) {
        ContainerView row = (ContainerView) card.children.get(0);
        assertEquals(6, row.getChildren().size());
        for (int i = 0; i < 6; i++) {
            UiElement punch = row.getChildren().get(i);
            assertEquals("punch " + i, i < visible ? View.VISIBLE : View.INVISIBLE, punch.getViewHolder().getView().getVisibility());
            assertEquals("punch " + i, i < selected, punch.isSelected());
        }
    }

    @Test
    public void aBoundListShowsARowPerRecordAndTheNextPage() {
        // The binding "Stores.items" turns the container into a RecyclerView with one row per
        // record. Here that gives 3 rows, each showing the record's "name".
        DataManager.getInstance().put("Stores", new JsonData("{\"items\":[{\"name\":\"North\"},{\"name\":\"South\"},{\"name\":\"East\"}]}"), "no");
        UiElement page = show("{\"type\":\"ContainerVertical\",\"name\":\"stores\",\"binding\":\"Stores.items\",\"sizeV\":\"100m\",\"paddingT\":\"10m\",\"children\":["
                + "{\"type\":\"ContainerHorizontal\",\"name\":\"row\",\"sizeV\":\"40m\",\"children\":[{\"type\":\"Label\",\"name\":\"store\",\"binding\":\"Stores.items.name\"}]}]}");
        RecyclerView list = (RecyclerView) page.findElement("stores", null).getViewHolder().getView();
        // The RecyclerView creates no rows until it is measured and laid out, so the rows are read
        // only after layOut.
        layOut();
        assertEquals(List.of("North", "South", "East"), rows(list));

        // The next page of records arrives, and the page hears of its data as CcmdActivity's
        // data-changed receiver tells it (VariableStore.notifyCleared -> onFailed).
        DataManager.getInstance().put("Stores", new JsonData("{\"items\":[{\"name\":\"North\"},{\"name\":\"South\"},{\"name\":\"East\"},{\"name\":\"West\"},{\"name\":\"Centre\"}]}"), "no");
        // onFailed("Stores") is the data-changed signal that makes the list read the 5 records now
        // stored.
        page.onFailed("Stores");
        idle();
        layOut();
        // Scrolling well past the end brings the last record, Centre, into view.
        list.scrollBy(0, 1000);
        layOut();

        assertEquals(5, list.getAdapter().getItemCount());
        List<String> shown = rows(list);
        assertEquals("Centre", shown.get(shown.size() - 1));
        // Scrolling keeps the first row shown as the list's cursor.
        assertEquals("" + (5 - shown.size()), UiElement.getCachedValue(page.getName(), page.findElement("stores", null).getInstanceId(), "cursor"));
        // Only the first row carries the list's top padding, once, however often rows are bound again.
        list.scrollToPosition(0);
        layOut();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Row 0's ViewGroup has one extra child, which carries the list's top padding. Every
            // other row has only its content, even after it is bound again when scrolled back.
            assertEquals(list.getChildAdapterPosition(row) == 0 ? 2 : 1, ((ViewGroup) row).getChildCount());
        }
    }

    /**
     * The host is never attached to a window, so it is measured EXACTLY at 400 by 800 and laid out
     * by hand each time rows are read.
     */
    private void layOut() {
        host.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        host.layout(0, 0, 400, 800);
    }

    /**
     * Collects the first TextView's text from each row currently attached to the list, in layout
     * order; rows scrolled off screen are not included.
     */
    private static List<String> rows(RecyclerView list) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(StartHost.find(list.getChildAt(i), TextView.class).getText().toString());
        }
        return texts;
    }

    @Test
    public void labelMarkupIsStyled() {
        // In the markup, ** marks bold, [text](url) a link, and (#C Red)…(#C) a coloured run. The
        // markers are dropped from the shown text.
        UiElement page = show("{\"type\":\"Label\",\"name\":\"note\",\"value\":\"**Hi** [more](https://x.io) (#C Red)red(#C)\"}");
        TextView text = StartHost.find(page.findElement("note", null).getViewHolder().getView(), TextView.class);
        // Marked-up text is set on the first pre-draw, once the view is measured.
        text.getViewTreeObserver().dispatchOnPreDraw();
        idle();
        Spanned shown = (Spanned) text.getText();
        // The plain text is "Hi more red". "Hi" spans 0 to 2, "more" spans 3 to 7 and "red" spans
        // 8 to 11; these are the ranges queried below.
        assertEquals("Hi more red", shown.toString());
        assertEquals(1, shown.getSpans(0, 2, StyleSpan.class).length);
        assertEquals("https://x.io", shown.getSpans(3, 7, URLSpan.class)[0].getURL());
        assertEquals(Color.RED, shown.getSpans(8, 11, ForegroundColorSpan.class)[0].getForegroundColor());
    }
}
