package com.quaridor.ccmd.ui;

import app.datepicker.ActionDataMerger;
import app.datepicker.ActionHelper;
import app.datepicker.ActionRegistry;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import app.bridge.JsonMapConverter;
import cards.PaymentCardRangeMatcher;
import com.quaridor.ccmd.data.tools.ExpressionEvaluator;
import com.quaridor.ccmd.data.tools.TemplateUtils;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.pdi.common.event.EventTask;
import com.pdi.common.exception.InvalidActionException;
import app.data.DataList;
import app.data.DataLoader;
import app.data.DataManager;
import data.DataOperations;
import app.data.JsonData;
import app.format.StateCache;
import support.SnapInSupport;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

public class ActionDispatcher {
    private static final String TAG = CcmdActivity.class.getSimpleName();
    private boolean active;
    private ActionDispatcher parent;
    private String prefix = "";
    private UiElement currentPage;
    private CcmdActivity activity;
    private View view;
    private String viewId = "";
    private String command;
    private UiElement childScreen;
    private ExpressionEvaluator dataTools;
    private String lastAction;
    private JsonData formData;
    private JsonData cardData;
    private String message;
    private String lastStatus;

    private Map flags = new HashMap();
    private JsonData requestParams = new JsonData();
    private JsonData actionData;
    private int index = -1;
    private Stack actionStack = new Stack();
    private String currentCommand;

