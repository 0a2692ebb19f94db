package com.quaridor.ccmd.ui;

import android.Manifest;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import app.auth.SessionEvents;
import app.data.DataList;
import app.data.DataLoader;
import app.data.DataManager;
import app.data.JsonData;
import app.data.VariableStore;
import app.datepicker.ActionDataMerger;
import app.datepicker.ActionHelper;
import app.format.Logger;
import app.location.CoreLocationManager;
import app.member.LoginHelper;
import com.quaridor.ccmd.data.tools.CardRangeMatcher;
import com.quaridor.ccmd.data.tools.TemplateUtils;
import com.pdi.common.event.EventTask;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;

/**
 * Runs one JSON-described UI action against the current page, view and form data. Each handler
 * writes its outcome both to this dispatcher's status and to the "status" key of the payload it
 * returns.
 */
public class ActionDispatcher {

    private final static String TAG = CcmdActivity.class.getSimpleName();

    private CcmdActivity activity;
    private UiElement currentPage;
    private JsonData actionData;
    private View view;
    private JsonData formData;
    private String message;
    private String prefix = "";
    private String command;
    private String currentCommand;
    private String viewId = "";
    private String lastAction;
    private Map flags = new HashMap();
    private String lastStatus;
    private JsonData requestParams = new JsonData();
    private ActionDispatcher parent;
    private int index = -1;
    private Stack actionStack = new Stack();


    /**
     * Deselects the target page if there is one, otherwise the view tagged with viewId. Reports
     * failed only when neither exists.
     */
    private JsonData toggleSelected(JsonData a, JsonData p) {
        boolean isOK = false;
        UiElement target = findTargetPage();
        if(target != null) {
            findTargetPage().deselect();
            isOK = true;
        } else {
            View widget = activity.findViewByTag(viewId);
            if(widget != null) {
                widget.setSelected(false);
                isOK = true;
            }
        }
        if(isOK) {
            this.setStatus("success");
            p.putString("status", "success");
        } else {
            this.setStatus("failed");
            p.putString("status", "failed");
        }

        return p;
    }

    private JsonData submitLogin(JsonData a, JsonData p) {
        final JsonData params = new JsonData();

        // A fingerprint login submits the incoming data as the form, so it needs neither a ready
        // view nor formData.
        if (a != null && actionData.getBoolean("isFingerprintLogin")) {
            params.putData("formData", a);
            params.putData("actionsData", actionData);
            DataLoader.Companion.getAppContext().executeApi(activity, "SUBMITLOGIN", params);
            SessionEvents.registerOnInvalidToken(() -> createCallback());
            p.putString("status", "success");
            return p;
        }

        if (isViewReady(view) && formData != null) {
            params.putData("formData", formData);
            params.putData("actionsData", actionData);
            DataLoader.Companion.getAppContext().executeApi(activity, "SUBMITLOGIN", params);

            // Biometric setup is queued only after the login request has been handed to the API.
            if (LoginHelper.isBiometricAvailable()) {
                JsonData authenticateBiometric = new JsonData("{\"AcquireBiometricAuthentication\": {}}");
                actionStack.push(authenticateBiometric);
            }

            // Success here means the request was started, not that the login succeeded.
            SessionEvents.registerOnInvalidToken(() -> createCallback());
            p.putString("status", "success");
        } else {
            this.setStatus("failed");
            p.putString("status", "failed");
        }

        return p;
    }

    private JsonData checkCurrentLocation(JsonData a, JsonData p) {
       // A cached location is reused, and the action reports success at once without waiting for a
       // new fix.
       if(DataManager.getInstance().getData("CurrentLocation") == null) {
           CoreLocationManager.requestCurrentLocation();
       }
       this.setStatus("success");
       p.putString("status", "success");
       return p;
    }

    private JsonData dialTarget(JsonData a, JsonData p) {
        JsonData params = new JsonData("{}");
        params.putData(command, actionData);

        boolean success = false;
        // The action is passed along keyed by its command, together with the permission request.
        // If ensurePermission returns false, nothing is dialed and the action reports failed.
        if (this.activity.ensurePermission(Manifest.permission.CALL_PHONE, currentPage, params)) {// Request permission first
            String result = TemplateUtils.expandTemplateWith(actionData.getStringValue("target"), null);
            success = DeviceActionHelper.getInstance().dialPhone(result);
        }
        if (success) {
            this.setStatus("success");
            p.putString("status", "success");

        } else {
            this.setStatus("failed");
            p.putString("status", "failed");
        }

        return p;
    }


