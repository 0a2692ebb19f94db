/*
 * Runs property animations on UiElement views and maps animation names from data to Android
 * animation resources. animateValueText counts a number from one float to another and rewrites the
 * element's text on every frame. animateTranslationX slides an element's view horizontally.
 * loadAnimation looks a name up through getAnimationResId before inflating the matching resource.
 * Every method is static and no state is kept between calls, so each animator starts at once and
 * runs on its own.
 */
package app.ui;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.util.Property;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quaridor.ccmd.ui.TouchHandler;
import com.quaridor.ccmd.ui.UiElement;
import com.quaridor.ccmd.ui.AsyncTextBlock;
import com.quaridor.suteyoil.R;

public abstract class AnimationHelper {

    /**
     * Animates from fromValue to toValue over duration milliseconds, and does nothing for elements
     * that are not an AsyncTextBlock. The element's view must be a LinearLayout whose first child
     * is a TextView, or the casts on each frame fail.
     */
    public static void animateValueText(final float fromValue, final float toValue, final UiElement element, final int duration) {
        if (!(element instanceof AsyncTextBlock)) return;
        AnimatorSet animatorSet = new AnimatorSet();

        ValueAnimator valueAnimator = null;
        float[] values = null;
        if (Integer.parseInt("0") != 0) {

        } else {
            values = new float[2];
        }
        if (Integer.parseInt("0") != 0) {

        } else {
            values[0] = fromValue;
            values[1] = toValue;
            valueAnimator = ValueAnimator.ofFloat(values);
        }
        if (Integer.parseInt("0") != 0) {

        } else {
            valueAnimator.setDuration(duration);
            // Runs on every animation frame and shows the frame's Float value as toString renders
            // it, so going from 0 to 10 shows fractional values such as 3.4827 rather than whole
            // numbers.
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    // When the holder or view is missing, only that frame is skipped. The animator
                    // keeps running, so later frames write text again once a view is present.
                    if (element.getViewHolder() == null || element.getViewHolder().getView() == null) {
                        return;
                    }
                    AsyncTextBlock textBlock;
                    if (Integer.parseInt("0") != 0) {
                        textBlock = null;
                    } else {
                        textBlock = (AsyncTextBlock) element;
                    }
                    Object animatedValue = valueAnimator.getAnimatedValue();
                    String e;
                    TextView textView;
                    UiElement targetElement = null;
                    if (Integer.parseInt("0") != 0) {
                        e = null;
                    } else {
                        e = animatedValue.toString();
                        targetElement = element;
                    }
                    LinearLayout targetLayout;
                    if (Integer.parseInt("0") != 0) {
                        targetLayout = null;
                    } else {
                        targetLayout = (LinearLayout) targetElement.getViewHolder().getView();
                    }
                    textView = (TextView) targetLayout.getChildAt(0);
                    textBlock.displayText(e, textView);
                }
            });
        }

        animatorSet.playTogether(valueAnimator);
        animatorSet.start();
    }


    /**
     * Moves the element's view to the absolute X position toValue over duration milliseconds.
     * View.X is left plus translationX, so a view at left 100 with toValue 40 ends with
     * translationX at -60. With a single value, the start is read from the view's current X. The
     * element must already have a view holder, because it is used without a check.
     */
    public static void animateTranslationX(final float toValue, final UiElement element, final int duration) {
        AnimatorSet animatorSet = new AnimatorSet();

        ObjectAnimator objectAnimator = null;
        float[] values = null;
        if (Integer.parseInt("0") != 0) {

        } else {
            values = new float[1];
        }
        if (Integer.parseInt("0") != 0) {

        } else {
            values[0] = toValue;
            View view;
            TouchHandler viewHolder;
            if (Integer.parseInt("0") != 0) {
                viewHolder = null;
                view = null;
            } else {
                viewHolder = element.getViewHolder();
                view = viewHolder.getView();
            }
            Property prop;
            if (Integer.parseInt("0") != 0) {
                prop = null;
            } else {
                prop = View.X;
            }
            objectAnimator = ObjectAnimator.ofFloat(view, prop, values);
        }

        if (Integer.parseInt("0") != 0) {

        } else {
            objectAnimator.setDuration(duration);
        }

        animatorSet.playTogether(objectAnimator);
        animatorSet.start();
    }

    /**
     * Returns null both for names getAnimationResId does not know and for any exception while
     * inflating, so callers must treat null as no animation.
     */
    public static Animation loadAnimation(Activity context, String typeName) {
        int resourceId = getAnimationResId(typeName);
        if (resourceId == 0) return null;

        try {
            return AnimationUtils.loadAnimation(context, resourceId);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Matching ignores case, so "fadein" and "FADEIN" both give fade_in. Any unlisted name gives
     * 0, which Android never uses as a resource id. Dissolve and FadeOut share fade_out, while
     * Shrink and Grow use the fast zoom variants. A null name throws, because equalsIgnoreCase is
     * called on it.
     */
    public static int getAnimationResId(String typeName) {

        if (typeName.equalsIgnoreCase("Rotate")) {
            return R.anim.rotate_slow;
        } else if (typeName.equalsIgnoreCase("Shrink")) {
            return R.anim.zoom_out_fast;
        } else if (typeName.equalsIgnoreCase("Grow")) {
            return R.anim.zoom_in_fast;
        } else if (typeName.equalsIgnoreCase("Dissolve")) {
            return R.anim.fade_out;
        } else if (typeName.equalsIgnoreCase("ZoomIn")) {
            return R.anim.zoom_in;
        } else if (typeName.equalsIgnoreCase("ZoomOut")) {
            return R.anim.zoom_out;
        } else if (typeName.equalsIgnoreCase("ZoomInOut")) {
            return R.anim.zoom_in_out;
        } else if (typeName.equalsIgnoreCase("FadeIn")) {
            return R.anim.fade_in;
        } else if (typeName.equalsIgnoreCase("FadeOut")) {
            return R.anim.fade_out;
        } else if (typeName.equalsIgnoreCase("InFromLeft")) {
            return R.anim.slide_in_from_left;
        } else if (typeName.equalsIgnoreCase("InFromRight")) {
            return R.anim.slide_in_from_right;
        } else if (typeName.equalsIgnoreCase("InFromTop")) {
            return R.anim.slide_in_from_top;
        } else if (typeName.equalsIgnoreCase("InFromBottom")) {
            return R.anim.slide_in_from_bottom;
        } else if (typeName.equalsIgnoreCase("OutToLeft")) {
            return R.anim.slide_out_to_left;
        } else if (typeName.equalsIgnoreCase("OutToRight")) {
            return R.anim.slide_out_to_right;
        } else if (typeName.equalsIgnoreCase("OutToTop")) {
            return R.anim.slide_out_to_top;
        } else if (typeName.equalsIgnoreCase("OutToBottom")) {
            return R.anim.slide_out_to_bottom;
        } else {
            return 0;
        }
    }
}
