package com.quaridor.ccmd.ui;

import android.text.TextUtils;
import android.view.View;
import app.data.DataLoader;
import app.data.DataManager;
import app.data.JsonData;
import app.datepicker.ActionDataMerger;
import app.datepicker.ActionHelper;
import app.format.FormatSource;
import app.format.Logger;
import com.quaridor.ccmd.data.tools.ExpressionEvaluator;
import com.quaridor.ccmd.data.tools.TemplateUtils;
import com.pdi.common.event.EventManager;
import com.pdi.common.event.EventTask;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

/**
 * Runs the commands described by a JSON action, keeping per-dispatcher request flags, collected
 * form values and cached child dispatchers between executions.
 */
public class ActionDispatcher {
  private static final String TAG = CcmdActivity.class.getSimpleName();

  private CcmdActivity activity;
  private View view;

  private String prefix = "";
  private String command;
  private String lastAction;
  private JsonData actionData;
  private ActionDispatcher parent;
  private HashMap responseCache;
  private int index = -1;

  private JsonData cardData, formData;
  private Map flags = new HashMap();

  private UiElement currentPage;
  private boolean active;
  private JsonData requestParams = new JsonData();
  private Stack actionStack = new Stack();


  /**
   * Runs once the transaction token event fires: it copies this dispatcher's payload into fresh
   * data, forces the command to SUBMITPAYMENTCARD and dispatches it as a cloned action.
   */
  class PaymentCardSubmitTask implements EventTask {
    private final ActionDispatcher dispatcher;

    PaymentCardSubmitTask(ActionDispatcher dispatcher) {
      this.dispatcher = dispatcher;
    }

    @Override
    public void onEvent() {
      JsonData eventData = ActionDataMerger.companion.mergeParentData(new JsonData(), dispatcher.getPayload());
      eventData.putString("cmd", "SUBMITPAYMENTCARD");
      ActionHelper.cloneAction(dispatcher, eventData);
    }
  }

  /**
   * Loop over all child widgets until we find a viewholder
   * for each and extract the data.
   */
  private boolean isPageActive(UiElement child) {
    boolean validPage = true;

    // Null, hidden and holder-less elements count as valid, so they never block the page and
    // contribute no form values.
    if (child == null) return true;
    if (!child.isVisible()) return validPage;
    if (child.getHolder() == null) return validPage;

    if (child.isContainer()) {
      for (Object grandChild : ((ContainerView)child).getChildren()) {
        // Uses &= rather than an early return, so every child is still visited and writes its
        // value into formData even after one fails.
        validPage &= isPageActive((UiElement)grandChild);
      }
    } else {
      String _value = "";

      if (child instanceof TextInputField) {
        TextInputField field = (TextInputField) child;
        _value = field.getText2();
        FormatSource formatSource = field.formatSource;
        if (formatSource != null) {
          // The formatted value is what gets checked and stored, so a format that yields empty
          // text fails a required field.
          _value = formatSource.format(_value);
        }

        if (TextUtils.isEmpty(_value) && field.isRequired()) {
          validPage = false;
        }
        if(child.isVisible())
          formData.putString(child.name, _value);
      } else if (child instanceof DatePickerElement){
        DatePickerElement field = (DatePickerElement)child;
        _value = field.getText2();

        if (TextUtils.isEmpty(_value) && field.isRequired()) {
          validPage = false;
        }
        if(child.isVisible())
          formData.putString(child.name, _value);
      } else if (child instanceof ImageElement) {
        if(child.isVisible())
          formData.putBoolean(child.name, ((ImageElement) child).selected);
        // An image that is filled but not selected makes the page invalid; unfilled images never
        // do.
        if (!((ImageElement) child).isSelected() && ((ImageElement) child).isFilled()) {
          validPage = false;
        }
      } else if (child instanceof SwitchInput) {
        if(child.isVisible())
          formData.putBoolean(child.name, ((SwitchInput) child).selected);
      }
    }
    return validPage;
  }

  /**
   * Reports "waiting" rather than success; completion continues in PaymentCardSubmitTask.
   */
  private JsonData linkPaymentCard(JsonData data, JsonData status) {
    Logger.debug("frictionDebugging*** ", "TXN Token");
    // Registered before the request is started, so the task is already in place when
    // TxnTokenDataAvailable fires.
    EventManager.addEventTask("TxnTokenDataAvailable", new PaymentCardSubmitTask(this));
    setStatus("waiting");

    DataLoader.Companion.getInstance().executeApi(activity, "LINKPAYMENTCARD", requestParams);

    status.putString("status", "waiting");
    return status;
  }

