/*
 * Builds a button element from JSON data. Construction reads the text alignment, and readStyle
 * picks either a ripple or image background plus the colors. render creates the Button, wraps it
 * in a TouchHandler and sends taps through ClickListener instead of gesture detection. onBind
 * copies the element value into the button text.
 */
package com.quaridor.ccmd.ui;

import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import app.data.JsonData;

public class RippleButtonElement extends UiElement {


    private Button button;
    private  String rippleSetting = "";
    /**
     * Never reassigned in this class, so getOwner returns the button element itself.
     */
    private UiElement owner = this;

    protected int horizontalGravity;
    protected int verticalGravity;

    public RippleButtonElement(JsonData jDo, UiElement parent) {
        super(jDo, parent);
        applyTextAlignment(jDo);
    }


    /**
     * Reads from getData(), not from the jDo argument; a missing key defaults to MID on either
     * axis.
     */
    private void applyTextAlignment(JsonData jDo) {
        // Alignment is read from the element's own data
        String hAlign  = getData().getStringOrDefault("textAlignH", "MID");
        this.horizontalGravity = parseHorizontalAlignment(hAlign);
        String vAlign  = getData().getStringOrDefault("textAlignV", "MID");
        this.verticalGravity = parseVerticalAlignment(vAlign);
    }



    @Override
    public View render(CcmdActivity activity, JsonData jDo) {
        setActivity(activity);
        button = new Button(activity);
        int padding = 0;

        button.setMinHeight(0);
        button.setMinWidth(0);
        button.setPadding(padding, padding, padding, 0);
        button.setAllCaps(false);
        button.setGravity(this.horizontalGravity | this.verticalGravity);

        // Resolves the theme's selectableItemBackground so the button shows the platform press
        // highlight.
        TypedValue outValue = new TypedValue();
        getActivity().getTheme().resolveAttribute(android.R.attr.selectableItemBackground,
                outValue, true);
        button.setBackgroundResource(outValue.resourceId);


        this.viewHolder = new TouchHandler(button, this);
        // The touch listener is cleared so taps reach ClickListener instead of TouchHandler's
        // gesture detection.
        this.viewHolder.getView().setOnTouchListener(null);
        this.viewHolder.getView().setOnClickListener(new ClickListener(this));
        runActions(jDo);
        return viewHolder.getView();
    }

    @Override
    public void onBind() {
        ((Button) viewHolder.getView()).setText(value);
    }

    @Override
    protected void readStyle(JsonData n) {
        rippleSetting = n.getStringOrDefault("ripple", "");
        // A case-insensitive "true" selects the ripple_effect back image; the background color is
        // read only when no back image results.
        if (!TextUtils.isEmpty(rippleSetting) && rippleSetting.equalsIgnoreCase("true")) {

            backImage = "ripple_effect";
        } else {
            backImage = n.getStringOrEmpty("backImage");
        }
        if (TextUtils.isEmpty(backImage)) {
            backgroundDrawable = n.getColor("backColor");
        }
        if (n.hasKey("foreColor")) {
            foreColor = n.getColor("foreColor");
        }
    }



    static UiElement getOwner(RippleButtonElement btRipple) {
        return btRipple.owner;
    }
}
