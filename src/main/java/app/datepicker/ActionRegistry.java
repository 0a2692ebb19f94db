/*
 * Keeps process-wide maps from action ids to dispatchers and from action ids to request ids, with
 * ids handed out in sequence by add. The maps and counter are static, so the instance from
 * getInstance only fronts shared state.
 */
package app.datepicker;

import com.quaridor.ccmd.ui.ActionDispatcher;

import java.util.HashMap;
import java.util.Map;

public class ActionRegistry {

    private static Map<Integer, ActionDispatcher> actionsById = new HashMap();
    private static Map<Integer, Integer> requestsByActionId = new HashMap();
    /**
     * Starts at -1 so the first id from add is 0; clear resets it.
     */
    private static int lastId = -1;

    public static ActionRegistry getInstance() {
        return InstanceHolder.instance;
    }

    private static abstract class InstanceHolder {
        public static final ActionRegistry instance = new ActionRegistry();
    }

    public void removeRequest(int i) {
        requestsByActionId.remove(i);
    }

    public void register(int i, ActionDispatcher action) {
        requestsByActionId.put(action.getId(), i);
        setStatus(i, "waiting");
        action.execute(null);
    }

    public ActionDispatcher getAction(int i) {
        if (actionsById.containsKey(i)) {
            return actionsById.get(i);
        }
        return null;
    }

    /**
     * Returns -1 when no request is linked to that action id.
     */
    public int getRequestId(int i) {
        if (requestsByActionId.containsKey(i)) {
            return requestsByActionId.get(i);
        }
        return -1;
    }

    public void clear() {
        actionsById.clear();
        lastId = -1;
    }

    public int add(ActionDispatcher action) {
        lastId++;
        actionsById.put(lastId, action);
        return lastId;
    }

    public void remove(ActionDispatcher action) {
        actionsById.remove(action.getId());
    }

    /**
     * Throws NullPointerException when no action has id i, because getAction then returns null.
     */
    public void setStatus(int i, String str) {
        getAction(i).setState(str);
    }
}