    /**
     * Always reports success because the API call runs on its own. Without actionData the request
     * goes out with empty params.
     */
    private JsonData updateMemberAttributes(JsonData a, JsonData p) {
        JsonData params = new JsonData();
        if (actionData != null) {
            params.putData("actionsData", actionData);
        }

        DataLoader.Companion.getAppContext().executeApi(activity, "UPDATEMEMBERATTRIBUTES", params);

        p.putString("status", "success");
        return p;
    }

    /**
     * Reports success even when neither a target page nor a tagged view is found.
     */
    private JsonData disableView(JsonData a, JsonData p) {

        UiElement target = findTargetPage();
        if(target != null) {
            findTargetPage().disable();
        } else {
            View widget = activity.findViewByTag(viewId);
            if(widget != null) {
                widget.setEnabled(false);
            }
        }

        this.setStatus("success");
        p.putString("status", "success");
        return p;
    }

    private JsonData storeValue(JsonData a, JsonData p) {
        try {
            String key = actionData.getStringOrEmpty("key");
            String dataContainer = actionData.getStringOrEmpty("dataContainer");
            String target = actionData.getStringOrEmpty("target");
            // Strips the template markers so the bare path can be resolved. For example,
            // "|~Offers~|" becomes "Offers".
            target = target.replace("|~", "");
            target = target.replace("~|", "").trim();
            DataList list = new DataList(DataManager.getInstance().resolve(target));
            JsonData item = list.extractKey(key);

            // A dotted container nests the item under each segment and stores it under the first
            // one. For example, "a.b.c" gives keys [a, b, c] and the item is stored as "a".
            ArrayList<String> keys = new ArrayList<String>(Arrays.asList(dataContainer.split("\\.")));
            item.nestKeys(keys);

            DataManager.getInstance().putWithCurrentScope(keys.get(0), item);

            this.setStatus("success");

        } catch (Exception se) {
            this.setStatus("failed");
        }
        return p;
    }

    private JsonData updateOfferRequirementStatus(JsonData a, JsonData p) {
        Logger.debug("frictionDebugging*** ", "cmdUpdateOfferRequirementStatus");
        DataManager manager = DataManager.getInstance();
        JsonData frictionData = manager.getData("Internal_FrictionData");

        if (frictionData != null && frictionData.hasKey("currentRequirementPopUp")) {
            JsonData activateOfferAction = frictionData.getObject("activateOfferActionData");
            // Activation data saved without a command defaults to ACTIVATEOFFER.
            if (!activateOfferAction.hasKey("cmd")) {
                activateOfferAction.putString("cmd", "ACTIVATEOFFER");
            }
            // The popup close is pushed after the offer activation, so it sits above it on the
            // stack.
            actionStack.push(activateOfferAction);

            StringBuilder cmdBuilder = new StringBuilder();
            cmdBuilder.append("{\"cmd\":\"CLOSECUSTOMPOPUP\",\"target\":\"");
            cmdBuilder.append(frictionData.getStringOrEmpty("currentRequirementPopUp"));
            cmdBuilder.append("\",\"targetEffect\":\"FadeOut\"}");

            String closeCustomPopupAction = cmdBuilder.toString();
            Logger.debug("frictionDebugging*** ", "closeCustomPopupAction = " + closeCustomPopupAction);
            actionStack.push(new JsonData(closeCustomPopupAction));

        }

        DataLoader.Companion.getAppContext().executeApi(activity, "UPDATEOFFERREQUIREMENTSTATUS", requestParams);
        flags.put("UPDATEOFFERREQUIREMENTSTATUS", true);

        p.putString("status", "success");
        return p;
    }

    /**
     * Like disableView, this reports success whether or not anything was found.
     */
    private JsonData enableView(JsonData a, JsonData p) {

        UiElement target = findTargetPage();
        if(target != null) {
            findTargetPage().enable();
        } else {
            View widget = activity.findViewByTag(viewId);
            if(widget != null) {
                widget.setEnabled(true);
            }
        }

        this.setStatus("success");
        p.putString("status", "success");
        return p;
    }

