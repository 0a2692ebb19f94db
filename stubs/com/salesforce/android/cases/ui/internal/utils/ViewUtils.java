// Stand-in for the Salesforce support-cases SDK (not served): its view helpers (fading views in
// and out, hiding the keyboard, colouring snackbars).
package com.salesforce.android.cases.ui.internal.utils;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;

public final class ViewUtils {
    private ViewUtils() {
    }

    public static void fadeIn(View view) {
        view.animate().cancel();
        view.setVisibility(View.VISIBLE);
        view.animate().alpha(1f);
    }

    public static void fadeOut(final View view) {
        view.animate().cancel();
        view.animate().alpha(0f).withEndAction(new Runnable() {
            @Override
            public void run() {
                view.setVisibility(View.GONE);
            }
        });
    }

    public static void hideKeyboard(View view) {
        InputMethodManager manager =
                (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void styleSnackbar(Snackbar snackbar, int backgroundColor, int textColor) {
        snackbar.getView().setBackgroundColor(backgroundColor);
        styleSnackbarTextColor(snackbar, textColor);
    }

    public static void styleSnackbar(Snackbar snackbar, int textColor) {
        styleSnackbarTextColor(snackbar, textColor);
    }

    public static void styleSnackbarTextColor(Snackbar snackbar, int textColor) {
        TextView text = snackbar.getView().findViewById(com.google.android.material.R.id.snackbar_text);
        text.setTextColor(textColor);
    }
}
