package com.quaridor.ccmd.ui;

import android.view.View;
import android.view.animation.Animation;

import androidx.fragment.app.FragmentTransaction;

import dialog.PopupDialog;

/**
 * Completes a popup close only after its closing animation ends, so the popup stays visible while
 * the effect plays.
 */
class PopupCloseListener implements Animation.AnimationListener {
	PopupCloseListener(ClosePopupRunnable _this, PopupDialog popup, FragmentTransaction transaction) {
		this.owner = _this;
		this.dialog = popup;
		this.transaction = transaction;
	}

	final ClosePopupRunnable owner;
	final PopupDialog dialog;
	final FragmentTransaction transaction;

	@Override
	public void onAnimationEnd(Animation animation) {
		// remove from parent structures
		if (dialog.getPresenter() != null) {
			// Same teardown as the no-effect branch in ClosePopupRunnable. Keep both in step.
			dialog.getPresenter().release();
		}
		dialog.setData(null);
		transaction.m(dialog);
		transaction.h();
		owner.activity.binding.popupContainer.removeAllViews();
		owner.activity.binding.popupContainer.setVisibility(View.GONE);
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}
}
