/*
 * Runs a container's visibility reports once, on the first global layout of its ScrollView.
 */
package com.quaridor.ccmd.ui;

import android.view.ViewTreeObserver;
import android.widget.ScrollView;

class ScrollLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
   final ContainerView container;

   ScrollLayoutListener(ContainerView container) {
      this.container = container;
   }

   @Override
   public void onGlobalLayout() {
      if (this.container.getViewHolder() == null) {
         return;
      }

      if (this.container.getViewHolder().getView() == null) {
         return;
      }

      this.container.reportIfVisible();
      this.container.reportVisibility((ScrollView)this.container.getViewHolder().getView());
      this.container.notifyScrollChanged((ScrollView)this.container.getViewHolder().getView());
      // Removing itself limits the reports to that first layout.
      this.container.getViewHolder().getView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
   }
}
