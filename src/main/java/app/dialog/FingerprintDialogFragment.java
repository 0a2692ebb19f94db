/*
 * A dialog that runs fingerprint authentication and acts on the result according to a mode passed
 * in fragment arguments. newInstance packs the success action as JSON text together with the mode,
 * and onCreateDialog unpacks them, builds the alert and starts a FingerprintCallback that reports
 * back through onSuccess or onFailure. In "verifyMode" a success submits the stored login form
 * through an ActionDispatcher; in "acquireMode" it turns on biometric sign-in and promotes the
 * temporary form data to the stored slot. Both dismiss and onCancel cancel the helper.
 */
package app.dialog;

import app.data.DataManager;
import app.data.JsonData;
import app.format.FingerprintCallback;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.quaridor.ccmd.ui.ActionDispatcher;
import com.quaridor.ccmd.ui.CcmdActivity;
import com.quaridor.suteyoil.R;

public class FingerprintDialogFragment extends DialogFragment implements FingerprintCallback.AuthListener {

    private TextView description;

    private FingerprintCallback biometricHelper;
    /**
     * Parsed in onCreateDialog and left null when the argument string is empty.
     */
    private JsonData successAction;

    /**
     * Compared against "verifyMode" and "acquireMode"; any other value gets the "Sign in" title
     * and a success does nothing.
     */
    private String mode;

    public static FingerprintDialogFragment newInstance(JsonData successAction, String mode) {
        FingerprintDialogFragment dialog = new FingerprintDialogFragment();
        Bundle args = new Bundle();
        // A null action is stored as an empty string, which onCreateDialog reads as no action.
        args.putString("successAction", successAction != null ? successAction.toString() : "");
        args.putString("fingerprintDialogMode", mode);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onFailure() {
        if (description != null) description.setText("Error!  Try Again!");
    }

    @Override
    public void onSuccess() {
        // All three conditions must hold; in verify mode with no stored form data, a success
        // leaves the dialog open.
        if (mode.equals("verifyMode") && successAction != null && DataManager.getInstance().getData("Internal_Login_FormData") != null) {
            // Submits the stored login form as a fingerprint login to the success action's target
            ActionDispatcher dispatcher =
                    new ActionDispatcher(
                            null,
                            new JsonData("{\"SubmitLogin\":{\"isFingerprintLogin\":\"true\",\"target\":" +
                                    "\""+successAction.getStringOrEmpty("target")+"\"" +
                                    ",\"postParams\":{" +
                                        "\"partnerAttributes\":\"${SettingsData.partnerAttributes}\"" +
                                    "}" +
                                "}}"),
                            (CcmdActivity) getActivity(),
                            null
                    );

            // The stored login form is the input handed to the dispatched SubmitLogin action.
            dispatcher.execute(DataManager.getInstance().getData("Internal_Login_FormData"));

            dismiss();
        } else if (mode.equals("acquireMode")) {
            if (description != null) {
                description.setText("Success !");
                description.setTextColor(0xFF008000);
            }
            DataManager.getInstance().putSystemBoolean("biometricAuthenticationEnabled", true);
            // Moves the temporary login form data into the stored slot
            DataManager.getInstance().put("Internal_Login_FormData", DataManager.getInstance().getData("Internal_Login_FormData_TEMP"), "secure");
            // Clearing the temporary slot leaves the form data only in the stored slot.
            DataManager.getInstance().put("Internal_Login_FormData_TEMP", null, "secure");
            ((CcmdActivity) getActivity()).getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    dismiss();
                }
            }, 1000);
        }
    }

    @Override
    public void dismiss() {
        // Requires onCreateDialog to have run, since that is where the helper is created.
        biometricHelper.cancel();
        super.dismiss();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // The back key cancels the dialog without going through dismiss, so the helper is notified
        // here as well.
        biometricHelper.cancel();
        super.onCancel(dialog);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Inflated with no parent because the AlertDialog supplies the container through setView.
        View view = getActivity().getLayoutInflater().inflate(R.layout.fingerprint_content, null);
        description = view.findViewById(R.id.fingerprint_description);

        if (!TextUtils.isEmpty(getArguments().getString("successAction"))){
            successAction = new JsonData(getArguments().getString("successAction"));
        }

        // Read before the title is chosen and kept for onSuccess, which calls equals on it, so it
        // must be non-null.
        mode = getArguments().getString("fingerprintDialogMode");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        if (mode.equals("acquireMode")) {
            builder.setTitle("Enable Fingerprint Sign in");
        } else {
            builder.setTitle("Sign in");
        }

        builder.setView(view);

        // Authentication starts as soon as the dialog is built, with this fragment as the
        // listener.
        biometricHelper = new FingerprintCallback(this);
        biometricHelper.authenticate((FingerprintManager) getActivity().getSystemService(Context.FINGERPRINT_SERVICE));

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                FingerprintDialogFragment.this.dismiss();
            }
        });

        Dialog dialog = builder.create();
        // Taps outside do not close it, so the exits are Cancel, the back key or a success.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        FragmentTransaction ft = manager.beginTransaction();
        ft.add(this, tag);
        ft.commitAllowingStateLoss();
    }
}