    public JsonData dispatch2(JsonData requestParams, JsonData camFactorData) {

        // Without a command there is nothing to run, so the caller's result object is marked
        // failed and returned, without reaching the router or the fallback dispatch.
        if (TextUtils.isEmpty(command)) {
            camFactorData.putString("status", "failed");
            return camFactorData;

        }
        // Upper-casing makes command names case-insensitive, so "goto" and "GoTo" both reach the
        // GOTO branch.
        switch (command.toUpperCase()) {
            case "RELOADCONTENT":
                return reloadContent(requestParams, camFactorData);
            case "SET":
                return setValue(requestParams, camFactorData);
            case "SWITCH":
                return runConditionalActions(requestParams, camFactorData);
            case "SYNC":
                return syncActions(requestParams, camFactorData);
            case "TIMER":
                return scheduleRepeat(requestParams, camFactorData);
            case "GOTO":
                return navigateToTarget(requestParams, camFactorData);
            case "LOG":
                return logMessage(requestParams, camFactorData);
            case "TOAST":
                return showToast(requestParams, camFactorData);
            case "OPENSETUPPAGE":
                return openSetupPage(requestParams, camFactorData);
            case "SELECTTAB":
                return switchTab(requestParams, camFactorData);
            case "OPENDEEPLINK":
                return openTarget(requestParams, camFactorData);
            case "OPENURL":
                return validateTarget2(requestParams, camFactorData);
            case "BACK":
                return refreshOnUiThread(requestParams, camFactorData);
            case "SHOWCUSTOMPOPUP":
                return showCustomPopup(requestParams, camFactorData);
            case "SHOWSYSTEMPOPUP":
                return showSystemPopup(requestParams, camFactorData);
            case "CLOSECUSTOMPOPUP":
                return evaluateTarget(requestParams, camFactorData);
            case "CLEARPAGESTACK":
                return checkReady(requestParams, camFactorData);
            case "OPENAPPINSTORE":
                return checkSessionActive(requestParams, camFactorData);
            case "SENDSUPPORTEMAIL":
                return confirmView(requestParams, camFactorData);
            case "OPENDIRECTIONS":
                return openDirections(requestParams, camFactorData);
            case "SHARE":
                return sendMessage(requestParams, camFactorData);
            case "OPENAPPREVIEW":
                return postToUiThread(requestParams, camFactorData);
            case "OPENOSSETTINGS":
                return checkSessionLocked(requestParams, camFactorData);
            case "OPENDEVICELOCATIONSETTINGS":
                return checkSession(requestParams, camFactorData);
            case "TOGGLEPASSWORDMASK":
                return togglePasswordVisibility(requestParams, camFactorData);
            case "GETFOCUS":
                return focusTargetField(requestParams, camFactorData);
            case "TOGGLESELECTION":
                return resetForm(requestParams, camFactorData);
            case "SELECT":
                return selectView(requestParams, camFactorData);
            case "DESELECT":
                return toggleSelected(requestParams, camFactorData);
            case "HIDE":
                return hideForm(requestParams, camFactorData);
            case "SHOW":
                return revealView(requestParams, camFactorData);
            case "COLLAPSE":
                return showForm(requestParams, camFactorData);
            case "ENABLE":
                return enableView(requestParams, camFactorData);
            case "DISABLE":
                return disableView(requestParams, camFactorData);
            case "LOGOUT":
                return logout(requestParams, camFactorData);
            case "MATCHLOYALTYCARDSRANGE":
                return matchLoyaltyCardsRange(requestParams, camFactorData);
            case "MATCHPAYMENTCARDSRANGE":
                return matchPaymentCardsRange(requestParams, camFactorData);
            case "ACQUIREBIOMETRICAUTHENTICATION":
                return dismissActivity(requestParams, camFactorData);
            case "BIOMETRICAUTHENTICATION":
                return setVerifyMode(requestParams, camFactorData);
            case "OPTCARDFORSINGLESWIPE":
                return optInSingleSwipe(requestParams, camFactorData);
            case "GLOBALOPTCARDSFORSINGLESWIPE":
                return updateSingleSwipeEnrollment(requestParams, camFactorData);
            case "SHOWAPPTRACKINGPERMISSIONPOPUP":
                return completeSuccess(requestParams, camFactorData);
            case "TRIGGERAPPTRACKINGPERMISSIONPROMPT":
                return noOp(requestParams, camFactorData);
            case "OFFEROPTIN":
                return optInOffer(requestParams, camFactorData);
            case "ACTIVATEOFFER":
                return activateOffer(requestParams, camFactorData);
            case "UPDATEOFFERREQUIREMENTSTATUS":
                return updateOfferRequirementStatus(requestParams, camFactorData);
            case "GETPAYMENTCARDCONFIG":
                return fetchPaymentCardConfig(requestParams, camFactorData);
            case "ANIMATE":
                return finishAction(requestParams, camFactorData);
            case "SNAPINSUPPORT":
                return SnapInSupport.open(this, getActivity());
            case "SCANPAYMENTCARD":
                return refreshCcmdStateY(requestParams, camFactorData);
            case "SCANLOYALTYCARD":
                return refreshCcmdStateX(requestParams, camFactorData);
            case "FETCHDATAFORMAPREGION":
                return fetchDataForMapRegion(requestParams, camFactorData);
            case "DIALPHONE":
                return dialTarget(requestParams, camFactorData);
            case "UPDATELOCATION":
                return checkCurrentLocation(requestParams, camFactorData);
            case "SETDATA":
                return storeSessionData(requestParams, camFactorData);
            case "FILTERFIRSTMATCH":
                return filterFirstMatch(requestParams, camFactorData);
            case "MAPDATA":
                return mapData(requestParams, camFactorData);
            case "LOADAPPAPIERRORSUPPRESSION":
                return loadApiErrorSuppression(requestParams, camFactorData);
            case "MANIPULATEDATA":
                return DataOperations.manipulate(this, camFactorData);
            case "FILTER":
                return DataOperations.filter(this, camFactorData);
            case "SORTBY":
                return DataOperations.sortBy(this, camFactorData);
            case "GROUPBYASARRAY":
                return DataOperations.groupByAsArray(this, camFactorData);
            case "GROUPBYASMAP":
                return DataOperations.groupByAsMap(getActionData(), camFactorData);
            case "INDEXEDITEMLOOP":
                return DataOperations.indexedItemLoop(this, requestParams, camFactorData);
            case "SETVALUEAT":
                return DataOperations.setValueAt(this, requestParams, camFactorData);
            case "REMOVEDATA":
                return DataOperations.removeData(this, requestParams, camFactorData);
            case "CLEARSTALLEDCATEGORY":
                return clearStalledCategory(this, requestParams, camFactorData);
        }
        // Commands not listed above go to ActionRouter first; an empty result means it did not
        // handle the command, and only then is the generic dispatch used.
        JsonData jsonData2 = ActionRouter.Companion.route(this, camFactorData);
        if (!jsonData2.isEmpty())
            return jsonData2;
        return dispatch(requestParams, camFactorData);
    }

    public boolean checkFieldValue(String str, JsonData data) {
        if (TextUtils.isEmpty(str))
            return false;
        // Numbers shorter than 8 characters are rejected before any lookup, so the previous match
        // result in the container is left as it was.
        if (str.length() < 8)
            return false;
        if (data == null)
            return false;
        String dataContainerName = "MatchingPaymentCardRangeData";
        if (actionData.hasKey("dataContainer"))
            dataContainerName = actionData.getStringOrEmpty("dataContainer");

        // The container is reset before matching so that a number with no matching range does not
        // leave the last number's matches behind.
        DataManager.getInstance().put(dataContainerName, null, "no");

        List cardConfigurations = data.getDataListByPath("derivedData.paymentCardConfig");
        PaymentCardRangeMatcher preferences = new PaymentCardRangeMatcher(cardConfigurations);
        DataList dataList2 = preferences.findMatches(str);
        JsonData jsonData2 = new JsonData();
        jsonData2.putDataListWrapped("participants", dataList2);
        if (!jsonData2.isEmpty())
            DataManager.getInstance().put(dataContainerName, jsonData2, "no");

        // Returns true whenever matching ran, even if nothing matched; callers cannot use the
        // return value to tell whether a range was found.
        return true;
    }

