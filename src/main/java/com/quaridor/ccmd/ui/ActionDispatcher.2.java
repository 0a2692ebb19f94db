package com.quaridor.ccmd.ui;

import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import app.bridge.JsonMapConverter;
import card.CardCache;
import com.quaridor.ccmd.data.tools.TemplateUtils;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.pdi.common.exception.InvalidActionException;
import app.data.ConfigManager;
import app.data.DataLoader;
import app.data.JsonData;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Stack;
import app.member.DeepLinkHandler;
import running.RunningState;

/**
 * Runs one named command against the current page. Each handler writes a "status" of "success" or
 * "failed" into the result it is given and returns it.
 */
public class ActionDispatcher {

    private static final String TAG = CcmdActivity.class.getSimpleName();
    private String prefix = "";
    private String command;
    private UiElement currentPage;
    private String lastStatus;
    private JsonData actionData;
    private CcmdActivity activity;
    private View view;
    private JsonData formData;
    private HashMap responseCache;
    /**
     * Pending actions. Index 0 is the bottom of a Stack, so pop() returns an element added there
     * only after everything already queued.
     */
    private Stack actionStack = new Stack();
    /**
     * Once-only guards keyed by command name, such as "GETCATALOG". Nothing shown ever clears
     * them, so each guarded API call runs at most once per dispatcher. Values must be Boolean: a
     * null value fails on unboxing and any other type throws ClassCastException.
     */
    private Map flags = new HashMap();
    /**
     * Shared by verifyEligibility, getApiSettings and getCategories. The fallback branch of
     * dispatch can replace this object, and later calls then send the replacement.
     */
    private JsonData requestParams = new JsonData();

    private JsonData openTarget(JsonData jsonData, JsonData result) {

        String target = actionData.getStringOrEmpty("target");
        target = TemplateUtils.expandTemplateWith(target, null);

        Uri path = Uri.parse(target);
        String scheme = path.getScheme();
        // A target without a scheme, including an empty one, throws NullPointerException here.
        Objects.requireNonNull(scheme);

        // The comparison is case-insensitive. A target whose scheme differs from the configured
        // one is not handled, yet still reports success below.
        if (scheme.equalsIgnoreCase(ConfigManager.getConfigValue("ccmdScheme"))) {
            if (path.getScheme() != null) {

                DeepLinkHandler.getInstance().handleDeepLink(activity, "", path, null);

            } else {
                FirebaseCrashlytics.getInstance().recordException(new InvalidActionException(JsonMapConverter.toMap(actionData)));
            }
        }

        result.putString("status", "success");
        return result;
    }

    private JsonData verifyEligibility(JsonData jsonData, JsonData result) {

        // Returns the result untouched, with no status written, once verification has run.
        if (flags.containsKey("VERIFYELIGIBILITY") && (boolean) (flags.get("VERIFYELIGIBILITY"))) {
            return result;
        }

        // Both a ready view and non-null form data are required before the request is sent.
        if (isViewReady(this.view) && this.formData != null) {

            requestParams.putData("formData", formData);

            DataLoader.Companion.getInstance().executeApi(activity, "VERIFYELIGIBILITY", requestParams);

            result.putString("status", "success");
        } else {
            result.putString("status", "failed");
        }

        // The flag is set even when the view or form was not ready, so a failed attempt is not
        // retried by this dispatcher.
        flags.put("VERIFYELIGIBILITY", true);

        return result;
    }

    private JsonData getApiSettings(JsonData jsonData, JsonData result) {

        // Repeat calls report success without calling the API again.
        if (flags.containsKey("GETAPISETTINGS") && (boolean) (flags.get("GETAPISETTINGS"))) {
            result.putString("status", "success");
            return result;
        }

        DataLoader.Companion.getInstance().executeApi(activity, "GETAPISETTINGS", requestParams);

        flags.put("GETAPISETTINGS", true);

        // Success here only means executeApi returned without throwing.
        result.putString("status", "success");
        return result;
    }