  private JsonData fetchTransactionHistory(JsonData data, JsonData status) {
    // Requests the history at most once per dispatcher; later calls report success without a new
    // request, and nothing shown clears the flag.
    if (flags.containsKey("GETTRANSACTIONSHISTORY") && (Boolean)flags.get("GETTRANSACTIONSHISTORY")) {
      status.putString("status", "success");
      return status;
    }

    DataLoader.Companion.getInstance().executeApi(activity, "GETTRANSACTIONSHISTORY", requestParams);
    flags.put("GETTRANSACTIONSHISTORY", true);

    status.putString("status", "success");
    return status;
  }

  private JsonData fetchTransactionDetail(JsonData data, JsonData status) {
    if (flags.containsKey("GETTRANSACTIONDETAIL") && (Boolean)flags.get("GETTRANSACTIONDETAIL")) {
      status.putString("status", "success");
      return status;
    }

    // Unlike the history fetch, the flag is set before the request is issued.
    flags.put("GETTRANSACTIONDETAIL", true);
    DataLoader.Companion.getInstance().executeApi(activity, "GETTRANSACTIONDETAIL", requestParams);

    status.putString("status", "success");
    return status;
  }

  private JsonData runConditionalActions(JsonData data, JsonData status) {

    // New style which evaluates each element of the case array until a match.
    boolean invoked = false;
    // An action with a "cmd" key reads its branches from "cases"; only the first case whose
    // condition evaluates to "true" (any letter case) runs.
    if (actionData.hasKey("cmd")) {
      List<JsonData> cases = actionData.getDataList("cases");
      for (JsonData condition : cases) {
        String conditionString = condition.getStringOrEmpty("condition");
        List<JsonData> actions = condition.getDataList("actions");
        String expanded = "";

        // Conditions containing "|~" are template-expanded against the data; others are expanded
        // without data and then evaluated as an expression with it.
        if (conditionString.contains("|~")) {
          expanded = TemplateUtils.expandTemplateWith(conditionString, data);
        } else {
          expanded = TemplateUtils.expandTemplateWith(conditionString, null);
          ExpressionEvaluator exp = new ExpressionEvaluator(expanded);
          expanded = exp.evaluateWithContext(data);
        }

        if ("true".equalsIgnoreCase(expanded)) {
          if (cases.size() > 0) {
            if (responseCache == null)
              responseCache = new HashMap();
            for (JsonData action : actions) {
              // Dispatchers are cached by the action's JSON text, so identical actions reuse one
              // dispatcher and its state, such as its flags.
              if (responseCache.containsKey(action.toString())) {
                ActionDispatcher dispatcher = (ActionDispatcher) responseCache.get(action.toString());
                dispatcher.execute(data);
              } else {
                ActionDispatcher dispatcher = new ActionDispatcher(findTargetPage(), action, activity, view);
                responseCache.put(action.toString(), dispatcher);
                dispatcher.execute(data);
              }
            }
          } else {
            status.putString("status", "failed");
            return status;
          }
          invoked = true;
          break;
        }
      }
    } else {
      // Original style: the cases are listed under the command name and the first matching case is applied.
      List<JsonData> caseList = actionData.getDataList(command);
      for (JsonData rule : caseList) {

        String conditionString = rule.getStringOrEmpty("condition");
        JsonData actions = rule.getObject("actions");

        String expanded = "";

        if (conditionString.contains("|~")) {
          expanded = TemplateUtils.expandTemplateWith(conditionString, null);
        } else {
          expanded = TemplateUtils.expandTemplateWith(conditionString, null);
          ExpressionEvaluator exp = new ExpressionEvaluator(expanded);
          expanded = exp.evaluateWithContext(data);
        }

        if ("true".equalsIgnoreCase(expanded)) {
          invoked = true;
          List effects = ActionHelper.buildActions(findTargetPage(), actions, activity, view);
          if (findTargetPage() != null) {
            ActionHelper.applyData(effects, data);
          } else {
            ActionHelper.applyData(effects, data);
          }
          break;
        }
      }
    }

    if (invoked) {
      setStatus("success");
      status.putString("status", "success");
    } else {
      setStatus("failed");
      status.putString("status", "failed");
    }
    return status;
  }

  private JsonData runActivityAction(JsonData data, JsonData status) {
    activity.performAction();
    setStatus("success");
    status.putString("status", "success");
    return status;
  }

  private JsonData syncActions(JsonData data, JsonData status) {
    boolean result = false;
    this.cardData = data;

    if (actionData.hasKey("cmd")) {
      JsonData frictionActionData = actionData;
      List<JsonData> cases = frictionActionData.getDataList("syncActions");
      // Pushed in reverse, so the first listed sync action ends up on top of the stack.
      for (int i=cases.size()-1; i>=0; i--) {
        JsonData syncAction = cases.get(i);
        this.actionStack.push(syncAction);
      }

      routeToChild(data);
      result = true;
    }
    if (result) {
      status.putString("status", "success");
    } else {
      setStatus("failed");
    }
    return status;
  }

