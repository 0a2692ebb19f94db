/*
 * Checks that PercentLinearLayout sizes children from percentages of an exact 400 by 400 measure.
 * One child is grown up to a minimum and the other is capped by a maximum. The test also checks
 * that the child's own layout params keep the height the caller gave once layout has run.
 */
package com.quaridor.ccmd.ui;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.format.DimensionValue;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PercentLinearLayoutTest {

    @Test
    public void childrenAreClampedToTheirBoundsForOnePassOnly() {
        Context context = RuntimeEnvironment.getApplication();
        PercentLinearLayout layout = new PercentLinearLayout(context, null);
        layout.setOrientation(LinearLayout.VERTICAL);
        View grown = new View(context);
        // The fixed height of 10 is below the 50% minimum, so the test expects it grown to 400 *
        // 50% = 200 pixels; MATCH_PARENT fills the full 400 width.
        PercentLinearLayout.LayoutParams grownParams = new PercentLinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 10, null, new DimensionValue("50%"), null, null);
        layout.addView(grown, grownParams);
        View capped = new View(context);
        // Min and max both set: the max wins.
        layout.addView(capped, new PercentLinearLayout.LayoutParams(
                300, 10, null, new DimensionValue("50%"), new DimensionValue("25%"), new DimensionValue("10%")));

        // Both axes are EXACTLY 400, so each percentage is taken of 400.
        int spec = View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY);
        layout.measure(spec, spec);
        // Layout runs after measure so the check on grownParams below sees the params as they
        // stand after a full pass.
        layout.layout(0, 0, 400, 400);

        assertEquals(200, grown.getMeasuredHeight());
        assertEquals(400, grown.getMeasuredWidth());
        // The 10% maximum gives 40, which overrides both the fixed 10 and the 50% minimum of 200.
        assertEquals(40, capped.getMeasuredHeight());
        // The fixed width of 300 is cut to 25% of 400 = 100.
        assertEquals(100, capped.getMeasuredWidth());
        // The sizes given by the caller come back after layout.
        assertEquals(10, grownParams.height);
    }
}