    public String getCommand() {
        return command;
    }

    /**
     * Get the data of this action.
     *
     * @return action data.
     */
    public JsonData getActionData() {
        return actionData;
    }

    /**
     * Get unique action id.
     *
     * @return id number.
     */
    public int getActionId() {
        return index;
    }

    /**
     * Get action state, such as initialized, success or failed.
     *
     * @return state string.
     */
    public String getState() {
        return message;
    }

    /**
     * Return the activity object.
     *
     * @return object.
     */

    public CcmdActivity getActivity() {
        return activity;
    }

    /**
     * Get the request params holding the action data.
     *
     * @return request params.
     */
    public JsonData getPayload() {
        return requestParams;
    }

    /**
     * Find parent, the action calling this sub action.
     *
     * @return parent action.
     */
    public ActionDispatcher getParent() {
        return parent;
    }

    /**
     * Get the UI element for this action.
     *
     * @return UI element.
     */
    public UiElement getPage() {
        return currentPage;
    }

    /**
     * Scan the UI and find the UI element target by viewId.
     *
     * @return target UI element.
     */
    public UiElement findTargetPage() {
        // The result is cached in childScreen, so the first non-null lookup wins and later changes
        // to viewId or currentPage are ignored. A null result is not cached and is looked up again
        // on the next call.
        if (childScreen == null) {
            if (!hasInvalidChars(viewId)) {
                // An empty target means the action's own element. Otherwise the element's own name
                // is compared case-insensitively before its descendants are searched.
                if (TextUtils.isEmpty(viewId)) {
                    childScreen = currentPage;
                } else {
                    if (currentPage != null && currentPage.getName().equalsIgnoreCase(viewId))
                        childScreen = currentPage;
                }
                if (!TextUtils.isEmpty(viewId) && childScreen == null) {
                    childScreen = currentPage != null ? currentPage.findElement(viewId, null) : null;
                }
            }
        }
        return childScreen;
    }

    /**
     * Get initial view of this action.
     *
     * @return view object.
     */
    public View getView() {
        return view;
    }

    /**
     * Initialize action commands and default parameter values.
     *
     * @param parent    action that calls this sub command.
     * @param uiElement target UI element.
     * @param data      command and parameters.
     * @param _activity activity running this action.
     * @param view      initial view of this action.
     */

    public void init(ActionDispatcher parent, UiElement uiElement, JsonData data, CcmdActivity _activity, View view) {
        // Instances are re-initialised, so flags are cleared first. If data is null the method
        // returns early, and command, actionData and the stack keep their previous values.
        flags.clear();
        this.parent = parent;
        activity = _activity;
        this.view = view;

        if (data == null)
            return;

        command = data.getStringOrDefault("cmd", "");

        if (command.length() == 0) {
            // A command can be written as {"cmd": "GOTO", ...} or as a single key {"GOTO": {...}}.
            // If neither form gives a name, the parent's command is inherited.
            command = data.getSingleKey();
        }

        if (command.length() == 0) {
            if (this.parent != null) {
                this.command = parent.getCommand();
                active = true;
            }
        }

        // With "cmd" the whole object holds the parameters. With the single-key form, only the
        // object under that key does.
        if (data.hasKey("cmd")) {
            actionData = new JsonData(data.toString());
        } else if (data.getObject(command) != null) {
            actionData = new JsonData(data.getObject(command).toString());
        } else {
            FirebaseCrashlytics.getInstance().recordException(new InvalidActionException(JsonMapConverter.toMap(data)));
        }


        if (actionData != null) {
            lastStatus = actionData.getStringOrDefault("scope", "");
            currentCommand = actionData.getStringOrDefault("sourceEffect", "");
            lastAction = actionData.getStringOrDefault("targetEffect", "");
            // currentPage is only assigned when parameters were found. An invalid action falls
            // into the else branch below and keeps whatever page a previous init left.
            currentPage = uiElement;

            String expression = actionData.getStringOrEmpty("expression");
            if (expression.length() > 0) {
                // The expression template is expanded once, here, so later evaluations reuse the
                // expanded text rather than re-reading the data.
                expression = TemplateUtils.expandTemplateWith(expression, null);
                dataTools = new ExpressionEvaluator(expression);
            }
        } else {
            // An invalid action still gets a minimal {"cmd": ...} object, so the calls below that
            // write into actionData do not run against null.
            actionData = new JsonData("{}");
            actionData.putString("cmd", command);
        }

        if (actionData != null)
            requestParams.putData("actionsData", actionData);

        viewId = actionData.getStringOrDefault("target", "");

        actionStack.clear();
        // Actions queued to run after the API call are pushed in list order, so the last item in
        // the list is on top of the stack and is popped first.
        List<JsonData> stack = DataLoader.Companion.getInstance().getPostApiActions(data);
        if (stack != null && stack.size() > 0) {
            for (JsonData item : stack) {
                actionStack.push(item);
            }
        }
        // Registration must follow the actionData setup, because setActionId writes the new id
        // into actionData.
        setActionId(ActionRegistry.getInstance().add(this));
        setStatus("initialized");
    }


