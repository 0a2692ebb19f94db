/*
 * Builds and manages a single-line editable text element configured from JSON data. The
 * constructor reads alignment, placeholder, sensitivity and the return key setting. render creates
 * the SensitiveEditText, wires the text, focus and editor-action listeners, restores cached state
 * and runs the element's actions. onBind then pushes value, hint, styling and input type into the
 * view. Typed text flows back through TextSyncWatcher into value and the definition, and each
 * focus change caches the text by page, instance and name so a later render with withPreviousState
 * can restore it.
 */
package com.quaridor.ccmd.ui;

import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import app.data.JsonData;
import app.format.FormatSource;
import app.ui.SensitiveEditText;
import app.datepicker.ActionHelper;
import app.datepicker.ViewUtils2;

public class TextInputField extends UiElement {
    protected String placeholder;
    protected SensitiveEditText editText;
    protected int viewId;
    private boolean sensitive;
    protected int horizontalGravity;
    protected int verticalGravity;
    private int imeAction;
    // Return key label read from the "returnKeyText" attribute
    private String returnKeyText;
    /**
     * Attached only while the field has focus, and only when there are change actions or alpha
     * formatting, so typing while focused passes through applyTextChange.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // No action needed
        }
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // No action needed
        }
        @Override
        public void afterTextChanged(Editable s) {
            String text = s.toString();
            applyTextChange(text);
        }
    };

    /**
     * Package-level accessors that let the editor-action listeners read the private IME action and
     * return key label.
     */
    static int getImeAction(TextInputField field) {
        return field.imeAction;
    }

    static String getReturnKeyText(TextInputField field) {
        return field.returnKeyText;
    }

    /**
     * Returns the text currently entered in the input field.
     */
    public String getText2() {
        // Before render there is no view holder, so an empty string is returned.
        if (viewHolder == null) return "";
        SensitiveEditText sensitiveEditText = (SensitiveEditText) viewHolder.getView();
        if (sensitiveEditText != null) {
            return String.valueOf(sensitiveEditText.getText());
        }
        return "";
    }

    private void fireFocus() {
        // The text is cached before any ON_FOCUS actions run, keyed by page name, instance id and
        // element name.
        UiElement.cacheNodeValue(getPage().getName(), instanceId, getName(), getText2());
        // Dispatch needs a live view, so it is skipped when there are no focus actions or no view.
        if (!focusActions.isEmpty() && viewHolder != null && viewHolder.getView() != null) {
            ActionHelper.dispatchEvent(this, "ON_FOCUS", getActivity(), viewHolder.getView());
        }
    }

    private void fireLostFocus() {
        UiElement.cacheNodeValue(getPage().getName(), instanceId, getName(), getText2());
        if (!lostFocusActions.isEmpty() && viewHolder != null && viewHolder.getView() != null) {
            ActionHelper.dispatchEvent(this, "LOST_FOCUS", getActivity(), viewHolder.getView());
        }
    }

    private void restoreState(JsonData jsonData) {

        // Only the string "true", in any case, enables restoring; a missing key or any other value
        // clears the flag, so each render decides afresh.
        if (jsonData != null && jsonData.hasKey("withPreviousState")
                && jsonData.getStringOrEmpty("withPreviousState").equalsIgnoreCase("true")) {
            // While this flag is set, refreshValue does not refresh and onBind shows value without
            // formatting.
            restoringState = true;
            // Restore the value cached for this element
            String cacheValue = UiElement.getCachedValue(getPage().getName(), instanceId, getName());
            // value takes the cached text first; setText then writes it into the view and runs
            // applyTextChange on it.
            value = cacheValue;
            setText(value);
        } else {
            restoringState = false;
        }
    }

    /**
     * Set on each render by restoreState and read by refreshValue and onBind.
     */
    private boolean restoringState;
    TextInputField(JsonData jsonData, UiElement parent) {
        super(jsonData, parent);

        // Attributes are read once here; render relies on returnKeyText, imeAction and gravity
        // already being set.
        readAttributes(jsonData);
    }

