package running;

import app.data.DataLoader;
import app.data.JsonData;
import com.quaridor.ccmd.ui.ActionDispatcher;

/**
 * Fallback for a running API command that no handler and no module took: the command is sent
 * under its own name, the API action files resolve it.
 */
public abstract class RunningState {

    public static JsonData of(ActionDispatcher action) {
        JsonData params = action.getPayload();
        DataLoader.Companion.getInstance().executeApi(action.getActivity(), action.getCommand(), params);
        return params;
    }
}