    private JsonData checkSession(JsonData jsonData, JsonData result) {

        SessionState state = SessionState.getInstance();

        if (state.isLoggedIn()) {
            // The dispatcher status and the result status are always set to the same value.
            setStatus("success");
            result.putString("status", "success");
        } else {
            setStatus("failed");
            result.putString("status", "failed");
        }

        return result;
    }

    /**
     * Unlike the two-argument handlers, the status is written into the object passed in.
     */
    private JsonData getCatalog(JsonData jsonData) {
        if (flags.containsKey("GETCATALOG") && (boolean) (flags.get("GETCATALOG"))) {
            jsonData.putString("status", "success");
            return jsonData;
        }

        JsonData params = new JsonData();

        // The key is "actionsData"; it is omitted entirely when there is no action data.
        if (actionData != null) {
            params.putData("actionsData", actionData);
        }

        DataLoader.Companion.getInstance().executeApi(activity, "GETCATALOG", params);

        flags.put("GETCATALOG", true);

        jsonData.putString("status", "success");
        return jsonData;
    }

    private JsonData validateTarget(JsonData jsonData, JsonData result) {

        // This requires actionData to be non-null, unlike getCatalog, which checks it.
        String target = actionData.optString("target");

        if (TextUtils.isEmpty(target)) {
            setStatus("failed");
            result.putString("status", "failed");
            return result;
        }

        // Expansion can itself produce an empty string, so the emptiness check is repeated
        // afterwards.
        target = TemplateUtils.expandTemplateWith(target, null);

        if (TextUtils.isEmpty(target)) {
            setStatus("failed");
            result.putString("status", "failed");
            return result;
        }

        // Availability is judged on the expanded target.
        SessionState state = SessionState.getInstance();

        if (state.isAvailable(target)) {
            setStatus("success");
            result.putString("status", "success");
        } else {
            setStatus("failed");
            result.putString("status", "failed");
        }

        return result;
    }

