package com.quaridor.ccmd.ui;
import android.os.Handler;
import android.view.View;

import com.quaridor.ccmd.data.content.ContentRepoServiceKotlin;
import com.pdi.common.event.EventTask;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;
import app.data.ContentManager;
import app.data.DataLoader;
import app.data.JsonData;
import app.data.VariableStore;
import app.datepicker.ActionDataMerger;
import app.datepicker.ActionHelper;
import app.datepicker.ViewUtils2;
import app.rewards.RedeemPointsHandler;
import com.quaridor.ccmd.data.tools.ExpressionEvaluator;
import com.quaridor.ccmd.data.tools.TemplateUtils;

public class ActionDispatcher {

    private static final String TAG = CcmdActivity.class.getSimpleName();
    
    private ActionDispatcher parent;
    private JsonData formData;
    private HashMap responseCache;
    private CcmdActivity activity;
    private JsonData actionData;
    private String prefix = "";
    private UiElement childScreen;
    private String viewId = "";
    private ExpressionEvaluator dataTools;
    private boolean active;
    /**
     * Maps an action id to Boolean true once that id has been requested. The fetch methods check
     * it to skip duplicate loads.
     */
    private Map flags = new HashMap<String, Object>();
    private JsonData requestParams = new JsonData();
    private int index = -1;

    /**
     * Runs this dispatcher's actions, then reposts itself on the same handler after delay
     * milliseconds for as long as the action asks to repeat.
     */
    private class RepeatTask implements Runnable {
        int delay;

        JsonData actionData;
        JsonData data;

        Handler handler;

        public RepeatTask(int delay, JsonData actionData, JsonData data, Handler handler) {
            this.delay = delay;
            this.actionData = actionData;
            this.data = data;
            this.handler = handler;
        }

        @Override
        public void run() {
            if(actionData != null) {
                if (Integer.parseInt("0") == 0) {
                    ActionDispatcher.this.executeActions(data);
                }

                // The "repeat" key is re-read on every run, so clearing it stops the chain after
                // the current run. Each repost carries the latest response as the next run's data.
                if (actionData.getBoolean("repeat")) {
                    handler.postDelayed(Integer.parseInt("0") != 0 ? null : ActionDispatcher.this.new RepeatTask(delay, actionData, ActionDispatcher.getLastResponse(ActionDispatcher.this), handler), delay);
                }
            }
        }
    }

    /**
     * The page refresh is scheduled before the remote fetch is queued. The response is returned
     * without a "status" key.
     */
    private JsonData fetchRemoteRepo(JsonData data, JsonData response) {
        activity.scheduleRefreshPage();
        ContentRepoServiceKotlin.Companion.enqueueFetch(this.activity, "RepoTypeRemote", "", new JsonData("{}"));

        return response;
    }

    private JsonData fetchEarnedOfferLocations(JsonData data, JsonData response) {
        String actionId = "GETLOCATIONSFOREARNEDOFFER";
        // Skip when already requested
        if (this.flags.containsKey(actionId) && ((Boolean) this.flags.get(actionId)).booleanValue()) {
            response.putString("status", "success");
            return response;
        }
        // The flag is set before the load starts, so a second request for this id reports success
        // without loading again. Nothing here resets it, so each dispatcher loads an id at most
        // once.
        this.flags.put(actionId, true);
        DataLoader dataLoader = DataLoader.Companion.getInstance();
        dataLoader.loadDataManager(this.activity, actionId, requestParams);
        response.putString("status", "success");
        return response;
    }

    private JsonData redeemPoints(JsonData data) {
        String actionId = "REDEEMPOINTS";
        if (this.flags.containsKey(actionId) && ((Boolean) this.flags.get(actionId)).booleanValue()) {
            data.putString("status", "success");
            return data;
        }
        JsonData params = new JsonData();
        if (this.actionData != null) {
            params.putData("actionsData", this.actionData);
        }
        // The dispatcher status stays "waiting" here, unlike the other actions. The returned data
        // gets no "status" key on the first call, only on later skipped calls.
        setStatus("waiting");
        RedeemPointsHandler handler = new RedeemPointsHandler();
        handler.runRedeemPoints(this);
        this.flags.put(actionId, Boolean.TRUE);
        return data;
    }

    private String readActionString(String key) {
        JsonData actionData1 = this.actionData;
        return actionData1.getStringOrEmpty(key);
    }

    /**
     * Returns "" when the action has no "expression" key or its value is empty. Otherwise the
     * template is expanded and the result is evaluated against data.
     */
    private String evaluateExpression(String expression, JsonData data) {
        if (!this.actionData.hasKey("expression")) {
            return "";
        }
        String stringOrEmpty = this.actionData.getStringOrEmpty("expression");
        if (Integer.parseInt("0") != 0) {
            stringOrEmpty = null;
        }
        if (stringOrEmpty.length() == 0) {
            return "";
        }
        return (Integer.parseInt("0") != 0 ? null : new ExpressionEvaluator(TemplateUtils.expandTemplateWith(stringOrEmpty, null))).evaluateWithContext(data);
    }

