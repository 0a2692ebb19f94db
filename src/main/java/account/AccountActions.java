package account;

import app.data.DataLoader;
import app.data.JsonData;
import com.quaridor.ccmd.ui.ActionDispatcher;

/**
 * Account requests started by ActionDispatcher.
 */
public abstract class AccountActions {

    /**
     * Sends DELETEACCOUNT with the action's request parameters. Success means the request was
     * issued, as for the other API commands.
     */
    public static JsonData deleteAccount(ActionDispatcher action, JsonData result) {
        DataLoader.Companion.getInstance().executeApi(action.getActivity(), "DELETEACCOUNT", action.getPayload());
        result.putString("status", "success");
        return result;
    }
}
