package com.quaridor.ccmd.ui;

import android.view.View;
import app.data.DataLoader;
import app.data.JsonData;
import com.quaridor.ccmd.data.tools.TemplateUtils;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

// This file is an excerpt of a larger class. It holds action handlers that turn
// named UI actions into data-loader calls and status updates. Members used here but declared elsewhere:
// public ActionDispatcher(UiElement i_, JsonData n_, CcmdActivity activity, View view)
// private boolean isViewReady(View view)
// public void execute(JsonData n_)
// public UiElement findTargetPage()
// public void setStatus(String t)
// public void setParent(ActionDispatcher k)
public class ActionDispatcher {
    private static final String TAG = CcmdActivity.class.getSimpleName();

    /**
     * One parameter object is shared by every handler of this dispatcher. Keys written by one
     * handler, such as "formData", "dataManagerKey" and "actionsData", stay in place for every
     * later request it sends.
     */
    private JsonData requestParams = new JsonData();

    private String prefix = "";
    private CcmdActivity activity;
    private View view;

    private int index = -1;
    private JsonData actionData;
    private UiElement currentPage;
    private Stack actionStack = new Stack<JsonData>();
    /**
     * Created lazily in routeToChild. It holds child dispatchers, not responses.
     */
    private HashMap responseCache;
    /**
     * Flags live per dispatcher instance, so a new dispatcher for the same action sends its
     * request again.
     */
    private Map flags = new HashMap<String, Boolean>(); // key = action name, value = true once its request has been sent

    private JsonData formData;

    private JsonData getEarnedRewards(JsonData input, JsonData output) {
        String actionName = "GETEARNEDREWARDS";
        // The request goes out at most once per dispatcher. Later calls skip the request but still
        // report success.
        if (!flags.containsKey(actionName) || !((Boolean) flags.get(actionName))) {

            DataLoader loader = DataLoader.Companion.getInstance();
            loader.executeApi(activity, actionName, requestParams);
            flags.put(actionName, true); // flag to show this action performed
        }
        output.putString("status", "success");
        return output;
    }

    private JsonData sendMessage(JsonData input, JsonData output) {
        JsonData data = actionData;
        String subject = data.getStringValue("subject");
        JsonData data1 = actionData;
        String message = data1.getStringValue("message");
        final String subjectTemplate = TemplateUtils.expandTemplate(subject);
        final String messageTemplate = TemplateUtils.expandTemplate(message);
        // The result depends only on whether the share call reports success.
        boolean success = DeviceActionHelper.getInstance().shareText(subjectTemplate, messageTemplate);
        if (success) {
            setStatus("success");
            output.putString("status", "success");
        } else {
            setStatus("failed");
            output.putString("status", "failed");
        }
        return output;
    }

    // Hands the action to a child dispatcher built from the next queued action, reusing cached children.
    private boolean routeToChild(JsonData action) {
        if (responseCache == null) {
            responseCache = new HashMap<>();
        }
        // Each call pops only the most recently pushed action. With an empty stack nothing runs,
        // but the method still returns true.
        if (!actionStack.empty()) {
            JsonData next = (JsonData) actionStack.pop();
            // Children are keyed by the action's JSON text, so two queued actions with identical
            // text share one child dispatcher and its state, including its once-only flags.
            if (responseCache.containsKey(next.toString())) {
                ((ActionDispatcher) responseCache.get(next.toString())).execute(action);
            } else {
                ActionDispatcher child = new ActionDispatcher(currentPage, next, activity, view);
                child.setParent(this);
                responseCache.put(next.toString(), child);
                child.execute(action);
            }
        }
        return true;
    }

    private JsonData loadFrOffers(JsonData input, JsonData output) {
        String actionName = "GETFROFFERS";
        if (!flags.containsKey(actionName) || !((Boolean) flags.get(actionName))) {
            DataLoader loader = DataLoader.Companion.getInstance();
            loader.executeApi(activity, actionName, requestParams);
            flags.put(actionName, true);
        }
        output.putString("status", "success");
        return output;
    }

    private JsonData openTargetAction(JsonData input, JsonData output) {
        // A missing "target" key resolves from an empty string rather than null.
        String target = TemplateUtils.resolve(actionData.getAsStringOrEmpty("target"), null);
        if (DeviceActionHelper.getInstance().open(target)) {
            setStatus("success");
            output.putString("status", "success");
        } else {
            setStatus("failed");
            output.putString("status", "failed");
        }
        return output;
    }

    private JsonData focusTargetView(JsonData input, JsonData output) {
        if (findTargetPage() == null) {
            setStatus("failed");
            output.putString("status", "failed");
            return output;
        }
        String target = actionData.getAsStringOrEmpty("target");
        View targetView;
        // The tag is looked up only in whichever container is currently shown.
        if (activity.binding.pageContainer.isShown()) {
            targetView = activity.binding.pageContainer.findViewWithTag(target);
        } else {
            targetView = activity.binding.alternateContainer.findViewWithTag(target);
        }
        // A tag that matches no view still ends in success. Only a missing target page fails.
        if (targetView != null) {
            targetView.requestFocus();
        }
        setStatus("success");
        output.putString("status", "success");
        return output;
    }

