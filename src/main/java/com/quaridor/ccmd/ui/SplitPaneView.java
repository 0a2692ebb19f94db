/*
 * Acts as a draggable divider: the touch listener set on the rendered view resizes the sibling
 * views just before and after it. On the first touch it finds those panes, measures the space left
 * over, and drops their percentage heights so pixel heights can take over. A down event records
 * where the finger sits relative to the first pane's edge. Each move sets the first pane's size
 * from the finger position and gives the second pane the remaining height. getOrientation returns
 * VERTICAL, which selects the height path.
 */
package com.quaridor.ccmd.ui;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import app.data.JsonData;

public class SplitPaneView extends ImageElement implements View.OnTouchListener
{
    private View firstPane;
    private View secondPane; 

    private View container;
    /**
     * Parent height not used by either pane, such as the divider itself; subtracted when sizing
     * the second pane.
     */
    private int offsetHeight;
    private float downX;
    private float downY;
    private long downTime;
    private boolean dragging;
    /**
     * Raw finger position minus the first pane's size at touch-down, so the pane keeps its size
     * until the finger moves.
     */
    private float dragStartOffset;
    
    SplitPaneView(JsonData data, UiElement parent)
    {
        super(data, parent);
    }
    
    /**
     * Clamps the requested height between 0 and the container's grandparent height minus the
     * divider's height, then sets both pane heights; it returns false only when growth is refused.
     */
    private boolean resizeFirstPaneHeight(int firstPaneHeight) {
        firstPaneHeight = Math.max(0, firstPaneHeight);
        
        // With a grandparent 1000 pixels tall and a divider 50 tall, the first pane can grow to at
        // most 950.
        final int maxPositionY = ( (ViewGroup) container.getParent().getParent()).getMeasuredHeight() - container.getMeasuredHeight();
        firstPaneHeight = Math.min(firstPaneHeight, maxPositionY);
        
        LinearLayout.LayoutParams params = (PercentLinearLayout.LayoutParams) firstPane.getLayoutParams();
        LinearLayout.LayoutParams bottomParams = (PercentLinearLayout.LayoutParams) secondPane.getLayoutParams();
        
        int bottomHeight = secondPane.getMeasuredHeight();
        // Refuses to grow the first pane once the second has measured under one pixel, so it is
        // not pushed below zero height.
        if (bottomHeight < 1 && firstPaneHeight > params.height)
        {
            return false;
        }

        // A clamped height of 0 leaves both panes unchanged.
        if (firstPaneHeight > 0)
        {
            params.height = firstPaneHeight;
            // The second pane's new height is changed in place and applied by the relayout that
            // the first pane's setLayoutParams requests.
            bottomParams.height = ((ViewGroup) container.getParent().getParent()).getMeasuredHeight() - firstPaneHeight - offsetHeight;
            firstPane.setLayoutParams(params);
        }
        
        return true;
    }
    
    /**
     * Width counterpart of resizeFirstPaneHeight: it fixes the first pane's width and lets the
     * second pane take the remaining space by weight.
     */
    private boolean resizeFirstPaneWidth(int firstPaneWidth)
    {
        firstPaneWidth = Math.max(0, firstPaneWidth);

        android.widget.LinearLayout.LayoutParams params = (PercentLinearLayout.LayoutParams) firstPane.getLayoutParams();

        int rightWidth = secondPane.getMeasuredWidth();
        // As with height, growth is refused once the second pane has measured under one pixel
        // wide.
        if (rightWidth < 1 && firstPaneWidth > params.width)
        {
            return false;
        }

        if (firstPaneWidth >= 0)
        {
            params.width = firstPaneWidth;
            // Weight is cleared so the fixed width is not stretched by the LinearLayout's share of
            // leftover space.
            params.weight = 0.0f;
        }

        restoreSecondPaneWeight();

        firstPane.setLayoutParams(params);

        return true;
    }
    
    /**
     * Weight 1 makes the second pane take whatever width the first pane leaves.
     */
    private void restoreSecondPaneWeight() {
        android.widget.LinearLayout.LayoutParams params = (PercentLinearLayout.LayoutParams) secondPane.getLayoutParams();
        params.weight = 1.0f;
        secondPane.setLayoutParams(params);
    }
    
    public int getOrientation() {
        return LinearLayout.VERTICAL;
    }
    
    public int getPaneSize() {
        if (getOrientation() == LinearLayout.VERTICAL) {
            return firstPane.getMeasuredHeight();
        } else {
            return firstPane.getMeasuredWidth();
        }
    }

    @Override
    public android.view.View render(CcmdActivity activity, app.data.JsonData data)
    {
        container = super.render(activity, data);
        container.setOnTouchListener(this);
        
        return container;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        // On the first touch, find the panes on either side of the divider and switch off their percentage heights
        if (firstPane == null)
        {
            ViewGroup parent = (ViewGroup) v.getParent();
            int index = parent.indexOfChild(v);
            firstPane = parent.getChildAt(index - 1);
            secondPane = parent.getChildAt(index + 1);

            int parentHeight = parent.getMeasuredHeight();
            int firstHeight = firstPane.getMeasuredHeight();
            int secondHeight = secondPane.getMeasuredHeight();
            
            // For a 1000-pixel parent with panes of 400 and 550, the offset is 50.
            offsetHeight = (parentHeight - firstHeight) - secondHeight;
            
            PercentLinearLayout.LayoutParams firstParams = (PercentLinearLayout.LayoutParams) firstPane.getLayoutParams();
            // A negative percent clears the percentage height, so the pixel heights set while
            // dragging are not overridden; the divider must have a sibling on each side, or these
            // lookups give null.
            firstParams.getPercentLayoutInfo().heightPercent = -1f;
            
            PercentLinearLayout.LayoutParams secondParams = (PercentLinearLayout.LayoutParams) secondPane.getLayoutParams();
            secondParams.getPercentLayoutInfo().heightPercent = -1f;
        }
        
        // Returning true here claims the gesture, so the following move events reach this
        // listener.
        if (event.getAction() == MotionEvent.ACTION_DOWN)
        {
            dragging = true;
            downTime = SystemClock.elapsedRealtime();
            downX = event.getX();
            downY = event.getY();
            if (getOrientation() == LinearLayout.VERTICAL)
            {
                // With rawY 600 and a 400-pixel first pane, the offset is 200.
                dragStartOffset = event.getRawY() - getPaneSize();
            } else
            {
                dragStartOffset = event.getRawX() - getPaneSize();
            }

            return true;
        }
        else if (event.getAction() == MotionEvent.ACTION_MOVE)
        {
            if (getOrientation() == LinearLayout.VERTICAL)
            {
                // Continuing that example, a move to rawY 650 gives a first-pane height of 450.
                float finalH = event.getRawY() - dragStartOffset;
                resizeFirstPaneHeight((int) finalH);
            }
            else
            {
                float finalW = event.getRawX() - dragStartOffset;
                resizeFirstPaneWidth((int) finalW);
            }
        }

        // Move and any other event types fall through to false.
        return false;
    }
}
