package com.pdi.common.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * Plain message dialogs for the modules.
 */
public final class DialogUtil {
    private DialogUtil() {
    }

    /**
     * Shows a message with an OK button and, when cancelText is given, a Cancel button. Both
     * buttons close the dialog; the listener, if any, hears the button that was pressed.
     */
    public static void showDialogOKCancel(Activity activity, String okText, String cancelText, String message,
                                          DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(okText, listener);
        if (cancelText != null) {
            builder.setNegativeButton(cancelText, listener);
        }
        builder.create().show();
    }
}