    private JsonData fetchLoyaltyCards(JsonData data, JsonData response) {
        String actionId = "GETLOYALTYCARDS";
        if (this.flags.containsKey(actionId) && ((Boolean) this.flags.get(actionId)).booleanValue()) {
            response.putString("status", "success");
            return response;
        }
        this.flags.put(actionId, true);
        DataLoader dataLoader = DataLoader.Companion.getInstance();
        dataLoader.loadDataManager(this.activity, actionId, requestParams);
        response.putString("status", "success");
        return response;
    }

    /**
     * No flag is checked here, so the report is sent on every call.
     */
    private JsonData reportPermissions(JsonData data) {
        DataLoader dataLoader = DataLoader.Companion.getInstance();
        dataLoader.loadDataManager(this.activity, "REPORTPERMISSIONS", requestParams);
        data.putString("status", "success");
        return data;
    }

    /**
     * Unlike most fetches, this sends the action's own data under "actionsData" instead of the
     * shared requestParams.
     */
    private JsonData fetchMemberAttributes(JsonData data, JsonData response) {
        String str = "GETMEMBERATTRIBUTES";
        if (this.flags.containsKey(str) && ((Boolean) this.flags.get(str)).booleanValue()) {
            response.putString("status", "success");
        } else {
            JsonData jsonData = new JsonData();
            if (this.actionData != null) {
                jsonData.putData("actionsData", this.actionData);
            }
            DataLoader dataLoader = DataLoader.Companion.getInstance();
            dataLoader.loadDataManager(this.activity, str, jsonData);
            this.flags.put(str, Boolean.TRUE);
            response.putString("status", "success");
        }
        return response;
    }

    /**
     * Success is reported as soon as the scanner opens, not when a scan completes.
     */
    private JsonData openBarcodeScanner(JsonData data, JsonData response) {
        this.activity.openBarcodeScanner();
        setStatus("success");
        response.putString("status", "success");
        return response;
    }

    private JsonData openCardScanner(JsonData data, JsonData response) {
        this.activity.openCardScanner();
        setStatus("success");
        response.putString("status", "success");
        return response;
    }

    private JsonData fetchMemberBalanceDetails(JsonData data, JsonData response) {
        String actionId = "GETMEMBERBALANCEDETAILS";
        if (this.flags.containsKey(actionId) && ((Boolean) this.flags.get(actionId)).booleanValue()) {
            response.putString("status", "success");
        } else {
            DataLoader dataLoader = DataLoader.Companion.getInstance();
            dataLoader.loadDataManager(this.activity, actionId, requestParams);
            this.flags.put(actionId, true);
            response.putString("status", "success");
        }
        return response;
    }

    private JsonData fetchMemberBalance(JsonData data, JsonData response) {
        String actionId = "GETMEMBERBALANCE";
        if (this.flags.containsKey(actionId) && ((Boolean) this.flags.get(actionId)).booleanValue()) {
            response.putString("status", "success");
        } else {
            // Like member attributes, this passes the action data under "actionsData" rather than
            // requestParams.
            JsonData jsonData = new JsonData();
            if (this.actionData != null) {
                jsonData.putData("actionsData", this.actionData);
            }
            DataLoader dataLoader = DataLoader.Companion.getInstance();
            dataLoader.loadDataManager(this.activity, actionId, jsonData);
            this.flags.put(actionId, Boolean.TRUE);
            response.putString("status", "success");
        }
        return response;
    }

    private JsonData fetchUserPreferences(JsonData data, JsonData response) {
        String actionId = "GETUSERPREFERENCES";
        if (this.flags.containsKey(actionId) && ((Boolean) this.flags.get(actionId)).booleanValue()) {
            response.putString("status", "success");
        } else {
            DataLoader dataLoader = DataLoader.Companion.getInstance();
            dataLoader.loadDataManager(this.activity, actionId, requestParams);
            this.flags.put(actionId, true);
            response.putString("status", "success");
        }
        return response;
    }

    private JsonData fetchMemberProfile(JsonData data, JsonData response) {
        String actionId = "GETMEMBERPROFILE";
        if (this.flags.containsKey(actionId) && ((Boolean) this.flags.get(actionId)).booleanValue()) {
            response.putString("status", "success");
        } else {
            DataLoader dataLoader = DataLoader.Companion.getInstance();
            dataLoader.loadDataManager(this.activity, actionId, this.requestParams);
            this.flags.put(actionId, true);
            response.putString("status", "success");
        }
        return response;
    }

