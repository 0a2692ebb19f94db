package com.quaridor.ccmd.ui;

import app.datepicker.ActionDataMerger;
import app.datepicker.ActionHelper;
import android.text.TextUtils;
import android.view.View;

import androidx.appcompat.widget.SwitchCompat;
import app.auth.SessionEvents;
import com.quaridor.ccmd.data.tools.TemplateUtils;
import com.quaridor.suteyoil.R;
import com.pdi.common.event.EventTask;
import common.EmptyResult;
import app.data.DataLoader;
import app.data.DataManager;
import app.data.JsonData;
import app.data.VariableStore;
import app.format.CodecUtils;
import app.format.Logger;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Stack;

public class ActionDispatcher {

    private static final String TAG = CcmdActivity.class.getSimpleName();
    private String prefix = "";
    private CcmdActivity activity;
    private JsonData actionData;
    private View view;
    private String viewId = "";
    private Map flags = new HashMap<>();
    private JsonData cardData;
    private JsonData requestParams = new JsonData();
    private int index = -1;
    private String lastAction;
    private Stack actionStack = new Stack<>();
    private ActionDispatcher parent;
    private UiElement childScreen;
    private UiElement currentPage;
    private JsonData formData;
    private String lastStatus;

    private JsonData saveUserPreferences2(JsonData req, JsonData res) {
        // extract values from UI checkbox
        JsonData data = requestParams.getObject("actionsData");
        // View values are read only when actionsData has no preferenceId, so an explicit id in the
        // action keeps its stored values unchanged.
        if (!data.hasKey("preferenceId")) {
            if (this.view != null) {
                if (this.view.getTag(R.id.action_param_tag) != null) {
                    String pid = this.view.getTag(R.id.action_param_tag).toString();
                    data.putString("preferenceId", pid);
                }
                // A switch supplies its checked state as the opt-in flag. Any other view falls
                // back to the current page's selection, so currentPage must be non-null on that
                // path.
                if (this.view instanceof SwitchCompat) {
                    SwitchCompat toggle = (SwitchCompat) this.view;
                    data.putBoolean("optInstatus", toggle.isChecked());
                } else {
                    data.putBoolean("optInstatus", currentPage.isSelected());
                }
            }
        }
        DataLoader.Companion.getInstance().executeApi(activity, "SETUSERPREFERENCES", requestParams);
        setStatus("success");
        res.putString("status", "failed");
        return res;
    }

    private void validateResult(JsonData res) {
        if (activity.showSessionPopup(actionData)) {
            setStatus("success");
            res.putString("status", "success");
        } else {
            setStatus("failed");
            res.putString("status", "failed");
        }
    }

    private JsonData fetchPersonalPrice(JsonData req, JsonData res) {
        String cmd = "GETPERSONALPRICE";
        // Once a command is flagged, later calls on this dispatcher report success without calling
        // the API again. The shown code never resets the flag. The cast assumes flag values are
        // Booleans.
        if (flags.containsKey(cmd) && (boolean) flags.get(cmd)) {
            res.putString("status", "success");
            return res;
        }
        DataLoader.Companion.getInstance().executeApi(activity, cmd, requestParams);
        // The flag is set only after the request has been issued.
        flags.put(cmd, true);
        res.putString("status", "success");
        return res;
    }

