/*
 * Connects an Android view to its UiElement and turns raw touches into named events. The
 * constructor builds the element's LOAD actions and, for elements with actions, attaches a touch
 * listener. That listener's GestureDetector lets SwipeListener write gestureState, and the
 * listener then reads it back and dispatches CLICK or SWIPE events through ActionHelper. load
 * refreshes the element, applies the LOAD actions and calls bindView. As a Picasso Target it
 * layers a rounded loaded bitmap under the current background, and detach and releaseActions tear
 * down the view and dispatchers.
 */
package com.quaridor.ccmd.ui;

import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import app.data.JsonData;
import app.datepicker.ActionHelper;
import app.datepicker.ActionRegistry;
import app.format.ViewState;
import app.member.AnalyticsTracker;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TouchHandler implements Target {

    /**
     * LOAD actions built in the constructor; stays an empty list when the handler is built with a
     * null view.
     */
    private List actions = new ArrayList();
    private View view;
    private UiElement element;
    private CcmdActivity activity;
    private GestureDetector gestureDetector;
    /**
     * Written by SwipeListener while gestureDetector handles an event, and read back by
     * touchListener within the same onTouch call.
     */
    private String gestureState = "";
    /**
     * Corner radius given to the rounded bitmap drawable in onBitmapLoaded; zero until
     * setCornerRadius is called.
     */
    private int alpha;

    public TouchHandler(View view, UiElement element) {
        this.view = view;
        this.element = element;
        // With no view the handler keeps an empty action list, a null gestureDetector and a null
        // activity, and load later returns null.
        if(view == null) return;
        // getActivity already caches the activity found from the view's context, so the assignment
        // below stores the same value.
        CcmdActivity activity = getActivity();
        this.actions = ActionHelper.buildActionsByKey(element, "LOAD", activity, view);
        SwipeListener swipeListener = new SwipeListener();
        gestureDetector = new GestureDetector(getActivity(), swipeListener);
        this.activity = activity;
        // Placement depends on the view. A ScrollView, or a LABEL element's PercentLinearLayout,
        // gets the listener on its first child, a TOGGLE gets none, and any other view gets it
        // directly.
        if(element.hasActions()) {
            if(view instanceof ScrollView) {
                ScrollView sv = (ScrollView) view;
                sv.getChildAt(0).setOnTouchListener(touchListener);
            } else if(element.getType().equalsIgnoreCase("LABEL")) {
                PercentLinearLayout pll = (PercentLinearLayout) view;
                pll.getChildAt(0).setOnTouchListener(touchListener);
            } else if(element.getType().equalsIgnoreCase("TOGGLE")) {
                // Toggles get no touch listener
            } else {
                view.setOnTouchListener(touchListener);
            }
        } else if(element instanceof AsyncTextBlock) {
            PercentLinearLayout pll = (PercentLinearLayout) view;
            pll.getChildAt(0).setOnTouchListener(touchListener);
        }
    }

    View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Cleared first so a state left over from an earlier event never fires again.
            gestureState = "";
            // The detector calls SwipeListener synchronously; because onDown returns true, the
            // ACTION_DOWN is reported as handled and the rest of the gesture keeps arriving here.
            boolean result = gestureDetector.onTouchEvent(event);

            // Each directional swipe fires the generic SWIPE event before its own, so SwipeLeft
            // dispatches SWIPE then SWIPELEFT; an empty state fires nothing.
            switch (gestureState) {
                case "Click":
                    fireClick(v);
                    break;
                case "Swipe":
                    fireSwipe();
                    break;
                case "SwipeLeft":
                    fireSwipe();
                    fireSwipeLeft();
                    break;
                case "SwipeRight":
                    fireSwipe();
                    fireSwipeRight();
                    break;
                case "SwipeUp":
                    fireSwipe();
                    fireSwipeUp();
                    break;
                case "SwipeDown":
                    fireSwipe();
                    fireSwipeDown();
                    break;
                default:
                    break;
            }
            return result;
        }
    };

    /**
     * Returns false, so a long press is never consumed by this listener.
     */
    View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            return false;
        }
    };


    private final class SwipeListener implements GestureDetector.OnGestureListener {

        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            try {
                float distanceY = e2.getY() - e1.getY();
                float distanceX = e2.getX() - e1.getX();
                // The larger axis decides the direction, and a swipe needs both distance and
                // velocity above 100. Example: dx -250, dy 40, vx -900 gives SwipeLeft, while dx
                // 60 with dy 20 falls back to Click.
                if(Math.abs(distanceX) > Math.abs(distanceY)) {
                    if (Math.abs(distanceX) > 100 && Math.abs(velocityX) > 100) {
                        gestureState = "Swipe";
                        if (distanceX > 0)
                            gestureState = "SwipeRight";
                        else
                            gestureState = "SwipeLeft";
                    } else {
                        gestureState = "Click";
                    }
                } else {
                    if (Math.abs(distanceY) > 100 && Math.abs(velocityY) > 100) {
                        if (distanceY > 0)
                            gestureState = "SwipeDown";
                        else
                            gestureState = "SwipeUp";
                    } else {
                        gestureState = "Click";
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {

        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {

        }

        /**
         * A tap marks Click; the false return does not change what touchListener dispatches.
         */
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            gestureState = "Click";
            return false;
        }
    }

    /**
     * Walks down the ContextWrapper chain until it finds a CcmdActivity; returns null for a null
     * view or when a non-wrapper context is reached first.
     */
    private static CcmdActivity findActivity(View v) {
        Context context = (v == null)?null:v.getContext();
        while(true) {
            if (context == null) return null;
            if(context instanceof CcmdActivity) return (CcmdActivity) context;
            if(context instanceof ContextWrapper) {
                context = ((ContextWrapper) context).getBaseContext();
            } else {
                break;
            }
        }
        return null;
    }

    /**
     * Uses the touched view, which may be the first child the listener was put on, while the swipe
     * events below always pass this.view.
     */
    private void fireClick(View v) {
        AnalyticsTracker.Companion.getInstance().trackEvent("Tap", element);
        ActionHelper.dispatchEvent(element, "CLICK", activity, v);
    }

    private void fireSwipe() {
        ActionHelper.dispatchEvent(element, "SWIPE", activity, view);
    }

    private void fireSwipeLeft() {
        ActionHelper.dispatchEvent(element, "SWIPELEFT", activity, view);
    }

    private void fireSwipeRight() {
        ActionHelper.dispatchEvent(element, "SWIPERIGHT", activity, view);
    }

    private void fireSwipeUp() {
        ActionHelper.dispatchEvent(element, "SWIPEUP", activity, view);
    }

    private void fireSwipeDown() {
        ActionHelper.dispatchEvent(element, "SWIPEDOWN", activity, view);
    }


    /**
     * Debug mode forces the element collapsed before the layout, the pre-draw listener, the back
     * image and onBind are applied.
     */
    public View bindView() {
        if(element.debugMode) {
            element.visibility = new ViewState("collapsed");
        }
        element.applyLayout(view);
        element.attachPreDrawListener(view);
        element.applyBackImage();
        element.onBind();
        return view;
    }

    @Override
    public void onBitmapFailed(Exception ex, Drawable arg1) {
    }

    @Override
    public void onPrepareLoad(Drawable arg0) {
        // Nothing to do
    }

    @Override
    public void onBitmapLoaded(Bitmap image, Picasso.LoadedFrom arg1) {
        RoundedBitmapDrawable back = RoundedBitmapDrawableFactory.create(activity.getResources(), image);
        // The radius is read when the bitmap arrives, so a setCornerRadius call made after loading
        // starts still applies.
        back.setCornerRadius(alpha);
        if(view != null) {
            Drawable origImage = view.getBackground();
            // LayerDrawable draws its first layer at the bottom, so the existing background stays
            // on top of the bitmap.
            if(origImage != null) {
                LayerDrawable putray = new LayerDrawable(new Drawable[] { back, origImage });
                view.setBackground(putray);
            } else {
                view.setBackground(back);
            }
        }
    }

    /**
     * Removes the view from its parent and drops the reference; afterwards load returns null and a
     * late bitmap is ignored. Always returns true.
     */
    public boolean detach() {
        if(view != null && view.getParent() != null) {
            ViewGroup vg = (ViewGroup) view.getParent();
            vg.removeView(view);
        }
        view = null;
        return true;
    }


    /**
     * Resolved lazily from the view's context and cached; stays null while no CcmdActivity is
     * found, so later calls try again.
     */
    public CcmdActivity getActivity() {
        if(this.activity == null) {
            activity = findActivity(view);
        }
        return activity;
    }

    public View getView() {
        return view;
    }

    /**
     * Returns null once the view is gone; otherwise refreshes the value and analytics tag, applies
     * any LOAD actions with the new data, then binds.
     */
    public View load(JsonData data) {
        if (view == null) return null;
        element.refreshValue();
        element.resolveAnalyticsTag();
        if(actions.size() > 0) ActionHelper.applyActions(actions, data, element);
        return bindView();
    }

    public void setCornerRadius(int alpha) {
        this.alpha = alpha;
    }

    /**
     * Only swaps the reference: listeners and LOAD actions set up in the constructor stay tied to
     * the original view.
     */
    public void setView(View v) {
        this.view = v;
    }


    /**
     * Each entry must be an ActionDispatcher; its page stack is cleared and it is unregistered
     * from ActionRegistry, but the list itself is kept.
     */
    public void releaseActions() {
        Iterator it = actions.iterator();
        ActionDispatcher dispatcher;
        while(it.hasNext()) {
            dispatcher = (ActionDispatcher) it.next();
            dispatcher.clearPageStack();
            ActionRegistry.getInstance().remove(dispatcher);
        }
    }


}
