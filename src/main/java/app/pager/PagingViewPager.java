/*
 * Provides a ViewPager whose swiping can be switched off, whose content is clipped to the corner
 * radius of a gradient background, and whose children are sized by PercentLayoutHelper with
 * optional minimum and maximum bounds. Each measure pass first rewrites child params from their
 * percentages and then measures normally. After layout the original params are restored, so the
 * next pass starts again from the declared values.
 */
package app.pager;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;

import androidx.percentlayout.widget.PercentLayoutHelper;
import androidx.viewpager.widget.ViewPager;

import app.format.DimensionValue;

public class PagingViewPager extends ViewPager {
	
	/**
	 * When false, touch events are neither intercepted nor consumed, so the pager cannot be swiped
	 * by hand while setCurrentItem still works.
	 */
	private boolean pagingEnabled = true;
    private PercentLayoutHelper percentHelper;
	
	public PagingViewPager(Context context) {
		super(context);
        percentHelper = new PercentLayoutHelper(this);
	}
	
	public void setPagingEnabled(boolean pagingEnabled) {
        this.pagingEnabled = pagingEnabled;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Clip to a rounded rect so we don't see content 'bleed' outside of our
        // rounded rectangle background.
        if (getBackground() instanceof LayerDrawable) {
            // For a layered background, the corner radius is taken from the layer at index 1.
            GradientDrawable bgDrawable = (GradientDrawable)((LayerDrawable)getBackground()).getDrawable(1);
            Path clipPath = new Path();
            final RectF rect = new RectF(canvas.getClipBounds());
            // The same radius is used on both axes of every corner, over the whole current clip
            // area.
            clipPath.addRoundRect(rect, bgDrawable.getCornerRadius(), bgDrawable.getCornerRadius(), Path.Direction.CW);
            canvas.clipPath(clipPath);
        } else if (getBackground() instanceof GradientDrawable) {
            GradientDrawable bgDrawable = (GradientDrawable)getBackground();
            Path clipPath = new Path();
            final RectF rect = new RectF(canvas.getClipBounds());
            clipPath.addRoundRect(rect, bgDrawable.getCornerRadius(), bgDrawable.getCornerRadius(), Path.Direction.CW);
            canvas.clipPath(clipPath);
        }

        // The clip is set before the pager draws, so its own drawing stays inside the rounded
        // shape.
        super.onDraw(canvas);
    }
	
	@Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning false leaves events to the children.
        if (pagingEnabled) return super.onInterceptTouchEvent(ev);

        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (pagingEnabled) return super.onTouchEvent(ev);
        return false;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Restoring after layout undoes the percent-based widths and heights written during
        // measure, so they are not taken as the new originals.
        percentHelper.restoreOriginalParams();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Percent sizes are resolved against the specs this pager receives.
        percentHelper.adjustChildren(widthMeasureSpec, heightMeasureSpec);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // True when a child's percent size left it too small for its content and the helper
        // changed its params, which needs a second measure.
        if (percentHelper.handleMeasuredStateTooSmall()) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    public PagingViewPager.PagingLayoutParams generateLayoutParams(AttributeSet attrs){
        // Children inflated from XML get params that can carry percent attributes.
        return new PagingLayoutParams(getContext(),attrs);
    }

    public static class PagingLayoutParams extends ViewPager.LayoutParams implements PercentLayoutHelper.PercentLayoutParams {

        private PercentLayoutHelper.PercentLayoutInfo percentInfo;
        private DimensionValue maxWidth = null;
        private DimensionValue maxHeight = null;
        private DimensionValue minWidth = null;
        private DimensionValue minHeight = null;

        /**
         * If the attributes yield percent info, it is used as is, and the min/max clamping in
         * getPercentLayoutInfo is never built.
         */
        public PagingLayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
            percentInfo = PercentLayoutHelper.getPercentLayoutInfo(c, attrs);
        }

        /**
         * Only the bounds are stored. percentInfo stays null, so the first getPercentLayoutInfo
         * call builds the clamping info.
         */
        public PagingLayoutParams(int width, int height, DimensionValue minWidth, DimensionValue minHeight, DimensionValue maxWidth, DimensionValue maxHeight) {
            this.maxWidth = maxWidth;
            this.minWidth = minWidth;
            this.maxHeight = maxHeight;
            this.minHeight = minHeight;
        }

        @Override
        public PercentLayoutHelper.PercentLayoutInfo getPercentLayoutInfo() {
            // Built lazily once and then reused on every later measure.
            if (percentInfo == null) {
                percentInfo = new PercentLayoutHelper.PercentLayoutInfo() {
                    @Override
                    public void fillLayoutParams(ViewGroup.LayoutParams params, int parentWidth, int parentHeight) {
                        super.fillLayoutParams(params, parentWidth, parentHeight);

                        // Minimums are applied before maximums, so a maximum wins when they
                        // conflict. For example, in a parent 1000 tall, a minimum resolving to 300
                        // and a maximum resolving to 200 end at 200.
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
            // The helper reads width and height without failing when they are absent, as they can
            // be when percentages are given.
            PercentLayoutHelper.fetchWidthAndHeight(this, a, widthAttr, heightAttr);
        }
    }

}
