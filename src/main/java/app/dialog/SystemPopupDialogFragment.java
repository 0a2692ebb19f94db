/*
 * A plain alert that shows a title and message read from a JSON string. newInstance keeps the
 * string in fragment arguments, onCreateDialog parses it each time the dialog is built, and the
 * single Ok button dismisses it.
 */
package app.dialog;

import app.data.JsonData;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

public class SystemPopupDialogFragment extends DialogFragment {

    public static SystemPopupDialogFragment newInstance(String systemPopupJsonView) {
        SystemPopupDialogFragment dialog = new SystemPopupDialogFragment();
        Bundle args = new Bundle();
        // Stored as raw text so it survives fragment recreation and is parsed again whenever the
        // dialog is rebuilt.
        args.putString("system_popup_json_view", systemPopupJsonView);
        dialog.setArguments(args);
        return dialog;
    }

    @Override public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Parsing happens here rather than in newInstance, so the JSON object never needs to be
        // kept in a field.
        JsonData params = new JsonData(getArguments().getString("system_popup_json_view"));

        builder.setTitle(params.getStringOrEmpty("title"));
        builder.setMessage(params.getStringOrEmpty("message"));
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                SystemPopupDialogFragment.this.dismiss();
            }
        });

        return builder.create();
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // Added through a transaction committed with state loss allowed, so showing after the host
        // saved its state does not throw, though the popup may be lost on restore.
        FragmentTransaction ft = manager.beginTransaction();
        ft.add(this, tag);
        ft.commitAllowingStateLoss();
    }
}
