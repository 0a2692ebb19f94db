/*
 * Shows a text value from a JSON snapshot in a TextView held inside a horizontal
 * PercentLinearLayout, adding optional formatting, links, style colors and an underline. The
 * constructor reads alignment and underline attributes, render builds the view tree, and onBind
 * either displays the text at once or waits for a pre-draw measurement through
 * SizeMeasureListener. displayText builds spans on the calling thread for texts up to 500
 * characters; longer ones are built on a new thread while a DotsAnimator shows a shortened
 * preview. An AtomicBoolean shared with the animator stops it once the full text is set.
 */
package com.quaridor.ccmd.ui;

import android.os.Handler;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.data.JsonData;
import app.format.ColoredUnderlineSpan;
import app.format.SpanColorizer;
import app.spans.LinkFormatter;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public class AsyncTextBlock extends UiElement {

    /**
     * Set in onBind from the current value and read by linkifyText, so onBind must set it before
     * displayText runs.
     */
    protected boolean linkable;
    /**
     * The two gravity fields are combined with bitwise OR in every setGravity call and are fixed
     * once the constructor has run.
     */
    protected int horizontalGravity;
    protected int verticalGravity;
    protected boolean underlined;

    public AsyncTextBlock(JsonData snapshot, UiElement topLevelParent) {
        super(snapshot, topLevelParent);
        loadAttributes();
    }

    /**
     * When linkable, this discards the incoming span and uses LinkFormatter's result built from
     * the raw text, so it must run before the color and underline steps that add to its output.
     */
    private SpannableString linkifyText(SpannableString displayed, String text) {
        if (linkable) {
            displayed = LinkFormatter.Companion.format(text, this);
        }
        return displayed;
    }

    private SpannableString applyStyleColors(SpannableString displayed) {
        if (style != null) {
            displayed = SpanColorizer.applyColors(displayed, style);
        }
        return displayed;
    }

    /**
     * The span runs from 0 to the full length, so the whole text is underlined in the theme color.
     */
    private SpannableString applyUnderline(SpannableString displayed) {
        if (underlined) {
            displayed.setSpan(new ColoredUnderlineSpan(ThemeColors.getThemeColor()), 0, displayed.length(), 0);
        }
        return displayed;
    }

    private String transformText(String t) {
        if (format != null) {
            return format.apply(t);
        } else {
            return t;
        }
    }

    /**
     * Missing alignment keys fall back to "MIN"; only the constructor calls this.
     */
    private void loadAttributes() {
        JsonData snapshot = getSnapshot();

        this.horizontalGravity = parseHorizontalAlignment(snapshot.getStringOrDefault("textAlignH", "MIN"));
        this.verticalGravity = parseVerticalAlignment(snapshot.getStringOrDefault("textAlignV", "MIN"));
        this.underlined = snapshot.getBoolean("underline");
    }

    /**
     * Runs on the UI thread. Setting the flag first makes an animator run that is already queued
     * return without reposting itself, and the pending callback is removed before the full text
     * replaces the preview.
     */
    private void showTextOnUi(AtomicBoolean running, AtomicReference<Runnable> ref, Handler h, TextView view, SpannableString displayed) {
        running.set(true);
        if (ref.get() != null) {
            h.removeCallbacks(ref.get());
        }

        if (view != null) {
            view.setMovementMethod(LinkMovementMethod.getInstance());
            view.setText(displayed);
            view.setGravity(horizontalGravity | verticalGravity);
        }
    }

    /**
     * Runs on a worker thread and requires more than 500 characters, because subSequence(0, 500)
     * throws on shorter text. Example: if the last space in the first 500 characters is at index
     * 487, the preview is 487 characters; with no space, all 500 are kept.
     */
    private void prepareTextAsync(String text, AtomicReference<Runnable> ref, AtomicBoolean running, TextView view, Handler h) {
        SpannableString displayed;
        SpannableString previewText = new SpannableString(text.subSequence(0, 500));
        String t = previewText.toString();

        // Preview is cut at the last space within the first 500 characters
        int index = t.length();
        if (t.contains(" ")) {
            index = t.lastIndexOf(" ");
        }
        displayed = new SpannableString(t.substring(0, index));

        // The animator first fires after 1000 ms, so if formatting ends sooner, showTextOnUi
        // removes it before any dots appear.
        ref.set(new DotsAnimator(this, running, displayed, view, h));
        h.postDelayed(ref.get(), 1000);

        displayed = new SpannableString(text);
        displayed = linkifyText(displayed, text);
        displayed = applyStyleColors(displayed);
        displayed = applyUnderline(displayed);

        // The lambda needs an effectively final copy of the reassigned span.
        SpannableString finalDisplayed = displayed;
        getActivity().runOnUiThread(() -> showTextOnUi(running, ref, h, view, finalDisplayed));
    }

    /**
     * Counterpart of showTextOnUi for short text, where there is no animator to stop.
     */
    private void setTextOnView(TextView view, SpannableString displayed) {
        if (view != null) {
            view.setMovementMethod(LinkMovementMethod.getInstance());
            view.setText(displayed);
            view.setGravity(horizontalGravity | verticalGravity);
        }
    }

    @Override
    public View render(CcmdActivity activity, JsonData snapshot) {
        // getActivity is used on the next lines, so the activity must be stored first.
        setActivity(activity);
        PercentLinearLayout linearLayout = new PercentLinearLayout(getActivity(), null);
        PercentLinearLayout.PercentLayoutParams layoutParams = new PercentLinearLayout.PercentLayoutParams(
                PercentLinearLayout.PercentLayoutParams.MATCH_PARENT,
                PercentLinearLayout.PercentLayoutParams.WRAP_CONTENT
        );
        linearLayout.setLayoutParams(layoutParams);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        TextView textView = new TextView(activity);
        textView.setLayoutParams(new PercentLinearLayout.PercentLayoutParams(
                PercentLinearLayout.PercentLayoutParams.MATCH_PARENT,
                PercentLinearLayout.PercentLayoutParams.MATCH_PARENT
        ));
        // Gravity is set here too, so the view is aligned before any text arrives.
        textView.setGravity(horizontalGravity | verticalGravity);
        linearLayout.addView(textView);

        viewHolder = new TouchHandler(linearLayout, this);
        runActions(snapshot);

        // onBind later casts this view back to PercentLinearLayout and takes child 0 as the
        // TextView.
        return viewHolder.getView();
    }

    public void displayText(String text, TextView view) {
        // Format runs first, so the 500-character threshold and the null check apply to the
        // transformed text.
        if (format != null) {
            text = transformText(text);
        }

        if (text == null) {
            return;
        }

        int size = text.length();

        // Long texts are formatted on a worker thread while a dotted preview is shown
        if (size > 500) {
            CcmdActivity activity = getActivity();
            Handler h = activity.getHandler();
            // Each call gets its own reference and flag, so every long text has a separate
            // animator.
            AtomicReference<Runnable> ref = new AtomicReference<>();
            AtomicBoolean running = new AtomicBoolean(false);

            final String finalText = text;
            new Thread(() -> prepareTextAsync(finalText, ref, running, view, h)).start();
        } else {
            SpannableString displayed = new SpannableString(text);
            displayed = linkifyText(displayed, text);
            displayed = applyStyleColors(displayed);
            displayed = applyUnderline(displayed);

            SpannableString finalDisplayed = displayed;
            getActivity().runOnUiThread(() -> setTextOnView(view, finalDisplayed));
        }
    }

    @Override
    public void onBind() {
        PercentLinearLayout linearLayout = (PercentLinearLayout) viewHolder.getView();
        TextView textView = (TextView) linearLayout.getChildAt(0);

        this.linkable = LinkFormatter.Companion.isLinkable(value);

        // Linkable text waits for the next pre-draw, so the measured width and height are stored
        // before formatting.
        if (linkable) {
            textView.getViewTreeObserver().addOnPreDrawListener(new SizeMeasureListener(this, textView));
        } else {
            displayText(value, textView);
        }
    }

    @Override
    protected void applyTextSize(int size, View view, CcmdActivity activity) {
        // When given the wrapper layout, size and style go to its inner TextView; other view types
        // are ignored.
        if (view instanceof PercentLinearLayout) {
            super.applyTextSize(size, ((PercentLinearLayout) view).getChildAt(0), activity);
        } else if (view instanceof TextView) {
            super.applyTextSize(size, view, activity);
        }
    }

    @Override
    protected void applyTextStyle(View view, CcmdActivity activity) {
        if (view instanceof PercentLinearLayout) {
            super.applyTextStyle(((PercentLinearLayout) view).getChildAt(0), activity);
        } else if (view instanceof TextView) {
            super.applyTextStyle(view, activity);
        }
    }
}
