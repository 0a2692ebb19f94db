/*
 * Builds a popup's view from action data passed as a JSON string. newInstance stores the string as
 * an argument, onCreate parses it into JsonData, and onCreateView resolves "target" into a
 * UiElement through ContentManager and renders it. The presenter stays available afterwards. Data
 * set after onCreateView does not re-render the view.
 */
package app.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import app.data.ContentManager;
import app.data.JsonData;

import com.quaridor.ccmd.data.tools.TemplateUtils;
import com.quaridor.ccmd.ui.CcmdActivity;
import com.quaridor.ccmd.ui.UiElement;

/**
 * A custom or session popup: the page named by the action's "target", shown in the popup container
 * that CcmdActivity places it in (not a window of its own).
 */
public class PopupDialogFragment extends Fragment {
    private JsonData data;
    private UiElement presenter;

    /**
     * Kept in the arguments bundle so it is restored if the system recreates the fragment.
     */
    public static PopupDialogFragment newInstance(String popupActionData) {
        PopupDialogFragment fragment = new PopupDialogFragment();
        Bundle args = new Bundle();
        args.putString("popupActionData", popupActionData);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires creation through newInstance, which supplies the arguments.
        data = new JsonData(getArguments().getString("popupActionData"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The host must be a CcmdActivity, or this cast throws.
        CcmdActivity activity = (CcmdActivity) getActivity();
        String target = data.getStringOrEmpty("target");
        // Only a target beginning "|~" is a template to expand; any other target is looked up as
        // given.
        if (target.startsWith("|~")) {
            target = TemplateUtils.expandTemplate(target);
        }
        presenter = ContentManager.getInstance().getElement(target, data, activity);
        // With no element for the target, the fragment has no view and the popup shows nothing.
        if (presenter == null) {
            return null;
        }
        // Tells render this is the element's first load.
        JsonData pageLoadData = new JsonData();
        pageLoadData.putBoolean("isFirstTimePageLoad", true);
        return presenter.render(activity, pageLoadData);
    }

    public JsonData getData() {
        return data;
    }

    public void setData(JsonData data) {
        this.data = data;
    }

    public UiElement getPresenter() {
        return presenter;
    }
}
