package com.quaridor.ccmd.ui;

import app.data.EligibilityVerifier;

import results.EmptyResult;
import android.text.TextUtils;
import android.view.View;

import androidx.appcompat.widget.SwitchCompat;
import app.data.DataLoader;
import app.data.DataManager;
import app.data.JsonData;
import app.datepicker.ActionDataMerger;
import app.datepicker.ActionHelper;
import app.format.Logger;
import app.format.TimeInterval;
import app.format.ViewState;
import com.quaridor.ccmd.data.tools.TemplateUtils;
import com.quaridor.suteyoil.R;
import com.pdi.common.event.EventManager;
import com.pdi.common.event.EventTask;
import java.util.HashMap;
import java.util.Map;

/**
 * Runs UI actions for one CcmdActivity. State is kept in fields across calls: the once-only API
 * flags, the shared requestParams, the triggering view and the current page.
 */
public class ActionDispatcher {

    private HashMap responseCache;

    private CcmdActivity activity;

    private static final String TAG = CcmdActivity.class.getSimpleName();

    private String command;

    private int index = -1;
    private Map flags = new HashMap();
    private JsonData formData;
    private String viewId = "";
    private View view;
    private JsonData actionData;

    private JsonData requestParams = new JsonData();


    private UiElement currentPage;

    private String prefix = "";

    private JsonData fetchOfferDetails(JsonData action, JsonData commandData) {
        // Each fetch API runs at most once per dispatcher. Once its flag is true, later calls
        // report success without calling the API again.
        if (flags.containsKey("GETOFFERDETAILS") && (boolean) flags.get("GETOFFERDETAILS")) {
            commandData.putString("status", "success");
            return commandData;
        }
        DataLoader.companion.getInstance().executeApi(activity, "GETOFFERDETAILS", requestParams);
        flags.put("GETOFFERDETAILS", true);
        commandData.putString("status", "success");
        return commandData;
    }

