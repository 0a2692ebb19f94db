/*
 * A screen element that shows a progress value against a total in one of three styles: a rounded
 * horizontal bar, a row of child elements for filled and empty segments, or a circle drawn by
 * CircleProgressView. applyConfig reads the fixed values, colors and data bindings from the
 * definition, and refreshValue replaces total and progress with values looked up through those
 * bindings. onBind then rebuilds the child views from whatever totalValue and progressValue hold,
 * so bound values show only after refreshValue has run. render creates the root layout and stores
 * it in viewHolder, which onBind and getProgressView later read.
 */
package com.quaridor.ccmd.ui;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import androidx.percentlayout.widget.PercentLayoutHelper;

import app.data.DataManager;
import app.data.JsonData;
import app.datepicker.ViewUtils2;
import app.format.ColorValue;
import app.format.DimensionValue;
import app.ui.CircleProgressView;

import java.util.ArrayList;
import java.util.List;

public class ProgressWidget extends UiElement

{
    private final String barType = "PROGRESSBAR";
    private final String segmentedType = "SEGMENTEDPROGRESS";
    private final String fillType = "FILLPROGRESS";
    /**
     * Action list returned for the "PROGRESS" class; replaced by the definition's progressActions
     * array when one is present.
     */
    protected List progressActions = new ArrayList();
    private String displayType;
    /**
     * Data path resolved in refreshValue and matched in matchesBinding and isLoadTriggered; empty
     * when not configured.
     */
    private String totalBinding;
    private String progressBinding;
    /**
     * Zero when the definition gives no value or refreshValue fails to parse one.
     */
    private Float totalValue;
    private Float progressValue;
    private ColorValue backColor;
    private ColorValue progressColor;
    /**
     * Holds the border size captured in FILLPROGRESS mode, later handed to CircleProgressView.
     */
    private DimensionValue fillImage;
    /**
     * Children created for SEGMENTEDPROGRESS mode, cleared and rebuilt on each onBind.
     */
    private List elements = new ArrayList();


    public ProgressWidget(JsonData nodeDef, UiElement parent) {
        super(nodeDef, parent);

        applyConfig(nodeDef);
    }


    private void addElement(UiElement child) {
        // The index is the list size before adding, so the first child gets 0, the next 1, and so
        // on.
        child.setCurrentIndex(elements.size());
        elements.add(child);
    }


    private Drawable createRoundedDrawable(int color)
    {
        GradientDrawable normalDrawable = new GradientDrawable();
        // Four x,y radius pairs, one per corner, give every corner a 30-pixel rounding.
        float[] radii = {
                30, 30,
                30, 30,
                30, 30,
                30, 30};
        normalDrawable.setCornerRadii(radii);
        normalDrawable.setColor(color);
        return normalDrawable;
    }

    /**
     * Called by the constructor and by reset. A non-numeric totalValue or progressValue makes
     * Float.parseFloat throw NumberFormatException, which is not caught here.
     */
    private void applyConfig(JsonData nodeDef)
    {
        displayType = nodeDef.getStringOrDefault("displayType", "PROGRESSBAR");
        totalBinding = nodeDef.getStringOrEmpty("totalBinding");
        progressBinding = nodeDef.getStringOrEmpty("progressBinding");
        backColor = nodeDef.getTypedValue("backColor", "Transparent");
        progressColor = nodeDef.getTypedValue("progressColor", "Transparent");

        String value = nodeDef.getStringOrEmpty("totalValue");
        if (!TextUtils.isEmpty(value)) {
            totalValue = Float.valueOf(Float.parseFloat(value));
        }
        else {
            totalValue = Float.valueOf(0);
        }
        value = nodeDef.getStringOrEmpty("progressValue");
        if (!TextUtils.isEmpty(value)) {
            progressValue = Float.valueOf(Float.parseFloat(value));
        }
        else {
            progressValue = Float.valueOf(0);
        }
        if (displayType.equalsIgnoreCase("FILLPROGRESS"))
        {
            // keep the configured border size before the base border is cleared
            fillImage = borderSize;

            // Clears the base border, background color and background image; the saved border size
            // still reaches the circle through fillImage.
            updateValues(new String[] { "borderSize", "backColor", "backImage" }, new String[] { "0m", "Transparent", "" });
        }
        List array;
        // Without a progressActions array the current list stays as it is, including across reset.
        if (nodeDef.isArray("progressActions"))
        {
            progressActions.clear();
            array = nodeDef.getDataList("progressActions");
            progressActions = array;
        }
    }


