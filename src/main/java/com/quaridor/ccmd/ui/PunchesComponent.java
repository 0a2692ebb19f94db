/*
 * Builds a grid of up to twelve punch images from inline layout templates, then shows, hides and
 * selects them from two counts. render calls buildPunches to turn the node's settings into one or
 * two horizontal rows of child elements, recording each image's name in punchTags in image-index
 * order. refreshValue can replace both counts from DataManager through the element's binding and
 * the optional "selectedCountBinding" key. onBind then walks punchTags, finds each image view by
 * that name as its tag, and applies visibility and selection by position. render must run before
 * onBind, since onBind reads the layout held by viewHolder.
 */
package com.quaridor.ccmd.ui;

import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;

import app.data.DataManager;
import app.data.JsonData;
import app.datepicker.ViewUtils2;
import app.ui.AppEntryView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PunchesComponent extends UiElement
{
    /**
     * Row elements made by buildPunches; render renders them in list order into a vertical layout.
     */
    List children;
    JsonData node;
    /**
     * Stays null when the node has no "selectedCountBinding" key, so refreshValue skips the
     * selected-count lookup.
     */
    private String selectedCountKey;
    protected String imageSource;
    protected String baseImageName;
    protected String selectedBaseName;

    /**
     * Number of punches shown from the start of punchTags; later punches are hidden by onBind.
     */
    private int visibleCount = 1;
    private int selectedCount = 0;
    /**
     * Image names in display order, so list position i is the image numbered i + 1; onBind relies
     * on this order.
     */
    private ArrayList punchTags = new ArrayList();

    // Inserts "_<index>" before a known image extension, or appends it when there is none
    private String indexedImageName(int index, String baseName)
    {
        // The match is case-sensitive, so "card.PNG" gets no extension and becomes "card.PNG_3"
        // for index 3.
        String extension = baseName.endsWith(".png") ? ".png"
                : (baseName.endsWith(".jpg") ? ".jpg"
                        : (baseName.endsWith(".jpeg") ? ".jpeg" : (baseName.endsWith(".gif")) ? ".gif" : ""));

        if (TextUtils.isEmpty(extension))
        {
            return new StringBuilder().append(baseName).append("_").append(index).toString();
        }
        else
        {
            // For "card.png" and index 3 this gives "card_3.png".
            return baseName.replace(extension, "_" + index + extension);
        }
    }

    /**
     * Picks one row of six images when the count is 6 or less, otherwise two rows of six, and
     * fills each image's normal and selected file names and image source from the node.
     */
    private void buildPunches(JsonData node)
    {
        String template = "";

        // Defaults give twelve visible and none selected when the node omits these keys.
        visibleCount = node.getIntOrDefault("replicatingChildCount", 12);
        selectedCount = node.getIntOrDefault("selectedChildCount", 0);
        children = new ArrayList();
        // Cleared because render calls this on every render; without it tags would pile up and
        // onBind's indices would no longer match images.
        punchTags.clear();

        imageSource = node.getStringOrEmpty("imageSource");
        // Normal image names derive from the element's own value field, while selected names come
        // from the node's "selectedValue".
        baseImageName = value;

        selectedBaseName = node.getStringOrEmpty("selectedValue");

        // Any count up to 6, including 0 or negative, takes the single-row path, so six images are
        // always built here.
        if (visibleCount <= 6)
        {
            template = "{\"type\":\"ContainerHorizontal\",\"name\":\"PunchesHorizontalContainer11\",\"sizeV\":\"45%\",\"marginT\":\"25.5%\",\"children\":[{\"type\":\"Image\",\"name\":\"Punch11\",\"scale\":\"Gap\",\"sizeV\":\"100%\",\"sizeH\":\"15%\",\"alignH\":\"Mid\",\"marginR\":\"2%\",\"value\":\"\",\"selectedValue\":\"\"},{\"type\":\"Image\",\"name\":\"Punch12\",\"scale\":\"Gap\",\"sizeV\":\"100%\",\"sizeH\":\"15%\",\"alignH\":\"Mid\",\"marginR\":\"2%\",\"value\":\"\",\"selectedValue\":\"\"},{\"type\":\"Image\",\"name\":\"Punch13\",\"scale\":\"Gap\",\"sizeV\":\"100%\",\"sizeH\":\"15%\",\"alignH\":\"Mid\",\"marginR\":\"2%\",\"value\":\"\",\"selectedValue\":\"\"},{\"type\":\"Image\",\"name\":\"Punch14\",\"scale\":\"Gap\",\"sizeV\":\"100%\",\"sizeH\":\"15%\",\"alignH\":\"Mid\",\"marginR\":\"2%\",\"value\":\"\",\"selectedValue\":\"\"},{\"type\":\"Image\",\"name\":\"Punch15\",\"scale\":\"Gap\",\"sizeV\":\"100%\",\"sizeH\":\"15%\",\"alignH\":\"Mid\",\"marginR\":\"2%\",\"value\":\"\",\"selectedValue\":\"\"},{\"type\":\"Image\",\"name\":\"Punch16\",\"scale\":\"Gap\",\"sizeV\":\"100%\",\"sizeH\":\"15%\",\"alignH\":\"Mid\",\"marginR\":\"2%\",\"value\":\"\",\"selectedValue\":\"\"}]}";
            JsonData punchesH = new JsonData(template);

            for (int i = 0; i < punchesH.getChildren().size(); i++)
            {
                JsonData punch = (JsonData) punchesH.getChildren().get(i);
                // Images are numbered from 1, so the first image of base "p.png" gets "p_1.png".
                punch.putString("value", indexedImageName(i+1, baseImageName));
                punch.putString("selectedValue", indexedImageName(i+1, selectedBaseName));
                punch.putString("imageSource", imageSource);

                // Each name is recorded after its values are filled, so tag order follows image
                // numbering.
                punchTags.add(punch.getStringOrEmpty("name"));
            }

            AppEntryView row = (AppEntryView) UiElement.createElement(punchesH, this);
            children.add(row);
        }
        else
        {
            // Both row templates hold six images each; the first row is numbered 1 to 6 and the
            // second 7 to 12.
            String template1 = "{\"type\":\"ContainerHorizontal\",\"name\":\"PunchesHorizontalContainer21\",\"sizeV\":\"45%\",\"marginT\":\"2.5%\",\"marginB\":\"2.5%\",\"children\":[{\"type\":\"Image\",\"name\":\"Punch21\",\"scale\":\"Gap\",\"sizeV\":\"100%\",\"sizeH\":\"15%\",\"alignH\":\"Mid\",\"marginR\":\"2%\",\"value\":\"\",\"selectedValue\":\"\"},{\"type\":\"Image\",\"name\":\"Punch22\",\"scale\":\"Gap\",\"sizeV\":\"100%\",\"sizeH\":\"15%\",\"alignH\":\"Mid\",\"marginR\":\"2%\",\"value\":\"\",\"selectedValue\":\"\"},{\"type\":\"Image\",\"name\":\"Punch23\",\"scale\":\"Gap\",\"sizeV\":\"100%\",\"sizeH\":\"15%\",\"alignH\":\"Mid\",\"marginR\":\"2%\",\"value\":\"\",\"selectedValue\":\"\"},{\"type\":\"Image\",\"name\":\"Punch24\",\"scale\":\"Gap\",\"sizeV\":\"100%\",\"sizeH\":\"15%\",\"alignH\":\"Mid\",\"marginR\":\"2%\",\"value\":\"\",\"selectedValue\":\"\"},{\"type\":\"Image\",\"name\":\"Punch25\",\"scale\":\"Gap\",\"sizeV\":\"100%\",\"sizeH\":\"15%\",\"alignH\":\"Mid\",\"marginR\":\"2%\",\"value\":\"\",\"selectedValue\":\"\"},{\"type\":\"Image\",\"name\":\"Punch26\",\"scale\":\"Gap\",\"sizeV\":\"100%\",\"sizeH\":\"15%\",\"alignH\":\"Mid\",\"marginR\":\"2%\",\"value\":\"\",\"selectedValue\":\"\"}]}";
            JsonData punchesH1 = new JsonData(template1);
            String template2 = "{\"type\":\"ContainerHorizontal\",\"name\":\"PunchesHorizontalContainer22\",\"sizeV\":\"45%\",\"marginT\":\"2.5%\",\"marginB\":\"2.5%\",\"children\":[{\"type\":\"Image\",\"name\":\"Punch31\",\"scale\":\"Gap\",\"sizeV\":\"100%\",\"sizeH\":\"15%\",\"alignH\":\"Mid\",\"marginR\":\"2%\",\"value\":\"\",\"selectedValue\":\"\"},{\"type\":\"Image\",\"name\":\"Punch32\",\"scale\":\"Gap\",\"sizeV\":\"100%\",\"sizeH\":\"15%\",\"alignH\":\"Mid\",\"marginR\":\"2%\",\"value\":\"\",\"selectedValue\":\"\"},{\"type\":\"Image\",\"name\":\"Punch33\",\"scale\":\"Gap\",\"sizeV\":\"100%\",\"sizeH\":\"15%\",\"alignH\":\"Mid\",\"marginR\":\"2%\",\"value\":\"\",\"selectedValue\":\"\"},{\"type\":\"Image\",\"name\":\"Punch34\",\"scale\":\"Gap\",\"sizeV\":\"100%\",\"sizeH\":\"15%\",\"alignH\":\"Mid\",\"marginR\":\"2%\",\"value\":\"\",\"selectedValue\":\"\"},{\"type\":\"Image\",\"name\":\"Punch35\",\"scale\":\"Gap\",\"sizeV\":\"100%\",\"sizeH\":\"15%\",\"alignH\":\"Mid\",\"marginR\":\"2%\",\"value\":\"\",\"selectedValue\":\"\"},{\"type\":\"Image\",\"name\":\"Punch36\",\"scale\":\"Gap\",\"sizeV\":\"100%\",\"sizeH\":\"15%\",\"alignH\":\"Mid\",\"marginR\":\"2%\",\"value\":\"\",\"selectedValue\":\"\"}]}";
            JsonData punchesH2 = new JsonData(template2);

            for (int i = 0; i < punchesH1.getChildren().size(); i++)
            {
                JsonData punch = (JsonData) punchesH1.getChildren().get(i);
                punch.putString("value", indexedImageName(i + 1, baseImageName));
                punch.putString("selectedValue", indexedImageName(i + 1, selectedBaseName));
                punch.putString("imageSource", imageSource);

                punchTags.add(punch.getStringOrEmpty("name"));
            }

            for (int i = 0; i < punchesH2.getChildren().size(); i++)
            {
                JsonData punch = (JsonData) punchesH2.getChildren().get(i);
                // Offset by 7 so the second row continues numbering after the first: its first
                // image of "p.png" becomes "p_7.png".
                punch.putString("value", indexedImageName(i + 7, baseImageName));
                punch.putString("selectedValue", indexedImageName(i + 7, selectedBaseName));
                punch.putString("imageSource", imageSource);

                punchTags.add(punch.getStringOrEmpty("name"));
            }
            AppEntryView firstRow = (AppEntryView) UiElement.createElement(punchesH1, this);
            AppEntryView secondRow = (AppEntryView) UiElement.createElement(punchesH2, this);
            children.add(firstRow);
            children.add(secondRow);
        }
    }

    /**
     * Only reads the optional selected-count key here; the rows are not built until render.
     */
    public PunchesComponent(JsonData node, UiElement parent)
    {
        super(node, parent);
        this.node = node;
        if (node.hasKey("selectedCountBinding"))
        {
            selectedCountKey = node.getStringOrEmpty("selectedCountBinding");
        }
    }

    @Override
    public View render(CcmdActivity activity, JsonData data)
    {
        // Rebuilds children and tags from the node on each render, so the rows reflect the node's
        // counts at this time, not counts later set by refreshValue.
        buildPunches(node);

        setActivity(activity);

        PercentLinearLayout result = new PercentLinearLayout(activity, null);
        // Stored so onBind can later search this layout for the punch views by tag.
        viewHolder = new TouchHandler(result, this);

        result.setOrientation(LinearLayout.VERTICAL);

        for (Iterator iterator = children.iterator(); iterator.hasNext();)
        {
            UiElement child = (UiElement) iterator.next();
            View view = child.render(activity, data);
            result.addView(view);
        }

        runActions(data);
        return viewHolder.getView();
    }

    @Override
    public void refreshValue()
    {
        // Both counts are stored as numbers parsed with parseDouble and truncated; a non-numeric
        // string would make parseDouble throw.
        super.refreshValue();

        if (!TextUtils.isEmpty(getBinding()))
        {
            String replacedKey = ViewUtils2.replaceIndexedPath(getAnalyticsTag(), getBinding());
            String selValue = DataManager.getInstance().getValue(replacedKey);
            if (!TextUtils.isEmpty(selValue))
            {
                // Truncation toward zero: "4.0" gives 4 and "3.9" gives 3.
                visibleCount = (int) Double.parseDouble(selValue);
            }
        }

        if (!TextUtils.isEmpty(selectedCountKey))
        {
            String replacedKey = ViewUtils2.replaceIndexedPath(getAnalyticsTag(), selectedCountKey);
            String selValue = DataManager.getInstance().getValue(replacedKey);
            if (!TextUtils.isEmpty(selValue))
            {
                selectedCount = (int) Double.parseDouble(selValue);
            }
        }
    }

    /**
     * Compares each tag's position with the two counts; for visibleCount 4 and selectedCount 2,
     * images 1 and 2 are visible and selected, 3 and 4 visible only, the rest invisible.
     */
    @Override
    public void onBind()
    {
        PercentLinearLayout layout = (PercentLinearLayout) viewHolder.getView();

        for (int i = 0; i < punchTags.size(); i++)
        {
            Object punchTag = punchTags.get(i);
            DynamicImageView punch = (DynamicImageView) layout.findViewWithTag(punchTag);

            if (punch != null)
            {
                // This tests i >= visibleCount; INVISIBLE keeps the image's space, so the
                // remaining punches do not shift.
                if (i > visibleCount - 1)
                {
                    punch.setVisibility(View.INVISIBLE);
                }
                else
                {
                    punch.setVisibility(View.VISIBLE);
                }

                // Selection is independent of visibility, so a hidden punch can still be marked
                // selected.
                if (i + 1 <= selectedCount)
                {
                    punch.dispatchSetSelected(true);
                }
                else
                {
                    punch.dispatchSetSelected(false);
                }
            }
        }
    }
}
