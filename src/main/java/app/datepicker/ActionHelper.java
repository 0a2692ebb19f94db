/*
 * Turns JSON action descriptions attached to UI elements into ActionDispatcher objects and runs
 * them in list order. An action object is split by key: list-valued group keys give one dispatcher
 * per entry, the SWITCH key keeps its whole list in one dispatcher, and other keys give one
 * dispatcher each. Running actions are found again by numeric id through the shared
 * ActionRegistry.
 */
package app.datepicker;

import android.view.View;

import app.data.ApiError;
import app.data.JsonData;
import app.format.Logger;

import com.quaridor.ccmd.ui.ActionDispatcher;
import com.quaridor.ccmd.ui.CcmdActivity;
import com.quaridor.ccmd.ui.UiElement;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public abstract class ActionHelper {
    /**
     * Upper-case keys whose list value is split into one dispatcher per entry; filled by
     * initActionSets before each build.
     */
    private static HashSet<String> groupActions = new HashSet<>();
    private static HashSet<String> conditionActions = new HashSet<>();

    /**
     * After a SUBMITSIGNUP request whose error carries an accountNumber, queues four follow-up
     * commands on the registered action. Any other action name, a null error or an error without
     * that field queues nothing.
     */
    public static void queueSignupRefresh(String action, ApiError apierror, int requestId) {
        ActionDispatcher action2 = ActionRegistry.getInstance().getAction(requestId);
        JsonData json = action2.getActionData();
        if (apierror == null || !action.equalsIgnoreCase("SUBMITSIGNUP") || !apierror.has("accountNumber")) {
            return;
        }
        JsonData refAction = new JsonData("{\"cmd\":\"GetMemberProfile\"}");
        JsonData refAction2 = new JsonData("{\"cmd\":\"GetLoyaltyCards\"}");
        JsonData refAction3 = new JsonData("{\"cmd\":\"GetUserPreferences\"}");
        JsonData refAction4 = new JsonData("{\"cmd\":\"ClearPageStack\"}");
        // The originating action's suppressError flag passes on only to the three fetch commands,
        // matched case-insensitively; ClearPageStack is queued without it.
        if (json.has("suppressError") && json.getString("suppressError").equalsIgnoreCase("true")) {
            refAction.putString("suppressError", "true");
            refAction2.putString("suppressError", "true");
            refAction3.putString("suppressError", "true");
        }
        // Queued in this order, so the page-stack clear comes after the three reload commands.
        action2.queueAction(refAction);
        action2.queueAction(refAction2);
        action2.queueAction(refAction3);
        action2.queueAction(refAction4);
    }

    public static List<ActionDispatcher> buildActions(UiElement uiElement, JsonData json, CcmdActivity activity, View view) {
        // Runs on every build so lookups never see empty sets; repeated adds change nothing
        // because HashSet ignores duplicates.
        initActionSets();

        List<ActionDispatcher> actions = new ArrayList<>();
        if (json == null) {
            return actions;
        }

        Iterator it = json.keys();
        while (it.hasNext()) {
            String key2 = (String) it.next();
            String t = "Standalone";
            // Keys are upper-cased with Locale.ROOT, so "show" and "Show" both match; the
            // condition check runs second and would win if a key were in both sets.
            if (groupActions.contains(key2.toUpperCase(Locale.ROOT))) t = "Group";
            if (conditionActions.contains(key2.toUpperCase(Locale.ROOT))) t = "Condition";

            switch (t) {
                case "Group":
                    // Example: {"SHOW":[a,b]} yields two dispatchers, {"SHOW":a} and {"SHOW":b}.
                    List<JsonData> conds = json.getDataList(key2);
                    for (JsonData condition : conds) {
                        JsonData action2 = new JsonData("{}");
                        action2.putObject(key2, condition);
                        actions.add(new ActionDispatcher(uiElement, action2, activity, view));
                    }
                    break;

                case "Condition":
                    // The list is nested twice: {"SWITCH":[c1,c2]} becomes
                    // {"SWITCH":{"SWITCH":[c1,c2]}}, so one dispatcher sees every case together.
                    JsonData conditionArray = new JsonData("{}");
                    conditionArray.putDataList(key2, json.getDataList(key2));
                    JsonData conditionCmd = new JsonData("{}");
                    conditionCmd.putObject(key2, conditionArray);
                    actions.add(new ActionDispatcher(uiElement, conditionCmd, activity, view));
                    break;

                case "Standalone":
                default:
                    // Keys for which getObject returns null add no dispatcher.
                    JsonData action = json.getObject(key2);
                    if (action != null) {
                        JsonData action1 = new JsonData("{}");
                        action1.putObject(key2, action);
                        actions.add(new ActionDispatcher(uiElement, action1, activity, view));
                    }
                    break;
            }

        }

        return actions;
    }

    /**
     * Prefers an object-valued action under key and expands it through buildActions; otherwise
     * each entry of a list-valued action becomes one dispatcher as it stands, with no group
     * splitting. Returns an empty list when neither exists.
     */
    public static List<ActionDispatcher> buildActionsByKey(UiElement uiElement, String key, CcmdActivity activity, View view) {
        List<ActionDispatcher> list = new ArrayList<>();

        JsonData json = uiElement.getAction(key);
        if (json != null) {
            list = buildActions(uiElement, json, activity, view);
        } else {
            List<JsonData> bindings = uiElement.getActionList(key);
            if (bindings != null && bindings.size() > 0) {
                for (JsonData json1 : bindings) {
                    list.add(new ActionDispatcher(uiElement, json1, activity, view));
                }
            }
        }

        return list;
    }

    public static List<ActionDispatcher> wrapActions(UiElement uiElement, List<JsonData> data, CcmdActivity activity, View view) {
        List<ActionDispatcher> list = new ArrayList<>();

        if (data != null && data.size() > 0) {
            for (JsonData json1 : data) list.add(new ActionDispatcher(uiElement, json1, activity, view));
        }

        return list;
    }

    /**
     * Runs a single action with no element, activity, view or input data.
     */
    public static void runAction(JsonData json) {
        List<JsonData> actions = new ArrayList<>();
        actions.add(json);
        applyData(wrapActions(null, actions, null, null), null);
    }

    public static void runActionInContext(UiElement uiElement, JsonData json, CcmdActivity activity) {
        List<JsonData> actions = new ArrayList<>();
        actions.add(json);
        applyData(wrapActions(uiElement, actions, activity, null), null);
    }

    /**
     * CLICK and MAP events that carry a view first move cursor focus to the element, which needs a
     * non-null activity; the actions then run with the element's own data as input.
     */
    public static void dispatchEvent(UiElement uiElement, String action, CcmdActivity activity, View view) {
        if (("CLICK".equalsIgnoreCase(action) || "MAP".equalsIgnoreCase(action)) && view != null)
            activity.focusCursorTag(uiElement, view);

        applyData(buildActionsByKey(uiElement, action, activity, view), uiElement.getData());
    }

    /**
     * Runs errorActionJson in the same page, activity and view as action, with the page's data as
     * input; setParent comes before execute so the link exists while it runs.
     */
    public static void cloneAction(ActionDispatcher action, JsonData errorActionJson) {
        ActionDispatcher actionError = new ActionDispatcher(action.getPage(), errorActionJson, action.getActivity(), action.getView());
        actionError.setParent(action);
        actionError.execute(action.getPage().getData());
    }

    private static void initActionSets() {
        groupActions.add("SET");
        groupActions.add("ENABLE");
        groupActions.add("DISABLE");
        groupActions.add("SHOW");
        groupActions.add("HIDE");
        groupActions.add("COLLAPSE");
        groupActions.add("SELECT");
        groupActions.add("DESELECT");

        conditionActions.add("SWITCH");
    }

    /**
     * The id comes from json's "actionId", -1 if absent; unknown ids are ignored and an action in
     * the "waiting" state keeps it.
     */
    public static void updateActionStatus(JsonData json, String state) {
        int id = json.getIntOrDefault("actionId", -1);
        ActionDispatcher action = ActionRegistry.getInstance().getAction(id);
        if (action != null && !"waiting".equals(action.getState())) {
            action.setState(state);
        }
    }

    /**
     * Every action receives the same json.
     */
    public static void applyData(List<ActionDispatcher> actions, JsonData json) {
        for (ActionDispatcher action : actions) {
            action.execute(json);
        }
    }

    public static void applyActions(List<ActionDispatcher> actions, JsonData json, UiElement uiElement)   {
        for (ActionDispatcher action : actions) {
            // Filtering applies only while the current page is the deep-linked page; elsewhere
            // every action runs.
            if (CcmdActivity.instance.deepLinkUri != null && CcmdActivity.instance.getCurrentPage().equals(CcmdActivity.instance.deepLinkUri.toString())) {
                String pageName = new StringBuilder().append(CcmdActivity.instance.getCurrentPage()).toString();
                // the action does not come from the deep-linked page
                if (!pageName.equals(uiElement.getName())) {
                    // check if we are trying to open a popup
                    if (action.getActionData().toString().toUpperCase().contains("SHOWCUSTOMPOPUP")) {
                        // The match is a case-insensitive substring search over the whole action
                        // JSON, so a popup command nested anywhere inside it is blocked too.
                        Logger.logDebug(ActionHelper.class.getName(), "SHOWCUSTOMPOPUP was blocked because it is not originated from " + CcmdActivity.instance.deepLinkUri.toString() + " page");
                        // Skips only this action; the rest of the list still runs.
                        continue;
                    }
                }
            }
            action.execute(json);
        }
    }
}
