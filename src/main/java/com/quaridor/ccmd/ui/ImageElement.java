/*
 * An image element whose view shows a bound image, a "selected" variant image, and a style, all
 * resolved from data bindings. The constructor reads the source, bindings and scale once from the
 * props. render wraps a DynamicImageView in a TouchHandler and runs the element's actions.
 * refreshValue looks up each non-empty binding in DataManager. onBind then pushes the value,
 * selected image, source, style and selection state into the view, so refreshValue must run before
 * onBind for fresh data to appear.
 */
package com.quaridor.ccmd.ui;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import app.data.DataManager;
import app.data.JsonData;
import app.datepicker.MessageQueue;
import app.datepicker.ViewUtils2;

public class ImageElement extends UiElement {
    protected boolean filled;
    protected String selectedValue;
    private UiElement self = this;

    protected String imageSource, selectedBinding, isSelectedBinding;
    protected String styleName;

    /**
     * Kept from the constructor; the attributes are read only there, so later changes to these
     * props are not picked up.
     */
    private JsonData attributes;
    protected ImageView.ScaleType scaleType;

    ImageElement(JsonData props, UiElement parent) {
        super(props,parent);
        attributes = props;
        readAttributes(attributes);
    }

    /**
     * The scale type is applied only when it is non-null. dispatchSetSelected passes the selected
     * state down to the view's children. The same view is returned.
     */
    private DynamicImageView configureImageView(DynamicImageView view, CcmdActivity activity, String styleName, boolean selected, ImageView.ScaleType scaleType) {
        if (scaleType != null)
            view.setScaleType(scaleType);

        setTags(view, styleName);
        view.setSelected(selected);
        view.dispatchSetSelected(selected);
        return view;
    }

    private ImageView.ScaleType parseScaleType(JsonData props) {
        String scale = props.getStringOrEmpty("scale");
        // Matching ignores case: "gap" gives CENTER_INSIDE, "FIT" gives CENTER_CROP, and "FILL",
        // an empty value or any other value gives FIT_XY.
        switch (scale.toUpperCase()) {
            case "GAP":
                return ImageView.ScaleType.CENTER_INSIDE;
            case "FILL":
                return ImageView.ScaleType.FIT_XY;
            case "FIT":
                return ImageView.ScaleType.CENTER_CROP;
            default:
                return ImageView.ScaleType.FIT_XY;
        }
    }

    private void readAttributes(JsonData props) {

        imageSource = props.getStringOrDefault("imageSource", "CDN");
        selectedBinding = props.getStringOrEmpty("selectedBinding");
        isSelectedBinding = props.getStringOrEmpty("isSelectedBinding");
        selectedValue = props.getStringOrEmpty("selectedValue");

        scaleType = parseScaleType(props);

        // Accepted values are CDN, local or url in any case, or anything whose upper-case form
        // contains "CDN|" or "BARCODE". For example, "cdn|logo" is kept, while "file" queues an
        // error message and falls back to CDN.
        if (!imageSource.equalsIgnoreCase("CDN") && !imageSource.toUpperCase().contains("CDN|") && !imageSource.toUpperCase().contains("BARCODE") && !imageSource.equalsIgnoreCase("local") && !imageSource.equalsIgnoreCase("url")) {
            MessageQueue.enqueue("Invalid image source : " + imageSource);
            imageSource = "CDN";
        }


    }

    public boolean isFilled() {
        return filled;
    }

    @Override
    public View render(CcmdActivity activity, JsonData props) {
        setActivity(activity);
        DynamicImageView view = new DynamicImageView(this);

        TouchHandler holder = new TouchHandler(view, this);
        this.viewHolder = holder;

        runActions(props);

        // The returned view is read back from the holder rather than taken from the local
        // variable.
        return viewHolder.getView();
    }


    @Override
    public void refreshValue() {
        super.refreshValue();
        // Each binding path is rewritten with the analytics tag by replaceIndexedPath before the
        // lookup. An empty result keeps the field's previous value.
        if (!TextUtils.isEmpty(getBinding())) {
            String tag = getAnalyticsTag();


            String nextPath = ViewUtils2.replaceIndexedPath(tag, getBinding());
            String value = DataManager.getInstance().getValue(nextPath);
            if (!TextUtils.isEmpty(value)) {
                this.value = value;
            }

        }
        if (!TextUtils.isEmpty(selectedBinding)) {
            String tag = getAnalyticsTag();

            String nextPath = ViewUtils2.replaceIndexedPath(tag, selectedBinding);
            String value = DataManager.getInstance().getValue(nextPath);
            if (!TextUtils.isEmpty(value)) {
                selectedValue = value;
            }

        }
        // 'true' takes precedence
        if (!TextUtils.isEmpty(isSelectedBinding)) {
            String tag = getAnalyticsTag();

            String nextPath = ViewUtils2.replaceIndexedPath(tag, isSelectedBinding);
            String value = DataManager.getInstance().getValue(nextPath);
            // An empty or missing value counts as false. Because the result is OR-ed in, a
            // selected element stays selected through refreshes until onFailed clears it. For
            // example, if selected is already true, a binding value of "false" still leaves it
            // true.
            boolean isSelected = !TextUtils.isEmpty(value) ? Boolean.parseBoolean(value) : false;
            selected = selected || isSelected;

        }
        if (!TextUtils.isEmpty(actionParam)) {
            String tag = getAnalyticsTag();

            // The actionParam binding supplies the style name that onBind passes on as the view's
            // tag.
            String nextPath = ViewUtils2.replaceIndexedPath(tag, actionParam);
            String value = DataManager.getInstance().getValue(nextPath);
            if (!TextUtils.isEmpty(value)) {
                styleName = value;
            }

        }
    }

    @Override
    public void onFailed(String binding) {
        // Without a view holder the failure is ignored entirely, including the superclass
        // handling.
        if (getViewHolder() == null)
            return;

        // Only a failure on this element's own binding clears the selection.
        if (matchesBinding(binding)) {
            selected = false;
        }

        super.onFailed(binding);
    }

    @Override
    public void onBind() {
        if (viewHolder != null) {
            DynamicImageView view = (DynamicImageView) viewHolder.getView();
            view.setImageValue(value);
            view.setSelectedImageValue(selectedValue);
            view.setImageSource(imageSource);
            // configureImageView returns the same view; it is stored back into the holder after
            // the tags and selection have been applied.
            viewHolder.setView(configureImageView(view, getActivity(), styleName, selected, scaleType));
        }
    }

    @Override
    public void onDetach() {

    }


}
