package com.quaridor.ccmd.ui;

import account.AccountActions;
import app.datepicker.ActionDataMerger;
import app.datepicker.ActionHelper;
import actions.TargetHandler;
import app.datepicker.ViewUtils2;
import android.os.Handler;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import com.quaridor.ccmd.data.tools.TemplateUtils;
import com.pdi.common.event.EventManager;
import com.pdi.common.event.EventTask;
import app.data.ContentManager;
import app.data.DataLoader;
import app.data.DataManager;
import app.data.DeepLinkEventTask;
import app.data.JsonData;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;
import app.format.Logger;

/**
 * ActionDispatcher executes UI element actions and reports their status.
 */
public class ActionDispatcher {
    /**
     * Log lines from this class carry the activity's class name as their tag.
     */
    private static final String TAG = CcmdActivity.class.getSimpleName();

    private UiElement currentPage = null;
    private View view = null;

    private String message = "";
    private String prefix = "";
    private String viewId = "";
    private JsonData actionData = null;
    private JsonData formData = null;
    private JsonData lastResponse = null;
    private Map flags = new HashMap();
    private JsonData requestParams = new JsonData();
    private int index = -1;
    /**
     * requestParams is shared by every action, so keys such as "formData" from one action stay in
     * place for the next API call unless they are overwritten.
     */
    private Stack actionStack = new Stack();
    private HashMap responseCache = null;

    private CcmdActivity activity;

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

