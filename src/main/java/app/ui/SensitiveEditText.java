/*
 * EditText that, once marked sensitive, blocks copy, paste, selection menus, suggestions,
 * double-tap and long-press handling, and filters edits so that only plain typing gets through. A
 * GestureDetector fed from the touch listener consumes the gestures that the inner listener
 * swallows. setIsSensitive installs or removes the no-op action-mode callback and the input filter
 * together. setTextFromCode raises skipNextFilter around setText so that text set by code passes
 * the filter.
 */
package app.ui;

import android.content.Context;
import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.view.ActionMode;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.AppCompatEditText;

import app.format.GradientParser;

public class SensitiveEditText extends AppCompatEditText {
    /**
     * Fed every touch. When it reports true, the touch listener consumes the event and the base
     * EditText never sees it.
     */
    private final GestureDetector gestureDetector;
    private GradientParser backColorGradient;
    private boolean required;
    private boolean sensitive;
    /**
     * True only while setTextFromCode is running; it lets filterInput keep replacements it would
     * otherwise drop.
     */
    private boolean skipNextFilter;

    // Suppresses the text selection and insertion action menus.
    class NoOpActionModeCallback implements ActionMode.Callback {
        NoOpActionModeCallback() {
        }

        public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
            return false;
        }

        public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
            return false;
        }

        public void onDestroyActionMode(ActionMode actionMode) {
        }

        public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
            return false;
        }
    }

    // Swallows double taps and long presses while the field is sensitive.
    class SensitiveGestureListener extends GestureDetector.SimpleOnGestureListener {
        SensitiveGestureListener() {
        }

        public boolean onDoubleTap(MotionEvent motionEvent) {
            if (SensitiveEditText.this.sensitive) {
                return true;
            }
            return super.onDoubleTap(motionEvent);
        }

        public void onLongPress(MotionEvent motionEvent) {
            if (!SensitiveEditText.this.sensitive) {
                super.onLongPress(motionEvent);
            }
        }
    }

    public SensitiveEditText(Context context) {
        super(context);
        this.skipNextFilter = false;
        this.gestureDetector = new GestureDetector(getContext(), new SensitiveGestureListener());
        setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {
                return SensitiveEditText.this.handleTouch(v, motionEvent);
            }
        });
    }

    private boolean handleTouch(View view, MotionEvent motionEvent) {
        return this.gestureDetector.onTouchEvent(motionEvent);
    }

    /**
     * Returning null keeps the proposed change; returning "" drops it. skipNextFilter is reset
     * here only in the last branch; setTextFromCode also clears it once its setText returns.
     */
    private CharSequence filterInput(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // A String source with an empty destination range is a pure insertion, such as typing, and
        // is kept. Replacing a selected range (dstart < dend) is dropped unless the flag is set.
        if (source instanceof String) {
            if (dstart == dend || this.skipNextFilter) {
                return null;
            }
            return "";
        }
        if (source instanceof SpannableStringBuilder) {
            // A spannable source is kept only when it is exactly one character longer than the
            // current text. For example, with 3 characters in the field a 4-character source
            // passes, while a 6-character paste is dropped.
            if (source.length() == dest.length() + 1 || this.skipNextFilter) {
                return null;
            }
            return "";
        }
        this.skipNextFilter = false;
        return null;
    }

    @Override
    public boolean isSuggestionsEnabled() {
        if (this.sensitive) {
            return false;
        }
        return super.isSuggestionsEnabled();
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent keyEvent) {
        // Key code 4 is KEYCODE_BACK, so Back removes focus before the default handling runs.
        if (keyCode == 4) {
            clearFocus();
        }
        return super.onKeyPreIme(keyCode, keyEvent);
    }

    @Override
    public boolean onTextContextMenuItem(int id) {
        if (this.sensitive) {
            return true;
        }
        return super.onTextContextMenuItem(id);
    }

    public void setBackColorGradient(GradientParser gradientParser) {
        this.backColorGradient = gradientParser;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (!enabled) {
            // Disabling always leaves a transparent background; re-enabling restores a freshly
            // created gradient drawable only if one was set.
            setBackgroundColor(0);
        } else if (enabled && this.backColorGradient != null) {
            setBackground(this.backColorGradient.createDrawable());
        }
    }

    /**
     * Applying true then false restores selection and long clicks but also clears every input
     * filter, including any set elsewhere.
     */
    public void setIsSensitive(boolean sensitive) {
        this.sensitive = sensitive;
        setLongClickable(!sensitive);
        setContextClickable(!this.sensitive);
        setTextIsSelectable(!this.sensitive);
        if (this.sensitive) {
            // The field initializer below has already run by the time this method is called, so
            // the callback is non-null here.
            setCustomSelectionActionModeCallback(this.actionModeCallback);
            setCustomInsertionActionModeCallback(this.actionModeCallback);
            // Private option string handed to the input method alongside the other restrictions.
            setPrivateImeOptions("disableToolbar=true");
            // setFilters replaces the whole filter array, so this becomes the only filter on the
            // field.
            setFilters(new InputFilter[]{new InputFilter() {
                @Override
                public final CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                    return SensitiveEditText.this.filterInput(source, start, end, dest, dstart, dend);
                }
            }});
        } else {
            setCustomSelectionActionModeCallback(null);
            setCustomInsertionActionModeCallback(null);
            setFilters(new InputFilter[0]);
        }
    }

    public void setRequire(boolean required) {
        this.required = required;
    }

    public void setTextFromCode(String text) {
        this.skipNextFilter = true;
        // setText can run the input filter; with the flag set, replacement text passes instead of
        // being dropped.
        super.setText(text);
        this.skipNextFilter = false;
    }

    /**
     * Shared by both selection and insertion modes; returning false from onCreateActionMode
     * prevents either menu from appearing.
     */
    private final ActionMode.Callback actionModeCallback = new NoOpActionModeCallback();
}