    public void setActionId(int id) {
        index = id;
        actionData.putInt("actionId", index);
    }

    public void setStatus(String aSt) {
        StateCache cache = StateCache.Companion.getInstance();
        cache.put(command, aSt);

        // While queued actions remain, a success continues the chain through routeToChild instead
        // of completing. In that case message is not updated and the parent is not notified.
        if ("success".equalsIgnoreCase(aSt) && !actionStack.empty()) {
            routeToChild(cardData);
        } else {
            message = aSt;
            // Only the terminal states success and failed, compared case-insensitively, are passed
            // up to the parent and release an action waiting on this one. Other states such as
            // "initialized" are recorded only.
            if (aSt.equalsIgnoreCase("success") || aSt.equalsIgnoreCase("failed")) {
                if (getParent() != null) {
                    getParent().setStatus(aSt);
                }
                int waitId = ActionRegistry.getInstance().getRequestId(getActionId());
                // -1 means no action is waiting on this one. The wait entry is removed after the
                // waiting action runs, so it is triggered at most once.
                if (waitId != -1) {
                    ActionRegistry.getInstance().getAction(waitId).execute(cardData);
                    ActionRegistry.getInstance().removeRequest(getActionId());
                }
            }
        }

    }

    public void setParent(ActionDispatcher parent) {
        this.parent = parent;
    }

    public void clearPageStack() {
        // Only actions whose scope is "page" drop their queued actions. Other scopes keep them.
        if ("page".equalsIgnoreCase(lastStatus))
            actionStack.clear();
    }

    public void pushAction(JsonData calloutData) {
        actionStack.push(calloutData);
    }

    public JsonData logout(JsonData data, JsonData result) {
        activity.logout(actionData);
        result.putString("status", "success");
        return result;
    }

    /**
     * Class to repeat an action.
     */
    private class RepeatTask implements Runnable {
        /**
         * The delay is in milliseconds, as Handler.postDelayed expects.
         */
        int delay;
        JsonData actionData;
        Handler handler;
        JsonData data;

        public RepeatTask(int delay, JsonData actionData, JsonData lastResponse, Handler aHandler) {
            this.delay = delay;
            this.actionData = actionData;
            data = lastResponse;
            handler = aHandler;
        }

        @Override
        public void run() {
            if (actionData != null) {
                executeActions(data);
                // The task schedules the next run itself on each pass. The loop stops only when
                // the shared actionData's "repeat" flag is false at run time or the callbacks are
                // removed from the handler.
                if (actionData.getBoolean("repeat")) {
                    // Each new run gets fresh data from load() rather than reusing the response
                    // this run started with.
                    handler.postDelayed(new RepeatTask(delay, actionData, ActionDispatcher.load(ActionDispatcher.this), handler), delay);
                }
            }
        }
    }

    /**
     * Submits the payment card with the payload of this action.
     */
    class PaymentCardSubmitTask implements EventTask {
        private final ActionDispatcher owner;

        PaymentCardSubmitTask(ActionDispatcher owner) {
            this.owner = owner;
        }

        @Override
        public void onEvent() {
            // The payload is merged into an empty JsonData, so setting "cmd" below targets the
            // merged object and not the value returned by getPayload().
            JsonData actionData = ActionDataMerger.Companion.merge(
                    new JsonData(),
                    owner.getPayload());
            actionData.putString("cmd", "SUBMITPAYMENTCARD");
            // The submit runs as a clone of the owner action, using the merged data.
            ActionHelper.cloneAction(owner, actionData);
        }
    }
}