    /**
     * Refresh inner view only when not restoring cached state.
     */
    @Override
    public void refreshValue() {
        if (!restoringState) {
            super.refreshValue();
        }
    }

    @Override
    public View render(CcmdActivity activity, JsonData jsonData) {
        setActivity(activity);

        // Setup editText
        editText = new SensitiveEditText(activity);
        // Most other methods reach the view through this holder, so they do nothing until render
        // has run.
        viewHolder = new TouchHandler(editText, this);
        editText.setBackground(null);
        // The generated id lets the focus listener confirm that the event came from this EditText.
        viewId = View.generateViewId();
        editText.setId(viewId);
        editText.setMaxLines(1);
        editText.setFocusable(true);
        editText.setPadding(0, 0, 0, 0);
        editText.setFocusableInTouchMode(true);

        // Apply Gravity
        editText.setGravity(horizontalGravity | verticalGravity);

        // Keep the element's value in sync with the entered text
        editText.addTextChangedListener(new TextSyncWatcher(this));

        // Setup focus change listener
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Check to see if we must add listeners to this field
                if (viewId == v.getId()) {
                    // Attaching on focus gain and detaching on focus loss means text changes made
                    // after focus leaves do not pass through textWatcher.
                    if (!changeActions.isEmpty() || isAlphaInput()) {
                        if (hasFocus) {
                            editText.addTextChangedListener(textWatcher);
                        } else {
                            editText.removeTextChangedListener(textWatcher);
                        }
                    }
                }

                if (hasFocus) {
                    fireFocus();
                } else {
                    // Validation runs before the text is cached and before LOST_FOCUS actions are
                    // dispatched.
                    validateInput();
                    fireLostFocus();
                }
            }
        });

        // Handle KEY_PRESS Event
        if (!keyActions.isEmpty()) {
            // With key-press actions but no label, the field still gets a Next action, so the
            // editor can raise an action that EnterKeyListener turns into KEYPRESS.
            if (!TextUtils.isEmpty(returnKeyText)) {
                applyImeAction(returnKeyText);
            } else {
                editText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
            }
            editText.setOnEditorActionListener(new EnterKeyListener(this));
        } else {
            // Without key-press actions, a label still installs ImeActionListener so Next and Done
            // move focus; with no label any listener is removed.
            if (!TextUtils.isEmpty(returnKeyText)) {
                applyImeAction(returnKeyText);
                editText.setOnEditorActionListener(new ImeActionListener(this));
            } else {
                editText.setOnEditorActionListener(null);
            }
        }

        // Check if we need to restore previous state of view
        restoreState(jsonData);

        // Run the actions defined for this element
        runActions(jsonData);


        return viewHolder.getView();

    }
    
    private void readAttributes(JsonData jsonData) {

        placeholder = jsonData.getStringOrEmpty("placeHolder");

        // Each axis defaults to "MIN" when absent; render ORs the two results into a single
        // gravity.
        horizontalGravity = parseHorizontalAlignment(getJsonData().getStringOrDefault("textAlignH", "MIN"));
        verticalGravity = parseVerticalAlignment(getJsonData().getStringOrDefault("textAlignV", "MIN"));
        sensitive = jsonData.getBoolean("sensitive");

        // Read in the (optional) return key text attribute from JSON
        if (jsonData.hasKey("returnKeyText")) {
            returnKeyText = jsonData.getStringOrEmpty("returnKeyText");
            // Example: "Go" lowercases to "go" and gives IME_ACTION_GO; an unknown label such as
            // "Continue" falls back to IME_ACTION_NEXT.
            imeAction = parseImeAction(returnKeyText);
        } else {
            imeAction = EditorInfo.IME_ACTION_NEXT;
        }

    }

    /**
     * Uses the same label-to-action mapping as parseImeAction, so the keyboard's action matches
     * the imeAction the listeners compare against; the label keeps its original casing.
     */
    private void applyImeAction(String returnKey) {
        switch (returnKey.toLowerCase()) {
            case "done":
                editText.setImeActionLabel(returnKey, EditorInfo.IME_ACTION_DONE);
                editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
                break;
            case "go":
                editText.setImeActionLabel(returnKey, EditorInfo.IME_ACTION_GO);
                editText.setImeOptions(EditorInfo.IME_ACTION_GO);
                break;
            case "search":
                editText.setImeActionLabel(returnKey, EditorInfo.IME_ACTION_SEARCH);
                editText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
                break;
            case "send":
                editText.setImeActionLabel(returnKey, EditorInfo.IME_ACTION_SEND);
                editText.setImeOptions(EditorInfo.IME_ACTION_SEND);
                break;
            default:
                editText.setImeActionLabel(returnKey, EditorInfo.IME_ACTION_NEXT);
                editText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
                break;
        }
    }

    public boolean isAlphaInput(){
        // True only when a format exists, names a non-empty input type and has the Alpha format
        // type; such fields are reformatted as the user types.
        return (format != null && !TextUtils.isEmpty(format.getInputType()) && format.getFormatType() != null && format.getFormatType().equals(FormatSource.FormatType.Alpha));
    }

    private int parseImeAction(String returnKeyText) {
        int action = EditorInfo.IME_ACTION_NEXT;
        switch (returnKeyText.toLowerCase()) {
            case "done":
                action = EditorInfo.IME_ACTION_DONE;
                break;
            case "go":
                action = EditorInfo.IME_ACTION_GO;
                break;
            case "search":
                action = EditorInfo.IME_ACTION_SEARCH;
                break;
            case "send":
                action = EditorInfo.IME_ACTION_SEND;
                break;
            default:
                action = EditorInfo.IME_ACTION_NEXT;
                break;
        }

        return action;
    }


    /**
     * Maps the format's input type string to Android input flags; with no format or an unlisted
     * type the field takes plain text. ZIP uses the number class like NUMBER, and PASSWORD also
     * masks the characters.
     */
    private void applyInputType(EditText editText) {
        if (format == null) {
            editText.setInputType(InputType.TYPE_CLASS_TEXT);
            return;
        }
        switch (format.getInputType()) {
            case "PASSWORD":
                editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
                break;
            case "NUMBER":
                editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                break;
            case "PHONE":
                editText.setInputType(InputType.TYPE_CLASS_PHONE);
                break;
            case "ZIP":
                editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                break;
            case "EMAIL":
                editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                break;
            default:
                editText.setInputType(InputType.TYPE_CLASS_TEXT);
                break;
        }
    }

    @Override
    boolean hasNodeValue(String key) {
        // "value" is always reported as available, in any case, to match getNodeValue, which reads
        // it straight from the view.
        if ("value".equalsIgnoreCase(key)) {
            return true;
        }
        return super.hasNodeValue(key);
    }


    public boolean isRequired() {
        return required;
    }

    private void applyTextChange(String currentText) {
        // Dispatch the change event
        if (!changeActions.isEmpty() && viewHolder != null) {
            ActionHelper.dispatchEvent(this, "CHANGE", getActivity(), viewHolder.getView());
        }

        if (isAlphaInput()){
            // Reapply formatting and move the cursor to the end
            if (viewHolder!=null && format != null) {
                SensitiveEditText editText = (SensitiveEditText) viewHolder.getView();
                String val = format.formatText(currentText);
                // Rewriting only when the formatted text differs stops the re-entry from
                // afterTextChanged repeating. The comparison is case-sensitive, so a formatter
                // that only changes letter case is still applied.
                if (!val.equals(currentText)) {
                    editText.setTextFromCode(val);
                    // Placing the selection at val.length() puts the cursor after the last
                    // formatted character.
                    editText.setSelection(val.length());
                }
            }
        }
    }

    public void setText(String newValue) {
        // Does nothing before render; otherwise the text is written and then passed to
        // applyTextChange directly, so CHANGE actions and alpha formatting apply whether or not
        // textWatcher is attached.
        if (viewHolder == null) return;
        SensitiveEditText sensitiveEditText = (SensitiveEditText) viewHolder.getView();
        if (sensitiveEditText != null) {
            sensitiveEditText.setTextFromCode(newValue);
            applyTextChange(newValue);
        }
    }

    /**
     * Returns the format's error message, or an empty string when there is no format. Only the
     * "Missing value." message, in any case, paints the error background; any other result,
     * including no error, goes to attachPreDrawListener instead.
     */
    public String validateInput() {
        String errorMessage = "";
        if (format != null) {

            String inputVal = editText.getText().toString();
            errorMessage = format.validateValue(inputVal, required);

            if (!"".equals(errorMessage) && "Missing value.".equalsIgnoreCase(errorMessage)) {
                if (ViewUtils2.getErrorColor() != null) {
                    editText.setBackgroundColor(ViewUtils2.getErrorColor().getColor());
                }
            } else {
                attachPreDrawListener(editText);
            }
        }
        return errorMessage;
    }

    @Override
    public void onDefined(JsonData jsonData) {
        // Writes the definition's "value" entry into the view as it is, without formatting.
        if (viewHolder == null || viewHolder.getView() == null) return;
        String textValue = jsonData.getStringOrEmpty("value");
        SensitiveEditText sensitiveEditText = (SensitiveEditText) viewHolder.getView();
        sensitiveEditText.setTextFromCode(textValue);
    }

    @Override
    public String getNodeValue(String attr) {
        // While a view holder exists the text is read live from the view; otherwise the base class
        // answers.
        if ("value".equalsIgnoreCase(attr)) {
            if (viewHolder != null) {
                SensitiveEditText sensitiveEditText = (SensitiveEditText) viewHolder.getView();
                return sensitiveEditText.getText().toString();
            }
        }
        return super.getNodeValue(attr);
    }

    @Override
    public void onBind() {
        if (viewHolder == null) return;
        SensitiveEditText sensitiveEditText = (SensitiveEditText) viewHolder.getView();

        // Format the displayed value for alpha inputs
        if (isAlphaInput()) {
            // While restoring, the cached text is shown as it is; otherwise formatValue is
            // applied, and an empty formatted result falls back to the raw value.
            if (format == null || restoringState) {
                sensitiveEditText.setTextFromCode(value);
            } else {
                String formatedValue = format.formatValue(value);
                if (formatedValue.isEmpty()) {
                    sensitiveEditText.setTextFromCode(value);
                } else {
                    sensitiveEditText.setTextFromCode(formatedValue);
                }
            }
        } else {
            sensitiveEditText.setTextFromCode(value);
        }
        sensitiveEditText.setEnabled(enabled);
        sensitiveEditText.setHint(placeholder);
        sensitiveEditText.setRequire(this.required);
        sensitiveEditText.setIsSensitive(sensitive);
        sensitiveEditText.setBackColorGradient(backgroundDrawable);
        // The input type is applied again on each bind, so it follows the format in place at that
        // time.
        applyInputType(sensitiveEditText);

        applyStyle(sensitiveEditText);

        // Save the instance with most recent loaded value
        UiElement.cacheNodeValue(getPage().getName(),instanceId, getName(),getText2());

    }

    @Override
    public void onDetach() {
        // Only the view's text is cleared here; the cache written on bind and on focus changes is
        // not touched.
        if (viewHolder != null && viewHolder.getView() != null) {
            SensitiveEditText sensitiveEditText = (SensitiveEditText) viewHolder.getView();
            sensitiveEditText.setTextFromCode("");
        }
    }
}