        public void run() {
            // With no action data, nothing runs and nothing is rescheduled.
            if (this.actionData != null) {
                executeActions(this.data);

                if (this.actionData.getBoolean("repeat") == true) {
                    // The next run gets the last response as its data, so each repeat works on
                    // what the previous run produced. The flag is read again on every run, so
                    // clearing "repeat" in actionData ends the loop after the current run.
                    handler.postDelayed(new RepeatTask(delay, actionData, ActionDispatcher.getLastResponse(ActionDispatcher.this), handler), delay);
                }
            }
        }

    } // class RepeatTask

    private JsonData locationClick(JsonData data) {
        DataLoader.Companion.getInstance().executeApi(activity, "LOCATIONCLICK", requestParams);

        data.putString("status", "success");
        return data;
    } // locationClick()

    private JsonData noOp(JsonData data, JsonData result) {
        setStatus("success");
        result.putString("status", "success");
        return result;
    }

    private JsonData evaluateTarget(JsonData data, JsonData result) {
        String target = actionData.getStringOrEmpty("target");

        // A target starting with "|~" is a template. It is expanded from the current page's static
        // parameters and written back, so handleNavigationAction gets the resolved target. This
        // path needs currentPage to be non-null.
        if (target.startsWith("|~") == true) {
            target = TemplateUtils.expandTemplateWith(target, currentPage.mergeStaticParameters());
            actionData.putString("target", target);
        }

        if (activity.handleNavigationAction(actionData) == true) {
            setStatus("success");
            result.putString("status", "success");
        }
        else {
            setStatus("failed");
            result.putString("status", "failed");
        }

        return result;
    } // evaluateTarget

    // =============================================================================================

    class PaymentCardSubmitTask implements EventTask {
        // Instance
        private final ActionDispatcher owner;

        // Constructor
        PaymentCardSubmitTask (ActionDispatcher inOwner) {
            owner = inOwner;
        }

        // Interficies
        public void onEvent() {
            JsonData payload = owner.getPayload();
            JsonData result = new JsonData();

            result = ActionDataMerger.Companion.mergeParentData(result, payload);
            // The command is set after the merge, so it replaces any "cmd" that came from the
            // payload.
            result.putString("cmd", "SUBMITPAYMENTCARD");

            ActionHelper.cloneAction(owner, result);
        } // onEvent()
    } // class PaymentCardSubmitTask

    private JsonData hideForm(JsonData data, JsonData result) {
        UiElement page = findTargetPage();
        boolean found = true;

        if (page != null) {
            // The page is looked up again when the Runnable runs, not taken from the earlier
            // lookup. The status below is set before this Runnable has necessarily run.
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    findTargetPage().setHidden();
                }
            });
        }
        else {
            // When no target page exists, the view tagged with viewId is used instead.
            View target = (View)activity.findViewByTag(viewId);

            if (target != null) {
                target.setVisibility(View.INVISIBLE);
            }
            else {
                found = false;
            }
        }

        if (found) {
            setStatus("success");
            result.putString("status", "success");
        }
        else {
            setStatus("failed");
            result.putString("status", "failed");
        }

        return result;
    }

    private JsonData submitMemberIdStatus(JsonData data, JsonData result){
        // The form is submitted only when the view is ready and form data exists. On success only
        // the returned result gets a status, and setStatus is not called.
        if(isViewReady(view) && formData!=null) {
            requestParams.putData("formData", formData);
            DataLoader.Companion.getInstance().executeApi(activity, "SUBMITMEMBERIDSTATUS", requestParams);
            result.putString("status", "success");
        } else {
            setStatus("failed");
            result.putString("status", "failed");
        }
        return result;
    }
    private JsonData setVerifyMode(JsonData data, JsonData result) {
        activity.showBiometricPrompt(actionData,"verifyMode");
        setStatus("success");
        result.putString("status", "success");
        return result;
    }
    private JsonData togglePasswordVisibility(JsonData data, JsonData result) {
        UiElement page = findTargetPage();
        EditText target;
        if(page==null){
            setStatus("failed");
            result.putString("status", "failed");
            return result;
        }
        String tag = actionData.getStringOrEmpty("target");
        // The field is looked up only in whichever container is currently shown. The view with
        // this tag must be an EditText.
        if(activity.binding.contentContainer.isShown()){
            target = (EditText)activity.binding.contentContainer.findViewWithTag(tag);
        } else {
            target = (EditText)activity.binding.alternateContainer.findViewWithTag(tag);
        }
        // A null transformation means the text is shown in plain form, so each call switches
        // between hidden and shown.
        if(target.getTransformationMethod()==null) {
            target.setTransformationMethod(new PasswordTransformationMethod());
        }else {
            target.setTransformationMethod(null);
        }
        setStatus("success");
        result.putString("status", "success");
        return result;
    }
    private JsonData optPaymentCard(JsonData data, JsonData result) {
        if(isViewReady(view) && formData!=null) {
            requestParams.putData("formData", formData);
            DataLoader.Companion.getInstance().executeApi(activity, "OPTPAYMENTCARD", requestParams);
            result.putString("status", "success");
        } else {
            setStatus("failed");
            result.putString("status", "failed");
        }
        return result;
    }
    private JsonData unlinkRetailerCard(JsonData data,JsonData result){
        DataLoader.Companion.getInstance().executeApi(activity, "UNLINKRETAILERCARD", requestParams);
        result.putString("status", "success");
        return result;
    }
    private JsonData linkRetailerCardForFr(JsonData data, JsonData result){
        if(isViewReady(view) && formData!=null) {
            requestParams.putData("formData", formData);
            DataLoader.Companion.getInstance().executeApi(activity, "LINKRETAILERCARDFORFR", requestParams);
            result.putString("status", "success");
        } else {
            setStatus("failed");
            result.putString("status", "failed");
        }
        return result;
    }
    private JsonData resetForm(JsonData data, JsonData result) {
        UiElement page = findTargetPage();
        if(page==null){
            setStatus("failed");
            result.putString("status", "failed");
            return result;
        }
        page.toggleSelected();
        setStatus("success");
        result.putString("status", "success");
        return result;
    }
    private JsonData checkReady(JsonData data, JsonData result) {
        // The reported status follows whatever clearPageHistory returns.
        if (activity.clearPageHistory() ){
              setStatus("success");
              result.putString("status", "success");
        } else {
              setStatus("failed");
              result.putString("status", "failed");
            }
        return result;
    }
    private JsonData dispatchTarget(ActionDispatcher dispatcher,JsonData data, JsonData result) {
        // The target is read from the dispatcher that was passed in, not from this instance's
        // actionData.
        String target = dispatcher.getActionData().getStringOrEmpty("target");
        TargetHandler.Companion.getInstance().handleAction(target);
        setStatus("success");

        result.putString("status", "success");
        return result;
    }

    private JsonData linkRetailerCard(JsonData data, JsonData result){
        if(isViewReady(view) && formData!=null) {
            requestParams.putData("formData", formData);
            DataLoader.Companion.getInstance().executeApi(activity, "LINKRETAILERCARD", requestParams);

            result.putString("status", "success");
        } else {
            setStatus("failed");
            result.putString("status", "failed");
        }
        return result;
    }
    private JsonData loadAppApiErrorSuppression(JsonData data, JsonData result) {
        JsonData cachedData = ViewUtils2.parsePageData("|~ StaticContent.AppSuppressAPIError.Container.SuppressAPIErrorContainer ~|");
        // If the static content is empty, a load is queued under a key that ends with
        // ContentManager.keySuffix. Otherwise the cached content goes straight into session data.
        // Either way the action reports success, even when only a load has been queued.
        if(cachedData.isEmpty()){
            JsonData requestData = new JsonData("{\"cmd\":\"LoadAppApiErrorSuppression\"}");
            if(activity==null) {
                // This fallback keeps the event task from being given a null activity.
                activity=CcmdActivity.instance;
            }
            EventManager.addEventTask("AppSuppressAPIError" + ContentManager.keySuffix,new DeepLinkEventTask(requestData,activity));
        } else {
            DataManager.getInstance().put("AppApiErrorSuppressionData",cachedData,"session");
        }
        setStatus("success");
        result.putString("status", "success");
        return result;
    }
    private JsonData unlinkPaymentCard(JsonData data, JsonData result) {
        if(actionData==null){
            // A missing actionData is created here, because the card fields are stored in it and
            // it is sent as "actionsData".
            actionData = new JsonData();
        }
        JsonData postParams = actionData.getObject("postParams");
        if(postParams==null){
            postParams = new JsonData("{}");
        }
        // Both values come from the currently selected payment card in RetailerCardsData.
        String virtualCardNumber = TemplateUtils.expandTemplateWith("|~RetailerCardsData.paymentCards[selected].virtualCardNumber~|",null);
        String retailerId = TemplateUtils.expandTemplateWith("|~RetailerCardsData.paymentCards[selected].retailerId~|",null);
        postParams.putString("virtualCardNumber",virtualCardNumber);
        postParams.putString("retailerId",retailerId);
        // This changes actionData itself, so later actions that use the same actionData see these
        // postParams.
        actionData.putData("postParams",postParams);
        requestParams.putData("actionsData", actionData);
        DataLoader.Companion.getInstance().executeApi(activity, "UNLINKPAYMENTCARD", requestParams);
        result.putString("status", "success");
        return result;
    }
    private JsonData logMessage(JsonData data, JsonData result) {
        // This local message hides the message field. The field is not changed here.
        String message = actionData.getStringOrEmpty("message");
        String eval = TemplateUtils.expandTemplate(message);
        Logger.debug(TAG, "Log command :: message = " + message + ", evaluatedMessage = " + eval + ", ");
        setStatus("success");
        result.putString("status", "success");
        return result;
    }
    private JsonData showForm(JsonData data, JsonData result) {
        UiElement page = findTargetPage();
        boolean found = true;

        if (page != null) {
            // As in hideForm, the page is looked up again when the Runnable runs, and the status
            // is reported before that.
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    findTargetPage().setCollapsed();
                }
            });
        }
        else {
            View target = (View)activity.findViewByTag(viewId);

            if (target != null) {
                target.setVisibility(View.GONE);
            }
            else {
                found = false;
            }
        }

        if (found) {
            setStatus("success");
            result.putString("status", "success");
        }
        else {
            setStatus("failed");
            result.putString("status", "failed");
        }

        return result;
    }
    private JsonData deleteAccount(JsonData data, JsonData result){
        // a delete request already in progress is not started again
        if(flags.containsKey("DELETEACCOUNT") && (Boolean)flags.get("DELETEACCOUNT")){
            result.putString("status", "success");
            return result;
        }
        // The flag is set before the call, so a repeat request arriving while the first one is
        // still running returns early above. Nothing in this method clears it.
        flags.put("DELETEACCOUNT",true);
        return AccountActions.deleteAccount(this,result);
    }
    private JsonData unlinkRetailerCardForFr(JsonData data, JsonData result) {
        DataLoader.Companion.getInstance().executeApi(activity, "UNLINKRETAILERCARDFORFR", requestParams);
        result.putString("status", "success");
        return result;
    }

}