    @Override
    public boolean matchesBinding(String binding)
    {
        // Beyond the base match, the first dot-separated part of the binding is tested as a
        // substring of each binding, e.g. "stats.count" matches if "stats" occurs anywhere in
        // totalBinding.
        boolean res = super.matchesBinding(binding);

        String[] parts = binding.split("\\.");
        if ((!TextUtils.isEmpty(this.totalBinding)) && (this.totalBinding.contains(parts[0])))
            res = true;
        if ((!TextUtils.isEmpty(this.progressBinding)) && (this.progressBinding.contains(parts[0]))) {
            res = true;
        }
        return res;
    }

    public float getProgressFraction()
    {
        // Zero total or zero progress returns 0 instead of NaN or Infinity; 3 of 4 gives 0.75, and
        // progress above the total gives more than 1.
        if (this.totalValue.floatValue() == 0.0F) { return 0.0F; }
        if (this.progressValue.floatValue() == 0.0F) { return 0.0F; }
        return this.progressValue.floatValue() / this.totalValue.floatValue();
    }


    public Float getProgressValue()
    {
        return this.progressValue;
    }


    public View getProgressView()
    {
        // Walks root, its first child, then that child's first child; in bar mode this is the
        // inner bar inside the outer track. Returns null before render or when a level has no
        // child.
        if (this.viewHolder == null) { return null; }
        if (this.viewHolder.getView() == null) { return null; }
        ViewGroup ringsView = (PercentLinearLayout)this.viewHolder.getView();
        if (ringsView.getChildAt(0) == null) { return null; }
        ringsView = (PercentLinearLayout)ringsView.getChildAt(0);
        if (ringsView.getChildAt(0) == null) { return null; }
        return (View)(PercentLinearLayout)ringsView.getChildAt(0);
    }


    public Float getTotalValue()
    {
        return this.totalValue;
    }


    @Override
    public boolean isLoadTriggered(String loadTrigger)
    {
        boolean res = super.isLoadTriggered(loadTrigger);

        String[] parts = loadTrigger.split("\\.");
        // Same substring test as matchesBinding, but a binding counts only when it also contains
        // "[selected]".
        if ((!TextUtils.isEmpty(this.totalBinding)) && (this.totalBinding.contains(parts[0])) && (this.totalBinding.contains("[selected]")))
            res = true;
        if ((!TextUtils.isEmpty(this.progressBinding)) && (this.progressBinding.contains(parts[0])) && (this.progressBinding.contains("[selected]"))) {
            res = true;
        }
        return res;
    }


    @Override
    public String lookupValue(String queryPath)
    {
        String prefix = "";
        if (queryPath.contains(".")) {
            prefix = queryPath.split("\\.")[0];
        }
        // A dotted query whose first part differs from this element's name, ignoring case, yields
        // an empty string.
        if ((!TextUtils.isEmpty(prefix)) && (!getName().equalsIgnoreCase(prefix)))
            return "";
        String res = super.lookupValue(queryPath);
        if (TextUtils.isEmpty(res)) {
            // The base lookup gets the full path; the segment children get it with this element's
            // name prefix removed, and the first non-empty child result wins.
            String childPath = queryPath.replaceFirst(getName() + ".", "");

            for (Object element : this.elements) {
                res = ((UiElement) element).lookupValue(childPath);
                if (!TextUtils.isEmpty(res)) {
                    break;
                }
            }
        }
        return res;
    }


    @Override
    public View render(CcmdActivity activity, JsonData params)
    {
        setActivity(activity);

        PercentLinearLayout view = new PercentLinearLayout(getActivity(), null);
        applyTags(view);

        // viewHolder must be set before runActions, since later steps such as onBind read the view
        // from it.
        this.viewHolder = new TouchHandler(view, this);
        runActions(params);
        return this.viewHolder.getView();
    }