    private JsonData applyPropertyValue(final JsonData action, JsonData commandData) {
        // Uses a one-element array so the anonymous Runnable can write the result back, because
        // captured locals must be effectively final.
        final boolean[] done = new boolean[]{false};
        if (findTargetPage() == null) {
            commandData.putString("status", "failed");
            return commandData;
        }
        final String property = readActionString("property");
        String rawValue = readActionString("value");
        String value = TemplateUtils.expandTemplateWith(rawValue, null);

        // Apply additional conversions for specific properties
        if (!rawValue.contains("|~")) {
            switch (property) {
                case "value":
                    String origValue = evaluateExpression("value", action);
                    if (!TextUtils.isEmpty(origValue)) {
                        value = origValue;
                    }
                    break;

                case "visibility":
                    origValue = evaluateExpression("value", action);
                    if (!TextUtils.isEmpty(origValue)) {
                        // Normalises a visibility value through ViewState before it reaches the
                        // page.
                        value = new ViewState(origValue).toString();
                    }
                    break;

                default:
                    Logger.verbose(TAG, "Type conversion not needed. : " + property);
                    break;
            }
        }

        final String[] names = {property};
        final String[] values = new String[]{value};
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Looks up the target page again, this time on the UI thread, before writing the
                // property.
                done[0] = findTargetPage().updateValues(names, values);
            }
        });

        if (done[0]) {
            setStatus("success");
            commandData.putString("status", "success");
        } else {
            setStatus("failed");
            commandData.putString("status", "failed");
        }
        return commandData;
    }

    private JsonData fetchOffersByCategory(JsonData action, JsonData commandData) {
        if (flags.containsKey("GETOFFERSBYCATEGORY") && (boolean) flags.get("GETOFFERSBYCATEGORY")) {
            commandData.putString("status", "success");
            return commandData;
        }
        DataLoader.companion.getInstance().executeApi(activity, "GETOFFERSBYCATEGORY", requestParams);
        flags.put("GETOFFERSBYCATEGORY", true);
        commandData.putString("status", "success");
        return commandData;
    }

    private JsonData storeSessionData(JsonData action, JsonData commandData) {
        String key = actionData.getStringOrEmpty("key");
        if (key.contains("|~")) {
            key = TemplateUtils.expandTemplate(key);
        }
        String origValue = actionData.getStringOrEmpty("value");
        String origExpiry = actionData.getStringOrEmpty("expiry");

        // Splits the key on its first dot. "SessionData.user.name" gives source "SessionData" and
        // dataKey "user.name". With no dot, indexOf is -1, so both source and dataKey are the
        // whole key.
        String[] dataKeys = key.split("\\.");
        String source = dataKeys[0];
        String dataKey = key.substring(key.indexOf(".") + 1);

        JsonData sessionData;
        sessionData = new JsonData();
        sessionData.putString("key", key);

        String expanded = TemplateUtils.expandTemplateWith(origValue, null);

        // A value starting with "{" is stored as a nested JSON object. Any other value is stored
        // as a string at that path.
        if (expanded.startsWith("{")) {
            sessionData.putData("value", new JsonData(expanded));
        } else {
            sessionData.putStringByPath("value", expanded);
        }

        if (!TextUtils.isEmpty(origExpiry)) {
            TimeInterval ti = new TimeInterval(origExpiry);
            sessionData.putLong("expiry", ti.getMillis());
        }

        boolean sessionDataEmpty;
        switch (source) {
            case "SessionData":
                // Session and install data go under an "Internal_" prefix, stored with "no" and
                // "persist" respectively. The whole wrapper (key, value and optional expiry) is
                // kept under dataKey.
                JsonData currentSessionData = DataManager.getInstance().getData("Internal_" + source);
                if (currentSessionData == null || currentSessionData.isEmpty()) {
                    currentSessionData = new JsonData();
                }
                currentSessionData.putData(dataKey, sessionData);

                DataManager.getInstance().put("Internal_" + source, currentSessionData, "no");
                break;

            case "InstallData":
                currentSessionData = DataManager.getInstance().getData("Internal_" + source);
                if (currentSessionData == null || currentSessionData.isEmpty()) {
                    currentSessionData = new JsonData();
                }
                currentSessionData.putData(dataKey, sessionData);
                DataManager.getInstance().put("Internal_" + source, currentSessionData, "persist");
                break;

            default:
                String type = "";
                if (actionData.hasKey("type")) {
                    type = actionData.getStringOrEmpty("type");
                }
                currentSessionData = DataManager.getInstance().getData(source);
                sessionDataEmpty = (currentSessionData == null || currentSessionData.isEmpty());
                if (sessionDataEmpty) {
                    currentSessionData = new JsonData();
                }
                // For other sources, the wrapper is kept only when an expiry was given. Otherwise
                // the bare value is stored.
                if (sessionData.hasKey("expiry")) {
                    currentSessionData.putData(dataKey, sessionData);
                } else {
                    if (expanded.startsWith("{")) {
                        currentSessionData.putData(dataKey, new JsonData(expanded));
                    } else {
                        currentSessionData.putStringByPath(dataKey, expanded);
                    }
                }
                // An explicit type selects the storage mode. Without one, the current scope is
                // used.
                if (type != null && !type.isEmpty()) {
                    DataManager.getInstance().put(source, currentSessionData, type);
                } else {
                    DataManager.getInstance().putWithCurrentScope(source, currentSessionData);
                }
                break;
        }

        setStatus("success");
        commandData.putString("status", "success");
        return commandData;
    }

    private boolean isViewReady(View view) {
        // Replaces formData with a fresh empty object on every call, before any check. When there
        // is no current page, the view counts as ready.
        formData = new JsonData();
        if (currentPage == null) {
            return true;
        }

        boolean result = isPageActive(currentPage.page);
        if (!result) {
            activity.showRequiredFieldError();
        }
        return result;
    }

    private JsonData applyFlow(JsonData action, JsonData commandData) {
        if (flags.containsKey("GETOFFERSBYRETAILER") && (boolean) flags.get("GETOFFERSBYRETAILER")) {
            commandData.putString("status", "success");
            return commandData;
        }
        DataLoader.companion.getInstance().executeApi(activity, "GETOFFERSBYRETAILER", requestParams);
        flags.put("GETOFFERSBYRETAILER", true);
        commandData.putString("status", "success");
        return commandData;
    }

    private JsonData submitProfileUpdate(JsonData action, JsonData commandData) {
        if (!isViewReady(view)) {
            setStatus("failed");
            commandData.putString("status", "failed");
            return commandData;
        }

        if (formData == null) {
            setStatus("failed");
            commandData.putString("status", "failed");
            return commandData;
        }
        // requestParams is shared by every API call of this dispatcher, so formData remains in it
        // for later calls.
        requestParams.putData("formData", formData);

        // This call has no once-only flag, so every submit calls the API.
        DataLoader.companion.getInstance().executeApi(activity, "SUBMITPROFILEUPDATE", requestParams);
        commandData.putString("status", "success");
        return commandData;
    }

    private void notifyActivity() {
        // Passes the actionData field to handleBack.
        CcmdActivity activity = this.activity;
        activity.handleBack(actionData);
    }

    private JsonData fetchPaymentCardConfig(JsonData action, JsonData commandData) {
        if (flags.containsKey("GETPAYMENTCARDCONFIG") && (boolean) flags.get("GETPAYMENTCARDCONFIG")) {
            commandData.putString("status", "success");
            return commandData;
        }
        DataLoader.companion.getInstance().executeApi(activity, "GETPAYMENTCARDCONFIG", requestParams);
        flags.put("GETPAYMENTCARDCONFIG", true);
        commandData.putString("status", "success");
        return commandData;
    }

    private JsonData saveUserPreferences(final JsonData action, JsonData commandData) {
        // Reads the request's own action data, which hides the actionData field inside this
        // method.
        JsonData actionData = requestParams.getObject("actionsData");
        String preferenceId = "";
        // When no preferenceId is given, it is taken from the view's tag. The opt-in state comes
        // from the switch, or from the page's selection for other views. Both are written into
        // requestParams for SETUSERPREFERENCES. With no view, neither is set.
        if (!actionData.hasKey("preferenceId")) {
            if (view != null) {
                if (view.getTag(R.id.action_param_tag) != null) {
                    preferenceId = view.getTag(R.id.action_param_tag).toString();
                    actionData.putString("preferenceId", preferenceId);
                }
                if (view instanceof SwitchCompat) {
                    actionData.putBoolean("optInstatus", ((SwitchCompat) view).isChecked());
                } else {
                    actionData.putBoolean("optInstatus", currentPage.isSelected());
                }
            }
        } else {
            preferenceId = actionData.getStringOrEmpty("preferenceId");
        }

        // An update is sent when opting out, or when opting in to a preference the verifier
        // already holds for this action id. Otherwise the dispatcher registers with the verifier
        // and makes no API call.
        boolean needsUpdate = !actionData.getBoolean("optInstatus");
        EventTask task;
        needsUpdate = needsUpdate || (actionData.getBoolean("optInstatus") && EligibilityVerifier.companion.contains(getActionId(), preferenceId));
        if (needsUpdate) {
            task = new EventTask() {
                @Override
                public void onEvent() {
                    JsonData data = new JsonData();
                    data.putString("cmd", "GETUSERPREFERENCES");
                    ActionHelper.runAction(data);
                }
            };

            // The listener is registered before the API call, so the preference list is refetched
            // once "UserPreferenceUpdated" fires.
            EventManager.addEventTask("UserPreferenceUpdated", task);
            DataLoader.companion.getInstance().executeApi(activity, "SETUSERPREFERENCES", requestParams);
        } else {
            EligibilityVerifier.companion.register(this);
        }
        setStatus("success");
        commandData.putString("status", "failed");
        return commandData;
    }

    private EmptyResult createCallback() {
        activity.logoutAndNavigate(new JsonData());
        return null;
    }

    private JsonData fetchPaymentTerms(JsonData action, JsonData commandData) {
        if (flags.containsKey("GETPAYMENTTERMS") && (boolean) flags.get("GETPAYMENTTERMS")) {
            commandData.putString("status", "success");
            return commandData;
        }
        DataLoader.companion.getInstance().executeApi(activity, "GETPAYMENTTERMS", requestParams);
        flags.put("GETPAYMENTTERMS", true);
        commandData.putString("status", "success");
        return commandData;
    }

    /**
     * Builds a SUBMITPAYMENTCARD action from the dispatcher's payload merged into an empty object,
     * then clones it as a new action.
     */
    class PaymentCardSubmitTask implements EventTask {

        private final ActionDispatcher dispatcher;

        PaymentCardSubmitTask(ActionDispatcher dispatcher) {
            this.dispatcher = dispatcher;
        }

        @Override
        public void onEvent() {
            ActionDataMerger.Companion merger = ActionDataMerger.companion;
            JsonData payload = merger.mergeParentData(new JsonData(), dispatcher.getPayload());
            payload.putString("cmd", "SUBMITPAYMENTCARD");
            ActionHelper.cloneAction(dispatcher, payload);
        }
    }
}
