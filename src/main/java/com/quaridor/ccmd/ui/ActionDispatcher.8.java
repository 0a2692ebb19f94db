package com.quaridor.ccmd.ui;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Toast;
import app.data.DataLoader;
import app.data.DataManager;
import app.data.JsonData;
import app.datepicker.ActionDataMerger;
import app.datepicker.ActionHelper;
import app.format.CodecUtils;
import app.format.Logger;
import app.format.StateCache;
import app.ui.AnimationHelper;
import com.quaridor.ccmd.data.tools.TemplateUtils;
import com.pdi.common.event.EventTask;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ActionDispatcher {

    /**
     * Logs appear under the activity's tag.
     */
    private static final String TAG = CcmdActivity.class.getSimpleName();

    private String prefix = "";
    private JsonData requestParams = new JsonData();
    private JsonData formData;
    private JsonData actionData;

    private HashMap responseCache;
    private String currentCommand;
    private int index = -1;

    private String lastStatus;
    private String handlerScope;
    private boolean active;
    private UiElement currentPage;

    private View mView;

    private CcmdActivity activity;

    class PaymentCardSubmitTask implements EventTask {

        private final ActionDispatcher actionDispatcher;

        PaymentCardSubmitTask(ActionDispatcher actionDispatcher) {
            this.actionDispatcher = actionDispatcher;
        }

        @Override
        public void onEvent() {
            // cmd is put after the merge, so it overrides any cmd carried in the payload.
            JsonData payLoad = ActionDataMerger.Companion.mergeParentData(new JsonData(), this.actionDispatcher.getPayload());
            payLoad.putString("cmd", "SUBMITPAYMENTCARD");
            ActionHelper.cloneAction(actionDispatcher, payLoad);
        }
    }

    private JsonData onPaymentResult(JsonData input, JsonData output) {
        // The status reports whether the system popup was shown.
        if (activity.showSystemPopup(actionData)) {
            setStatus("success");
            output.putString("status", "success");
        } else {
            setStatus("failed");
            output.putString("status", "failed");
        }
        return output;
    }

    private JsonData submitRewardCode(JsonData input, JsonData output) {
        if (isViewReady(mView) && formData != null) {
            // The encoded code replaces the raw input in formData before formData goes into the
            // request.
            String rewardCode = TemplateUtils.urlEncode(formData.getStringOrEmpty("RewardCodeInput"));
            formData.putString("RewardCodeInput", rewardCode);
            requestParams.putData("formData", formData);
            DataLoader.Companion.getAppContext().executeApi(activity, "SUBMITREWARDCODEACTIVATION", requestParams);
            output.putString("status", "success");
            return output;
        } else {
            setStatus("failed");
            output.putString("status", "failed");
            return output;
        }
    }

    private JsonData updateSingleSwipeEnrollment(JsonData input, JsonData output) {
        // A fresh actionData is created so postParams has somewhere to be attached.
        if (actionData == null) {
            actionData = new JsonData();
        }

        JsonData postParams = actionData.getObject("postParams");
        if (postParams == null) {
            postParams = new JsonData("{}");
        }
        // Cards are opted in while the global toggle is off and opted out while it is on
        boolean singleswipeStatus = false;
        JsonData localPrioritizationData = DataManager.getInstance().getData("RetailerCardsData");
        // parseBoolean is false for null or any text but "true" in any case, so a missing toggle
        // opts cards in.
        if (!Boolean.parseBoolean(localPrioritizationData.getStringValue("derivedData.paymentCards.globalSingleSwipeToggleStatus"))) {
            singleswipeStatus = true;
        }
        List payCardlist = localPrioritizationData.getDataList("paymentCards");
        List cardMaps = new ArrayList();

        for ( Object localPrioritizationDataObject : (List) payCardlist ) {
            JsonData payCardMap = (JsonData)localPrioritizationDataObject;
            // Cards with SingleSwipe INPROGRESS are skipped, and so are cards whose toggle flag is
            // not "true".
            if ((!payCardMap.getStringValue("enrollmentStatus.SingleSwipe").equalsIgnoreCase("INPROGRESS"))
                    && payCardMap.getStringValue("derivedData.singleSwipeToggleEnabled").equalsIgnoreCase("true")) {
                JsonData cardNumberMap = new JsonData();
                cardNumberMap.putString("virtualCardNumber", payCardMap.getStringOrEmpty("virtualCardNumber"));
                cardNumberMap.putString("retailerId", payCardMap.getStringOrEmpty("orgRetailerId"));
                JsonData enrollMap = new JsonData("{}");

                // Only cards whose SingleSwipe status differs from the target are sent. With the
                // toggle off, an OPTOUT card is sent as OPTIN and an OPTIN card is left out.
                if (singleswipeStatus && !payCardMap.getStringValue("enrollmentStatus.SingleSwipe").equalsIgnoreCase("OPTIN")) {
                    enrollMap.putString("singleSwipe", "OPTIN");
                    cardNumberMap.putData("enrollmentStatus",enrollMap);
                    cardMaps.add(cardNumberMap);
                } else if (!singleswipeStatus && !payCardMap.getStringValue("enrollmentStatus.SingleSwipe").equalsIgnoreCase("OPTOUT")) {
                    enrollMap.putString("singleSwipe", "OPTOUT");
                    cardNumberMap.putData("enrollmentStatus",enrollMap);
                    cardMaps.add(cardNumberMap);
                }

            }
        }
        // With no card to change no request is sent, yet the result is still success.
        if (cardMaps.size() > 0) {
            postParams.putDataList("cards", cardMaps);
            actionData.putData("postParams", postParams);
            requestParams.putData("actionsData", actionData);
            DataLoader.Companion.getAppContext().executeApi(activity, "OPTCARDFORSINGLESWIPE", requestParams);
        }
        output.putString("status", "success");
        return output;
    }

    private JsonData scheduleRepeat(JsonData input, JsonData output) {
        JsonData inputData = actionData;
        String time = inputData.getStringOrEmpty("timeInterval");
        // The same interval sets the first delay and every repeat delay.
        int interval = CodecUtils.parseDuration(time);

        // A "page" scope runs on the activity's main handler. Any other scope, null included, uses
        // its other handler.
        Handler handler =
                "page".equalsIgnoreCase(this.handlerScope)
                        ? this.activity.getMainHandler() :
                        this.activity.getHandler();

        handler.postDelayed(
                new RepeatTask(
                        interval,
                        actionData, input, handler
                ),
                interval
        );
        setStatus("success");
        output.putString("status", "success");
        return output;
    }

    /**
     * Each run executes the actions, then reposts itself with the same delay while "repeat" stays
     * true. The actionData checked is the one captured when the first task was scheduled.
     */
    private class RepeatTask implements Runnable {
        int delay;
        JsonData actionData;
        JsonData data;
        Handler handler;

        public RepeatTask(int delay, JsonData inputData, JsonData data, Handler handler) {
            this.delay = delay;
            this.actionData = inputData;
            this.data = data;
            this.handler = handler;
        }

        @Override
        public void run() {
            if (this.actionData != null) {
                ActionDispatcher.this.executeActions(this.data);

                if (this.actionData.getBoolean("repeat")) {
                    // Later runs take the last response as input instead of the original input.
                    JsonData nextdata = ActionDispatcher.getLastResponse(ActionDispatcher.this);
                    this.handler.postDelayed(ActionDispatcher.this.new RepeatTask(this.delay, this.actionData, nextdata, this.handler), (long) this.delay);
                }
            }
        }
    }

    private JsonData finishAction(JsonData input, JsonData output) {
        // The target page, its view holder and its view must all exist, or the action fails before
        // any effect is read.
        if(findTargetPage()==null) {
            output.putString("status", "failed");
            return output;
        }
        else  if(findTargetPage().getViewHolder()==null) {
            output.putString("status", "failed");
            return output;
        }
        else  if(findTargetPage().getViewHolder().getView()==null) {
            output.putString("status", "failed");
            return output;
        }

        String effect = readActionString("targetEffect");
        if (TextUtils.isEmpty(effect)) {
            output.putString("status", "failed");
            return output;
        }
        String value =  actionData.getStringOrEmpty("duration");
        // Durations are in milliseconds here, as used by postDelayed and setDuration. A missing
        // duration means 500 ms.
        int duration =  (!TextUtils.isEmpty(value))?(CodecUtils.parseDuration(value)):500;

        switch(effect.toUpperCase()) {

            case "COUNTER":
                Animation animation;
                // Start falls back to 0. End falls back to the target's value when that parses as
                // a float, else 0. A non-numeric start or end throws NumberFormatException.
                float start = 0 ;
                float end = 0 ;
                String startStr = actionData.getStringOrEmpty("start");
                if(!TextUtils.isEmpty(startStr)) {
                    start = Float.parseFloat(startStr);
                }
                String endStr = actionData.getStringOrEmpty("end") ;
                if(!TextUtils.isEmpty(endStr)) {
                    end = Float.parseFloat(endStr);
                } else if(TemplateUtils.isFloat(findTargetPage().getValue2())){
                    end = Float.parseFloat(findTargetPage().getValue2());
                }

                AnimationHelper.animateValueText(start, end, findTargetPage(), duration);


                break;


            case "ZOOMIN":
                animation = AnimationHelper.loadAnimation(findTargetPage().getActivity(), "ZoomIn");
                findTargetPage().getViewHolder().getView().startAnimation(animation);
                break;
            case "ZOOMOUT" :
                 animation = AnimationHelper.loadAnimation(findTargetPage().getActivity(), "ZoomOut");
                findTargetPage().getViewHolder().getView().startAnimation(animation);
                break;
            case "ZOOMINOUT" :

                // Skip the animation while a previous run has not completed yet
            if (TextUtils.isEmpty(findTargetPage().getLabel())
                    || findTargetPage().getLabel().equalsIgnoreCase("Completed")
            ) {
                // Normal animation logic
                animation = AnimationHelper.loadAnimation(findTargetPage().getActivity(), "ZoomInOut");
                findTargetPage().getViewHolder().getView().startAnimation(animation);
                findTargetPage().setLabel("Started");  // To indicate the animation has started
                // The label goes back to "Completed" after twice the animation length, e.g. 800 ms
                // for a 400 ms animation. Until then, new ZOOMINOUT requests are skipped.
                this.activity.getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Set the label to "Completed" after twice the animation duration
                        findTargetPage().setLabel("Completed");

                    }
                }, animation.getDuration() * 2);
            }

                break;
            case "PROGRESSFILL":
                // A current page that is not a ProgressWidget makes this a no-op that still
                // reports success.
                if(currentPage instanceof ProgressWidget) {
                    View progressView = (( ProgressWidget) currentPage).getProgressView();
                    if(progressView==null) {
                        break;
                    }

                    AnimatorSet animatorSet = new AnimatorSet();
                    ObjectAnimator progressAnimator =
                            ObjectAnimator.ofFloat(progressView, View.SCALE_X, 0f, 1f);

                    // Ensure animation starts from the left side
                    progressView.setPivotX(0f);
                    progressView.setPivotY(0f);
                    progressAnimator.setDuration(duration);
                    animatorSet.playTogether(progressAnimator);
                    animatorSet.start();
                }

                break;


            case "PROGRESSCOUNTER" :
            {
                if(currentPage instanceof ProgressWidget) {
                    float totalValue = 1.0f ;
                    float progressValue = 0.0f ;

                    if(currentPage instanceof ProgressWidget){
                        totalValue = (( ProgressWidget) currentPage).getTotalValue();
                        progressValue = (( ProgressWidget) currentPage).getProgressValue();

                    } else {
                        // Get total and progress values from properties
                        totalValue = actionData.getFloat("totalValue");
                        progressValue = actionData.getFloat("progressValue");
                    }

                    // Counts down from the total to what remains, so total 10 and progress 3
                    // animate from 10 to 7.
                    start =  totalValue ;
                    end = totalValue - progressValue ;


                    AnimationHelper.animateValueText(start, end, findTargetPage(), duration);
                }

                break;
            }

           case "PROGRESSMOVE" :
            {
                if(currentPage instanceof ProgressWidget) {
                    // A width of -1 on the target or its parent defers the move to a
                    // ScaleLayoutListener on the view's global layout. Otherwise the shift is the
                    // free width times the progress fraction, so parent 300, target 50 and
                    // fraction 0.4 move it by 100.
                    if (findTargetPage().getParent2().getWidth2() == -1 || findTargetPage().getWidth2() == -1) {

                        findTargetPage().getViewHolder().getView().getViewTreeObserver().addOnGlobalLayoutListener(new ScaleLayoutListener(this, duration));

                    } else {
                        end = findTargetPage().getParent2().getWidth2() - findTargetPage().getWidth2();
                        end = end * (( ProgressWidget) currentPage).getProgressFraction();

                        AnimationHelper.animateTranslationX(end, findTargetPage(), duration);
                    }
                }
                break;
            }


        }


        // Unknown effects and skipped animations also end here as success.
        output.putString("status", "success");
        return output;
    }

    private JsonData navigateToTarget(JsonData input, JsonData output) {
        String currentPageName = (activity.getCurrentPage());
        // Already on the target page, the action succeeds without navigating or dismissing popups.
        if (currentPageName.equalsIgnoreCase(actionData.getStringOrEmpty("target"))) {

            ActionHelper.updateActionStatus(actionData, "success");
            return output;
        }
       // While a navigation is marked running, the request is dropped without setting a status.
       if (StateCache.Companion.getInstance().get("GOTOINPROGRESS") != null && StateCache.Companion.getInstance().get("GOTOINPROGRESS").equalsIgnoreCase("running")) {

            return output;
        }
        // Popups are closed before the navigation step is queued on the UI thread.
        activity.dismissPopups();
        activity.runOnUiThread(new ProgressStateRunnable(this));
        return output;
    }

    private JsonData showToast(JsonData input, JsonData output) {
        final String message = TemplateUtils.expandTemplate(this.actionData.getStringOrEmpty("message"));
        // Without an activity the toast is only logged, and the action still succeeds.
        if (this.activity != null) {
            Toast.makeText(this.activity, message, Toast.LENGTH_SHORT).show();
        } else {
            Logger.debug(TAG, "Could not show toast as mCcmdActivity is null");
        }
        setStatus("success");
        output.putString("status", "success");
        return output;
    }

    private JsonData refreshOnUiThread(JsonData input, JsonData output) {
        // Success is reported at once, before notifyActivity runs on the UI thread.
        activity.runOnUiThread(this::notifyActivity);
        setStatus("success");
        output.putString("status", "success");
        return output;
    }

}
