/*
 * Shows the loading spinner and starts the outer and inner rotation animations on the indicator
 * and overlay views.
 */
package com.quaridor.ccmd.ui;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.quaridor.suteyoil.R;

class ShowPanelRunnable implements Runnable {
	ShowPanelRunnable(CcmdActivity activity) {
		this.activity = activity;
	}

	final CcmdActivity activity;

	@Override
	public void run() {
		// Skipped entirely while the activity's binding is null, so no view is touched.
		if (activity.binding != null) {
			View loadingView = activity.binding.loadingSpinner;
			loadingView.setVisibility(View.VISIBLE);
			Animation outerAnim = AnimationUtils.loadAnimation(CcmdActivity.getActivity(activity), R.anim.progress_rotate_outer);
			activity.binding.loadingIndicator.startAnimation(outerAnim);
			Animation innerAnim = AnimationUtils.loadAnimation(CcmdActivity.getActivity(activity), R.anim.progress_rotate_inner);
			activity.binding.loadingOverlay.startAnimation(innerAnim);
		}
	}
}