    private JsonData revealView(JsonData req, JsonData res) {
        // hide the target page if there is one, otherwise show the view with the stored tag
        UiElement page = findTargetPage();
        boolean success = false;
        // The target page is looked up again inside the runnable. Success is reported before the
        // hide actually runs on the UI thread.
        if (page != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    findTargetPage().setGone();
                }
            });
            success = true;
        } else {
            // With no target page, the view tagged with viewId is shown directly on the calling
            // thread.
            View v =
                    activity.findViewByTag(viewId);
            if (v != null) {
                v.setVisibility(View.VISIBLE);
                success = true;
            }
        }
        if (success) {
            setStatus("success");
            res.putString("status", "success");
        } else {
            setStatus("failed");
            res.putString("status", "failed");
        }
        return res;
    }

    private void resolveTarget() {
        String target = actionData.getStringOrEmpty("target");
        // Targets starting with "|~" are templates, expanded against the current page's static
        // parameters. Any other target passes through unchanged.
        if (target.startsWith("|~")) {
            String destination = TemplateUtils.expandTemplateWith(target, currentPage.mergeStaticParameters());
            actionData.putString("target", destination);
        }
        // showPopupPage reads the target from actionData, so the rewrite above must happen first.
        activity.showPopupPage(actionData);
    }

    private JsonData fetchRetailerCards(JsonData req, JsonData res) {
        String cmd = "GETRETAILERCARDS";
        if (flags.containsKey(cmd) && (boolean) flags.get(cmd)) {
            res.putString("status", "success");
            return res;
        }
        DataLoader.Companion.getInstance().executeApi(activity, cmd, requestParams);
        flags.put(cmd, true);
        res.putString("status", "success");
        return res;
    }

    private JsonData completeSuccess(JsonData req, JsonData res) {
        setStatus("success");
        res.putString("status", "success");
        return res;
    }

    private EmptyResult sendEmptyRequest() {
        activity.logoutAndNavigate(new JsonData());
        return null;
    }

    static JsonData getActionData(ActionDispatcher dispatcher) {
        return dispatcher.actionData;
    }

    private JsonData fetchRetailerDetails(JsonData req, JsonData res) {
        DataLoader.Companion.getInstance().executeApi(activity, "GETRETAILERDETAILS", requestParams);
        res.putString("status", "success");
        return res;
    }

    private JsonData runResolveTargetOnUi(JsonData req, JsonData res) {
        // resolveTarget touches UI, so it is posted to the UI thread. This method leaves the
        // status unset.
        activity.runOnUiThread(() -> {
            resolveTarget();
        });
        return res;
    }

    static CcmdActivity getActivity(ActionDispatcher dispatcher) {
        return dispatcher.activity;
    }

    private JsonData fetchRetailers(JsonData req, JsonData res) {
        String cmd = "GETRETAILERS";
        if (flags.containsKey(cmd) && (boolean) flags.get(cmd)) {
            res.putString("status", "success");
            return res;
        }
        // The flag is set before the cached-data check, so later calls also skip the reset below.
        flags.put("GETRETAILERS", true);
        String key = "MatchingLoyaltyCardRangeData";
        // Clearing the matching range data and its selected retailer keeps a previous selection
        // from carrying over.
        DataManager.getInstance().put(key, null, "no");
        VariableStore.getInstance().remove(key + ".retailers[selected]");
        JsonData data = DataManager.getInstance().getData("RetailerDetailsData");
        // The API is called only when there are no cached retailer details. The result is success
        // either way.
        if (data == null || data.size() <= 0) {
            DataLoader.Companion.getInstance().executeApi(activity, cmd, requestParams);
        }
        res.putString("status", "success");
        return res;
    }

    private JsonData submitSignup(JsonData req, JsonData res) {
        if (!isViewReady(view) || formData == null) {
            setStatus("failed");
            res.putString("status", "failed");
            return res;
        }
        requestParams.putData("formData", formData);
        DataLoader.Companion.getInstance().executeApi(activity, "SUBMITSIGNUP", requestParams);

        JsonData respData = new JsonData("{\"AcquireBiometricAuthentication\": {}}");
        // Queues a biometric authentication step after the signup request is sent.
        actionStack.push(respData);

        // An invalid token later triggers logout and navigation through sendEmptyRequest, which
        // returns null.
        SessionEvents.registerOnInvalidToken(() -> sendEmptyRequest());

        res.putString("status", "success");
        return res;
    }

    static JsonData getCardData(ActionDispatcher dispatcher) {
        return dispatcher.cardData;
    }

    private JsonData fetchRetailerRules(JsonData req, JsonData res) {
        String cmd = "GETRETAILERRULES";
        if (flags.containsKey(cmd) && (boolean) flags.get(cmd)) {
            res.putString("status", "success");
            return res;
        }
        DataLoader.Companion.getInstance().executeApi(activity, cmd, requestParams);
        flags.put(cmd, true);
        res.putString("status", "success");
        return res;
    }

    private JsonData submitCheckIn(JsonData res) {
        DataLoader.Companion.getInstance().executeApi(activity, "SUBMITCHECKIN", requestParams);
        res.putString("status", "success");
        return res;
    }

    static UiElement getCurrentTask(ActionDispatcher dispatcher) {
        return dispatcher.currentPage;
    }

    private JsonData fetchRewardsInProgress(JsonData req, JsonData res) {
        String cmd = "GETREWARDSINPROGRESS";
        if (flags.containsKey(cmd) && (boolean) flags.get(cmd)) {
            res.putString("status", "success");
            return res;
        }
        // Unlike the other fetches, this builds a fresh request holding only actionData under
        // "actionsData", not requestParams.
        JsonData reqData = new JsonData();
        if (actionData != null) {
            reqData.putData("actionsData", actionData);
        }
        DataLoader.Companion.getInstance().executeApi(activity, cmd, reqData);
        flags.put(cmd, true);
        res.putString("status", "success");
        return res;
    }

    private JsonData submitPaymentCard(JsonData req, JsonData res) {
        Logger.debug("frictionDebugging*** ", "Submit PaymentCard ");
        DataManager dataManager = DataManager.getInstance();
        JsonData vdata = dataManager.getData("TxnTokenData");
        JsonData token = (vdata != null) ? vdata.getObject("token") : null;
        // Without a ready view, form data and a non-empty txnToken, this fails before any API
        // call.
        if (!isViewReady(view) || formData == null || token == null || TextUtils.isEmpty(token.getStringOrEmpty("txnToken"))) {
            setStatus("failed");
            res.putString("status", "failed");
            return res;
        }

        String txnToken = token.getStringOrEmpty("txnToken");
        JsonData secure = new JsonData();
        // card fields are encrypted with the transaction token and masked in the form data
        for (Iterator it = formData.keys(); it.hasNext();) {
            String key = (String) it.next();
            if (key.equalsIgnoreCase("CardNumberInput")
                    || key.equalsIgnoreCase("ExpirationMonthInput")
                    || key.equalsIgnoreCase("ExpirationYearInput")) {
                String value = formData.getStringOrEmpty(key);
                secure.putString(key, CodecUtils.encryptAes(txnToken, value));

                // Only values are overwritten during iteration; no keys are added or removed.
                formData.putString(key, "XXXXXXXXXX");
            } else {
                secure.putString(key, formData.getStringOrEmpty(key));
            }
        }

        // The form data and the token are cleared after use, so the next submission needs a fresh
        // token.
        formData = new JsonData("{}");
        DataManager.getInstance().put("TxnTokenData", null, "secure");

        // The API receives the secure copy, under "secureFormData".
        requestParams.putData("secureFormData", secure);
        DataLoader.Companion.getInstance().executeApi(activity, "SUBMITPAYMENTCARD", requestParams);

        res.putString("status", "success");
        return res;
    }

    private JsonData fetchSecurityQuestions(JsonData req, JsonData res) {
        String cmd = "GETSECURITYQUESTIONS";
        if (flags.containsKey(cmd) && (boolean) flags.get(cmd)) {
            res.putString("status", "success");
            return res;
        }
        flags.put(cmd, true);
        if (!isViewReady(view) || formData == null) {
            setStatus("failed");
            res.putString("status", "failed");
            return res;
        }

        requestParams.putData("formData", formData);
        DataLoader.Companion.getInstance().executeApi(activity, cmd, requestParams);
        res.putString("status", "success");
        return res;
    }

    /**
     * Rebuilds the request from the dispatcher's payload, forces cmd to SUBMITPAYMENTCARD and
     * hands it to cloneAction.
     */
    class PaymentCardSubmitTask implements EventTask {

        private final ActionDispatcher dispatcher;

        PaymentCardSubmitTask(ActionDispatcher dispatcher) {
            this.dispatcher = dispatcher;
        }

        @Override
        public void onEvent() {
            JsonData reqData = ActionDataMerger.Companion.mergeParentData(new JsonData(), dispatcher.getPayload());
            reqData.putString("cmd", "SUBMITPAYMENTCARD");
            ActionHelper.cloneAction(dispatcher, reqData);
        }
    }

}
