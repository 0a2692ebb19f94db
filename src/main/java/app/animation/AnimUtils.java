/*
 * Shared interpolator instances and linear interpolation helpers for animation code; the
 * interpolators are created once and reused, and each lerp function maps a fraction t onto a value
 * between two endpoints.
 */
package app.animation;

import androidx.interpolator.view.animation.FastOutLinearInInterpolator;
import androidx.interpolator.view.animation.FastOutSlowInInterpolator;
import androidx.interpolator.view.animation.LinearOutSlowInInterpolator;

import android.animation.TimeInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

public abstract class AnimUtils {

    public static final TimeInterpolator LINEAR_INTERPOLATOR = new LinearInterpolator();
    public static final TimeInterpolator FAST_OUT_SLOW_IN_INTERPOLATOR = new FastOutSlowInInterpolator();
    public static final TimeInterpolator FAST_OUT_LINEAR_IN_INTERPOLATOR = new FastOutLinearInInterpolator();
    public static final TimeInterpolator LINEAR_OUT_SLOW_IN_INTERPOLATOR = new LinearOutSlowInInterpolator();
    public static final TimeInterpolator DECELERATE_INTERPOLATOR = new DecelerateInterpolator();

    /**
     * At t=0 this gives a and at t=1 gives b, and t outside 0..1 extrapolates, e.g. lerp(10, 20,
     * 1.5) = 25.
     */
    public static float lerp(float a, float b, float t) {
        return a + t * (b - a);
    }

    /**
     * Holds a before start and b after end, and inside the window rescales t to 0..1, e.g. a=0,
     * b=100, start=0.2, end=0.6, t=0.4 gives fraction 0.5 and so 50.
     */
    public static float lerpInRange(float a, float b, float start, float end, float t) {
        if (t < start) return a;
        if (t > end) return b;
        return lerp(a, b, (t - start) / (end - start));
    }

    /**
     * Only the offset is rounded, not the sum, e.g. a=0, b=3, t=0.5 gives 0 + round(1.5) = 2.
     */
    public static int lerpInt(int a, int b, float t) {
        return a + Math.round(t * (b - a));
    }
}
