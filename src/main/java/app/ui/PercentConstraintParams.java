/*
 * Layout parameters for a PercentFrameLayout child that add optional minimum and maximum width and
 * height to percent sizing. The bounds are DimensionValue objects resolved against the parent's
 * size. They are applied inside a PercentLayoutInfo that is built once per instance and reused on
 * later layout passes.
 */
package app.ui;

import android.content.res.TypedArray;
import android.view.ViewGroup;

import androidx.percentlayout.widget.PercentFrameLayout;
import androidx.percentlayout.widget.PercentLayoutHelper;

import app.format.DimensionValue;

public class PercentConstraintParams extends PercentFrameLayout.LayoutParams {
    private DimensionValue maxHeight;
    private DimensionValue minHeight;
    private DimensionValue maxWidth;
    private DimensionValue minWidth;
    /**
     * Created on the first call to getPercentLayoutInfo and returned unchanged afterwards. The
     * anonymous class reads this object's bound fields directly rather than holding copies of
     * them.
     */
    private PercentLayoutHelper.PercentLayoutInfo cachedHandler;

    /**
     * Any bound may be null, which leaves that side unconstrained.
     */
    public PercentConstraintParams(int width, int height, DimensionValue minWidth, DimensionValue minHeight, DimensionValue maxWidth, DimensionValue maxHeight) {
        super(width, height);
        this.maxHeight = maxHeight;
        this.minHeight = minHeight;
        this.maxWidth = maxWidth;
        this.minWidth = minWidth;
    }

    @Override
    public PercentLayoutHelper.PercentLayoutInfo getPercentLayoutInfo() {
        if (cachedHandler == null) {
            cachedHandler = new PercentLayoutHelper.PercentLayoutInfo(){

                // Clamps the computed size between the configured lower and upper bounds
                @Override
                public void fillLayoutParams(ViewGroup.LayoutParams params, int parentWidth, int parentHeight) {
                    // The base percent sizing runs first and the bounds then adjust its result.
                    // Minimums are applied before maximums, so the maximum wins when they
                    // conflict: with parent width 1000, a minimum resolving to 600 and a maximum
                    // to 500, the width ends at 500.
                    super.fillLayoutParams(params, parentWidth, parentHeight);
                    if (minWidth != null) {
                        if (params.width < minWidth.resolve(parentWidth)) {
                            params.width = minWidth.resolve(parentWidth);
                        }
                    }
                    if (minHeight != null) {
                        if (params.height < minHeight.resolve(parentHeight)) {
                            params.height = minHeight.resolve(parentHeight);
                        }
                    }
                    if (maxWidth != null) {
                        if (params.width > maxWidth.resolve(parentWidth)) {
                            params.width = maxWidth.resolve(parentWidth);
                        }
                    }
                    if (maxHeight != null) {
                        if (params.height > maxHeight.resolve(parentHeight)) {
                            params.height = maxHeight.resolve(parentHeight);
                        }
                    }
                }
            };
        }
        return cachedHandler;
    }

    @Override
    protected void setBaseAttributes(TypedArray typedArray, int widthAttr, int heightAttr) {
        // Read width and height through the percent layout helper
        PercentLayoutHelper.fetchWidthAndHeight(this, typedArray, widthAttr, heightAttr);
    }

}
