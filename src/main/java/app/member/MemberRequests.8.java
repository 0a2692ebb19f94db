package app.member;

import model.ActionRegistry;
import model.ApiResponse;
import app.data.DataManager;
import app.data.JsonData;
import model.ResponseProcessor;
import android.os.Bundle;
import android.text.TextUtils;
import com.pdi.common.data.DataLoadHelperInterface;
import network.ApiRequest;
import service.HttpClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class MemberRequests {
    public static final Map requestDataMap = new HashMap<>();
    public static final Map postParamsMap = new HashMap<>();
    public static final Map configMap = new HashMap<>();
    public static final Map stateMap = new HashMap<>();
    private static final String TAG = MemberRequests.class.getSimpleName();
    private boolean initialized = false;

    private abstract static class Holder {
        /**
         * The instance is created when Holder is first initialized, which the JVM does exactly
         * once, even with concurrent callers.
         */
        public static final MemberRequests INSTANCE = new MemberRequests();
    }

    // Moves each payment term to a key named after its retailer, using the configured retailer name when known.
    public ApiResponse applyPaymentRetailers(ApiResponse response) {
        DataManager dataStore = DataManager.getInstance();
        String state = "0";
        int parseInt = Integer.parseInt("0");
        List terms = null;
        int step;
        String nextState;
        JsonData settingsData;
        // parseInt is zero, so the settings are always read and paymentRetailers is taken from
        // them.
        if (parseInt != 0) {
            step = 12;
            nextState = "0";
            settingsData = null;
        } else {
            settingsData = dataStore.getData("SettingsData");
            nextState = "9";
            step = 9;
        }
        JsonData paymentRetailers;
        if (step != 0) {
            paymentRetailers = settingsData.getJsonData("paymentRetailers");
        } else {
            paymentRetailers = null;
            state = nextState;
        }
        if (Integer.parseInt(state) != 0) {
            paymentRetailers = null;
        }
        if (response.has("terms")) {
            terms = response.getList("terms");
        }
        // A null, absent or empty terms list leaves the response untouched, including an empty
        // "terms" key.
        if (terms != null && terms.size() > 0) {
            for (int index = 0; index < terms.size(); index++) {
                String retailerId = ((JsonData) terms.get(index)).getString("retailerId");
                // For example, retailerId "r1" with paymentRetailers {"r1": "Shop"} is stored
                // under "Shop", while an unmapped "r2" is stored under "r2". When two terms
                // resolve to the same key, only the last is kept.
                if (paymentRetailers != null && paymentRetailers.has(retailerId)) {
                    response.put(paymentRetailers.getString(retailerId), (JsonData) terms.get(index));
                } else {
                    response.put(retailerId, (JsonData) terms.get(index));
                }
            }
            // "terms" is removed only after every term has been copied out under its own key.
            response.remove("terms");
        }
        // The same response object is changed in place and returned.
        return response;
    }

    // Fetches the details of every given retailer and stores the successful results together.
    public void loadRetailerDetails(List retailers, DataLoadHelperInterface dataLoadHelper) throws JSONException {
        // The action definition is parsed afresh from its string form.
        JsonData actionConfig = new JsonData(String.valueOf(ActionRegistry.Companion.getInstance().getAction("GETRETAILERDETAILS")));
        int step;
        String state;
        String cacheType;
        if (Integer.parseInt("0") != 0) {
            step = 12;
            state = "0";
            actionConfig = null;
            cacheType = null;
        } else {
            // The condition above is never true, so the config's dataManagerKey and cacheType are
            // always read.
            cacheType = actionConfig.getString("dataManagerKey");
            state = "17";
            step = 13;
        }
        String dataManagerKey;
        int nextStep;
        if (step != 0) {
            String cacheTypeValue = actionConfig.getString("cacheType");
            state = "0";
            // cacheType briefly holds the dataManagerKey value. These assignments move that value
            // into dataManagerKey and put the configured cacheType into cacheType.
            dataManagerKey = cacheType;
            cacheType = cacheTypeValue;
            nextStep = 0;
        } else {
            nextStep = step + 7;
            dataManagerKey = null;
        }
        JsonData actionsData;
        if (Integer.parseInt(state) != 0) {
            nextStep += 9;
            cacheType = null;
            actionsData = null;
        } else {
            actionsData = new JsonData();
            nextStep += 10;
        }
        JsonData request;
        if (nextStep != 0) {
            JsonData created = new JsonData();
            // From here on, request is the outer object and actionsData the inner one. Both
            // objects are reused for every retailer in the loop.
            request = actionsData;
            actionsData = created;
        } else {
            request = null;
        }
        new Bundle();
        if (retailers != null && retailers.size() > 0) {
            JsonData details = new JsonData();
            // Each pass builds {actionName: GETRETAILERDETAILS, actionsData: {pathParams:
            // {retailerId}}} on the shared objects, replacing the previous pass's pathParams.
            for (int index = 0; index < retailers.size(); index++) {
                Object item = retailers.get(index);
                int itemStep;
                String itemState;
                String key;
                JsonData params;
                if (Integer.parseInt("0") != 0) {
                    itemStep = 6;
                    itemState = "0";
                    key = null;
                    params = null;
                } else {
                    // Every list item must be a JsonData, or the cast throws ClassCastException.
                    params = (JsonData) item;
                    itemState = "17";
                    key = "retailerId";
                    itemStep = 7;
                }
                String retailerId;
                if (itemStep != 0) {
                    retailerId = params.getString(key);
                    params = new JsonData();
                    itemState = "0";
                    itemStep = 0;
                } else {
                    itemStep += 15;
                    retailerId = null;
                }
                if (Integer.parseInt(itemState) != 0) {
                    itemStep += 8;
                    params = null;
                } else {
                    params.putString("retailerId", retailerId);
                    itemStep += 3;
                    itemState = "17";
                }
                if (itemStep != 0) {
                    actionsData.put("pathParams", params);
                    itemState = "0";
                    itemStep = 0;
                } else {
                    itemStep += 13;
                }
                if (Integer.parseInt(itemState) != 0) {
                    itemStep += 15;
                } else {
                    request.put("actionsData", actionsData);
                    itemStep += 7;
                }
                if (itemStep != 0) {
                    request.putString("actionName", "GETRETAILERDETAILS");
                }
                ApiResponse response = getInstance().executeAction(request, dataLoadHelper);
                // Null or failed responses are left out. A repeated retailerId keeps the last
                // successful result.
                if (response != null && response.isSuccess()) {
                    details.put(retailerId, response);
                }
            }
            // This save runs after the loop even when every call failed, storing an empty details
            // object. A null or empty list saves nothing.
            DataManager.getInstance().saveData(dataManagerKey, details, cacheType);
        }
    }

    /**
     * Orders a card with a PUT to the cardfulfillment URL. It returns null without sending
     * anything when no user data is stored.
     */
    public ApiResponse orderFrCard(JsonData formData, JsonData actionData) {
        String state = "0";
        int parseInt = Integer.parseInt("0");
        String activeState = "29";
        String noResult = null;
        ApiResponse response = null;
        String stepState;
        JsonData postParams;
        int step;
        if (parseInt != 0) {
            step = 6;
            stepState = "0";
            postParams = null;
        } else {
            // Form keys are renamed using the shared postParamsMap before the fixed fields are
            // added.
            postParams = formData.remapKeys(postParamsMap);
            step = 15;
            stepState = "29";
        }
        int resultStep = 0;
        ApiRequest request;
        if (step != 0) {
            request = new ApiRequest(ApiRequest.Method.PUT);
            stepState = "0";
            step = 0;
        } else {
            step += 13;
            request = null;
            postParams = null;
        }
        if (Integer.parseInt(stepState) != 0) {
            step += 12;
            request = null;
        } else {
            request.setUrl(ApiRequest.buildUrl("cardfulfillment").toString());
            step += 5;
        }
        if (step != 0) {
            request.setAuthType("apiAuthType");
        }
        applyAttributes(request, "partnerAttributes");
        // A null actionData is replaced so that postParams can be attached to it below.
        if (actionData == null) {
            actionData = new JsonData();
        }
        JsonData userData = DataManager.getInstance().getData("UserData");
        // Stored UserData that is missing or empty means no request is sent and the result is
        // null.
        if (userData != null && !userData.isEmpty()) {
            String accountNumber = userData.getString("accountNumber");
            int userStep;
            String userState;
            if (Integer.parseInt("0") != 0) {
                userStep = 11;
                userState = "0";
                accountNumber = null;
            } else {
                // programId, cardQuantity and addressType are always added as "NA", "1" and
                // "Shipping". accountNumber comes from the stored user data.
                postParams.putString("programId", "NA");
                userStep = 15;
                userState = "29";
            }
            if (userStep != 0) {
                postParams.putString("accountNumber", accountNumber);
                userState = "0";
                userStep = 0;
            } else {
                userStep += 12;
            }
            if (Integer.parseInt(userState) != 0) {
                userStep += 13;
            } else {
                postParams.putString("cardQuantity", "1");
                userStep += 15;
                userState = "29";
            }
            if (userStep != 0) {
                postParams.putString("addressType", "Shipping");
                userState = "0";
                userStep = 0;
            } else {
                userStep += 9;
            }
            if (Integer.parseInt(userState) != 0) {
                userStep += 10;
                activeState = userState;
            } else {
                actionData.put("postParams", postParams);
                userStep += 2;
            }
            if (userStep != 0) {
                // The body is set before applyActionParams runs on the request.
                request.setBody(postParams);
            } else {
                resultStep = userStep + 5;
                state = activeState;
            }
            if (Integer.parseInt(state) != 0) {
                resultStep += 8;
            } else {
                applyActionParams(request, actionData);
                resultStep += 10;
            }
            String result = resultStep != 0 ? HttpClient.getInstance().execute(request) : noResult;
            response = new ApiResponse(result);
            // Only a "Card Order Status" of "Successful order", in any letter case, gains
            // responseCode SUCCESS and the order timestamp. Any other reply is returned unchanged.
            if (response.has("Card Order Status") && response.getString("Card Order Status").equalsIgnoreCase("Successful order")) {
                response.putString("responseCode", "SUCCESS");
                response.putString("FRCardOrderedTimeStamp", DataManager.getInstance().getTimeData().getString("now"));
            }
        }
        return response;
    }

    // Runs the request named by "actionName", after resolving the action's placeholders.
    public ApiResponse executeAction(JsonData action, DataLoadHelperInterface dataLoadHelper) throws JSONException {
        String state = "0";
        int step;
        String pageNumber;
        // Integer.parseInt("0") is zero, so the else branches always run and pageNumber and
        // pageSize start as "".
        if (Integer.parseInt("0") != 0) {
            step = 10;
            pageNumber = null;
        } else {
            pageNumber = "";
            step = 11;
        }
        String pageSize = step != 0 ? "" : null;
        String actionName;
        if (action.has("actionName")) {
            actionName = action.getString("actionName");
        } else {
            actionName = "";
        }
        // A missing or empty "actionName" returns an empty response at once, before any
        // resolution, request or error handling.
        if (TextUtils.isEmpty(actionName)) {
            return new ApiResponse("");
        }
        // PageSize is read only when PageNumber is present; otherwise both stay "".
        if (action.has("PageNumber")) {
            pageNumber = action.getString("PageNumber");
            pageSize = action.getString("PageSize");
        }
        // This local first holds the "successHandling" value. The else branch below swaps the two,
        // so afterwards each variable matches its name.
        JsonData errorHandling = action.getJsonData("successHandling");
        JsonData successHandling;
        if (Integer.parseInt("0") != 0) {
            successHandling = null;
        } else {
            JsonData handling = action.getJsonData("errorHandling");
            successHandling = errorHandling;
            errorHandling = handling;
        }
        // Placeholders are resolved over the whole action text, and the result is parsed into a
        // new object. The raw action itself stays unresolved.
        JsonData actionData = new JsonData(com.quaridor.ccmd.data.tools.TokenResolver.resolveWithData(action.toString(), action));
        // The handlers taken from the raw action replace the resolved copies, so any placeholders
        // inside them stay as written.
        if (successHandling != null) {
            actionData.put("successHandling", successHandling);
        }
        if (errorHandling != null) {
            actionData.put("errorHandling", errorHandling);
        }
        // After these three blocks, pathParams, queryParams and postParams are always present, so
        // the cases below can add keys without a null check.
        JsonData pathParams = actionData.getJsonData("pathParams");
        if (pathParams == null) {
            pathParams = new JsonData("{}");
            actionData.put("pathParams", pathParams);
        }
        JsonData queryParams = actionData.getJsonData("queryParams");
        if (queryParams == null) {
            queryParams = new JsonData("{}");
            actionData.put("queryParams", queryParams);
        }
        JsonData postParams = actionData.getJsonData("postParams");
        if (postParams == null) {
            postParams = new JsonData("{}");
            actionData.put("postParams", postParams);
        }
        int stepCount = 0;
        String activeState = "28";
        ApiResponse response;
        switch (actionName) {
            case "LINKPAYMENTCARD":
                response = linkPaymentCard(actionData);
                break;
            case "UNLINKPAYMENTCARD":
                response = unlinkPaymentCard(actionData);
                break;
            case "SUBMITPAYMENTCARD":
                response = submitPaymentCard(action.getJsonData("secureFormData"), actionData);
                break;
            case "GETLOCATIONS":
                // This case, like GETFROFFERS, GETCATALOG, GETCATALOGREWARDS, REDEEMPOINTS and
                // SETUSERPREFERENCES, receives the raw action rather than the resolved actionData.
                response = getLocations(action);
                break;
            case "LOCATIONCLICK":
                response = locationClick(actionData);
                break;
            case "REPORTPERMISSIONS":
                response = reportPermissions(actionData);
                break;
            case "GETTRANSACTIONSHISTORY":
                response = getTransactionsHistory(actionData, pageNumber, pageSize);
                break;
            case "GETLOCATIONSFOREARNEDOFFER":
                {
                    MemberRequests target;
                    String offerId;
                    if (Integer.parseInt("0") != 0) {
                        target = null;
                        offerId = null;
                    } else {
                        offerId = com.quaridor.ccmd.data.tools.TokenResolver.resolveWithData("|~ EarnedRewardsData.offerRewardDetails[selected].offerId ~|",
                                null);
                        target = this;
                    }
                    response = target.getLocationsForEarnedOffer(offerId, action);
                    break;
                }
            case "GETLOCATIONSFORINPROGRESSOFFER":
                response = getLocationsForInProgressOffer(com.quaridor.ccmd.data.tools.TokenResolver.resolve("|~ RewardsInProgressData.offerRewardDetails[selected].offerId ~|"),
                        action);
                break;
            case "GETLOCATIONOFFERS":
                // A siteId in queryParams wins. The selected location's id is used only when
                // queryParams has none.
                response = getLocationOffers(com.quaridor.ccmd.data.tools.TokenResolver.resolve("|~ UserData.accountNumber ~|"),
                        !queryParams.has("siteId")
                        ? com.quaridor.ccmd.data.tools.TokenResolver.resolve("|~ LocationsData.locations[selected].id ~|")
                        : queryParams.getString("siteId"), actionData, pageNumber, pageSize);
                break;
            case "GETEARNEDREWARDS":
                response = getEarnedRewards(actionData);
                break;
            case "GETREWARDSINPROGRESS":
                response = getRewardsInProgress(actionData);
                break;
            case "GETOFFERSBYCATEGORY":
                {
                    MemberRequests target;
                    String categoryId;
                    if (Integer.parseInt("0") != 0) {
                        target = null;
                        categoryId = null;
                    } else {
                        categoryId = com.quaridor.ccmd.data.tools.TokenResolver.resolveWithData("|~ CategoriesData.categories[selected].id ~|", null);
                        target = this;
                    }
                    response = target.getOffersByCategory(categoryId, actionData);
                    break;
                }
            case "GETOFFERSBYRETAILER":
                response = getOffersByRetailer(actionData, pageNumber, pageSize);
                break;
            case "GETFROFFERS":
                response = getFrOffers(action);
                break;
            case "LINKRETAILERCARD":
                {
                    JsonData formData = action.getJsonData("formData");
                    response = getInstance().linkRetailerCard(formData, actionData);
                    break;
                }
            case "UNLINKRETAILERCARD":
                response = unlinkRetailerCard(actionData);
                break;
            case "LINKRETAILERCARDFORFR":
                {
                    JsonData formData = action.getJsonData("formData");
                    response = getInstance().linkRetailerCardForFr(formData, actionData);
                    break;
                }
            case "UNLINKRETAILERCARDFORFR":
                response = unlinkRetailerCardForFr(actionData);
                break;
            case "GETMEMBERPROFILE":
                response = getMemberProfile(actionData);
                break;
            case "GETOFFERDETAILS":
                // Each of these three values is filled only when absent, and siteId defaults to
                // "".
                if (!pathParams.has("offerId")) {
                    pathParams.putString("offerId", com.quaridor.ccmd.data.tools.TokenResolver.resolveWithData("|~OffersData.offers[selected].id ~|", null));
                }
                if (!queryParams.has("accountNumber")) {
                    queryParams.putString("accountNumber", DataManager.getInstance().getValue("UserData.accountNumber"));
                }
                if (!queryParams.has("siteId")) {
                    queryParams.putString("siteId", "");
                }
                response = getOfferDetails(actionData);
                break;
            case "UPDATEOFFERREQUIREMENTSTATUS":
                {
                    // Without stored friction data this case returns null directly, skipping both
                    // ResponseProcessor.process and handleError.
                    JsonData frictionData = DataManager.getInstance().getData("Internal_FrictionData");
                    if (frictionData != null && !frictionData.isEmpty()) {
                        JsonData activateData = frictionData.getJsonData("activateOfferActionData");
                        int caseStep;
                        String caseState;
                        String key;
                        if (Integer.parseInt("0") != 0) {
                            caseStep = 8;
                            caseState = "0";
                            key = null;
                        } else {
                            activateData = activateData.getJsonData("pathParams");
                            caseStep = 6;
                            key = "offerId";
                            caseState = "28";
                        }
                        String offerId;
                        if (caseStep != 0) {
                            offerId = activateData.getString(key);
                            caseState = "0";
                            caseStep = 0;
                        } else {
                            caseStep += 4;
                            offerId = null;
                        }
                        String siteId;
                        if (Integer.parseInt(caseState) != 0) {
                            caseStep += 14;
                            siteId = null;
                        } else {
                            // The site id is derived from the offer id text by replacing every
                            // ".id" with ".location.id". For example, "a.b.id" becomes
                            // "a.b.location.id".
                            siteId = offerId.replace(".id", ".location.id");
                            caseStep += 10;
                            caseState = "28";
                        }
                        if (caseStep != 0) {
                            // In this case offerId, siteId and accountNumber are always written,
                            // unlike GETOFFERDETAILS, which keeps values the action already has.
                            pathParams.putString("offerId", offerId);
                            caseState = "0";
                        } else {
                            stepCount = caseStep + 11;
                            siteId = null;
                        }
                        if (Integer.parseInt(caseState) != 0) {
                            stepCount += 13;
                            activeState = caseState;
                        } else {
                            queryParams.putString("siteId", siteId);
                            stepCount += 4;
                        }
                        if (stepCount != 0) {
                            queryParams.putString("accountNumber", DataManager.getInstance().getValue("UserData.accountNumber"));
                        } else {
                            state = activeState;
                        }
                        if (Integer.parseInt(state) != 0) {
                            response = null;
                        } else {
                            response = getOfferDetails(actionData);
                        }
                        // The response is passed to handleResult here and then still goes through
                        // the success or error handling after the switch.
                        ResponseProcessor.handleResult(response);
                        break;
                    }
                    return null;
                }
            case "SUBMITPROFILEUPDATE":
                response = submitProfileUpdate(action.getJsonData("formData"), actionData);
                break;
            case "GETCATEGORIES":
                response = getCategories(actionData);
                break;
            case "GETRETAILERCARDS":
                response = getRetailerCards(actionData);
                break;
            case "GETLOYALTYCARDS":
                response = getLoyaltyCards(actionData);
                break;
            case "GETUSERPREFERENCES":
                response = getUserPreferences(actionData);
                break;
            case "SETUSERPREFERENCES":
                response = setUserPreferences(action);
                break;
            case "SUBMITPASSWORDCHANGE":
                response = submitPasswordChange(action.getJsonData("formData"), actionData);
                break;
            case "GENERATESECURITYCODEEMAIL":
                response = generateSecurityCode(action.getJsonData("formData"), "email", actionData);
                break;
            case "GENERATESECURITYCODESMS":
                response = generateSecurityCode(action.getJsonData("formData"), "sms", actionData);
                break;
            case "SUBMITLOGIN":
                response = submitLogin(action.getJsonData("formData"), actionData);
                break;
            case "SUBMITSIGNUP":
                response = submitSignup(action.getJsonData("formData"), actionData);
                break;
            case "GETMEMBERATTRIBUTES":
                response = getMemberAttributes(actionData);
                break;
            case "UPDATEMEMBERATTRIBUTES":
                response = updateMemberAttributes(actionData);
                break;
            case "GETMEMBERBALANCE":
                response = getMemberBalance(actionData);
                break;
            case "GETMEMBERBALANCEDETAILS":
                response = getMemberBalanceDetails(actionData);
                break;
            case "GETCATALOG":
                response = getCatalog(action);
                break;
            case "GETCATALOGREWARDS":
                response = getCatalogRewards(action);
                break;
            case "REDEEMPOINTS":
                response = redeemPoints(action);
                break;
            case "GETTRANSACTIONDETAIL":
                if (!pathParams.has("referenceId")) {
                    pathParams.putString("referenceId",
                            com.quaridor.ccmd.data.tools.TokenResolver.resolveWithData("|~ TransactionsHistoryData.transactions[selected].referenceId ~|",
                            null));
                }
                response = getTransactionDetail(actionData);
                break;
            case "SUBMITMEMBERIDSTATUS":
                response = submitMemberIdStatus(action.getJsonData("formData"), actionData);
                break;
            case "SUBMITREWARDCODEACTIVATION":
                response = submitRewardCodeActivation(action.getJsonData("formData"), actionData);
                break;
            case "ORDERFRCARD":
                response = orderFrCard(action.getJsonData("formData"), actionData);
                break;
            case "GETPAYMENTTERMS":
                response = getPaymentTerms(actionData);
                break;
            case "GETRETAILERS":
                response = getRetailers(actionData, dataLoadHelper);
                break;
            case "GETRETAILERDETAILS":
                response = getRetailerDetails(actionData);
                break;
            case "GETPERSONALPRICE":
                response = getPersonalPrice(actionData);
                break;
            case "VALIDATEREWARDCODE":
                response = validateRewardCode(action.getJsonData("formData"), actionData);
                break;
            case "GETAPISETTINGS":
                response = getApiSettings(actionData);
                break;
            case "VALIDATEEMAIL":
                response = validateEmail(action.getJsonData("formData"), actionData);
                break;
            case "VALIDATEPHONE":
                response = validatePhone(action.getJsonData("formData"), actionData);
                break;
            case "GETSECURITYQUESTIONS":
                if (!queryParams.has("userId")) {
                    queryParams.putString("userId", DataManager.getInstance().getValue("UserData.emailAddress"));
                }
                response = getSecurityQuestions(actionData);
                break;
            case "VALIDATESECURITYANSWERS":
                {
                    JsonData formData = action.getJsonData("formData");
                    // userId falls back to the stored email address only when the action supplies
                    // none.
                    if (!postParams.has("userId")) {
                        postParams.putString("userId", DataManager.getInstance().getValue("UserData.emailAddress"));
                    }
                    JsonData answer = new JsonData();
                    if (Integer.parseInt("0") != 0) {
                        answer = null;
                    } else {
                        // Only the first security question is answered. Its id must parse as an
                        // int, or parseInt throws NumberFormatException.
                        answer.putInt("questionId", Integer.parseInt(DataManager.getInstance().getValue("SecurityQuestionsData.questions[0].id")));
                    }
                    answer.putString("answer", formData.getString("SecurityAnswerInput"));
                    int caseStep;
                    List answers;
                    if (Integer.parseInt("0") != 0) {
                        activeState = "0";
                        answers = null;
                        caseStep = 11;
                    } else {
                        answers = new ArrayList<>();
                        caseStep = 15;
                    }
                    if (caseStep != 0) {
                        answers.add(answer);
                    } else {
                        state = activeState;
                        answers = null;
                    }
                    if (Integer.parseInt(state) == 0) {
                        // questionsAndAnswers is always set to this one-entry list, replacing any
                        // value that came with the action.
                        postParams.putList("questionsAndAnswers", answers);
                    }
                    response = validateSecurityAnswers(actionData);
                    break;
                }
            case "OFFEROPTIN":
                if (!postParams.has("offerOptStatus")) {
                    postParams.putString("offerOptStatus", "OPTIN");
                }
                response = offerOptIn(actionData);
                break;
            case "GETPAYMENTCARDCONFIG":
                response = getPaymentCardConfig(actionData);
                break;
            case "OPTCARDFORSINGLESWIPE":
                response = optCardForSingleSwipe(actionData);
                break;
            case "VERIFYELIGIBILITY":
                response = verifyEligibility(action.getJsonData("formData"), actionData);
                break;
            case "GETJSONFROMURL":
                response = getJsonFromUrl(actionData);
                break;
            case "MWSREPLACEZIPLINECARD":
                response = replaceZiplineCard(actionData);
                break;
            case "GENERATEACHCARD":
                response = generateAchCard(actionData);
                break;
            case "OPTPAYMENTCARD":
                response = optPaymentCard(action.getJsonData("formData"), actionData);
                break;
            case "UPDATERETAILERRULES":
                response = updateRetailerRules(actionData);
                break;
            case "GETRETAILERRULES":
                response = getRetailerRules(actionData);
                break;
            case "SUBMITSWEEPSTAKE":
                response = submitSweepstake(actionData, action.getJsonData("formData"));
                break;
            case "SUBMITCHECKIN":
                response = submitCheckIn(actionData);
                break;
            case "DELETEACCOUNT":
                response = deleteAccount(actionData);
                break;
            default:
                // Names that only contain GETFROFFERS get the resolved actionData. The exact name
                // above gets the raw action instead.
                if (actionName.contains("GETFROFFERS")) {
                    response = getFrOffers(actionData);
                    break;
                }
                response = executeDefaultAction(actionData, dataLoadHelper);
                break;
        }
        // A null or failed response goes to handleError. A successful one is processed and
        // rewrapped from its string form.
        if (response != null && response.isSuccess()) {
            JsonData processed = ResponseProcessor.process(actionName, response, dataLoadHelper);
            return new ApiResponse(processed.toString());
        }
        return handleError(response, actionName);
    }
}