    private JsonData dispatch(JsonData page, JsonData result) {

        // A page that explicitly reports isFirstTimePageLoad = false fails without running
        // anything. A null page, or one without the key, proceeds.
        if (page != null && page.hasKey("isFirstTimePageLoad")) {
            if (!page.getBoolean("isFirstTimePageLoad")) {
                result.putString("status", "failed");
                return result;
            }
        }

        // Queue a GOTO to the action's target ahead of the pending actions
        if (actionData.hasKey("target") && !hasInvalidChars(actionData.getStringOrEmpty("target"))) {
            // The raw target is copied here, not the template-expanded form used by openTarget and
            // validateTarget. Effects are copied only when present, so a missing key stays missing
            // rather than becoming an empty string.
            JsonData action = new JsonData();
            action.putString("cmd", "GOTO");
            action.putString("target", actionData.getStringOrEmpty("target"));
            if (actionData.hasKey("sourceEffect"))
                action.putString("sourceEffect", actionData.getStringOrEmpty("sourceEffect"));
            if (actionData.hasKey("targetEffect"))
                action.putString("targetEffect", actionData.getStringOrEmpty("targetEffect"));
            actionStack.add(0, action);
        }


        JsonData jsonData = null;

        // Matching ignores case, for example "getCatalog" and "GETCATALOG" both work. A null
        // command throws here, after the GOTO above has already been queued.
        switch (command.toUpperCase()) {
            case "LINKPAYMENTCARD":
                jsonData = linkPaymentCard(page, result);
                break;
            case "UNLINKPAYMENTCARD":
                return unlinkPaymentCard(page, result);
            case "SUBMITPAYMENTCARD":
                return submitPaymentCard(page, result);
            case "GETLOCATIONS":
                jsonData = loadLocations(page, result);
                break;
            case "LOCATIONCLICK":
                jsonData = locationClick(result);
                break;
            case "REPORTPERMISSIONS":
                jsonData = reportPermissions(result);
                break;
            case "GETTRANSACTIONSHISTORY":
                jsonData = fetchTransactionHistory(page, result);
                break;
            case "GETEARNEDREWARDS":
                jsonData = getEarnedRewards(page, result);
                break;
            case "GETREWARDSINPROGRESS":
                jsonData = fetchRewardsInProgress(page, result);
                break;
            case "GETLOCATIONSFOREARNEDOFFER":
                jsonData = fetchEarnedOfferLocations(page, result);
                break;
            case "GETLOCATIONSFORINPROGRESSOFFER":
                return loadInProgressOfferLocations(page, result);
            case "GETLOCATIONOFFERS":
                return loadLocationOffers(page, result);
            case "GETOFFERSBYCATEGORY":
                return fetchOffersByCategory(page, result);
            case "GETOFFERSBYRETAILER":
                return applyFlow(page, result);
            case "LINKRETAILERCARD":
                return linkRetailerCard(page, result);
            case "UNLINKRETAILERCARD":
                return unlinkRetailerCard(page, result);
            case "LINKRETAILERCARDFORFR":
                return linkRetailerCardForFr(page, result);
            case "UNLINKRETAILERCARDFORFR":
                return unlinkRetailerCardForFr(page, result);
            case "GETMEMBERPROFILE":
                return fetchMemberProfile(page, result);
            case "GETOFFERDETAILS":
                return fetchOfferDetails(page, result);
            case "UPDATEOFFERREQUIREMENTSTATUS":
                return updateOfferRequirementStatus(page, result);
            case "SUBMITPROFILEUPDATE":
                return submitProfileUpdate(page, result);
            case "GETCATEGORIES":
                return getCategories(page, result);
            case "GETLOYALTYCARDS":
                return fetchLoyaltyCards(page, result);
            case "GETRETAILERCARDS":
                return fetchRetailerCards(page, result);
            case "GETUSERPREFERENCES":
                return fetchUserPreferences(page, result);
            case "SETUSERPREFERENCES":
                return saveUserPreferences(page, result);
            case "SETUSERPREFERENCESWITHOUTELIGIBILITYVERIFICATION":
                return saveUserPreferencesWithoutEligibilityVerification(page, result);
            case "SUBMITPASSWORDCHANGE":
                return submitPasswordChange(page, result);
            case "GENERATESECURITYCODEEMAIL":
                return doneAction(page, result);
            case "GENERATESECURITYCODESMS":
                return generateSecurityCodeSms(page, result);
            case "SUBMITLOGIN":
                return submitLogin(page, result);
            case "SUBMITSIGNUP":
                return submitSignup(page, result);
            case "GETMEMBERATTRIBUTES":
                return fetchMemberAttributes(page, result);
            case "UPDATEMEMBERATTRIBUTES":
                return updateMemberAttributes(page, result);
            case "GETMEMBERBALANCE":
                return fetchMemberBalance(page, result);
            case "GETMEMBERBALANCEDETAILS":
                return fetchMemberBalanceDetails(page, result);
            case "GETCATALOG":
                return getCatalog(result);
            case "GETCATALOGREWARDS":
                return getCatalogRewards(result);
            case "REDEEMPOINTS":
                return redeemPoints(result);
            case "SELECTBINDINGINDEX":
                return validateTargetValue(result);
            case "GETTRANSACTIONDETAIL":
                return fetchTransactionDetail(page, result);
            // Both commands share one handler.
            case "SUBMITMEMBERIDSTATUS":
            case "TOGGLEMEMBERIDSTATUS":
                return submitMemberIdStatus(page, result);
            case "SUBMITREWARDCODEACTIVATION":
                return submitRewardCode(page, result);
            case "ORDERFRCARD":
                return submitOrderForm(page, result);
            case "GETPAYMENTTERMS":
                return fetchPaymentTerms(page, result);
            case "GETRETAILERS":
                return fetchRetailers(page, result);
            case "GETRETAILERDETAILS":
                return fetchRetailerDetails(page, result);
            case "GETPERSONALPRICE":
                return fetchPersonalPrice(page, result);
            case "VALIDATEREWARDCODE":
                return validateRewardCode(page, result);
            case "GETAPISETTINGS":
                return getApiSettings(page, result);
            case "VALIDATEEMAIL":
                return validateEmail(page, result);
            case "VALIDATEPHONE":
                return validatePhone(page, result);
            case "GETSECURITYQUESTIONS":
                return fetchSecurityQuestions(page, result);
            case "VALIDATESECURITYANSWERS":
                return validateSecurityAnswers(page, result);
            case "GETFROFFERS":
                return loadFrOffers(page, result);
            case "OPENNOTIFICATIONSETTINGS":
                return checkConnectivity(page, result);
            case "VERIFYELIGIBILITY":
                return verifyEligibility(page, result);
            case "GETJSONFROMURL":
                return loadJsonFromUrl(page, result);
            case "GENERATEACHCARD":
                return closeAction(page, result);
            case "SUBMITSWEEPSTAKE":
                return submitSweepstake(result);
            case "SUBMITCHECKIN":
                return submitCheckIn(result);
            case "OPTPAYMENTCARD":
                return optPaymentCard(page, result);
            case "UPDATERETAILERRULES":
                return updateRetailerRules(page, result);
            case "GETRETAILERRULES":
                return fetchRetailerRules(page, result);
            case "GETMOREDATA":
                return fetchMoreData(page, result);
            case "DELETEACCOUNT":
                return deleteAccount(page, result);
            default:
                // A non-empty routed result takes precedence over the form-submission fallback
                // below.
                jsonData = ActionRouter.Companion.route(this, result);

                if (!jsonData.isEmpty()) {
                    break;
                }

                // Nothing routed: submit the form data, if any, and return the request parameters
                if (isViewReady(view) && this.formData != null) {
                    requestParams.putData("formData", this.formData);
                    requestParams = CardCache.of(this);
                }

                // The running state takes priority. Its result replaces whatever CardCache
                // produced above.
                if (getState().equalsIgnoreCase("running")) {
                    requestParams = RunningState.of(this);
                }

                // This branch returns requestParams, not result, so the caller gets no "status"
                // from this path.
                return requestParams;
        }

        return jsonData;
    }

