/*
 * Finishes closing a popup once its closing animation ends, doing the same teardown that
 * ClosePopupRunnable does when there is no animation.
 */
package com.quaridor.ccmd.ui;

import android.view.View;
import android.view.animation.Animation;

import androidx.fragment.app.FragmentTransaction;

import app.dialog.PopupDialogFragment;

class PopupCloseListener implements Animation.AnimationListener {
	PopupCloseListener(ClosePopupRunnable _this, PopupDialogFragment popup, FragmentTransaction transaction) {
		this.owner = _this;
		this.dialog = popup;
		this.transaction = transaction;
	}

	final ClosePopupRunnable owner;
	final PopupDialogFragment dialog;
	final FragmentTransaction transaction;

	@Override
	public void onAnimationEnd(Animation animation) {
		// remove from parent structures
		if (dialog.getPresenter() != null) {
			// The presenter is detached and the popup's data cleared before the fragment is
			// removed and the activity's primary container is emptied and hidden; the start and
			// repeat events need no action.
			dialog.getPresenter().onDetach();
		}
		dialog.setData(null);
		transaction.remove(dialog);
		transaction.commitAllowingStateLoss();
		owner.activity.binding.primaryContainer.removeAllViews();
		owner.activity.binding.primaryContainer.setVisibility(View.GONE);
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}
}