    @Override
    public void refreshValue()
    {
        super.refreshValue();
        try
        {
            if (!TextUtils.isEmpty(this.totalBinding)) {
                String res = getAnalyticsTag();
                // The lookup path comes from the analytics tag with the binding substituted in by
                // replaceIndexedPath; an empty result keeps the previous value.
                res = ViewUtils2.replaceIndexedPath(res, this.totalBinding);
                res = DataManager.getInstance().getValue(res);
                if (!TextUtils.isEmpty(res)) {
                    this.totalValue = Float.valueOf(Float.parseFloat(res));
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            // Any exception here, including a non-numeric value, resets the total to 0.
            this.totalValue = Float.valueOf(0.0F);
        }
        try {
            if (!TextUtils.isEmpty(this.progressBinding)) {
                String res = getAnalyticsTag();
                res = ViewUtils2.replaceIndexedPath(res, this.progressBinding);
                res = DataManager.getInstance().getValue(res);
                if (!TextUtils.isEmpty(res))
                    this.progressValue = Float.valueOf(Float.parseFloat(res));
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            this.progressValue = Float.valueOf(0.0F);
        }
    }


    @Override
    public void onBind()
    {
        this.elements.clear();
        PercentLinearLayout ringsView = (PercentLinearLayout)this.viewHolder.getView();
        // A display type other than the three cases leaves the root view unchanged.
        switch (this.displayType.toUpperCase()) {
            case "PROGRESSBAR":
                GradientDrawable gd = new GradientDrawable();
                // Color 0 makes the root background fully transparent, so only the rounded track
                // shows.
                gd.setColor(0);

                ringsView.setBackground(gd);
                PercentLinearLayout outer = new PercentLinearLayout(getActivity(), null);
                outer.setBackgroundColor(this.backColor.getColor());
                outer.setLayoutParams(new PercentLinearLayout.PercentLayoutParams(-1, -1));
                outer.setBackground(createRoundedDrawable(this.backColor.getColor()));
                PercentLinearLayout inner = new PercentLinearLayout(getActivity(), null);
                inner.setBackgroundColor(this.progressColor.getColor());
                // Both dimensions are MATCH_PARENT (-1); the percent width set below then narrows
                // the inner bar.
                PercentLinearLayout.PercentLayoutParams progressParams = new PercentLinearLayout.PercentLayoutParams(-1, -1);
                PercentLayoutHelper.PercentLayoutInfo info = progressParams.getPercentLayoutInfo();
                // The fraction of progress to total sets the inner bar's percent layout, e.g. 3 of
                // 4 gives 0.75. 0 of 0 divides to NaN and 3 of 0 to Infinity, both mapped to 0.
                Float progress = Float.valueOf(this.progressValue.floatValue() / this.totalValue.floatValue());
                if (!progress.isNaN() && !progress.isInfinite())
                    info.widthPercent = progress;
                else {
                    info.widthPercent = 0.0F;
                }

                inner.setLayoutParams(progressParams);
                inner.setBackground(createRoundedDrawable(this.progressColor.getColor()));

                outer.addView(inner);
                ringsView.removeAllViews();
                ringsView.addView(outer);
                break;
            case "SEGMENTEDPROGRESS":
                JsonData args = new JsonData();
                args.putBoolean("isFirstTimePageLoad", false);
                // Orientation 0 is horizontal, so segments sit side by side.
                ringsView.setOrientation(0);
                ringsView.removeAllViews();

                // Counts are truncated to whole numbers, e.g. total 5 and progress 2.7 give 2
                // filled and 3 empty segments; if progress exceeds total, the empty loop does not
                // run.
                int itemCount = this.totalValue.intValue();
                int fillCount = this.progressValue.intValue();
                int emptyCount = itemCount - fillCount;

                for (int i = 0; i < fillCount; i++) {
                    // Each segment is a fresh element built from the definition's template and
                    // added to elements, so lookupValue can reach it.
                    JsonData item1 = this.definition.getObject("progressElement");
                    UiElement section = UiElement.createElement(item1, this);
                    addElement(section);
                    ringsView.addView(section.render(getActivity(), args));
                }
                for (int i = 0; i < emptyCount; i++) {
                    JsonData item2 = this.definition.getObject("defaultElement");
                    UiElement section = UiElement.createElement(item2, this);
                    addElement(section);
                    ringsView.addView(section.render(getActivity(), args));
                }
                break;
            case "FILLPROGRESS":
                ringsView.removeAllViews();

                // The raw fraction, e.g. 1 of 4 gives 0.25, is passed to CircleProgressView with
                // the back, progress and border colors and the saved border size.
                Float angle = Float.valueOf(this.progressValue.floatValue() / this.totalValue.floatValue());

                ringsView.addView(new CircleProgressView(getActivity(), this.backColor.getColor().intValue(), this.progressColor.getColor().intValue(), this.borderColor.getColor().intValue(), angle.floatValue(), this.fillImage));
        }
    }


    @Override
    public void reset()
    {
        super.reset();
        // Re-reading the definition restores the configured values, colors and, in FILLPROGRESS
        // mode, the cleared base border.
        applyConfig(this.definition);
    }


    @Override
    public List getActionList(String actionClass)
    {
        // Matching ignores case, so "progress" also returns progressActions; any other class goes
        // to the base element.
        switch (actionClass.toUpperCase()) {
            case "PROGRESS":
                return this.progressActions;
        }
        return super.getActionList(actionClass);
    }
}
