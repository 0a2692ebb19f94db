/*
 * A text field that opens a date picker dialog when clicked or focused, and takes the chosen date
 * back as its value. Alignment is read once at construction. render builds the edit text through
 * the superclass and creates the picker, with this element as its listener. When a date is picked,
 * onValueChanged stores it, rebinds, and arms a one-shot flag that refreshValue consumes. onBind
 * passes any non-empty value to the picker so it opens on that date.
 */
package com.quaridor.ccmd.ui;

import android.view.View;
import app.data.JsonData;
import app.datepicker.DatePickerInput;
import app.ui.SensitiveEditText;

public class DatePickerElement extends TextInputField implements DatePickerInput.DateChangeListener {

    private DatePickerInput datePicker;
    /**
     * Set only by onValueChanged and cleared by the next refreshValue call, so it suppresses at
     * most one reload.
     */
    private boolean skipNextApply = false;

    DatePickerElement(JsonData props, UiElement parent) {
        super(props,parent);
        applyTextAlignment();
    }
    /**
     * Returns null until render has created the picker.
     */
    static  DatePickerInput getDatePicker(DatePickerElement datePickerElement) {
        return datePickerElement.datePicker;
    }

    private void applyTextAlignment() {
        JsonData snapshot = getSnapshot();
        horizontalGravity = parseHorizontalAlignment(snapshot.getStringOrDefault("textAlignH", "MID"));
        // Each axis falls back to "MID" when its key is missing.
        verticalGravity = parseVerticalAlignment(getSnapshot().getStringOrDefault("textAlignV", "MID"));
    }

    @Override
    public View render(CcmdActivity activity, JsonData structure) {

        SensitiveEditText editText = (SensitiveEditText)super.render(activity, structure);
        editText.setFocusable(true);
        editText.setFocusableInTouchMode(true);
        editText.setGravity(horizontalGravity | verticalGravity);
        // A new picker is made on every render, using this element's format, and it replaces any
        // earlier one.
        datePicker = new DatePickerInput(this.format, this);
        this.datePicker = datePicker;
        editText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DatePickerElement.getDatePicker(DatePickerElement.this).show(getActivity().getSupportFragmentManager(), "DatePicker");
            }
        });

        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean focused) {
                if(focused)
                    getDatePicker(DatePickerElement.this).show(getActivity().getSupportFragmentManager(), "DatePicker");
            }
        });

        return editText;
    }

    @Override
    public void refreshValue() {
        // A value just picked in the dialog is kept for one refresh instead of being reloaded
        if(skipNextApply){
            skipNextApply = false;
            return;
        }
        super.refreshValue();
    }

    @Override
    public void onDefined(JsonData definition) {
        // Does nothing until render has given the element a view holder that holds a view.
        if(viewHolder == null|| viewHolder.getView() == null)
            return;
        ((SensitiveEditText) viewHolder.getView()).setTextFromCode(definition.getStringOrEmpty("value"));
    }

    @Override
    public void onValueChanged(String value) {
        this.value = value;
        onBind();
        // Set after onBind, which has already passed the picked value to the picker.
        skipNextApply = true;
    }

    @Override
    public void onBind() {
        super.onBind();
        // Before render the picker is null, and an empty value is never parsed.
        if(value != null && value.length() > 0 && datePicker != null) {
            datePicker.parseValue(value);
        }
    }

    @Override
    public void onDetach() {
        // Only the displayed text is cleared; the value field keeps its last date.
        if(viewHolder == null|| viewHolder.getView() == null)
            return;
        ((SensitiveEditText) viewHolder.getView()).setTextFromCode("");
    }
}
