/*
 * Provides a LinearLayout that sizes its children with PercentLayoutHelper, measuring against its
 * grandparent's measured size instead of the specs it receives. Child params are rewritten from
 * percentages before measuring and restored after layout. Children built in code get params whose
 * percent info can clamp to minimum and maximum bounds.
 */
package app.pager;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.percentlayout.widget.PercentLayoutHelper;

import app.format.DimensionValue;

public class PercentageLinearLayout extends LinearLayout {

    private PercentLayoutHelper percentHelper;

	public PercentageLinearLayout(Context context, AttributeSet attrs){
		super(context, attrs);
        percentHelper = new PercentLayoutHelper(this);
	}
	
	@Override
	public PercentLayoutParams generateLayoutParams(AttributeSet attrs){
		return new PercentLayoutParams(getContext(), attrs);
	}

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // Puts back the child params changed during measure, so each pass resolves percentages
        // from the declared values.
        percentHelper.restoreOriginalParams();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Sizes come from the grandparent's measured size, not from the given specs.
        ViewGroup parentParent = (ViewGroup) getParent().getParent();
        // The layout needs a parent whose own parent is an already measured ViewGroup. With a
        // grandparent of 1080 by 600, both specs become EXACTLY 1080 and 600.
        int width = MeasureSpec.makeMeasureSpec(parentParent.getMeasuredWidth(), MeasureSpec.EXACTLY);
        int height = MeasureSpec.makeMeasureSpec(parentParent.getMeasuredHeight(), MeasureSpec.EXACTLY);
        // Children's percentages resolve against these forced sizes, not against this layout's own
        // parent.
        percentHelper.adjustChildren(width, height);
        super.onMeasure(width, height);
        // A second measure runs only when the helper reports that a child was too small for its
        // content and changed its params.
        if (percentHelper.handleMeasuredStateTooSmall()) {
            super.onMeasure(width, height);
        }
    }


    public static class PercentLayoutParams extends LayoutParams implements PercentLayoutHelper.PercentLayoutParams {
        private PercentLayoutHelper.PercentLayoutInfo percentInfo;
        private DimensionValue maxWidth = null;
        private DimensionValue maxHeight = null;
        private DimensionValue minWidth = null;
        private DimensionValue minHeight = null;

        public PercentLayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
            // When the XML has percent attributes, that info is kept and the min/max clamping
            // below is not used.
            percentInfo = PercentLayoutHelper.getPercentLayoutInfo(c, attrs);
        }

        public PercentLayoutParams(int width, int height) {
            // The bounds stay null here, so the lazily built info only fills percentages.
            super(width, height);
        }

        @Override
        public PercentLayoutHelper.PercentLayoutInfo getPercentLayoutInfo() {
            if (percentInfo == null) {
                percentInfo = new PercentLayoutHelper.PercentLayoutInfo() {
                    @Override
                    public void fillLayoutParams(ViewGroup.LayoutParams params, int parentWidth, int parentHeight) {
                        super.fillLayoutParams(params, parentWidth, parentHeight);

                        // The minimum is checked first and the maximum last, so the maximum
                        // decides a conflict. With a parent 800 wide, a minimum of 500 and a
                        // maximum of 400 give a width of 400.
                        if (minHeight != null && params.height < minHeight.resolve(parentHeight)) {
                            params.height = minHeight.resolve(parentHeight);
                        }

                        if (minWidth != null && params.width < minWidth.resolve(parentWidth)) {
                            params.width = minWidth.resolve(parentWidth);
                        }

                        if (maxHeight != null && params.height > maxHeight.resolve(parentHeight)) {
                            params.height = maxHeight.resolve(parentHeight);
                        }

                        if (maxWidth != null && params.width > maxWidth.resolve(parentWidth)) {
                            params.width = maxWidth.resolve(parentWidth);
                        }
                    }
                };
            }
            return percentInfo;
        }

        @Override
        protected void setBaseAttributes(TypedArray a, int widthAttr, int heightAttr) {
            // Lets width and height be omitted when percentages size the child.
            PercentLayoutHelper.fetchWidthAndHeight(this, a, widthAttr, heightAttr);
        }
    }

}