  private JsonData activateOffer(JsonData data, JsonData status) {
    Logger.debug("frictionDebugging*** ", "cmdActivateOffer");
    JsonData FrictionData = new JsonData();
    FrictionData.putData("activateOfferActionData",actionData);
    JsonData pathParams = actionData.getObject("pathParams");
    String offerId = "";
    String frictionRequirementPage = "";
    if(!TextUtils.isEmpty(pathParams.getStringOrEmpty("offerId"))){
      offerId =  pathParams.getStringOrEmpty("offerId");
    }
    if (TextUtils.isEmpty(offerId)) {
      status.putString("status", "success");
      return status;
    }
    String binding = "";
    // Derives the data binding from the offer id template, e.g. "|~Offers.item.id~|" gives binding
    // "Offers.item" and data manager key "Offers".
    if(offerId.contains(".id ~|")){
      binding = offerId.replace(".id ~|","").replace("|~","");
    }
    if(offerId.contains(".id~|")){
      binding = offerId.replace(".id~|","").replace("|~","");
    }
    FrictionData.putString("currentBinding",binding);

    String[] parts = binding.split("\\.");
    FrictionData.putString("currentDataManagerKey",parts[0]);
    DataManager.getInstance().put("Internal_FrictionData", FrictionData,"no");
    String status_get = TemplateUtils.expandTemplate("|~ "+binding+".derivedData"+".allRequirementsMet ~|");
    if(status_get.equalsIgnoreCase("No")){
      JsonData settingsData = DataManager.getInstance().getData("SettingsData");
      ArrayList<String> requirementList;
      // The requirement order comes from SettingsData when present, otherwise from the static
      // content value split on "|".
      if(settingsData!=null && settingsData.hasKey("frictionOfferRequirementOrder")) {
        requirementList = DataManager.getInstance().getData("SettingsData").getStringList("frictionOfferRequirementOrder");
      } else {
        requirementList = new ArrayList<String>(Arrays.asList(TemplateUtils.expandTemplate("|~ StaticContent.AppFrictionSettings.frictionOfferRequirementOrder.value ~|").split("\\|")));
      }
      for (String requirement : requirementList) {
        String status_requirement = TemplateUtils.expandTemplate("|~ " + binding + ".requirements." + requirement + " ~|");
        if (status_requirement.equalsIgnoreCase("NO")) {
          // Picks the first unmet requirement in that order, limited to satisfyRequirement when
          // the action names one.
          if ( !actionData.hasKey("satisfyRequirement") ||
                  (actionData.hasKey("satisfyRequirement") && actionData.getStringOrEmpty("satisfyRequirement").equalsIgnoreCase(requirement))) {
            if (settingsData != null && settingsData.hasKey("frictionOfferRequirementPageMapping")) {
              frictionRequirementPage = TemplateUtils.expandTemplate("|~ SettingsData.frictionOfferRequirementPageMapping." + requirement + " ~|");
            } else {
              frictionRequirementPage = TemplateUtils.expandTemplate("|~ StaticContent.AppFrictionSettings.frictionOfferRequirementPageMapping." + requirement + ".value ~|");
            }
            FrictionData.putString("currentRequirement", requirement);
            FrictionData.putString("currentRequirementPopUp",frictionRequirementPage);
            DataManager.getInstance().put("Internal_FrictionData", FrictionData, "no");
            break;
          }
        }
      }
      // When no unmet requirement is matched, no popup is shown, yet the command still reports
      // success.
      if(!TextUtils.isEmpty(frictionRequirementPage)) {
        StringBuilder buf = new StringBuilder();
        buf.append("{\"cmd\":\"ShowCustomPopup\",\"target\":\"");
        buf.append(frictionRequirementPage);
        buf.append("\",\"targetEffect\":\"FadeIn\"}");
        JsonData pageData = new JsonData(buf.toString());
        ActionDispatcher dispatcher = new ActionDispatcher(currentPage, pageData, activity, view);
        dispatcher.execute(null);
      }
    }
    else{
      // Every other value of allRequirementsMet, including empty, goes straight to opting in.
      optInOffer(null, status);
    }

    status.putString("status", "success");
    return status;
  }

  private JsonData submitSweepstake(JsonData data) {
    // formData is only filled by isPageActive, so that must run first or the submit fails.
    if (isViewReady(view) == false || formData == null) {
      setStatus("failed");
      data.putString("status", "failed");
      return data;
    }

    requestParams.putData("formData", formData);

    DataLoader.Companion.getInstance().executeApi(activity, "SUBMITSWEEPSTAKE", requestParams);


    data.putString("status", "success");
    return data;
  }

}
