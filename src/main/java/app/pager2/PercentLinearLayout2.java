/*
 * Applies percentage sizes from PercentLayoutHelper to a LinearLayout's children, with optional
 * min and max limits per child. onMeasure resolves each child's percentages against the parent
 * view's measured size, then measures, and measures again if a child reported too small a size.
 * onLayout then restores the children's declared params so the next pass starts from them. The
 * layout params supply the percent info, built lazily with the limits when none was read from
 * attributes.
 */
package app.pager2;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.percentlayout.widget.PercentLayoutHelper;

import app.format.DimensionValue;

public class PercentLinearLayout2 extends LinearLayout {

    /**
     * Shared across measure and layout: adjustChildren changes child params that
     * restoreOriginalParams later puts back.
     */
    private PercentLayoutHelper percentHelper;

    public PercentLinearLayout2(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.percentHelper = new PercentLayoutHelper(this);
    }



    @Override
    public PercentLinearLayoutParams generateLayoutParams(AttributeSet attrs) {
        return new PercentLinearLayoutParams(getContext(), attrs);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // Without this restore, the next measure would treat the already adjusted sizes as the
        // declared ones.
        this.percentHelper.restoreOriginalParams();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        PercentLayoutHelper helper = null;
        int width = 0;
        int height = 0;

        // Measures against the parent's measured size instead of the given specs
        ViewGroup vg =(ViewGroup) this.getParent();
        if (Integer.parseInt("0")==0){
            width = vg.getMeasuredWidth();
            height = vg.getMeasuredHeight();
            helper = this.percentHelper;
        }
        helper.adjustChildren(width, height);

        super.onMeasure(width, height);


        if (Integer.parseInt("0")==0) {
            // A second measure runs only when the helper changed some child's params after a
            // too-small measured state.
            if (this.percentHelper.handleMeasuredStateTooSmall()) {
                super.onMeasure(width, height);
            }
        }
    }




    public static class PercentLinearLayoutParams extends LinearLayout.LayoutParams implements PercentLayoutHelper.PercentLayoutParams{

        private PercentLayoutHelper.PercentLayoutInfo percentInfo;

        private DimensionValue maxWidth = null;
        private DimensionValue maxHeight = null;
        private DimensionValue minWidth = null;
        private DimensionValue minHeight = null;


        public PercentLinearLayoutParams(Context context, AttributeSet attrs) {
            super(context, attrs);
            // May be null when the attributes set no percentages; getPercentLayoutInfo then builds
            // one.
            percentInfo = PercentLayoutHelper.getPercentLayoutInfo(context, attrs);

        }

        /**
         * No percent info is read here, so the lazily built info in getPercentLayoutInfo is used.
         */
        public PercentLinearLayoutParams(int width, int height) {
            super(width, height);

        }

        @Override
        public PercentLayoutHelper.PercentLayoutInfo getPercentLayoutInfo() {
            if (this.percentInfo ==null) {
                this.percentInfo = new PercentLayoutHelper.PercentLayoutInfo(){
                    @Override
                    public void fillLayoutParams(ViewGroup.LayoutParams params, int parentWidth, int parentHeight) {
                        super.fillLayoutParams(params, parentWidth, parentHeight);
                        if (minHeight!=null) {
                            if (params.height < minHeight.resolve(parentHeight)){
                                params.height = minHeight.resolve(parentHeight);
                            }
                        }

                        if (minWidth!=null) {
                            if (params.width < minWidth.resolve(parentWidth)){
                                params.width = minWidth.resolve(parentWidth);
                            }
                        }

                        if (maxHeight!=null) {
                            if (params.height > maxHeight.resolve(parentHeight)) {
                                params.height = maxHeight.resolve(parentHeight);
                            }
                        }

                        if (maxWidth!=null) {
                            if (params.width > maxWidth.resolve(parentWidth)) {
                                params.width = maxWidth.resolve(parentWidth);
                            }
                        }

                    }
                };
            }
            return this.percentInfo;
        }


        @Override
        protected void setBaseAttributes(TypedArray array,
                                         int widthAttr, int heightAttr) {
            // Reads layout_width and layout_height without requiring them, so children may leave
            // them out of their attributes.
            PercentLayoutHelper.fetchWidthAndHeight(this, array, widthAttr, heightAttr);
        }

    }


}
