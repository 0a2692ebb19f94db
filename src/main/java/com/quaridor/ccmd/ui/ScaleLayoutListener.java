/*
 * After the next layout, slides the target page sideways by its progress fraction of the free
 * width, then unregisters itself so that it runs only once.
 */
package com.quaridor.ccmd.ui;

import android.view.ViewTreeObserver;

import app.ui.AnimationHelper;

class ScaleLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    ScaleLayoutListener(ActionDispatcher _dispatcher, int duration) {
        this.dispatcher = _dispatcher;
        this.duration = duration;
    }

    final ActionDispatcher dispatcher;
    final int duration;

    @Override
    public void onGlobalLayout() {

        int parentWidth = (dispatcher.findTargetPage().getParent().getWidth());
        int widgetWidth = (dispatcher.findTargetPage().getWidth());
        // The distance is the free width times the fraction: a 1000 px parent, a 200 px widget and
        // a fraction of 0.25 give 200 px.
        float moveTo = ((parentWidth - widgetWidth) * (((ProgressWidget) ActionDispatcher.getCurrentTask(dispatcher)).getProgressFraction()));

        AnimationHelper.animateTranslationX(moveTo, dispatcher.findTargetPage(), duration);

        dispatcher.findTargetPage().getViewHolder().getView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
    }

}
