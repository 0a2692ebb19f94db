/*
 * Closes the popup named by the "target" field of the given data. It hides the keyboard, resolves
 * the target, and clears the activity's pending target page if that page is this popup. It then
 * removes the popup fragment and empties the activity's primary container. This happens at once,
 * or, when the popup's "sourceEffect" maps to a nonzero animation resource, in PopupCloseListener
 * after that animation ends.
 */
package com.quaridor.ccmd.ui;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.fragment.app.FragmentTransaction;

import com.quaridor.ccmd.data.tools.TokenResolver;

import app.data.JsonData;
import app.dialog.PopupDialogFragment;
import app.ui.AnimationHelper;

import com.pdi.common.event.EventManager;

class ClosePopupRunnable implements Runnable {
	ClosePopupRunnable(CcmdActivity activity, JsonData __) {
		this.activity = activity;
		this.data = __;
	}

	final CcmdActivity activity;

	final JsonData data;

	@Override
	public void run() {
		CcmdActivity.hideSoftKeyboardOf(activity);

		// get the target for the pop
		String targetPage = data.getStringOrEmpty("target");
		// Targets beginning with "|~" are passed through TokenResolver to get the tag to look up;
		// other targets are used as written.
		if (targetPage.startsWith("|~")) {
			targetPage = TokenResolver.resolve(targetPage);
		}

		// reset the pending target page when it is the popup being closed
		if (CcmdActivity.getPendingTargetPage(activity).equalsIgnoreCase(targetPage)) {
			CcmdActivity.setPendingTargetPage(activity, "");
		}
		
		PopupDialogFragment popup = (PopupDialogFragment) activity.getSupportFragmentManager().findFragmentByTag(targetPage);
		if (popup != null) {
			// play the popup's closing effect, if it has one
			FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
			int resId = 0;
			if (popup.getData() != null) {
				resId = AnimationHelper.getAnimationResId(popup.getData().getStringOrEmpty("sourceEffect"));
			}

			if (resId != 0) {
				Animation animation = AnimationUtils.loadAnimation(CcmdActivity.getActivity(activity), resId);
				animation.setAnimationListener(new PopupCloseListener(this, popup, transaction));
				popup.getView().startAnimation(animation);
			} else {
				if (popup.getPresenter() != null) {
					popup.getPresenter().onDetach();
				}
				popup.setData(null);
				transaction.remove(popup);
				transaction.commitAllowingStateLoss();
				activity.binding.primaryContainer.removeAllViews();
				activity.binding.primaryContainer.setVisibility(View.GONE);
			}
		}

		// Fired whether or not a popup was found, and in the animated case before the animation
		// has finished.
		EventManager.executeEvent("ClosePopupEvent");
	}
}
