// Stand-in for androidx.percentlayout.widget.PercentFrameLayout (androidx.percentlayout is not
// served here): a FrameLayout whose children can be sized by PercentLayoutHelper.
package androidx.percentlayout.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class PercentFrameLayout extends FrameLayout {
    private final PercentLayoutHelper helper = new PercentLayoutHelper(this);

    public PercentFrameLayout(Context context) {
        super(context);
    }

    /**
     * Unlike the library class, this stub has no constructor that also takes a default style
     * attribute.
     */
    public PercentFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        helper.adjustChildren(widthMeasureSpec, heightMeasureSpec);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (helper.handleMeasuredStateTooSmall()) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        helper.restoreOriginalParams();
    }

    public static class LayoutParams extends FrameLayout.LayoutParams implements PercentLayoutHelper.PercentLayoutParams {
        private PercentLayoutHelper.PercentLayoutInfo percentInfo;

        public LayoutParams(Context context, AttributeSet attrs) {
            super(context, attrs);
            percentInfo = PercentLayoutHelper.getPercentLayoutInfo(context, attrs);
        }

        /**
         * The library's LayoutParams also offers a gravity constructor and copy constructors from
         * other params types; this stub has only these two.
         */
        public LayoutParams(int width, int height) {
            super(width, height);
        }

        @Override
        public PercentLayoutHelper.PercentLayoutInfo getPercentLayoutInfo() {
            if (percentInfo == null) {
                percentInfo = new PercentLayoutHelper.PercentLayoutInfo();
            }
            return percentInfo;
        }

        @Override
        protected void setBaseAttributes(TypedArray a, int widthAttr, int heightAttr) {
            PercentLayoutHelper.fetchWidthAndHeight(this, a, widthAttr, heightAttr);
        }
    }
}