    private JsonData optInSingleSwipe(JsonData input, JsonData output) {
        if (actionData == null) {
            actionData = new JsonData();
        }
        JsonData postParams = actionData.getObject("postParams");
        if (postParams == null) {
            postParams = new JsonData("{}");
        }
        String cardNumber = TemplateUtils.resolve("|~ RetailerCardsData.paymentCards[selected].virtualCardNumber ~|", null);
        String retailerId = TemplateUtils.resolve("|~ RetailerCardsData.paymentCards[selected].orgRetailerId ~|", null);
        String singleSwipeStatus = TemplateUtils.resolve("|~ RetailerCardsData.paymentCards[selected].enrollmentStatus.SingleSwipe ~|", null);
        // An enrollment already in progress is refused without sending a request and without
        // calling setStatus.
        if (singleSwipeStatus.equalsIgnoreCase("INPROGRESS")) {
            output.putString("status", "failed");
            return output;
        }
        // toggle the current single swipe enrollment
        JsonData enrollmentStatus = new JsonData("{\"singleSwipe\":\"OptIn\"}");
        // The status is toggled: only a current "OptIn" becomes "OptOut". Any other value,
        // including an empty one, becomes "OptIn".
        if ("OptIn".equalsIgnoreCase(singleSwipeStatus)) {
            enrollmentStatus.putString("singleSwipe", "OptOut");
        }
        JsonData card = new JsonData();
        card.putString("virtualCardNumber", cardNumber);
        card.putString("retailerId", retailerId);
        card.putData("enrollmentStatus", enrollmentStatus);
        // Appends the card to the "cards" array rather than replacing it.
        postParams.addToArray("cards", card);
        actionData.putData("postParams", postParams);
        // Replaces any earlier "actionsData" in the shared parameters.
        requestParams.putData("actionsData", actionData);
        DataLoader loader = DataLoader.Companion.getInstance();
        loader.executeApi(activity, "OPTCARDFORSINGLESWIPE", requestParams);
        output.putString("status", "success");
        return output;
    }

    private JsonData loadJsonFromUrl(JsonData input, JsonData output) {
        String actionName = "GETJSONFROMURL";
        // On a repeat call the output comes back with no "status" entry at all, unlike the other
        // once-only loaders, which report "success".
        if (flags.containsKey(actionName) && (Boolean) flags.get(actionName)) {
            return output;
        }
        String dataContainer = actionData.getAsStringOrEmpty("dataContainer");
        requestParams.putString("dataManagerKey", dataContainer);
        DataLoader loader = DataLoader.Companion.getInstance();
        loader.executeApi(activity, actionName, requestParams);
        flags.put(actionName, Boolean.TRUE);
        output.putString("status", "success");
        return output;
    }

    private JsonData optInOffer(JsonData input, JsonData output) {
        DataLoader loader = DataLoader.Companion.getInstance();
        // There is no once-only guard here, so every call sends a new opt-in request.
        loader.executeApi(activity, "OFFEROPTIN", requestParams);
        output.putString("status", "success");
        return output;
    }

    private JsonData loadLocationOffers(JsonData input, JsonData output) {
        String actionName = "GETLOCATIONOFFERS";
        if (flags.containsKey(actionName) && (Boolean) flags.get(actionName)) {
            output.putString("status", "success");
            return output;
        }
        // The flag is set before the request is issued, so it counts as sent even if executeApi
        // fails.
        flags.put(actionName, true);
        DataLoader loader = DataLoader.Companion.getInstance();
        loader.executeApi(activity, actionName, requestParams);
        output.putString("status", "success");
        return output;
    }

    private JsonData submitOrderForm(JsonData input, JsonData output) {
        // Both a ready view and collected form data are required. On success only the output is
        // marked, and setStatus is not called.
        if (isViewReady(view) && formData != null) {
            requestParams.putData("formData", formData);
            DataLoader loader = DataLoader.Companion.getInstance();
            loader.executeApi(activity, "ORDERFRCARD", requestParams);
            output.putString("status", "success");
            return output;
        }
        setStatus("failed");
        output.putString("status", "failed");
        return output;
    }

    private JsonData loadInProgressOfferLocations(JsonData input, JsonData output) {
        String actionName = "GETLOCATIONSFORINPROGRESSOFFER";
        if (flags.containsKey(actionName) && (Boolean) flags.get(actionName)) {
            output.putString("status", "success");
            return output;
        }
        flags.put(actionName, true);
        DataLoader loader = DataLoader.Companion.getInstance();
        loader.executeApi(activity, actionName, requestParams);
        output.putString("status", "success");
        return output;
    }

    private JsonData submitPasswordChange(JsonData input, JsonData output) {
        if (isViewReady(view) && formData != null) {
            requestParams.putData("formData", formData);
            DataLoader loader = DataLoader.Companion.getInstance();
            loader.executeApi(activity, "SUBMITPASSWORDCHANGE", requestParams);
            output.putString("status", "success");
            return output;
        }
        setStatus("failed");
        output.putString("status", "failed");
        return output;
    }

    private JsonData loadLocations(JsonData input, JsonData output) {
        String actionName = "GETLOCATIONS";
        if (!flags.containsKey(actionName) || !((Boolean) flags.get(actionName))) {
            DataLoader loader = DataLoader.Companion.getInstance();
            loader.executeApi(activity, actionName, requestParams);
            flags.put(actionName, true);
        }
        output.putString("status", "success");
        return output;
    }
}