    /**
     * If no target page is found, the element matching viewId is looked up from the current page
     * and kept in childScreen. The action fails unless the target is a TabsWidget.
     */
    private JsonData switchTab(JsonData data, JsonData response) {
        if (findTargetPage() == null) {
            String currentPage = this.activity.getCurrentPage();
            ContentManager contentManager = ContentManager.getInstance();
            this.childScreen = contentManager.getElement(currentPage, this.actionData, this.activity).findElement(this.viewId, null);
        }

        if (findTargetPage() == null || !(findTargetPage() instanceof TabsWidget)) {
            setStatus("failed");
            response.putString("status", "failed");
            return response;
        } else {
            TabsWidget tabsWidget = (TabsWidget) findTargetPage();
            String tabName = this.actionData.getStringOrEmpty("tabName");
            tabsWidget.setSelectedTabName(tabName);
            setStatus("success");
            response.putString("status", "success");
            return response;
        }
    }

    /**
     * Sends a command with empty parameters to the repo named by the first segment of the target
     * element's binding. It fails when there is no target element.
     */
    private JsonData sendCommandToRepo(JsonData data, JsonData response) {
        UiElement element = findTargetPage();

        if (element == null) {
            // Result is ignored
            getPage();
        }

        if (element == null) {
            setStatus("failed");
            response.putString("status", "failed");
            return response;
        }
        String binding = element.getBinding();
        String firstSegment = ViewUtils2.firstSegment(binding);
        DataLoader dataLoader = DataLoader.Companion.getInstance();
        dataLoader.sendCommand(this.activity, firstSegment, new JsonData());
        setStatus("success");
        response.putString("status", "success");
        return response;
    }

    /**
     * Marks the target element when there is one. Otherwise it falls back to the Android view
     * tagged with viewId, and fails only when neither exists.
     */
    private JsonData selectView(JsonData data, JsonData response) {
        boolean z;
        UiElement targetPage = findTargetPage();

        if (targetPage != null) {
            findTargetPage().markSelected();
            z = true;
        } else {
            View view = this.activity.findViewByTag(this.viewId);
            if (view != null) {
                view.setSelected(true);
                z = true;
            } else {
                z = false;
            }
        }
        if (z) {
            setStatus("success");
            response.putString("status", "success");
            return response;
        } else {
            setStatus("failed");
            response.putString("status", "failed");
            return response;
        }
    }

    /**
     * The status follows whether the feedback email could be sent for viewId.
     */
    private JsonData confirmView(JsonData data, JsonData response) {
        if (DeviceActionHelper.getInstance().sendFeedbackEmail(this.viewId)) {
            setStatus("success");
            response.putString("status", "success");
            return response;
        } else {
            setStatus("failed");
            response.putString("status", "failed");
            return response;
        }
    }

    /**
     * True when the string holds any character other than ASCII letters, digits, underscore or
     * space. For example, "Gift card 1" gives false and "a-b" gives true.
     */
    private boolean hasInvalidChars(String str) {
        return (Integer.parseInt("0") != 0 ? null : Pattern.compile("[^A-Za-z0-9_ ]").matcher(str)).find();
    }

    /**
     * Expands the template in "value", then applies it to VariableStore under "target" using
     * "type". The status on the passed data follows whether the update was applied.
     */
    private JsonData validateTargetValue(JsonData data) {
        String target = this.actionData.getStringOrEmpty("target");
        String strValue = this.actionData.getStringOrEmpty("value");
        strValue = TemplateUtils.expandTemplate(strValue);
        String type = this.actionData.getStringOrEmpty("type");
        VariableStore variableStore = VariableStore.getInstance();
        if (variableStore.applyUpdate(type, strValue, target)) {
            setStatus("success");
            data.putString("status", "success");
        } else {
            setStatus("failed");
            data.putString("status", "failed");
        }
        return data;
    }

    /**
     * Clones the owner's action with its payload merged into fresh data. "cmd" is written after
     * the merge, so it takes precedence over any "cmd" in the payload.
     */
    class PaymentCardSubmitTask implements EventTask {
        private final ActionDispatcher owner;

        PaymentCardSubmitTask(ActionDispatcher owner) {
            this.owner = owner;
        }

        @Override
        public void onEvent() {
            ActionDataMerger.Companion companion = ActionDataMerger.Companion;
            JsonData jsonData = new JsonData();
            JsonData payload = this.owner.getPayload();
            JsonData mergedData = companion.mergeParentData(jsonData, payload);
            mergedData.putString("cmd", "SUBMITPAYMENTCARD");
            ActionHelper.cloneAction(this.owner, mergedData);
        }
    }
}