    private JsonData matchLoyaltyCard(JsonData a, JsonData p) {
        // Only text input fields carry a card number to match.
        if(!(currentPage instanceof TextInputField)) {
            this.setStatus("failed");
            p.putString("status", "failed");
            return p;
        }

        boolean isInputViewReady = isViewReady(view);
        if(isInputViewReady && formData != null) {
            String loyaltyCardNumber = formData.getStringOrEmpty(currentPage.getName());
            // Fewer than 8 characters clears any earlier match and selection. For example, a
            // 7-digit entry clears them, and the action still ends as failed.
            if (TextUtils.isEmpty(loyaltyCardNumber) || loyaltyCardNumber.length() < 8) {
                // Card number too short: clear any earlier match
                DataManager.getInstance().put("MatchingLoyaltyCardRangeData", null, "no");
                VariableStore.getInstance().remove("MatchingLoyaltyCardRangeData.retailers[selected]");
            } else {
                JsonData matchingRetailers = new JsonData("{}");
                JsonData allRetailers = DataManager.getInstance().getData("RetailerDetailsData");
                if (allRetailers == null) {
                    this.setStatus("failed");
                    p.putString("status", "failed");
                    return p;
                }

                Iterator<String> it = allRetailers.keys();
                while (it.hasNext()) {
                    String id = it.next();
                    JsonData r1 = allRetailers.getObject(id);
                    if (CardRangeMatcher.matchesCard(loyaltyCardNumber, r1)) {
                        matchingRetailers.appendData("retailers", r1);
                    }
                }

                DataManager.getInstance().put("MatchingLoyaltyCardRangeData", matchingRetailers, "no");
                List<JsonData> retailers = matchingRetailers.getDataList("retailers");

                // Exactly one matching retailer is selected automatically at index 0.
                if (retailers.size() == 1) {
                    VariableStore.getInstance().parseAndStore("MatchingLoyaltyCardRangeData.retailers[selected]:0");
                    this.setStatus("success");
                    p.putString("status", "success");
                    return p;
                }

                // Several matches run the conflict actions only when this action has a cmd.
                // Otherwise, like zero matches, it ends as failed.
                if (retailers.size() > 1 && actionData.hasKey("cmd")) {
                    List<JsonData> items = actionData.getDataList("conflictActions");
                    if (items.size() > 0) {
                        // The keyboard is hidden before the conflict actions run.
                        InputMethodManager imm = (InputMethodManager) currentPage.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

                        for(JsonData a1: items) {
                            new ActionDispatcher(findTargetPage(), a1, activity, view).execute(a);
                        }
                    }

                    this.setStatus("success");
                    p.putString("status", "success");
                    return p;
                }
            }
        }

        this.setStatus("failed");
        p.putString("status", "failed");
        return p;
    }


    /**
     * The flag is held per dispatcher instance, so within one instance the rules request is sent
     * at most once.
     */
    private JsonData updateRetailerRules(JsonData a, JsonData p) {
        boolean isCompleted = false;

        if (flags.containsKey("UPDATERETAILERRULES")) {
            isCompleted = (boolean) flags.get("UPDATERETAILERRULES");
        }

        if (isCompleted) {
            p.putString("status", "success");
            return p;
        }

        DataLoader.Companion.getAppContext().executeApi(activity, "UPDATERETAILERRULES", requestParams);
        flags.put("UPDATERETAILERRULES", true);

        p.putString("status", "success");
        return p;
    }

    /**
     * The payload built here is not returned. Callers see the outcome only through this
     * dispatcher's status.
     */
    public void execute(JsonData params) {
        setStatus("running");
        JsonData p = new JsonData();

        dispatch2(params, p);
        p = new JsonData();
        p.putData("action", p);
    }

    /**
     * Each child action gets its own dispatcher and runs in list order with the same params.
     */
    public void executeActions(JsonData params) {
        for(JsonData a: actionData.getDataList("actions")) {
            ActionDispatcher d = new ActionDispatcher(findTargetPage(), a, activity, view);
            d.execute(params);
        }
    }

    /**
     * When the event fires, builds a SUBMITPAYMENTCARD action from the owner's payload and clones
     * the owner to run it.
     */
    class PaymentCardSubmitTask implements EventTask {
        private final ActionDispatcher owner;
        PaymentCardSubmitTask(ActionDispatcher owner) {
            this.owner = owner;
        }

        @Override
        public void onEvent() {
            ActionDataMerger.Companion merger = ActionDataMerger.Companion;

            JsonData data = new JsonData();
            JsonData newData = merger.mergeParentData(data, owner.getPayload());
            newData.putString("cmd", "SUBMITPAYMENTCARD");
            ActionHelper.cloneAction(owner, newData);
        }
    }

}