    /**
     * Same once-only pattern as getCatalog, with its own flag, so the two calls are independent.
     */
    private JsonData getCatalogRewards(JsonData jsonData) {
        if (flags.containsKey("GETCATALOGREWARDS") && (boolean) (flags.get("GETCATALOGREWARDS"))) {
            jsonData.putString("status", "success");
            return jsonData;
        }

        JsonData params = new JsonData();

        if (actionData != null) {
            params.putData("actionsData", actionData);
        }

        DataLoader.Companion.getInstance().executeApi(activity, "GETCATALOGREWARDS", params);

        flags.put("GETCATALOGREWARDS", true);

        jsonData.putString("status", "success");
        return jsonData;
    }

    /**
     * Reports connectivity only. Page is not read.
     */
    private JsonData checkConnectivity(JsonData page, JsonData result) {

        SessionState state = SessionState.getInstance();

        if (state.isConnected()) {
            setStatus("success");
            result.putString("status", "success");
        } else {
            setStatus("failed");
            result.putString("status", "failed");
        }

        return result;
    }

    private JsonData getCategories(JsonData jsonData, JsonData result) {

        // Shares requestParams, so any form data left there by an earlier command is sent as well.
        if (flags.containsKey("GETCATEGORIES") && (boolean) (flags.get("GETCATEGORIES"))) {
            result.putString("status", "success");
            return result;
        }

        DataLoader.Companion.getInstance().executeApi(activity, "GETCATEGORIES", requestParams);

        flags.put("GETCATEGORIES", true);

        result.putString("status", "success");
        return result;
    }

    /**
     * Unconditional success. Arguments other than result are ignored.
     */
    private JsonData handleSuccess(JsonData jsonData, JsonData result) {
        setStatus("success");
        result.putString("status", "success");
        return result;
    }

}
