/*
 * Builds, sends and post-processes the member, offer, card and location HTTP calls of the app
 * through one shared instance. Callers normally go through executeAction, which template-expands
 * an action description, makes sure it carries pathParams, queryParams and postParams objects, and
 * dispatches on its actionName to one request builder; names with no case of their own fall
 * through to a generic builder driven by the action's own url and requestMethod. Builders read the
 * account number from the cached UserData, set the URL and auth type, merge the action's
 * parameters with addParams, send through ApiClient and wrap the returned text in an ApiError.
 * Many builders return null when no UserData is cached, and several write results back into
 * DataManager. initialize must run first: it sets the Context used by syncProject and getSettings
 * and fills the static rename tables that turn form input names into request field names.
 */
package app.member;

import app.data.ApiError;
import app.data.DataManager;
import app.data.ConfigManager;
import app.data.JsonData;
import app.data.Distance;
import app.auth.ApiClient;
import app.card.CardCache;
import app.navigation.NavigationActions;
import app.token.HttpRequest;

import com.quaridor.ccmd.data.tools.TemplateUtils;

import android.content.Context;
import android.location.Location;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import app.data.VariableStore;
import com.quaridor.ccmd.data.tools.AppDataLoader;
import app.data.FrictionDataHelper;
import app.data.DataLoader;
import app.data.GeoBox;
import network.Interceptor;
import app.bridge.JsonMapConverter;
import com.google.android.gms.maps.model.LatLngBounds;
import com.pdi.common.data.DataLoadHelperInterface;
import org.json.JSONException;
import org.json.JSONObject;
import app.auth.SessionEvents;
import app.credentials.CredentialsHolder;
import com.pdi.common.CommonInit;
import app.token.HttpRequest.HttpMethod;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import app.format.Logger;
import android.os.Bundle;
import com.quaridor.ccmd.application.CcmdApplication;

public class MemberRequests {
    private static final String TAG = MemberRequests.class.getSimpleName();

    /**
     * Login rename table, also reachable as memberKeyMap: populateFormFields maps
     * EmailAddressInput to userId and PasswordInput to password, and login applies it with
     * renameKeys to build the request body.
     */
    public static final Map cachedPaths = new HashMap();

    /**
     * Security-code rename table (alias profileKeyMap); sendSecurityCode applies it so that either
     * EmailAddressInput or UserIdInput arrives as userId.
     */
    public static final Map accountFieldMap = new HashMap();
    public static final Map addressFields = new HashMap();

    /**
     * Card-link rename table mapping CardNumberInput to cardNumber; linkLoyaltyCard and
     * registerLoyaltyCard apply it to the form before adding the account number.
     */
    public static final Map accountNumberKey = new HashMap();
    /**
     * Sign-up rename table (alias registrationKeyMap) that signUp applies to the form;
     * MobileNumberInput becomes primaryPhone, which is the key signUp then checks before setting
     * primaryPhoneType.
     */
    public static final Map accountFieldMap2 = new HashMap();

    /**
     * Application context stored by initialize; syncProject reads default shared preferences
     * through it and getSettings derives the version name from it, so both depend on initialize
     * having run.
     */
    private Context context;
    private boolean busy = false;

    /**
     * Payment-card rename table (alias preferenceKeyMap) used by submitPaymentCard for the card
     * number and expiry fields.
     */
    public static final Map billingFields = new HashMap();

    /**
     * Password-change rename table (alias settingsKeyMap) that turns NewPasswordInput into
     * password for changePassword.
     */
    public static final Map cachedPaging = new HashMap();

    public static final Map callbackMap = new HashMap();

    /**
     * Private so that the single shared instance comes from getInstance; the rename tables are
     * static and are filled by initialize rather than here.
     */
    private MemberRequests() {
    }

    /**
     * Posts to the member's paymentcard/unlink endpoint with member auth and the action's
     * parameters; returns null without sending when UserData is missing or empty, otherwise the
     * wrapped response.
     */
    private ApiError unlinkPaymentCard(JsonData params) {
        ApiError apiError = null;
        JsonData callbackData = DataManager.getInstance().getData("UserData");
        if (callbackData != null && !callbackData.isEmpty()) {
            HttpRequest request = new HttpRequest(HttpRequest.HttpMethod.POST);
            // The account number placeholder is filled in from the cached user data
            String url = "members/|~ UserData.accountNumber ~|/paymentcard/unlink";
            url = TemplateUtils.expandTemplateWith(url, params);
            request.setUrl(HttpRequest.createUrl(url).toString());
            request.setAuthType("memberAuthType");
            addParams(request, params);
            String resp = ApiClient.getInstance().sendRequest(request);
            apiError = new ApiError(resp);
        }
        return apiError;
    }

    /**
     * Requests earned rewards for the member with earnFlag Y. When a CurrentLocation is cached it
     * also sends a bounding box and the raw coordinates; otherwise the request goes out without
     * location parameters. Returns null without sending when UserData is absent or empty.
     */
    private ApiError getNearbyRewards(JsonData params) {
        ApiError apiError = null;
        JsonData callbackData = DataManager.getInstance().getData("UserData");
        if (callbackData != null && !callbackData.isEmpty()) {
            HttpRequest request = new HttpRequest(HttpRequest.HttpMethod.GET);
            String url = "members/|~ UserData.accountNumber ~|/rewardsInProgress";
            url = TemplateUtils.expandTemplateWith(url, params);
            request.setUrl(HttpRequest.createUri(url).toString());
            Location currentLocation = new Location("ccmdCustom");
            JsonData dito = DataManager.getInstance().getData("CurrentLocation");
            if (dito != null) {
                // Double.parseDouble throws if the stored latitude or longitude text is not a
                // number, so CurrentLocation must hold numeric strings; the configured mapRadius
                // must be numeric for the same reason.
                currentLocation.setLatitude(Double.parseDouble(dito.getStringOrEmpty("latitude")));
                currentLocation.setLongitude(Double.parseDouble(dito.getStringOrEmpty("longitude")));
                // Bounding box around the current location, sized by the configured map radius
                GeoBox region = GeoBox.aroundLocation(currentLocation,
                        new Distance(Distance.DistanceUnit.KM, Double.parseDouble(ConfigManager.getConfigValue("mapRadius"))));
                request.addQueryParam("minLatitude", String.valueOf(region.getMinLatitude()));
                request.addQueryParam("maxLatitude", String.valueOf(region.getMaxLatitude()));
                request.addQueryParam("minLongitude", String.valueOf(region.getMinLongitude()));
                request.addQueryParam("maxLongitude", String.valueOf(region.getMaxLongitude()));
                request.addQueryParam("latitude", dito.getStringOrEmpty("latitude"));
                request.addQueryParam("longitude", dito.getStringOrEmpty("longitude"));
            }
            // Apart from location, the only query difference from setRewardsInProgress is
            // earnFlag: Y here, N there. Both flags are sent whether or not a location was known.
            request.addQueryParam("rewardsInProgress", "Y");
            request.addQueryParam("earnFlag", "Y");
            request.setAuthType("combinedAuthType");
            addParams(request, params);
            String resp = ApiClient.getInstance().sendRequest(request);
            apiError = new ApiError(resp);
        }
        return apiError;
    }

    /**
     * Unlinks a retailer card through members/cardunlink with API auth. The parameters start as
     * just the cached account number, and addParams then adds the action's query and post
     * parameters. Returns null when UserData is absent or empty.
     */
    private ApiError unlinkCard(JsonData params) {
        ApiError apiError = null;
        JsonData unlinkParams = new JsonData();
        JsonData callbackData = DataManager.getInstance().getData("UserData");
        if (callbackData != null && !callbackData.isEmpty()) {
            unlinkParams.putString("accountNumber", callbackData.getStringOrEmpty("accountNumber"));
            HttpRequest request = new HttpRequest(HttpRequest.HttpMethod.POST);
            request.setUrl(HttpRequest.createUri("members/cardunlink").toString());
            request.setAuthType("apiAuthType");
            request.setParams(unlinkParams);
            addParams(request, params);
            String resp = ApiClient.getInstance().sendRequest(request);
            apiError = new ApiError(resp);
        }
        return apiError;
    }

    /**
     * Posts to whatever path the action's url holds, after expanding its template against global
     * data only (null local data), using member auth; REPORTPERMISSIONS is routed here. There is
     * no UserData check, so it sends even when no member is cached.
     */
    private ApiError postRequest(JsonData params) {
        ApiError apiError = null;
        HttpRequest request = new HttpRequest(HttpRequest.HttpMethod.POST);
        String url = params.getStringOrEmpty("url");
        url = TemplateUtils.expandTemplateWith(url, null);
        request.setUrl(HttpRequest.createUri(url).toString());
        request.setAuthType("memberAuthType");
        addParams(request, params);
        String resp = ApiClient.getInstance().sendRequest(request);
        apiError = new ApiError(resp);
        return apiError;
    }

    /**
     * Thin delegate: the command string becomes the offerId filter of findNearbyLocations.
     */
    private ApiError submitRequest(String cmd, JsonData params) {
        return findNearbyLocations(cmd, params);
    }

    /**
     * Fetches the member's cards at the configured participant retailer. On success it copies the
     * first card's cardNumber into the cached UserData and stores it again with the secure cache
     * type. Returns null when UserData is absent or empty.
     */
    private ApiError fetchRetailerCardNumber(JsonData params) {
        ApiError apiError = null;
        JsonData callbackData = DataManager.getInstance().getData("UserData");
        if (callbackData != null && !callbackData.isEmpty()) {
            String accountNumber = callbackData.getStringOrEmpty("accountNumber");
            String participantUdk = ConfigManager.getConfigValue("participantUDK");
            HttpRequest request = new HttpRequest(HttpRequest.HttpMethod.POST);
            request.setUrl(HttpRequest.createUri("members/" + accountNumber + "/retailers/" + participantUdk + "/cards").toString());
            request.setAuthType("memberAuthType");
            addParams(request, params);
            String response = ApiClient.getInstance().sendRequest(request);
            apiError = new ApiError(response);
            if (apiError.isSuccess()) {
                List cards = apiError.getDataList("retailerCards");
                // An empty retailerCards list leaves UserData untouched; with several cards only
                // the one at index 0 is kept.
                if (cards.size() > 0) {
                    // Store the first retailer card number with the cached user data
                    callbackData.putString("cardNumber", ((JsonData) cards.get(0)).getStringOrEmpty("cardNumber"));
                    DataManager.getInstance().put("UserData", callbackData, "secure");
                }
            }
        }
        return apiError;
    }

    /**
     * Reads the member's preferences with member auth; null when UserData is absent or empty,
     * otherwise the response unchanged.
     */
    private ApiError getPreferences(JsonData params) {
        ApiError apiError = null;
        JsonData callbackData = DataManager.getInstance().getData("UserData");
        if (callbackData != null && !callbackData.isEmpty()) {
            String accountNumber = callbackData.getStringOrEmpty("accountNumber");
            HttpRequest request = new HttpRequest(HttpRequest.HttpMethod.GET);
            request.setUrl(HttpRequest.createUri("members/" + accountNumber + "/preferences").toString());
            request.setAuthType("memberAuthType");
            addParams(request, params);
            String response = ApiClient.getInstance().sendRequest(request);
            apiError = new ApiError(response);
        }
        return apiError;
    }

    /**
     * Fetches the member's cards and, on success, splits retailerCards into four response lists
     * before returning. The unsplit list is also pushed to CardCache and saved through
     * NavigationActions. Returns null when UserData is absent or empty.
     */
    private ApiError getSortedCards(JsonData params) {
        ApiError apiError = null;
        JsonData callbackData = DataManager.getInstance().getData("UserData");
        if (callbackData != null && !callbackData.isEmpty()) {
            HttpRequest request = new HttpRequest(HttpRequest.HttpMethod.GET);
            String url = "members/|~ UserData.accountNumber ~|/cards";
            url = TemplateUtils.expandTemplateWith(url, params);
            request.setUrl(HttpRequest.createUri(url).toString());
            request.setAuthType("memberAuthType");
            addParams(request, params);
            String resp = ApiClient.getInstance().sendRequest(request);
            apiError = new ApiError(resp);
            if (apiError.isSuccess()) {
                List paymentCards = new ArrayList();
                List achCards = new ArrayList();
                List frCards = new ArrayList();
                List loyaltyCards = new ArrayList();
                List retailerCards = apiError.getDataList("retailerCards");
                // Split the retailer cards into groups by card type and retailer
                Iterator it = retailerCards.iterator();
                while (it.hasNext()) {
                    String cardType;
                    String retailerId;
                    JsonData card = (JsonData) it.next();
                    cardType = card.getStringOrEmpty("cardType");
                    retailerId = card.getStringOrEmpty("retailerId");
                    // The tests run in order and the first match wins: a card with cardType ACH
                    // and retailerId 10001 lands in achCards, not frCards; a card with no cardType
                    // and retailerId 10001 lands in frCards; anything else, including an
                    // unrecognised cardType, falls to loyaltyCards. Type comparisons ignore case.
                    if (!TextUtils.isEmpty(cardType) && "payment".equalsIgnoreCase(cardType)) {
                        paymentCards.add(card);
                    } else if (!TextUtils.isEmpty(cardType) && "ACH".equalsIgnoreCase(cardType)) {
                        achCards.add(card);
                    } else if (!TextUtils.isEmpty(retailerId) && "10001".equalsIgnoreCase(retailerId)) {
                        frCards.add(card);
                    } else {
                        loyaltyCards.add(card);
                    }
                }
                // Callers see loyaltyCards, paymentCards, frCards and achCards instead of
                // retailerCards; the four lists are written even when empty.
                apiError.removeKey("retailerCards");
                apiError.putDataList("loyaltyCards", loyaltyCards);
                apiError.putDataList("paymentCards", paymentCards);
                apiError.putDataList("frCards", frCards);
                apiError.putDataList("achCards", achCards);
                // The cache receives the full list under cards, in server order, not the grouped
                // lists.
                JsonData d = new JsonData();
                d.putDataList("cards", retailerCards);
                CardCache.updateCards(d);
                NavigationActions.Companion.saveData(d);
            }
        }
        return apiError;
    }

    /**
     * GET counterpart of postRequest: the path is the action's url expanded with global data only,
     * sent with member auth and no UserData check; GETRETAILERRULES is routed here.
     */
    private ApiError getRequest(JsonData params) {
        ApiError apiError = null;
        HttpRequest request = new HttpRequest(HttpRequest.HttpMethod.GET);
        String url = params.getStringOrEmpty("url");
        url = TemplateUtils.expandTemplateWith(url, null);
        request.setUrl(HttpRequest.createUri(url).toString());
        request.setAuthType("memberAuthType");
        addParams(request, params);
        String resp = ApiClient.getInstance().sendRequest(request);
        apiError = new ApiError(resp);
        return apiError;
    }

    /**
     * Requests in-progress rewards: same endpoint and rewardsInProgress flag as getNearbyRewards
     * but earnFlag N and no location box. Returns null when UserData is absent or empty.
     */
    private ApiError setRewardsInProgress(JsonData params) {
        ApiError apiError = null;
        JsonData callbackData = DataManager.getInstance().getData("UserData");
        if (callbackData != null && !callbackData.isEmpty()) {
            HttpRequest request = new HttpRequest(HttpRequest.HttpMethod.GET);
            String url = "members/|~ UserData.accountNumber ~|/rewardsInProgress";
            url = TemplateUtils.expandTemplateWith(url, params);
            request.setUrl(HttpRequest.createUri(url).toString());
            request.addQueryParam("rewardsInProgress", "Y");
            request.addQueryParam("earnFlag", "N");
            request.setAuthType("combinedAuthType");
            addParams(request, params);
            String resp = ApiClient.getInstance().sendRequest(request);
            apiError = new ApiError(resp);
        }
        return apiError;
    }

    /**
     * Second names for the same six map objects, not copies: entries that populateFormFields puts
     * into cachedPaths are visible through memberKeyMap, and likewise down the list.
     */
    public static final Map memberKeyMap = cachedPaths;
    public static final Map profileKeyMap = accountFieldMap;
    public static final Map enrollmentKeyMap = addressFields;
    public static final Map registrationKeyMap = accountFieldMap2;
    public static final Map preferenceKeyMap = billingFields;
    public static final Map settingsKeyMap = cachedPaging;


    /**
     * Loads a page of the member's transaction history with combined auth. The page arguments come
     * from executeAction, which passes empty strings unless the action carries PageNumber. Returns
     * null when UserData is absent or empty.
     */
    private ApiError fetchTransactionHistory(JsonData inputData, String pageNumber, String pageSize) {
        JsonData userData = DataManager.getInstance().getData("UserData");

        if (userData != null && !userData.isEmpty()) {
            HttpRequest request = new HttpRequest(HttpRequest.HttpMethod.GET);
            String requestUrl = "members/|~ UserData.accountNumber ~|/txnhistory";
            requestUrl = TemplateUtils.expandTemplateWith(requestUrl, inputData);
            Object url = HttpRequest.urlOf(requestUrl);
            request.setUrl(url.toString());

            addPagingParams(pageNumber, pageSize, request);

            request.setAuthType("combinedAuthType");
            addParams(request, inputData);

            String responseJson = ApiClient.getInstance().sendRequest(request);
            return new ApiError(responseJson);
        }

        return null;
    }

    /**
     * Adds only non-empty paging values: pageNumber 2 with an empty pageSize sends pageNumber=2
     * alone, and null or empty for both adds nothing, leaving paging to the server.
     */
    private void addPagingParams(String pageNumber, String pageSize, HttpRequest request) {
        if (!TextUtils.isEmpty(pageNumber)) request.addQueryParam("pageNumber", pageNumber);
        if (!TextUtils.isEmpty(pageSize)) request.addQueryParam("pageSize", pageSize);
    }

    /**
     * Links a loyalty card with PUT cardlink and API auth. The form is renamed through
     * accountNumberKey and given the cached account number as its body; the server's linkResult is
     * then translated into the responseCode or error keys that isSuccess is checked against.
     * Returns null when UserData is absent or empty.
     */
    private ApiError linkLoyaltyCard(JsonData inputParams, JsonData input) {
        JsonData userData = DataManager.getInstance().getData("UserData");

        if (userData != null && !userData.isEmpty()) {
            HttpRequest request = new HttpRequest(HttpRequest.HttpMethod.PUT);
            String requestUrl = "cardlink";
            Object url = HttpRequest.pathOf(requestUrl);
            request.setUrl(url.toString());
            request.setAuthType("apiAuthType");
            // Without form input no body is set here, and only the action's own postParams, merged
            // by addParams, reach the server.
            if (inputParams != null) {
                JsonData formData = inputParams.renameKeys(accountNumberKey);
                formData.putString("accountNumber", userData.getString("accountNumber"));
                request.setBody(formData);
            }
            addParams(request, input);
            String responseJson = ApiClient.getInstance().sendRequest(request);
            ApiError apiError = new ApiError(responseJson);

            // A linkResult of linked, in any case, becomes responseCode SUCCESS; any other value
            // sets error ERROR; a response with no linkResult keeps whatever the server sent.
            if(apiError.hasKey("linkResult")) {
                if ("linked".equalsIgnoreCase(apiError.getString("linkResult"))) {
                    apiError.putString("responseCode", "SUCCESS");
                } else {
                    apiError.putString("error", "ERROR");
                }
            }

            // After a successful link the cached card range match and the selected retailer
            // variable are cleared, so a later link starts without the previous selection.
            if (apiError.isSuccess()) {
                DataManager.getInstance().put("MatchingLoyaltyCardRangeData", null, "no");
                VariableStore.getInstance().remove("MatchingLoyaltyCardRangeData.retailers[selected]");
            }

            return apiError;
        }

        return null;
    }

    // Copies the "$exc_" prefixed referral values into the request body
    private void addReferringParams(HttpRequest request, String param) {
        // Reads the stored referral data; when it is absent or empty the request is left
        // unchanged. Values are written into the object returned by request.getParams().
        JsonData branchParamData = DataManager.getInstance().getData("Internal_BranchReferringParamData");

        JsonData bodyDataObject = request.getParams();

        String KEY_PREFIX = "$exc_";
        ArrayList refParams;
        if (branchParamData != null && !branchParamData.isEmpty()) {
            Iterator it = branchParamData.keys();
            while (it.hasNext()) {
                String key = (String) it.next();
                // For example $exc_channel with value promo becomes channel=promo in that object;
                // String.replace strips every occurrence of the prefix, not just the leading one.
                if (key.startsWith(KEY_PREFIX)) {
                    String value = branchParamData.getString(key);
                    String baseKey = key.replace(KEY_PREFIX, "");
                    bodyDataObject.putString(baseKey, value);
                }
            }
            // Partner attributes extracted from the same referral data go under the caller's key
            // (partnerAttributes for signUp and orderFrCard, memberAttributes for
            // updateMemberAttributes), and only when at least one was found.
            refParams = AppDataLoader.Companion.extractPartnerAttributes(branchParamData);
            if (refParams.size() > 0) {
                bodyDataObject.putList(param, refParams);
            }
        }
    }

    /**
     * Registers a loyalty card with POST members/cardlink; same body building and success clean-up
     * as linkLoyaltyCard but without linkResult translation, so success depends on the server's
     * own response code. inputParams must be non-null because it is renamed before the UserData
     * check.
     */
    private ApiError registerLoyaltyCard(JsonData inputParams, JsonData input) {
        JsonData params = inputParams.renameKeys(accountNumberKey);
        JsonData userData = DataManager.getInstance().getData("UserData");

        if (userData != null && !userData.isEmpty()) {
            params.putString("accountNumber", userData.getString("accountNumber"));

            HttpRequest request = new HttpRequest(HttpRequest.HttpMethod.POST);
            String requestUrl = "members/cardlink";
            Object url = HttpRequest.urlOf(requestUrl);
            request.setUrl(url.toString());
            request.setAuthType("apiAuthType");
            request.setBody(params);
            addParams(request, input);

            String responseJson = ApiClient.getInstance().sendRequest(request);
            ApiError apiError = new ApiError(responseJson);

            if (apiError.isSuccess()) {
                DataManager.getInstance().put("MatchingLoyaltyCardRangeData", null, "no");
                VariableStore.getInstance().remove("MatchingLoyaltyCardRangeData.retailers[selected]");
            }

            return apiError;
        }

        return null;
    }

    /**
     * Turns verification form inputs into request fields inside params and returns it. When
     * inputParams is null, params comes back as given, possibly null; a null params is replaced by
     * a new object, which the caller only sees through the return value.
     */
    private JsonData mapPersonalInfo(JsonData inputParams, JsonData params) {
        if (inputParams == null) {
            return params;
        }
        if (params == null) {
            params = new JsonData();
        }

        if (inputParams.hasKey("FirstNameInput")) {
            params.putString("firstName", inputParams.getString("FirstNameInput"));
        }

        if (inputParams.hasKey("LastNameInput")) {
            params.putString("lastName", inputParams.getString("LastNameInput"));
        }

        if (inputParams.hasKey("MiddleNameInput")) {
            params.putString("middleName", inputParams.getString("MiddleNameInput"));
        }

        if (inputParams.hasKey("GenderInput")) {
            params.putString("gender", inputParams.getString("GenderInput"));
        }

        if (inputParams.hasKey("DateOfBirthInput")) {
            params.putString("dateOfBirth", inputParams.getString("DateOfBirthInput"));
        }

        if (inputParams.hasKey("EmailAddressInput")) {
            params.putString("emailAddress", inputParams.getString("EmailAddressInput"));
        }

        // PhoneInput writes phoneNumber as a single object; when PrimaryPhoneInput is also present
        // it runs later and replaces it with a one-element list.
        if (inputParams.hasKey("PhoneInput")) {
            JsonData phone = new JsonData();
            phone.putString("number", inputParams.getString("PhoneInput"));
            phone.putString("type", "M");
            phone.putString("category", "P");
            params.putObject("phoneNumber", phone);
        }

        if (inputParams.hasKey("PrimaryPhoneInput")) {
            JsonData phone = new JsonData();
            phone.putString("number", inputParams.getString("PrimaryPhoneInput"));
            phone.putString("category", "P");
            phone.putString("type", "M");
            // Type defaults to M and turns into O only when the flag is present and false; a
            // missing flag keeps M.
            if (inputParams.hasKey("PrimaryPhoneMobileTypeImage")) {
                if (!inputParams.getBoolean("PrimaryPhoneMobileTypeImage")) {
                    phone.putString("type", "O");
                }
            }
            List phones = new ArrayList();
            phones.add(phone);
            params.putList("phoneNumber", phones);
        }

        // The address is added only when Zip, State, Street1 and City are all present; Street2 is
        // optional. Any one of the four missing drops the whole address.
        if (inputParams.hasKey("ZipInput")) {
            if (inputParams.hasKey("StateInput") && inputParams.hasKey("Street1Input") && inputParams.hasKey("CityInput")) {
                JsonData address = new JsonData();
                address.putString("street1", inputParams.getString("Street1Input"));

                if (inputParams.hasKey("Street2Input")) {
                    address.putString("street2", inputParams.getString("Street2Input"));
                }

                address.putString("city", inputParams.getString("CityInput"));
                address.putString("stateCode", inputParams.getString("StateInput"));
                address.putString("zipCode", inputParams.getString("ZipInput"));
                params.putObject("address", address);
            }
        }

        return params;
    }

    /**
     * Builds the profile update body from form inputs, writing into params. Checks run top to
     * bottom and a later key overwrites an earlier one, so plain input names win over their
     * *Profile variants when both are present. The request argument is not read here.
     */
    private JsonData mapProfileFields(JsonData inputParams, JsonData params, JsonData request) {
        if (inputParams == null) {
            return params;
        }
        if (params == null) {
            params = new JsonData();
        }

        // When both are present UserIdInput wins, since it is written second.
        if (inputParams.hasKey("EmailAddressTextInput")) {
            params.putString("userId", inputParams.getString("EmailAddressTextInput"));
        }
        if (inputParams.hasKey("UserIdInput")) {
            params.putString("userId", inputParams.getString("UserIdInput"));
        }
        // PinInput takes precedence; memberPinInputProfile is used only when PinInput is absent.
        if (inputParams.hasKey("PinInput")) {
            params.putString("memberPin", inputParams.getString("PinInput"));
        } else if (inputParams.hasKey("memberPinInputProfile")) {
            params.putString("memberPin", inputParams.getString("memberPinInputProfile"));
        }
        // The toggle is rewritten inside inputParams itself: true becomes INACT, false becomes
        // ACT, and any other text is sent unchanged as memberIdStatus. The caller's form data
        // therefore holds the mapped value afterwards.
        if (inputParams.hasKey("MemberIdStatusToggle")) {
            if (inputParams.getString("MemberIdStatusToggle").equalsIgnoreCase("true")) {
                inputParams.putString("MemberIdStatusToggle", "INACT");
            } else if (inputParams.getString("MemberIdStatusToggle").equalsIgnoreCase("false")) {
                inputParams.putString("MemberIdStatusToggle", "ACT");
            }
            params.putString("memberIdStatus", inputParams.getString("MemberIdStatusToggle"));
        }

        if (inputParams.hasKey("ProfileFnameTextInput")) {
            params.putString("firstName", inputParams.getString("ProfileFnameTextInput"));
        }
        if (inputParams.hasKey("FirstNameInput")) {
            params.putString("firstName", inputParams.getString("FirstNameInput"));
        }

        // Each phone block replaces phoneNumber rather than adding to it, in the order Mobile,
        // Primary, Secondary, then Phone. A form with MobileNumberInput and SecondaryPhoneInput
        // ends with one secondary phone of category S; PhoneInput, if present, ends as a single
        // object instead of a list.
        if (inputParams.hasKey("MobileNumberInput")) {
            JsonData phone = new JsonData();
            phone.putString("number", inputParams.getString("MobileNumberInput"));
            phone.putString("type", "M");
            phone.putString("category", "P");
            List phones = new ArrayList();
            phones.add(phone);
            params.putList("phoneNumber", phones);
        }

        if (inputParams.hasKey("PrimaryPhoneInput")) {
            JsonData phone = new JsonData();
            phone.putString("number", inputParams.getString("PrimaryPhoneInput"));
            phone.putString("category", "P");
            phone.putString("type", "M");
            if (inputParams.hasKey("PrimaryPhoneMobileTypeImage")) {
                if (!inputParams.getBoolean("PrimaryPhoneMobileTypeImage")) {
                    phone.putString("type", "O");
                }
            }
            List phones = new ArrayList();
            phones.add(phone);
            params.putList("phoneNumber", phones);
        }

        if (inputParams.hasKey("SecondaryPhoneInput")) {
            JsonData phone = new JsonData();
            phone.putString("number", inputParams.getString("SecondaryPhoneInput"));
            phone.putString("category", "S");
            phone.putString("type", "M");
            // The secondary phone's type follows PrimaryPhoneMobileTypeImage as well; there is no
            // separate flag for it.
            if (inputParams.hasKey("PrimaryPhoneMobileTypeImage")) {
                if (!inputParams.getBoolean("PrimaryPhoneMobileTypeImage")) {
                    phone.putString("type", "O");
                }
            }
            List phones = new ArrayList();
            phones.add(phone);
            params.putList("phoneNumber", phones);
        }

        if (inputParams.hasKey("PhoneInput")) {
            JsonData phone = new JsonData();
            phone.putString("number", inputParams.getString("PhoneInput"));
            phone.putString("type", "M");
            phone.putString("category", "P");
            params.putObject("phoneNumber", phone);
        }

        // The primary address is created whenever inputParams is non-null, so the body carries an
        // address list even when no address inputs exist, in that case holding just type P.
        JsonData address = new JsonData();

        if (inputParams.hasKey("ZipcodeInputProfile")) {
            address.putString("zipCode", inputParams.getString("ZipcodeInputProfile"));
        }
        if (inputParams.hasKey("ZipcodeInput")) {
            address.putString("zipCode", inputParams.getString("ZipcodeInput"));
        }
        address.putString("type", "P");

        if (inputParams.hasKey("StateInputProfile")) {
            address.putString("stateCode", inputParams.getString("StateInputProfile"));
        }
        if (inputParams.hasKey("StateInput")) {
            address.putString("stateCode", inputParams.getString("StateInput"));
        }

        if (inputParams.hasKey("CityInputProfile")) {
            address.putString("city", inputParams.getString("CityInputProfile"));
        }
        if (inputParams.hasKey("CityInput")) {
            address.putString("city", inputParams.getString("CityInput"));
        }

        if (inputParams.hasKey("Street1InputProfile")) {
            address.putString("street1", inputParams.getString("Street1InputProfile"));
        }
        if (inputParams.hasKey("Street1Input")) {
            address.putString("street1", inputParams.getString("Street1Input"));
        }

        if (inputParams.hasKey("Street2InputProfile")) {
            address.putString("street2", inputParams.getString("Street2InputProfile"));
        }
        if (inputParams.hasKey("Street2Input")) {
            address.putString("street2", inputParams.getString("Street2Input"));
        }

        List addressList = new ArrayList();
        addressList.add(address);
        params.putList("address", addressList);

        // A shipping zip code replaces the address list with a single type S address, so the
        // primary address built above is not sent alongside it.
        if (inputParams.hasKey("ShippingZipcodeInput")) {
            JsonData addressShipping = new JsonData();

            if (inputParams.hasKey("ShippingZipcodeInput")) {
                addressShipping.putString("zipCode", inputParams.getString("ShippingZipcodeInput"));
            }
            addressShipping.putString("type", "S");

            if (inputParams.hasKey("ShippingStateInput")) {
                addressShipping.putString("stateCode", inputParams.getString("ShippingStateInput"));
            }

            if (inputParams.hasKey("ShippingCityInput")) {
                addressShipping.putString("city", inputParams.getString("ShippingCityInput"));
            }

            if (inputParams.hasKey("ShippingStreet1Input")) {
                addressShipping.putString("street1", inputParams.getString("ShippingStreet1Input"));
            }

            if (inputParams.hasKey("ShippingStreet2Input")) {
                addressShipping.putString("street2", inputParams.getString("ShippingStreet2Input"));
            }
            List addressList1 = new ArrayList();
            addressList1.add(addressShipping);
            params.putList("address", addressList1);
        }

        // From here on each pair follows the same rule: the *Profile input is written first and
        // the plain input second, so the plain input wins.
        if (inputParams.hasKey("DateOfBirthInputProfile")) {
            params.putString("dateOfBirth", inputParams.getString("DateOfBirthInputProfile"));
        }
        if (inputParams.hasKey("DateOfBirthInput")) {
            params.putString("dateOfBirth", inputParams.getString("DateOfBirthInput"));
        }

        if (inputParams.hasKey("LastNameInput")) {
            params.putString("lastName", inputParams.getString("LastNameInput"));
        }

        if (inputParams.hasKey("GenderInputProfile")) {
            params.putString("gender", inputParams.getString("GenderInputProfile"));
        }
        if (inputParams.hasKey("GenderInput")) {
            params.putString("gender", inputParams.getString("GenderInput"));
        }

        if (inputParams.hasKey("HouseholdSizeInputProfile")) {
            params.putString("householdSize", inputParams.getString("HouseholdSizeInputProfile"));
        }
        if (inputParams.hasKey("HouseholdSizeInput")) {
            params.putString("householdSize", inputParams.getString("HouseholdSizeInput"));
        }

        if (inputParams.hasKey("HouseholdIncomeInputProfile")) {
            params.putString("householdIncome", inputParams.getString("HouseholdIncomeInputProfile"));
        }
        if (inputParams.hasKey("HouseholdIncomeInput")) {
            params.putString("householdIncome", inputParams.getString("HouseholdIncomeInput"));
        }

        return params;
    }

    /**
     * Posts to the action's url with API auth, adding headers and parameters from the same input;
     * SUBMITCHECKIN is routed here. No UserData check is made.
     */
    private ApiError fetchUrlRequest(JsonData inputParams) {
        HttpRequest request = new HttpRequest(HttpRequest.HttpMethod.POST);
        String actionURL = inputParams.getString("url");
        String requestUrl = TemplateUtils.expandTemplateWith(actionURL, null);
        Object url = HttpRequest.urlOf(requestUrl);
        request.setUrl(url.toString());
        request.setAuthType("apiAuthType");
        request.finish();

        addHeaders(request, inputParams);
        addParams(request, inputParams);
        String responseJson = ApiClient.getInstance().sendRequest(request);
        return new ApiError(responseJson);
    }

    /**
     * Returns the single shared instance, created when InstanceHolder is first loaded.
     */
    public static MemberRequests getInstance() {
        return MemberRequests.InstanceHolder.instance;
    }

    /**
     * Holder-class idiom: the JVM initialises InstanceHolder once, on first access, so the
     * instance is created lazily and without explicit locking.
     */
    private abstract static class InstanceHolder {
        public static final MemberRequests instance = new MemberRequests();
    }

    /**
     * Updates member data with PUT. The path is members/ plus the account number followed directly
     * by the expanded url, so account 123 and url /rules give members/123/rules. Returns null when
     * UserData is absent or empty.
     */
    private ApiError putMember(JsonData params) {
        JsonData userData = DataManager.getInstance().getData("UserData");
        if (userData == null || userData.isEmpty()) {
            return null;
        }

        HttpRequest request = new HttpRequest(HttpRequest.HttpMethod.PUT);

        String path = TemplateUtils.expandTemplateWith("members/|~ UserData.accountNumber ~|", params);

        String url = params.getStringOrEmpty("url");
        url = TemplateUtils.expandTemplateWith(url, null);
        // The url is appended as-is, so it must begin with its own slash; an empty url sends the
        // update to the member root.
        path +=  url;

        request.setUrl(HttpRequest.forPath(path).toString());

        request.setAuthType("memberAuthType");

        addParams(request, params);

        String response = ApiClient.getInstance().sendRequest(request);

        return new ApiError(response);
    }

    /**
     * Enrols the member in one offer (OFFEROPTIN), posting to members/<account>/offerids/<offerId>
     * with the offerId read from pathParams. Null is returned when UserData is absent or empty.
     */
    private ApiError enrollOffer(JsonData params) {
        String id = null;
        JsonData userData = DataManager.getInstance().getData("UserData");
        if (userData == null || userData.isEmpty()) {
            return null;
        }

        HttpRequest request = new HttpRequest(HttpRequest.HttpMethod.POST);
        if(params == null){
            params = new JsonData();
        }

        // The same expansion is done alone to keep the offerId for the friction update after a
        // successful response.
        id = TemplateUtils.expandTemplateWith("|~ Local.pathParams.offerId ~|", params);

        String path = TemplateUtils.expandTemplateWith("members/|~ UserData.accountNumber ~|/offerids/|~ Local.pathParams.offerId ~|", params);
        request.setUrl(HttpRequest.forPath(path).toString());

        request.setAuthType("memberAuthType");

        // An empty body is set first so addParams has an object to merge postParams into,
        // including the offerOptStatus default that executeAction adds.
        JsonData body = new JsonData();
        request.setBody(body);

        addParams(request, params);

        String response = ApiClient.getInstance().sendRequest(request);

        ApiError error = new ApiError(response);

        // Only a successful enrolment updates the friction status for this offer id.
        if(error.isSuccess()){
            FrictionDataHelper.updateFrictionStatus(id);
        }

        return error;
    }

    /**
     * Gives each server error a key combining the action and its code: with prefix submitLogin and
     * errorCode E101, CustomErrorCodeKey becomes SUBMITLOGIN_E101. A null error, or one whose
     * errors list is missing or empty, is returned untouched.
     */
    private ApiError tagErrors(ApiError error, String prefixText) {
        if (error == null || error.getDataList("errors") == null || error.getDataList("errors").isEmpty()) {
            return error;
        }

        for (Object o : error.getDataList("errors")) {
            JsonData bean = (JsonData) o;

            StringBuilder customErrorCode = new StringBuilder();
            customErrorCode.append(prefixText.toUpperCase()).append("_").append(bean.getStringOrEmpty("errorCode"));

            bean.putString("CustomErrorCodeKey", customErrorCode.toString());
        }
        return error;
    }

    /**
     * Generic request builder for actions with no case of their own: method, url, headers,
     * responseFormat and parameters all come from the action data, with an optional helper
     * adjusting the URL, the request and the response.
     */
    private ApiError sendRequest(JsonData data, DataLoadHelperInterface helper) {
        String requestMethod = data.getStringOrEmpty("requestMethod");
        HttpRequest request = null;
        // Matching is exact and case-sensitive; any other method text, such as get or PATCH,
        // leaves request null and the method returns null without sending.
        switch (requestMethod) {
            case "GET":
                request = new HttpRequest(HttpRequest.HttpMethod.GET);
                break;
            case "POST":
                request = new HttpRequest(HttpRequest.HttpMethod.POST);
                break;
            case "PUT":
                request = new HttpRequest(HttpRequest.HttpMethod.PUT);
                break;
            case "DELETE":
                request = new HttpRequest(HttpRequest.HttpMethod.DELETE);
                break;
        }

        if (request == null) {
            return null;
        }

        String url = data.getStringOrEmpty("url");
        url = TemplateUtils.expandTemplateWith(url, null);

        // Without a helper the expanded url is set as-is, with no base URL added by this method.
        if (helper != null) {
            url = helper.buildUrl(url);
        }
        request.setUrl(url);

        if (helper != null) {

            // The interceptor may hand back a different request object, so the returned one is
            // kept and used for every later step.
            request = (HttpRequest) Interceptor.instance.intercept(request, data, helper);

            if (helper.isHTTPErrorNeeded()) {
                request.enableHttpErrors();
            }
        }

        // Headers are added after interception, so they are not part of the request the
        // interceptor received.
        request = addHeaders(request, data);

        if (data.hasKey("responseFormat")) {
            request.setResponseFormat(data.getStringOrEmpty("responseFormat"));
        }
        addParams(request, data);

        String response = ApiClient.getInstance().sendRequest(request);

        // An empty or null response skips standardisation and is wrapped as it came.
        if (response != null && response.length() > 0 && helper != null) {
            Map convertedData = JsonMapConverter.toMap(data);
            response = helper.standardizeResponse(convertedData, response);
        }

        return new ApiError(response);
    }

    /**
     * Deletes via DELETE on the action's url with member auth, returning null when UserData is
     * absent or empty. HTTP errors are enabled and headers copied, but the action's query and post
     * parameters are not added.
     */
    private ApiError deleteMember(JsonData params) {
        JsonData userData = DataManager.getInstance().getData("UserData");
        if (userData == null || userData.isEmpty()) {
            return null;
        }

        HttpRequest request = new HttpRequest(HttpRequest.HttpMethod.DELETE);

        String url = params.getStringOrEmpty("url");
        url = TemplateUtils.expandTemplateWith(url, null);

        request.setUrl(HttpRequest.forPath(url).toString());
        request.setAuthType("memberAuthType");

        request.enableHttpErrors();
        addHeaders(request, params);

        String response = ApiClient.getInstance().sendRequest(request);

        return new ApiError(response);
    }

    /**
     * Sends the member id status in a PUT to members/<account>; params is the form data and must
     * be non-null. When the toggle is missing the body starts as an empty object, though addParams
     * may still add postParams from urlParams.
     */
    private ApiError setMemberIdStatus(JsonData params, JsonData urlParams) throws JSONException {
        JsonData userData = DataManager.getInstance().getData("UserData");
        if (userData == null || userData.isEmpty()) {
            return null;
        }

        JSONObject body = new JSONObject();

        // Same mapping as mapProfileFields: true becomes INACT, false becomes ACT, other text
        // passes through; the mapped value is also written back into the form data.
        if(params.hasKey("MemberIdStatusToggle")){
            if(params.getStringOrEmpty("MemberIdStatusToggle").equalsIgnoreCase("true")){
                params.putString("MemberIdStatusToggle", "INACT");
            } else if (params.getStringOrEmpty("MemberIdStatusToggle").equalsIgnoreCase("false")){
                params.putString("MemberIdStatusToggle", "ACT");
            }
            body.put("memberIdStatus", params.getStringOrEmpty("MemberIdStatusToggle"));
        }

        HttpRequest request = new HttpRequest(HttpRequest.HttpMethod.PUT);

        String path = TemplateUtils.expandTemplateWith("members/|~ UserData.accountNumber ~|", urlParams);

        request.setUrl(HttpRequest.forPath(path).toString());
        request.setAuthType("memberAuthType");

        request.setBody(new JsonData(body));

        addParams(request, urlParams);

        String response = ApiClient.getInstance().sendRequest(request);

        return new ApiError(response);
    }

    /**
     * Sends PUT members/<account>/paymentcard/opt with member auth, taking the path and parameters
     * from the action data. Returns null when UserData is absent or empty.
     */
    private ApiError setPaymentCardOpt(JsonData params, JsonData pathParams) {
        JsonData userData = DataManager.getInstance().getData("UserData");
        if (userData == null || userData.isEmpty()) {
            return null;
        }

        String path = TemplateUtils.expandTemplateWith("members/|~ UserData.accountNumber ~|/paymentcard/opt", pathParams);

        HttpRequest request = new HttpRequest(HttpRequest.HttpMethod.PUT);
        request.setUrl(HttpRequest.forQuery(path).toString());
        request.setAuthType("memberAuthType");

        addParams(request, pathParams);

        String response = ApiClient.getInstance().sendRequest(request);

        return new ApiError(response);
    }

    /**
     * Posts to members/<account>/convert/ (GENERATEACHCARD) with member auth; the body comes only
     * from the action's postParams.
     */
    private ApiError convertMember(JsonData params) {
        JsonData userData = DataManager.getInstance().getData("UserData");
        if (userData == null || userData.isEmpty()) {
            return null;
        }

        String accountNumber = userData.getStringOrEmpty("accountNumber");

        HttpRequest request = new HttpRequest(HttpRequest.HttpMethod.POST);

        request.setUrl(HttpRequest.forPath("members/" + accountNumber + "/convert/").toString());

        request.setAuthType("memberAuthType");

        addParams(request, params);

        String response = ApiClient.getInstance().sendRequest(request);

        return new ApiError(response);
    }

    /**
     * Posts to the action's url with member auth, HTTP errors enabled and headers copied from the
     * action; MWSREPLACEZIPLINECARD is routed here. No UserData check is made.
     */
    private ApiError postUrl(JsonData params) {
        HttpRequest request = new HttpRequest(HttpRequest.HttpMethod.POST);

        String url = params.getStringOrEmpty("url");
        url = TemplateUtils.expandTemplateWith(url, null);

        request.setUrl(HttpRequest.forPath(url).toString());

        request.setAuthType("memberAuthType");

        request.enableHttpErrors();
        addHeaders(request, params);

        addParams(request, params);

        String response = ApiClient.getInstance().sendRequest(request);

        return new ApiError(response);
    }

    /**
     * Searches locations near the member. Paging is taken from PageNumber and PageSize, and a
     * visible map region, when supplied as latlongBoundForVisibleRegion, bounds the search instead
     * of the configured radius. Returns null when UserData is absent or empty or when no
     * CurrentLocation is cached.
     */
    private ApiError findNearbyLocations(String id, JsonData local) {
        JsonData userData = DataManager.getInstance().getData("UserData");
        if (userData == null || userData.isEmpty()) {
            return null;
        }

        String pageNumber = null;
        String pageSize = null;

        // PageSize is read only when PageNumber exists; without PageNumber both stay null and
        // addPagingParams adds nothing.
        if (local.hasKey("PageNumber")) {
            pageNumber = local.getStringOrEmpty("PageNumber");
            pageSize = local.getStringOrEmpty("PageSize");
        }

        LatLngBounds visibleBounds = null;
        if (local.hasKey("latlongBoundForVisibleRegion")) {
            visibleBounds = AppDataLoader.Companion.parseLatLngBounds(local.getStringOrEmpty("latlongBoundForVisibleRegion"));
        }

        // The stored selectedMapIndex is cleared before the search, even when the method later
        // returns null for lack of a location.
        DataManager.getInstance().put("selectedMapIndex", null, "no");

        String accountNumber = userData.getStringOrEmpty("accountNumber");

        Location location = new Location("ccmdCustom");

        JsonData currentLocation = DataManager.getInstance().getData("CurrentLocation");

        if (currentLocation != null) {
            // Both coordinates must be numeric strings; Double.parseDouble throws otherwise and
            // the request is never built.
            double latitude = Double.parseDouble(currentLocation.getStringOrEmpty("latitude"));
            double longitude = Double.parseDouble(currentLocation.getStringOrEmpty("longitude"));
            location.setLatitude(latitude);
            location.setLongitude(longitude);

            // Search area: the visible map region if known, else a radius around the current location
            GeoBox geoBox;
            if (visibleBounds != null) {
                geoBox = GeoBox.fromBounds(location, visibleBounds);
            } else {
                String mapRadius = ConfigManager.getConfigValue("mapRadius");
                // A mapRadius that is not numeric makes Double.parseDouble throw here, so the
                // config value must hold a number of kilometres.
                geoBox = GeoBox.aroundLocation(location, new Distance(Distance.DistanceUnit.KM, Double.parseDouble(mapRadius)));
            }

            HttpRequest request = new HttpRequest(HttpRequest.HttpMethod.GET);
            addHeaders(request, local);
            request.setUrl(HttpRequest.forPath("locations").toString());

            // These values go in through addParam rather than addQueryParam, the same way
            // addLocationParams adds them for offers.
            request.addParam("accountNumber", accountNumber);
            request.addParam("minLatitude", String.valueOf(geoBox.getMinLatitude()));
            request.addParam("maxLatitude", String.valueOf(geoBox.getMaxLatitude()));
            request.addParam("minLongitude", String.valueOf(geoBox.getMinLongitude()));
            request.addParam("maxLongitude", String.valueOf(geoBox.getMaxLongitude()));
            request.addParam("latitude", currentLocation.getStringOrEmpty("latitude"));
            request.addParam("longitude", currentLocation.getStringOrEmpty("longitude"));
            request.addParam("rewardsInProgress", "Y");

            // The offer filter is sent only for a non-empty id; fetchMemberData passes null, so
            // plain location searches carry no offerId.
            if (!TextUtils.isEmpty(id)) {
                request.addParam("offerId", id);
            }

            addPagingParams(pageNumber, pageSize, request);

            request.setAuthType("apiAuthType");

            // Only the nested actionsData object supplies queryParams and postParams here, not the
            // top-level local data; headers, by contrast, came from the top level.
            JsonData actionsData = local.getObject("actionsData");
            addParams(request, actionsData);

            String response = ApiClient.getInstance().sendRequest(request);

            return new ApiError(response);
        }

        return null;
    }

    /**
     * Fetches JSON from the action's url with API auth and returns it wrapped; no UserData check
     * is made.
     */
    private ApiError fetchFromUrl(JsonData data) {
        HttpRequest request = new HttpRequest(HttpRequest.HttpMethod.GET);
        String url = data.getStringOrEmpty("url");
        url = TemplateUtils.expandTemplateWith(url, null);
        request.setUrl(HttpRequest.parseUri(url).toString());
        request.setAuthType("apiAuthType");
        addParams(request, data);
        String responseBody = ApiClient.getInstance().sendRequest(request);
        return new ApiError(responseBody);
    }

    /**
     * Sets one preference's opt-in flag. It first reads preferenceId and optInstatus from
     * actionsData; when preferenceId is empty and postParams exist, both are instead taken from
     * postParams. Returns null when UserData is absent or empty.
     */
    private ApiError updateOptIn(JsonData data) {
        JsonData actionData = data.getObject("actionsData");
        String preferenceId = actionData.getStringOrEmpty("preferenceId");
        boolean optIn = actionData.getBoolean("optInstatus");

        if (preferenceId.isEmpty() && actionData.getObject("postParams") != null) {
            //form case
            JsonData postParams = actionData.getObject("postParams");
            preferenceId = postParams.getStringOrEmpty("preferenceId");
            // The id from the form may be an expression; the evaluator turns it into the final id,
            // and the optIn text is evaluated to a boolean, so an expression yielding false opts
            // out.
            preferenceId = CommonInit.Companion.getEvaluator().evaluate(preferenceId);
            String optInValue = actionData.getObject("postParams").getStringOrEmpty("optIn");
            optIn = CommonInit.Companion.getEvaluator().evaluateToBool(optInValue);
        }

        ApiError response = null;
        JsonData dataObject = DataManager.getInstance().getData("UserData");
        if (dataObject != null && !dataObject.isEmpty()) {
            String accountNumber = dataObject.getStringOrEmpty("accountNumber");

            HttpRequest request = new HttpRequest(HttpRequest.HttpMethod.POST);

            request.setUrl(HttpRequest.parseUri("members/" + accountNumber + "/preferences/" + preferenceId).toString());

            JsonData requestData = new JsonData();
            // The body holds only the lowercase optin boolean; preferenceId travels in the path.
            requestData.putBoolean("optin", optIn);

            request.setBody(requestData);

            request.setAuthType("memberAuthType");

            // executeAction passes the raw action here, so these parameters come from actionsData
            // without the template expansion applied to actionData.
            addParams(request, data.getObject("actionsData"));

            String apiResponse = ApiClient.getInstance().sendRequest(request);
            response = new ApiError(apiResponse);
        }

        return response;
    }

    /**
     * Creates an account: the form is renamed through accountFieldMap2, marked with tcAction true,
     * sent with API auth plus referral attributes and the device tag, and the outcome decides
     * which session data is stored.
     */
    private ApiError signUp(JsonData data, JsonData actionsData) throws JSONException {
        JsonData signupFormData = data.renameKeys(accountFieldMap2);

        signupFormData.putString("tcAction", "true");

        // primaryPhoneType is set only when a phone was renamed into primaryPhone; it is M unless
        // PrimaryPhoneMobileTypeImage is present and false, which gives O.
        if (signupFormData.hasKey("primaryPhone")) {
            signupFormData.putString("primaryPhoneType", "M");

            if (data.hasKey("PrimaryPhoneMobileTypeImage") && !data.getBoolean("PrimaryPhoneMobileTypeImage")) {
                signupFormData.putString("primaryPhoneType", "O");
            }
        }

        // //////////////////////////////////
        // Build the data for the submission
        // //////////////////////////////////

        HttpRequest request = new HttpRequest(HttpRequest.HttpMethod.POST);

        request.setUrl(HttpRequest.parseUri("members").toString());
        request.setAuthType("apiAuthType");
        request.setBody(signupFormData);
        addReferringParams(request, "partnerAttributes");
        addParams(request, actionsData);

        // The tags header carries the device tag, as in login and changePassword.
        request.putHeader("tags", AppDataLoader.Companion.getDeviceTag());

        String responseBody = ApiClient.getInstance().sendRequest(request);
        ApiError response = new ApiError(responseBody);

        if (response.isSuccess()) {
            // A nextStep of login stores the response as SignupVerificationPendingData in the
            // current scope and saves no tokens; any other nextStep value stores nothing.
            if (response.hasKey("nextStep")) {
                if (response.getStringOrEmpty("nextStep").equalsIgnoreCase("login")) {
                    DataManager.getInstance().putWithCurrentScope("SignupVerificationPendingData", response);
                }
            } else if (responseBody.contains("memberAccessToken")) {
                // //////////////////////////
                // Save the returned tokens
                // //////////////////////////
                CredentialsHolder.getInstance().saveToken(responseBody);
                // Tokens are saved only when the raw body contains memberAccessToken; the launch
                // count is then raised, biometric sign-in is switched off, the entered email
                // becomes lastLoggedInUser and LoginHelper saves the form.
                DataManager.getInstance().incrementLoggedInLaunchCount();

                String emailAddress = data.getStringOrEmpty("EmailAddressInput");

                DataManager.getInstance().putSystemBoolean("biometricAuthenticationEnabled", false);
                DataManager.getInstance().putSystemString("lastLoggedInUser", emailAddress);
                LoginHelper.saveLoginForm(data);
            }

            // The UserSignedUp event is tracked for every successful response, whichever branch
            // above ran.
            Analytics.getInstance().trackEvent("UserSignedUp", null);
        }

        // Failures clear a pending invalid-token event, as login does.
        if (response.isFailure()) {
            SessionEvents.clearInvalidTokenEvent();
        }

        return response;
    }

    /**
     * Reads the retailer catalogue at the configured participantUDK for the member; null when
     * UserData is absent or empty. executeAction passes the raw action, so parameters are not
     * template-expanded.
     */
    private ApiError getRetailerCatalog(JsonData data) {
        JsonData dataObject = DataManager.getInstance().getData("UserData");
        ApiError response = null;
        if (dataObject != null && !dataObject.isEmpty()) {
            String accountNumber = dataObject.getStringOrEmpty("accountNumber");

            String participantUDK = ConfigManager.getConfigValue("participantUDK");

            HttpRequest request = new HttpRequest(HttpRequest.HttpMethod.GET);
            request.setUrl(HttpRequest.parseUri("members/" + accountNumber + "/retailers/" + participantUDK + "/catalog").toString());
            request.setAuthType("memberAuthType");

            addParams(request, data);

            String responseBody = ApiClient.getInstance().sendRequest(request);
            response = new ApiError(responseBody);
        }

        return response;
    }

    /**
     * Reads the rewards of the same retailer catalogue, with the same guard, auth and raw-action
     * parameters as getRetailerCatalog.
     */
    private ApiError getRetailerRewards(JsonData data) {
        JsonData dataObject = DataManager.getInstance().getData("UserData");
        ApiError response = null;
        if (dataObject != null && !dataObject.isEmpty()) {
            String accountNumber = dataObject.getStringOrEmpty("accountNumber");
            String participantUDK = ConfigManager.getConfigValue("participantUDK");

            HttpRequest request = new HttpRequest(HttpRequest.HttpMethod.GET);
            request.setUrl(HttpRequest.parseUri("members/" + accountNumber + "/retailers/" + participantUDK + "/catalog/rewards").toString());
            request.setAuthType("memberAuthType");

            addParams(request, data);

            String responseBody = ApiClient.getInstance().sendRequest(request);
            response = new ApiError(responseBody);
        }

        return response;
    }

    /**
     * Builds a sweepstake entry from the form, mapping selected inputs to request keys, and posts
     * it to the action's url with member auth; with no form data the body is sent empty.
     */
    private ApiError registerMember(JsonData data, JsonData formData) {
        JsonData signupFormData = new JsonData();
        String fieldName;
        if (formData != null) {
            if (formData.hasKey("FirstNameInput")) {
                fieldName = "firstName";
                signupFormData.putString(fieldName, formData.getStringOrEmpty("FirstNameInput"));
            }

            if (formData.hasKey("LastNameInput")) {
                fieldName = "lastName";
                signupFormData.putString(fieldName, formData.getStringOrEmpty("LastNameInput"));
            }

            if (formData.hasKey("EmailAddressInput")) {
                fieldName = "userId";
                signupFormData.putString(fieldName, formData.getStringOrEmpty("EmailAddressInput"));
            }

            if (formData.hasKey("MobileNumberInput")) {
                fieldName = "phone";
                signupFormData.putString(fieldName, formData.getStringOrEmpty("MobileNumberInput"));
            }

            // The mobile-type flag is copied as text, not mapped to M or O as signUp does.
            if (formData.hasKey("PrimaryPhoneMobileTypeImage")) {
                fieldName = "phoneType";
                signupFormData.putString(fieldName, formData.getStringOrEmpty("PrimaryPhoneMobileTypeImage"));
            }

            if (formData.hasKey("CategoryInput")) {
                fieldName = "category";
                signupFormData.putString(fieldName, formData.getStringOrEmpty("CategoryInput"));
            }

            // termsAcceptance is the string true only when TermsOptInImage is present and true;
            // otherwise, including a missing flag, it is false.
            if (formData.hasKey("TermsOptInImage") && formData.getBoolean("TermsOptInImage")) {
                fieldName = "termsAcceptance";
                signupFormData.putString(fieldName, "true");
            } else {
                fieldName = "termsAcceptance";
                signupFormData.putString(fieldName, "false");
            }

            JsonData addrData = new JsonData();
            if (formData.hasKey("StreetInput")) {
                fieldName = "street";
                addrData.putString(fieldName, formData.getStringOrEmpty("StreetInput"));
            }

            if (formData.hasKey("CityInput")) {
                fieldName = "city";
                addrData.putString(fieldName, formData.getStringOrEmpty("CityInput"));
            }

            if (formData.hasKey("StateInput")) {
                fieldName = "state";
                addrData.putString(fieldName, formData.getStringOrEmpty("StateInput"));
            }

            if (formData.hasKey("ZipcodeInputSignup")) {
                fieldName = "zip";
                addrData.putString(fieldName, formData.getStringOrEmpty("ZipcodeInputSignup"));
            }

            // The address object is added only when at least one address input was present.
            if (!addrData.isEmpty()) {
                fieldName = "address";
                signupFormData.putData(fieldName, addrData);
            }

            if (formData.hasKey("GenderInput")) {
                fieldName = "gender";
                signupFormData.putString(fieldName, formData.getStringOrEmpty("GenderInput"));
            }

            if (formData.hasKey("DateOfBirthInput")) {
                fieldName = "dateOfBirth";
                signupFormData.putString(fieldName, formData.getStringOrEmpty("DateOfBirthInput"));
            }
        }

        // //////////////////////////////////
        // Build the data for the submission
        // //////////////////////////////////

        HttpRequest request = new HttpRequest(HttpRequest.HttpMethod.POST);
        String url = data.getStringOrEmpty("url");
        url = TemplateUtils.expandTemplateWith(url, null);
        request.setUrl(HttpRequest.parseUri(url).toString());
        request.setBody(signupFormData);
        request.setAuthType("memberAuthType");
        request.prepare();

        addParams(request, data);

        String responseBody = ApiClient.getInstance().sendRequest(request);
        return new ApiError(responseBody);
    }

    /**
     * UNLINKRETAILERCARD is routed here: a PUT to cardlink whose linkResult of unlinked, in any
     * case, is mapped to responseCode SUCCESS and anything else to error ERROR. Returns null when
     * UserData is absent or empty.
     */
    private ApiError linkCard(JsonData data) {
        JsonData dataObject = DataManager.getInstance().getData("UserData");
        ApiError response = null;
        if (dataObject != null && !dataObject.isEmpty()) {
            HttpRequest request = new HttpRequest(HttpRequest.HttpMethod.PUT);

            request.setUrl(HttpRequest.forPath("cardlink").toString());
            request.setAuthType("apiAuthType");

            addParams(request, data);

            String responseBody = ApiClient.getInstance().sendRequest(request);
            response = new ApiError(responseBody);
            if (response.hasKey("linkResult")) {
                if ("unlinked".equalsIgnoreCase(response.getStringOrEmpty("linkResult"))) {
                    response.putString("responseCode", "SUCCESS");
                } else {
                    response.putString("error", "ERROR");
                }
            }
        }
        return response;
    }

	/**
	 * Asks the content service for project changes since the last stored modification time and,
	 * when the server reports dataChanged, saves the new project content, components and
	 * modification time to default shared preferences. It needs the Context set by initialize.
	 */
	public ApiError syncProject() {
		SharedPreferences.Editor editor = null;
		// check updateDatetime
		SharedPreferences prefs = null;
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String projectDetailsDate = prefs.getString("projectModificationDate", "");

		// The stored value is split on spaces and sent as date and time only when it has exactly
		// two parts, e.g. A B gives date=A and time=B. An empty or never-stored value yields one
		// part, so no date filter is sent.
		String[] dateTime = projectDetailsDate.split(" ");
		HttpRequest syncReq = new HttpRequest(HttpMethod.GET);
		syncReq.setUrl(HttpRequest.getContentSyncUrl().toString());
		syncReq.setAuthType("contentAuthType");
		syncReq.putHeader("Content-Type", "application/json");
		// The date filter is also skipped when SettingsData is missing or marks a core version;
		// the request then asks without a date.
		if (dateTime.length == 2)
		{
			if (DataManager.getInstance().getData("SettingsData") != null)
			{
                if (!DataManager.getInstance().getData("SettingsData").getBoolean("isCoreVersion"))
                {
					syncReq.addQueryParam("date", dateTime[0]);
					syncReq.addQueryParam("time",dateTime[1]);
				}
			}
		}
		syncReq.addQueryParam("version", AppDataLoader.Companion.getVersion());
		// Whatever text comes back, including a failure, is wrapped and returned; only success
		// together with dataChanged writes preferences.
		syncReq.setTimeout(5000);
		String syncResult = ApiClient.getInstance().sendRequest(syncReq);
		ApiError updateAck = new ApiError(syncResult);
		if (updateAck.isSuccess() && updateAck.getBoolean("dataChanged")) {
			JsonData projectData = updateAck.getObject("projectDetails").getObject("projectContent");
			JsonData componentData = updateAck.getObject("projectDetails").getObject("components");
			// A missing components object is stored as empty JSON so the preference is still
			// written; projectContent has no such fallback and must be present.
			if(componentData == null){
				componentData = new JsonData();
			}
			String modificationDate = updateAck.getObject("projectDetails").getStringOrEmpty("modified_on");
			editor = prefs.edit();
			editor.putString("projectData", projectData.toString());
			editor.putString("componentData", componentData.toString());
			editor.putString("projectModificationDate", modificationDate);
			// commit writes synchronously, so the new modification date is in place before this
			// method returns and the next sync asks from it.
			editor.commit();
		}
		return updateAck;
	}

	/**
	 * Builds the offer screen data. For page 1 or no page it loads categories, appends extra
	 * categories from content and attaches OffersData to each; for later pages it only fetches the
	 * next page of the category named in actionsData.queryParams.categoryIds.
	 */
	public ApiError loadOffers(JsonData params) {
		String pageNum = "";
		if(params.hasKey("PageNumber")){
			pageNum = params.getStringOrEmpty("PageNumber");
		}
		// PageNumber must be an integer: 3 returns the category fetch directly, while 1 or 0 falls
		// through to the full load. Non-numeric text makes Integer.parseInt throw.
		if( !TextUtils.isEmpty(pageNum)){
			int iNum = Integer.parseInt(pageNum);
			if(iNum > 1){
				 String categoryId = params.getStringValue("actionsData.queryParams.categoryIds");
				 return fetchOffersByCategory(categoryId, params);
			}
		} 
		JsonData objActionData = params.getObject("actionsData");

		ApiError returnData = getCategories(objActionData);

		List allCategories = returnData.getDataListByPath("categories");
		// Extra categories come from content configuration as a JSON string; an empty expansion
		// adds nothing.
		String additionalCategories = TemplateUtils.expandTemplate("|~ Content.AppAdditionalCategories.Container.AdditionalCategoriesContainer ~|");

		if (!TextUtils.isEmpty(additionalCategories)) {
			JsonData categoryObj = new JsonData(additionalCategories);
			// each extra category is a list of name/value pairs
			for (Object childNode : categoryObj.getChildren()) {
				JsonData categoryData = new JsonData();
				// Each child is a list of name/value pairs flattened into one object:
				// [{name:id,value:X},{name:jsonURL,value:U}] becomes {id:X, jsonURL:U}, which the
				// loop below then treats like a server category.
				for (JsonData item : (List<JsonData>) ((JsonData) childNode).getChildren()) {
					categoryData.putString(item.getStringOrEmpty("name"), item.getStringOrEmpty("value"));
				}

				allCategories.add(categoryData);
			}
		}

		for (JsonData category : (List<JsonData>) allCategories) {
			String categoryId = category.getStringOrEmpty("id");
			// Categories without jsonURL get their offers from the offers API by id; those with
			// jsonURL are fetched from that address instead.
			if (!category.hasKey("jsonURL")) {
				JsonData offersData =fetchOffersByCategory(categoryId, params);
				category.putData("OffersData", offersData);
			} else {
				String jsonURL = category.getStringOrEmpty("jsonURL");
				// No auth type is set on this request and no parameters are added, only a JSON
				// content-type header.
				HttpRequest offersRequest = new HttpRequest(HttpMethod.GET);
				offersRequest.setUrl(jsonURL);
				offersRequest.putHeader("Content-Type", "application/json");
				String offersResponse = ApiClient.getInstance().sendRequest(offersRequest);
				category.putData("OffersData", new JsonData(offersResponse));
			}
		}
		// The list is removed and put back so the response carries the appended categories and
		// their OffersData.
		returnData.removeKey("categories");
		returnData.putDataList("categories", allCategories);
		return returnData;
	}

	/**
	 * Sends member attributes when there is referral data or non-empty postParams; otherwise it
	 * returns a synthetic SUCCESS without contacting the server. Returns null when UserData is
	 * null or empty.
	 */
	public ApiError updateMemberAttributes(JsonData params) {
		JsonData memberAttributeParams = null;
		ApiError jsonMap = null;
		HttpRequest updateAttributeReq = null;
		JsonData deepLinkData = DataManager.getInstance().getData("Internal_BranchReferringParamData");
		JsonData updateAttInfo = params.getObject("postParams");
		String responseJson = "";
		if (deepLinkData != null || (updateAttInfo!=null && !updateAttInfo.isEmpty())) {
			JsonData userData = DataManager.getInstance().getData("UserData");
			if (userData != null) {
				if (!userData.isEmpty()) {
					updateAttributeReq = new HttpRequest(HttpMethod.POST);
					updateAttributeReq.setUrl(HttpRequest.buildApiUrl(TemplateUtils.expandTemplateWith("members/attributes", params)).toString());
					updateAttributeReq.setAuthType("apiAuthType");
					addParams(updateAttributeReq, params);
		            // After addParams, fixed fields are added to the post parameters: the account
		            // number, attributeId 14, empty audit user fields and reasonCode Mobile.
		            memberAttributeParams = updateAttributeReq.getPostParams();
					memberAttributeParams.putString("accountNumber", DataManager.getInstance().getData("UserData").getStringOrEmpty("accountNumber"));
					memberAttributeParams.putString("attributeId", "14");
					memberAttributeParams.putString("auditUserId", "");
					memberAttributeParams.putString("auditUser", "");
					memberAttributeParams.putString("reasonCode", "Mobile");
					// Referral attributes are added under memberAttributes only when referral data
					// exists.
					if(deepLinkData!= null){
						addReferringParams(updateAttributeReq, "memberAttributes");
					}
					String responseStr = ApiClient.getInstance().sendRequest(updateAttributeReq);
					jsonMap = new ApiError(responseStr);
					// Clearing the stored referral data after success means the same referral is
					// not sent again.
					if (jsonMap.isSuccess()&&deepLinkData != null) {
						DataManager.getInstance().put("Internal_BranchReferringParamData", null, "persist");		
					}
				}
			}
		} else {
			responseJson = "{\"responseCode\":\"SUCCESS\"}";
			jsonMap = new ApiError(responseJson);
		}
		return jsonMap;
	}

	/**
	 * Fetches the action's target URL with no auth type and a JSON content-type; any non-empty
	 * reply is marked SUCCESS without inspection, and an empty or null reply becomes an empty
	 * object marked ERROR.
	 */
	public ApiError sendTargetRequest(JsonData params) {
		ApiError jsonMap;
		HttpRequest getRequest = null;
		String strData = "";
		String targetRequestUrl = "";
		if (params.hasKey("target")) {
			targetRequestUrl = params.getStringOrEmpty("target");
			getRequest = new HttpRequest(HttpMethod.GET);
			getRequest.putHeader("Content-Type", "application/json");
			getRequest.setAuthType(null);
			getRequest.setUrl(targetRequestUrl);
			addParams(getRequest, params);
			strData = ApiClient.getInstance().sendRequest(getRequest);
			if (strData != null && !TextUtils.isEmpty(strData) ) {
				jsonMap = new ApiError(strData);
				jsonMap.putString("responseCode", "SUCCESS");
			} else {
				jsonMap = new ApiError("{}");
				jsonMap.putString("responseCode", "ERROR");
			}
			return jsonMap;
		}
		// Without a target nothing is sent and an empty response with no responseCode comes back.
		return new ApiError("{}");
	}

	/**
	 * Posts security answers for validation with API auth; executeAction puts the userId and
	 * questionsAndAnswers into postParams, which are set as post parameters before addParams
	 * processes the same action data.
	 */
	public ApiError validateSecurityQuestions(JsonData params) {
		HttpRequest memberDataReq = new HttpRequest(HttpMethod.POST);
		memberDataReq.setUrl(HttpRequest.buildApiUrl("members/security/questions/validate").toString());
		memberDataReq.setAuthType("apiAuthType");
		memberDataReq.setPostParams(params.getObject("postParams"));
		addParams(memberDataReq, params);
		String responseJson = ApiClient.getInstance().sendRequest(memberDataReq);
		ApiError apiDataResponse = new ApiError(responseJson);
		return apiDataResponse;
	}

	/**
	 * Plain location search: delegates to findNearbyLocations with no offer filter.
	 */
	public ApiError fetchMemberData(JsonData params) {
		String exFilter = null;
		return findNearbyLocations(exFilter, params);
	}

	/**
	 * Reads the member's attributes with member auth, returning null when UserData is null or
	 * empty; the raw response is logged at verbose level before wrapping.
	 */
	public ApiError getMemberAttributes(JsonData params) {
		
		String memberData = "members/|~ UserData.accountNumber ~|/attributes";
		JsonData objUser = DataManager.getInstance().getData("UserData");
		ApiError getMemberAttributes = null;
		
		if (objUser != null) {
			if (!objUser.isEmpty()) {
				HttpRequest memberDataReq = new HttpRequest(HttpMethod.GET);
				memberDataReq.setUrl(HttpRequest.buildApiUrl(TemplateUtils.expandTemplateWith(memberData, params)).toString());
				memberDataReq.setAuthType("memberAuthType");
				addParams(memberDataReq, params);
				String memberDataResp = ApiClient.getInstance().sendRequest(memberDataReq);
				String memberDataFinal = memberDataResp;

				Logger.verbose("PageFragment", ( "MemberAttributes = " + memberDataFinal));
				getMemberAttributes = new ApiError(memberDataFinal);			
			}
		}
		return getMemberAttributes;
	}	


	/**
	 * Reads the member's balances with member auth; null when UserData is null or empty.
	 */
	public ApiError getMemberBalances(JsonData params) {
		
		ApiError memberBalances = null;
			String balances = "members/|~ UserData.accountNumber ~|/balances";

			JsonData objUser = DataManager.getInstance().getData("UserData");
			if (objUser != null) {
				if (!objUser.isEmpty()) {
					HttpRequest memberBalancesReq = new HttpRequest(HttpMethod.GET);
					memberBalancesReq.setUrl(HttpRequest.buildApiUrl(TemplateUtils.expandTemplateWith(balances, params)).toString());
					memberBalancesReq.setAuthType("memberAuthType");
					addParams(memberBalancesReq, params);
					String memberBalancesResp = ApiClient.getInstance().sendRequest(memberBalancesReq);
					memberBalances = new ApiError(memberBalancesResp);
				}
			}
			return memberBalances;
		}
	
	
	/**
	 * Reads balance details; same guards and auth as getMemberBalances.
	 */
	public ApiError getBalanceDetails(JsonData params) {
		
		ApiError memberBalancesDetails = null;
		String balances = "members/|~ UserData.accountNumber ~|/balance/details";

		JsonData objUser = DataManager.getInstance().getData("UserData");
		if (objUser != null) {
			if (!objUser.isEmpty()) {
				HttpRequest memberBalancesReq = new HttpRequest(HttpMethod.GET);
				memberBalancesReq.setUrl(HttpRequest.buildApiUrl(TemplateUtils.expandTemplateWith(balances, params)).toString());
				memberBalancesReq.setAuthType("memberAuthType");
				addParams(memberBalancesReq, params);
				String memberBalancesResp = ApiClient.getInstance().sendRequest(memberBalancesReq);
				memberBalancesDetails = new ApiError(memberBalancesResp);
			}
		}
		return memberBalancesDetails;
	}
	
	

	/**
	 * Reads the member profile (GETMEMBERPROFILE) from members/<account> with member auth; null
	 * when UserData is null or empty.
	 */
	public ApiError fetchMemberToken(JsonData params) {
		JsonData objUser = null;
		String tempMember = null;
		String memberToken = "";
		ApiError memberTokenMap = null;
		HttpRequest memberTokenReq = null;
		objUser = DataManager.getInstance().getData("UserData");
		if (objUser != null) {
			if (!objUser.isEmpty()) {
				tempMember = objUser.getStringOrEmpty("accountNumber");
				memberTokenReq = new HttpRequest(HttpMethod.GET);
				memberTokenReq.setUrl(HttpRequest.buildApiUrl("members/" + tempMember).toString());
				memberTokenReq.setAuthType("memberAuthType");
				addParams(memberTokenReq, params);
				memberToken = ApiClient.getInstance().sendRequest(memberTokenReq);
				memberTokenMap = new ApiError(memberToken);
				// the token is not passed on to the caller
				if (memberTokenMap.hasKey("token")) {
					memberTokenMap.removeKey("token");
				}
			}
		}
		return memberTokenMap;
	}

    /**
     * Fetches offers for one account and site (GETLOCATIONOFFERS); an empty or null accountNumber
     * returns null without sending. siteId is sent as given, with rewardsInProgress Y and optional
     * paging.
     */
    public ApiError fetchOffers(String accountNumber, String siteId, JsonData params, String pageNumber, String pageSize) {
        if (TextUtils.isEmpty(accountNumber)) {
            return null;
        }

        String rawResponse = null;

        HttpRequest fetchOffers = new HttpRequest(HttpRequest.HttpMethod.GET);
        fetchOffers.setUrl(HttpRequest.buildApiUrl("offers").toString());
        fetchOffers.addQueryParam("accountNumber", accountNumber);
        fetchOffers.addQueryParam("siteId", siteId);
        fetchOffers.addQueryParam("rewardsInProgress", "Y");
        fetchOffers.setAuthType("apiAuthType");
        addPagingParams(pageNumber, pageSize, fetchOffers);
        addParams(fetchOffers, params);

        rawResponse = ApiClient.getInstance().sendRequest(fetchOffers);


        return new ApiError(rawResponse);
    }

    /**
     * Fetches offers near the member, optionally limited to categories; it uses the visible map
     * region when supplied, else the configured radius around CurrentLocation. Returns null when
     * UserData is missing or empty or when no CurrentLocation is cached.
     */
    public ApiError fetchOffersByCategory(String categories, JsonData params) {
        JsonData user = DataManager.getInstance().getData("UserData");
        if (user == null || user.isEmpty()) return null;

        String pageNumber = "";
        String pageSize = "";

        // PageSize is read only with PageNumber; otherwise both stay empty and addPagingParams
        // adds nothing.
        if (params.hasKey("PageNumber")) {
            pageNumber = params.getStringOrEmpty("PageNumber");
            pageSize = params.getStringOrEmpty("PageSize");
        }

        LatLngBounds bounds = null;

        if(params.hasKey("latlongBoundForVisibleRegion")){
            bounds = AppDataLoader.Companion.parseLatLngBounds(params.getStringOrEmpty("latlongBoundForVisibleRegion"));
        }

        String accountNumber = user.getStringOrEmpty("accountNumber");

        Location location = new Location("ccmdCustom");
        JsonData currentLocation = DataManager.getInstance().getData("CurrentLocation");

        if(currentLocation != null) {
            location.setLatitude(Double.parseDouble(currentLocation.getStringOrEmpty("latitude")));
            location.setLongitude(Double.parseDouble(currentLocation.getStringOrEmpty("longitude")));

            GeoBox geoBox = null;
            if(bounds !=null){
                geoBox = GeoBox.fromBounds(location, bounds);
            }else{
                geoBox = GeoBox.aroundLocation(location, new Distance(Distance.DistanceUnit.KM,Double.parseDouble(ConfigManager.getConfigValue("mapRadius"))));
            }

            HttpRequest fetchOffers = new HttpRequest(HttpRequest.HttpMethod.GET);
            fetchOffers.setUrl(HttpRequest.buildApiUrl("offers").toString());

            fetchOffers.addQueryParam("accountNumber", accountNumber);
            addLocationParams(currentLocation, geoBox, fetchOffers);
            fetchOffers.addQueryParam("rewardsInProgress", "Y");
            // An empty or null categories string sends no categoryIds filter.
            if(categories != null && !categories.isEmpty()) {
                fetchOffers.addQueryParam("categoryIds", categories);
            }
            addPagingParams(pageNumber, pageSize, fetchOffers);
            fetchOffers.setAuthType("apiAuthType");
            addParams(fetchOffers, params);


            String rawResponse = ApiClient.getInstance().sendRequest(fetchOffers);
            // The page number and full raw response are logged at debug level.
            Logger.debug("paginationDebuging", " Offers by Cat PageNumbe :"+pageNumber);
            Logger.debug("paginationDebuging", " Offers by Cat response :"+rawResponse);

            return new ApiError(rawResponse);


        }

        return null;
    }

    /**
     * Fetches retailer offers for the account (GETOFFERSBYRETAILER) with API auth and optional
     * paging; there is no UserData guard, so the account number is whatever the template yields.
     */
    public ApiError fetchRetailerOffers(JsonData params,String pageNumber,String pageSize) {

        String rawResponse = null;

        HttpRequest fetchPersonalPrices = new HttpRequest(HttpRequest.HttpMethod.GET);

        fetchPersonalPrices.setUrl(HttpRequest.buildApiUrl("retailer/offers").toString());
        String accountNumber = TemplateUtils.expandTemplate("|~ UserData.accountNumber ~|");
        fetchPersonalPrices.addQueryParam("accountNumber", accountNumber);
        addPagingParams(pageNumber,pageSize,fetchPersonalPrices);
        fetchPersonalPrices.setAuthType("apiAuthType");
        addParams(fetchPersonalPrices, params);

        rawResponse = ApiClient.getInstance().sendRequest(fetchPersonalPrices);


        return new ApiError(rawResponse);
    }

    public ApiError fetchOfferDetails(JsonData params) {
        // Clears cached OfferDetailsData before requesting, so an earlier offer's details are not
        // kept if this call fails.
        DataManager.getInstance().put("OfferDetailsData", null, "no");


        // The offer id comes from pathParams; executeAction fills it from the selected offer when
        // the action does not give one.
        String apiTemplate = TemplateUtils.expandTemplateWith("offers/|~ Local.pathParams.offerId ~|", params);

        HttpRequest fetchOfferDetails = new HttpRequest(HttpRequest.HttpMethod.GET);
        fetchOfferDetails.setUrl(HttpRequest.buildApiUrl(apiTemplate).toString());
        fetchOfferDetails.setAuthType("apiAuthType");
        addParams(fetchOfferDetails, params);

        String rawResponse = ApiClient.getInstance().sendRequest(fetchOfferDetails);
        ApiError apiError = new ApiError(rawResponse);

        // The request description and the response are logged at debug level.
        Logger.debug("frictionDebugging*** ", "offerdetails request " + fetchOfferDetails.describe());

        Logger.debug("frictionDebugging*** ", "offerdetails response " + apiError.toString());

        return apiError;
    }

    /**
     * Fetches payment card configuration from the card base URL; the response is returned without
     * any success mapping.
     */
    public ApiError fetchCardConfig(JsonData params) {
        HttpRequest fetchCardConfig = new HttpRequest(HttpRequest.HttpMethod.GET);
        fetchCardConfig.putHeader("Content-Type", "application/json");
        // This card request is sent with no auth type, and an empty JsonData replaces a null
        // params.
        fetchCardConfig.setAuthType(null);
        fetchCardConfig.setUrl(HttpRequest.buildCardUrl("card/config").toString());
        addParams(fetchCardConfig, params != null ? params : new JsonData());

        String rawResponse = ApiClient.getInstance().sendRequest(fetchCardConfig);
        return new ApiError(rawResponse);
    }

    /**
     * Fetches payment card terms and re-keys them by retailer through applyPaymentRetailers before
     * returning.
     */
    public ApiError fetchPaymentCardTerms(JsonData params) {
        HttpRequest fetchPaymentCardTerms = new HttpRequest(HttpRequest.HttpMethod.GET);
        fetchPaymentCardTerms.setUrl(HttpRequest.buildCardUrl("paymentcard/terms").toString());
        fetchPaymentCardTerms.setAuthType("apiAuthType");
        addParams(fetchPaymentCardTerms, params);
        String rawResponse = ApiClient.getInstance().sendRequest(fetchPaymentCardTerms);
        ApiError apiError = new ApiError(rawResponse);
        return applyPaymentRetailers(apiError);
    }

    /**
     * Fetches personal prices within the configured radius of CurrentLocation with member auth;
     * returns null when UserData is missing or empty or when no location is cached. Unlike the
     * offer searches, a visible map region is not used.
     */
    public ApiError fetchPersonalPricesNearby(JsonData params) {

        JsonData user = DataManager.getInstance().getData("UserData");
        if (user == null || user.isEmpty()) return null;

        HttpRequest fetchPersonalPrices = new HttpRequest(HttpRequest.HttpMethod.GET);

        String pathTemplate = "members/|~ UserData.accountNumber ~|/personalprice";
        String path = TemplateUtils.expandTemplateWith(pathTemplate, params);
        String rawResponse = null;
        fetchPersonalPrices.setUrl(HttpRequest.buildApiUrl(path).toString());
        fetchPersonalPrices.setAuthType("memberAuthType");

        Location location = new Location("ccmdCustom");
        JsonData currentLocation = DataManager.getInstance().getData("CurrentLocation");

        if (currentLocation == null) return null;

        location.setLatitude(Double.parseDouble(currentLocation.getStringOrEmpty("latitude")));
        location.setLongitude(Double.parseDouble(currentLocation.getStringOrEmpty("longitude")));
        GeoBox geoBox = GeoBox.aroundLocation(location, new Distance(Distance.DistanceUnit.KM, Double.parseDouble(ConfigManager.getConfigValue("mapRadius"))));

        fetchPersonalPrices.addQueryParam("minLatitude", String.valueOf(geoBox.getMinLatitude()));
        fetchPersonalPrices.addQueryParam("maxLatitude", String.valueOf(geoBox.getMaxLatitude()));
        fetchPersonalPrices.addQueryParam("minLongitude", String.valueOf(geoBox.getMinLongitude()));
        fetchPersonalPrices.addQueryParam("maxLongitude", String.valueOf(geoBox.getMaxLongitude()));

        fetchPersonalPrices.addQueryParam("latitude", currentLocation.getStringOrEmpty("latitude"));
        fetchPersonalPrices.addQueryParam("longitude", currentLocation.getStringOrEmpty("longitude"));

        addParams(fetchPersonalPrices, params);
        rawResponse = ApiClient.getInstance().sendRequest(fetchPersonalPrices);

        return new ApiError(rawResponse);
    }

    public ApiError fetchRetailerPrograms(JsonData params) {
        // The retailerId is read from actionsData.pathParams of the given data, which is where
        // loadRetailerDetails places it.
        String retailId = TemplateUtils.expandTemplateWith("retailer/programid/NA/retailerid/|~ Local.actionsData.pathParams.retailerId ~|", params);

        HttpRequest fetchRetailerPrograms = new HttpRequest(HttpRequest.HttpMethod.GET);
        fetchRetailerPrograms.setUrl(HttpRequest.buildRetailerUrl(retailId).toString());
        fetchRetailerPrograms.setAuthType("apiAuthType");
        addParams(fetchRetailerPrograms, params);
        String rawResponse = ApiClient.getInstance().sendRequest(fetchRetailerPrograms);
        ApiError validationError = new ApiError(rawResponse);
        // A response carrying retailerId is treated as success; other responses keep the server's
        // own code.
        if (validationError.hasKey("retailerId")) {
            validationError.putString("responseCode", "SUCCESS");
        }
        return validationError;

    }

    /**
     * retrieve the retailers around the current location, if one is known
     * @param data request data holding the "actionsData" parameters
     * @throws JSONException if there is an error parsing the response
     */
    public ApiError fetchRetailers(JsonData data, DataLoadHelperInterface dlhi) throws JSONException {

        // Without a CurrentLocation nothing is sent and null is returned; the coordinates in the
        // path are filled from the cached location during template expansion against actionsData.
        HttpRequest request = new HttpRequest(HttpRequest.HttpMethod.GET);
        ApiError apiError = null;
        request.setAuthType("apiAuthType");
        if (DataManager.getInstance().getData("CurrentLocation") != null) {
            String url = "retailers/programid/NA/radius/20/retailertype/ALL/displayinsupportlist/both/supportscardlinking/true/supportscardregistration/both/latitude/|~ CurrentLocation.latitude ~|/longitude/|~ CurrentLocation.longitude ~|";
            url = TemplateUtils.expandTemplateWith(url, data.getObject("actionsData"));
            request.setUrl(HttpRequest.buildUrl(url).toString());
            addParams(request, data.getObject("actionsData"));

            String retailerResponse = ApiClient.getInstance().sendRequest(request);
            apiError = new ApiError(retailerResponse);
            //Make sub request to get Retailer Details
            if(apiError.hasKey("retailers")){
                // A retailers list counts as success, and then one details request per retailer
                // runs through loadRetailerDetails before this method returns.
                apiError.putString("responseCode","SUCCESS");
                loadRetailerDetails(apiError.getDataList("retailers"), dlhi);
            }
        }
        return apiError;
    }

    /**
     * search for the nearest locations
     * @param url the path to the API endpoint
     * @param data search criteria to include in the request
     */
    public ApiError executeRequest(String url, JsonData data) {
        // Delegates to findNearbyLocations with url used as the offerId filter, not as a path.
        return findNearbyLocations(url, data);
    }

    /**
     * Sends request for redeeming the promotion code
     * @param data form data holding the entered promotion code
     * @param requestData custom data used to configure the server request
     */
    public ApiError redeemPromoCode(JsonData data, JsonData requestData) {
        // Activates a promotion code from the form; null when UserData is null or empty.
        ApiError error = null;
        JsonData userData = DataManager.getInstance().getData("UserData");
        if(userData != null && !userData.isEmpty()) {
            HttpRequest request = new HttpRequest(HttpRequest.HttpMethod.GET);
            // The form is stored inside requestData under formData so the template can read
            // RewardCodeInput; requestData must be non-null and is modified.
            requestData.putData("formData", data);
            String url = "promocodeactivation/programid/NA/accountNumber/|~ UserData.accountNumber ~|/promotionCode/|~ Local.formData.RewardCodeInput ~|";
            url = TemplateUtils.expandTemplateWith(url, requestData);
            request.setUrl(HttpRequest.buildEncodedUrl(url).toString());
            request.setAuthType("apiAuthType");
            addParams(request, requestData);
            String response = ApiClient.getInstance().sendRequest(request);
            error = new ApiError(response);
            // ValidCode true is mapped to responseCode SUCCESS; a false or missing ValidCode
            // leaves the server's response code.
            if(error.hasKey("ValidCode") && error.getBoolean("ValidCode")) {
                error.putString("responseCode","SUCCESS");
            }
        }
        return error;
    }

    /**
     * get all the account security questions from the server
     * @return list of questions
     */
    public ApiError getSecurityQuestions(JsonData data) {
        // Reads security questions with API auth; executeAction adds the cached email as userId
        // when the action's queryParams lack one.
        HttpRequest request = new HttpRequest(HttpRequest.HttpMethod.GET);
        request.setAuthType("apiAuthType");
        request.setUrl(HttpRequest.buildAccountUrl("members/security/questions").toString());
        addParams(request, data);
        String response = null;

            response = ApiClient.getInstance().sendRequest(request);

        return new ApiError(response);
    }

    /**
     * Adds the headers given in sourceData to the request, with template variables expanded.
     */
    public HttpRequest addHeaders(HttpRequest request, JsonData sourceData) {
        // Null or empty source data, or no headers key, leaves the request unchanged; values
        // expand against global data only. The same request is returned so calls can chain.
        if (sourceData != null && !sourceData.isEmpty()) {
            //headers
            if (sourceData.hasKey("headers")) {
                JsonData headers = sourceData.getObject("headers");
                Iterator it = headers.keys();
                while (it.hasNext()) {
                    String key = (String) it.next();
                    String value = headers.getStringOrEmpty(key);
                    request.putHeader(key, TemplateUtils.expandTemplate(value));
                }
            }
        }
        return request;
    }

    /**
     * Sends request to server to get the details of one card transaction for the given account.
     */
    public ApiError getTransactionDetail(JsonData data) {
        // Reads one transaction's detail with member auth; the referenceId comes from pathParams,
        // which executeAction fills from the selected transaction when missing. Null when UserData
        // is null or empty.
        ApiError error = null;

        JsonData userData = DataManager.getInstance().getData("UserData");
        if(userData != null && !userData.isEmpty()) {

            HttpRequest request = new HttpRequest(HttpRequest.HttpMethod.GET);
            String url = "members/|~ UserData.accountNumber ~|/txndetail/|~ Local.pathParams.referenceId ~|";
            url = TemplateUtils.expandTemplateWith(url, data);
            request.setUrl(HttpRequest.buildAccountUrl(url).toString());
            request.setAuthType("memberAuthType");
            addParams(request, data);
            String response = null;
                response = ApiClient.getInstance().sendRequest(request);

            error = new ApiError(response);
        }
        return error;

    }

    /**
     * Add location attributes to the request
     * @param config data holding the latitude and longitude values
     * @param bounds calculated boundaries
     * @param request the request
     */
    public void addLocationParams(JsonData config, GeoBox bounds, HttpRequest request) {
        // bounds and config must be non-null; latitude and longitude are copied from config as
        // text, not re-formatted from the location.
        request.addParam("minLatitude", String.valueOf(bounds.getMinLatitude()));
        request.addParam("maxLatitude", String.valueOf(bounds.getMaxLatitude()));
        request.addParam("minLongitude", String.valueOf(bounds.getMinLongitude()));
        request.addParam("maxLongitude", String.valueOf(bounds.getMaxLongitude()));
        request.addParam("latitude", config.getStringOrEmpty("latitude"));
        request.addParam("longitude", config.getStringOrEmpty("longitude"));

    }

    /**
     * Sends request for getting the transaction token that needs to be attached to the credit card in transit
     * @param data custom data used to configure the server request
     */
    public ApiError getTransactionToken(JsonData data) {
        // Fetches a transaction token for the member with member auth; executeAction routes
        // LINKPAYMENTCARD here. Null when UserData is null or empty.
        ApiError error = null;
        JsonData userData = DataManager.getInstance().getData("UserData");
        if(userData != null && !userData.isEmpty()) {
            HttpRequest request = new HttpRequest(HttpRequest.HttpMethod.GET);
            String url = "members/|~ UserData.accountNumber ~|/txntoken";
            url = TemplateUtils.expandTemplateWith(url, data);
            request.setUrl(HttpRequest.buildMemberUrl(url).toString());
            request.setAuthType("memberAuthType");
            addParams(request, data);
            String response = null;
                response = ApiClient.getInstance().sendRequest(request);

            error = new ApiError(response);
        }
        return error;
    }

    /**
     * Adds the query and post parameters given in sourceData to the request.
     */
    public void addParams(HttpRequest request, JsonData sourceData) {
        // A null request or null sourceData makes this a no-op.
        if (request == null || sourceData == null) return;

        //query parameters
        if (sourceData.hasKey("queryParams")) {
            JsonData queryParams = sourceData.getObject("queryParams");
            Iterator it = queryParams.keys();
            while (it.hasNext()) {
                String key = (String) it.next();
                String value = queryParams.getStringOrEmpty(key);
                // Query values are expanded against global data only before adding.
                value = TemplateUtils.expandTemplateWith(value, null);
                request.addParam(key, value);
                // With configName Generic, the keys categoryIds, offerType and retailerUdk get a
                // second addParam with a fixed value after the expanded one; how a repeated key is
                // stored is up to HttpRequest.addParam. Other configurations add only the expanded
                // value.
                String config = ConfigManager.getConfigValue("configName");
                if(config.equalsIgnoreCase("Generic")) {
                    if(key.equalsIgnoreCase("categoryIds"))
                    request.addParam(key, "GENERIC,FUEL,DINE,NOURIA,SHOPATSHELL");
                    if(key.equalsIgnoreCase("offerType"))
                        request.addParam(key, "NPROD,LATP,NOCPO,EBO,DPC,NBKT,NMVP,NSVB,NDEPT");
                    if(key.equalsIgnoreCase("retailerUdk"))
                        request.addParam(key, "1P_Smittyscr");
                }
            }
        }


        //post parameters
        if (sourceData.hasKey("postParams")) {
            JsonData postData = sourceData.getObject("postParams");
            Iterator it = postData.keys();
            // A body is created when the request has none, so post parameters always have an
            // object to go into.
            JsonData body = request.getBody();
            if (body == null) {
                request.setBody(new JsonData());
                body = request.getBody();
            }
            while (it.hasNext()) {
                String key = (String) it.next();

                // Arrays are copied without template expansion: object arrays as data lists,
                // string arrays and other arrays as JSON array text.
                if (postData.isObjectArray(key)) {
                    body.putDataList(key, postData.getDataList(key));

                } else if (postData.isStringArray(key)) {
                    body.putJsonArrayString(key, postData.getStringOrEmpty(key));
                } else if (postData.isArray(key)) {
                    body.putJsonArrayString(key, postData.getDataListAsString(key));
                } else {

                    // A scalar is expanded and then tried as JSON: text that yields a non-empty
                    // JsonData, such as an object literal, is stored as nested data, and anything
                    // else is stored as the expanded string.
                    String value = postData.getStringOrEmpty(key);
                    value = TemplateUtils.expandTemplateWith(value, null);
                    JsonData jsonValue = new JsonData(value);

                    if (jsonValue.isEmpty()) {
                        body.putString(key, value);
                    } else {
                        body.putData(key, jsonValue);
                    }
                }
            }
        }


    }

    /**
     * Submit a payment card to be linked to the account
     * @param paymentCard JsonData object with values for one card
     */
    public ApiError submitPaymentCard(JsonData paymentCard, JsonData requestData) {
        // Links a payment card. The form is renamed through billingFields, an optional singleSwipe
        // flag is turned into an enrollmentStatus object, and the card is posted to the member's
        // paymentcard/link path with member auth. Null when UserData is null or empty.
        ApiError error = null;
        paymentCard = paymentCard.renameKeys(billingFields);
        JsonData userData = DataManager.getInstance().getData("UserData");
        if(userData != null && !userData.isEmpty()) {
            String url = "members/|~ UserData.accountNumber ~|/paymentcard/link";
            url = TemplateUtils.expandTemplateWith(url, requestData);
            JsonData json = new JsonData();
            // true gives enrollmentStatus {singleSwipe: OptIn} and false gives OptOut, matched
            // case-insensitively; any other text still replaces singleSwipe with an empty
            // enrollmentStatus object.
            if(paymentCard.hasKey("singleSwipe")) {
                if(paymentCard.getStringOrEmpty("singleSwipe").equalsIgnoreCase("true")) {
                    json.putString("singleSwipe", "OptIn");
                }
                else if(paymentCard.getStringOrEmpty("singleSwipe").equalsIgnoreCase("false")) {
                    json.putString("singleSwipe", "OptOut");
                }
                paymentCard.removeKey("singleSwipe");
                paymentCard.putData("enrollmentStatus", json);
            }
            HttpRequest request = new HttpRequest(HttpRequest.HttpMethod.POST);
            request.setUrl(HttpRequest.buildMemberUrl(url).toString());
            request.setAuthType("memberAuthType");
            request.setBody(paymentCard);
            addParams(request, requestData);

            String response = null;
                response = ApiClient.getInstance().sendRequest(request);

            error = new ApiError(response);
        }
        // The response, or null, is logged at debug level.
        Logger.debug("frictionDebugging*** ","submit payment card response "+String.valueOf(error));
        return error;
    }

    /**
     * Sends request for updating the update single swipe value
     * @param data Model data having the value of single swipe
     */
    public ApiError updateSingleSwipe(JsonData data) {
        // Sends the single-swipe choice with PUT to the member's cards/singleswipe path; the value
        // travels in the action's parameters. Null when UserData is null or empty.
        ApiError error = null;
        JsonData userData = DataManager.getInstance().getData("UserData");
        if(userData != null && !userData.isEmpty()) {
            String url = "members/|~ UserData.accountNumber ~|/cards/singleswipe";
            url = TemplateUtils.expandTemplateWith(url, data);
            HttpRequest request = new HttpRequest(HttpRequest.HttpMethod.PUT);
            request.setUrl(HttpRequest.buildMemberUrl(url).toString());
            request.setAuthType("memberAuthType");
            addParams(request, data);
            String response = null;
                response = ApiClient.getInstance().sendRequest(request);

            error = new ApiError(response);
        }
        return error;
    }

    /**
     * Sends request for login and stores the tokens responded from server.
     * @param data Model data having the value of user name and password
     * @param requestData Custom data that can be used to configure the server request
     */
    public ApiError login(JsonData data, JsonData requestData) {


        //rename the form fields to the keys the request body expects
        JsonData body = data.renameKeys(cachedPaths);
        // Signs in: the renamed form is posted to login with API auth and the device tag; on
        // success tokens are stored and the saved login form is managed, on failure fingerprint
        // logins lose their saved data.
        String response = null;
        ApiError error = null;
        HttpRequest request = new HttpRequest(HttpRequest.HttpMethod.POST);
        request.setUrl(HttpRequest.buildAccountUrl("login").toString());

        request.setAuthType("apiAuthType");
        request.setBody(body);
        addParams(request, requestData);
        request.putHeader("tags", AppDataLoader.Companion.getDeviceTag());
        response = ApiClient.getInstance().sendRequest(request);
        error = new ApiError(response);
        // requestData must be non-null, since its isFingerprintLogin flag is read on both
        // outcomes; executeAction passes its expanded action data here.
        if(error.isSuccess()) {
            CredentialsHolder.getInstance().storeToken(response);
            DataManager.getInstance().incrementLoggedInLaunchCount();
            // For password logins, saved login data of a different previous user is cleared before
            // the new form is saved; fingerprint logins leave saved data as it is.
            if(!requestData.getBoolean("isFingerprintLogin")){
                String email = TemplateUtils.expandTemplate("|~ SystemData.lastLoggedInUser ~|");
                String userName = data.getStringOrEmpty("EmailAddressInput");
                if(!email.equals(userName)){
                    LoginHelper.clearLoginData();
                }
                LoginHelper.saveLoginForm(data);
            }
            // A successful login empties the card cache, so no cards from an earlier session
            // remain.
            clearSession();
        }
        else {
            // A failed fingerprint login clears the saved login data.
            if(!error.isSuccess() && requestData.getBoolean("isFingerprintLogin")){
                LoginHelper.clearLoginData();
            }
        }
        // isFailure is checked separately from isSuccess; failures clear a pending invalid-token
        // event.
        if(error.isFailure()) {
            SessionEvents.clearInvalidTokenEvent();
        }
        return error;

    }

    /**
     * Must run before requests are made: it stores the application context, fills the static
     * rename tables and empties the card cache.
     */
    public void initialize(Context theContext) {
        // The application context outlives activities, so the singleton does not keep an activity
        // alive.
        context = theContext.getApplicationContext();
        populateFormFields();
        CardCache.INSTANCE.clear();

    }

    public void clearSession() {
        CardCache.INSTANCE.clear();
    }

    /**
     * Fills the rename tables that map form input names to the request field names: login
     * (cachedPaths), security code (accountFieldMap), card link (accountNumberKey), sign-up
     * (accountFieldMap2), payment card (billingFields), password change (cachedPaging) and card
     * order (postParamsMap). Keys missing from a table are dropped by renameKeys.
     */
    private void populateFormFields() {
        // The puts run again on each initialize call but rewrite the same keys, so the tables end
        // up identical.
        cachedPaths.put("EmailAddressInput", "userId");
        cachedPaths.put("PasswordInput", "password");

        accountFieldMap.put("EmailAddressInput", "userId");
        accountFieldMap.put("UserIdInput", "userId");

        accountNumberKey.put("CardNumberInput", "cardNumber");

        accountFieldMap2.put("EmailAddressInput", "userId");
        accountFieldMap2.put("PasswordInputSignup", "password");
        accountFieldMap2.put("FirstNameInput", "firstName");
        accountFieldMap2.put("LastNameInput", "lastName");
        accountFieldMap2.put("MobileNumberInput", "primaryPhone");
        accountFieldMap2.put("ZipcodeInputSignup", "zipCode");
        accountFieldMap2.put("DateOfBirthInput", "dateOfBirth");
        accountFieldMap2.put("GenderInput", "gender");

        billingFields.put("CardNumberInput", "cardNumber");
        billingFields.put("ExpirationMonthInput", "expirationMonth");
        billingFields.put("ExpirationYearInput", "expirationYear");

        cachedPaging.put("NewPasswordInput", "password");

        // Card order table, read by orderFrCard through remapKeys; shipping inputs become plain
        // address fields.
        postParamsMap.put("FirstNameInput", "firstName");
        postParamsMap.put("LastNameInput", "lastName");
        postParamsMap.put("ShippingStreet1Input", "street1");
        postParamsMap.put("ShippingStreet2Input", "street2");
        postParamsMap.put("ShippingCityInput", "city");
        postParamsMap.put("ShippingStateInput", "stateCode");
        postParamsMap.put("ShippingZipcodeInput", "zipCode");
    }

    public static final Map requestDataMap = new HashMap<>();
    public static final Map postParamsMap = new HashMap<>();
    public static final Map configMap = new HashMap<>();
    public static final Map stateMap = new HashMap<>();
    private boolean initialized = false;
    // Moves each payment term to a key named after its retailer, using the configured retailer name when known.
    public ApiError applyPaymentRetailers(ApiError response) {
        // Tracing the fixed values: parseInt is 0, so SettingsData is read and step is 9; step is
        // non-zero, so paymentRetailers is taken from it; state stays 0, so it is kept.
        // SettingsData must therefore be loaded before this runs.
        DataManager dataStore = DataManager.getInstance();
        String state = "0";
        int parseInt = Integer.parseInt("0");
        List terms = null;
        int step;
        String nextState;
        JsonData settingsData;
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
        if (terms != null && terms.size() > 0) {
            // Example: terms [{retailerId: A}] with paymentRetailers {A: Alpha} puts the term
            // under key Alpha; without a mapping for A it goes under A. Two terms that map to the
            // same key leave the later one.
            for (int index = 0; index < terms.size(); index++) {
                String retailerId = ((JsonData) terms.get(index)).getString("retailerId");
                if (paymentRetailers != null && paymentRetailers.has(retailerId)) {
                    response.put(paymentRetailers.getString(retailerId), (JsonData) terms.get(index));
                } else {
                    response.put(retailerId, (JsonData) terms.get(index));
                }
            }
            // terms is removed only when it held at least one entry; an empty list stays in the
            // response.
            response.remove("terms");
        }
        return response;
    }

    // Fetches the details of every given retailer and stores the successful results together.
    public void loadRetailerDetails(List retailers, DataLoadHelperInterface dataLoadHelper) throws JSONException {
        // The GETRETAILERDETAILS action configuration from DataLoader supplies the DataManager key
        // and cache type used for the final store; the requests themselves go through
        // executeAction.
        JsonData actionConfig = new JsonData(String.valueOf(DataLoader.Companion.getInstance().getApiAction("GETRETAILERDETAILS")));
        int step;
        String state;
        String cacheType;
        // Integer.parseInt of 0 is 0, so this takes the else arm, holding the config's
        // dataManagerKey in cacheType with step 13.
        if (Integer.parseInt("0") != 0) {
            step = 12;
            state = "0";
            actionConfig = null;
            cacheType = null;
        } else {
            cacheType = actionConfig.getString("dataManagerKey");
            state = "17";
            step = 13;
        }
        String dataManagerKey;
        int nextStep;
        // step is 13, so dataManagerKey gets the config's dataManagerKey, cacheType gets its
        // cacheType, and state and nextStep become 0.
        if (step != 0) {
            String cacheTypeValue = actionConfig.getString("cacheType");
            state = "0";
            dataManagerKey = cacheType;
            cacheType = cacheTypeValue;
            nextStep = 0;
        } else {
            nextStep = step + 7;
            dataManagerKey = null;
        }
        JsonData actionsData;
        // state is 0, so actionsData becomes a new object and nextStep becomes 10.
        if (Integer.parseInt(state) != 0) {
            nextStep += 9;
            cacheType = null;
            actionsData = null;
        } else {
            actionsData = new JsonData();
            nextStep += 10;
        }
        JsonData request;
        // nextStep is 10, so request is the object built above and actionsData a second new
        // object; both are reused for every retailer.
        if (nextStep != 0) {
            JsonData created = new JsonData();
            request = actionsData;
            actionsData = created;
        } else {
            request = null;
        }
        new Bundle();
        // A null or empty retailers list stores nothing, leaving the previously stored details in
        // place.
        if (retailers != null && retailers.size() > 0) {
            JsonData details = new JsonData();
            for (int index = 0; index < retailers.size(); index++) {
                Object item = retailers.get(index);
                int itemStep;
                String itemState;
                String key;
                JsonData params;
                // Per item, the fixed values route through: read retailerId from the item, put it
                // into a fresh pathParams object, set that under actionsData, set actionsData
                // under request, and name the action GETRETAILERDETAILS. Each item must be a
                // JsonData.
                if (Integer.parseInt("0") != 0) {
                    itemStep = 6;
                    itemState = "0";
                    key = null;
                    params = null;
                } else {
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
                // Runs through executeAction, so the request gets template expansion, dispatch to
                // fetchRetailerPrograms and success processing; since request and actionsData are
                // shared, each iteration overwrites the previous retailer's pathParams.
                ApiError response = getInstance().executeAction(request, dataLoadHelper);
                // Only successful responses are kept, keyed by retailerId; failed or null ones are
                // skipped.
                if (response != null && response.isSuccess()) {
                    details.put(retailerId, response);
                }
            }
            // The collected details replace the stored entry even when no retailer succeeded, in
            // which case an empty object is stored.
            DataManager.getInstance().put(dataManagerKey, details, cacheType);
        }
    }

    /**
     * Orders a card: form fields are remapped through postParamsMap, fixed order fields are added,
     * and the result is sent with PUT to cardfulfillment using API auth. A successful order status
     * becomes responseCode SUCCESS with a timestamp. Returns null without sending when UserData is
     * null or empty.
     */
    public ApiError orderFrCard(JsonData formData, JsonData actionData) {
        String state = "0";
        int parseInt = Integer.parseInt("0");
        String activeState = "29";
        String noResult = null;
        ApiError response = null;
        String stepState;
        JsonData postParams;
        int step;
        if (parseInt != 0) {
            step = 6;
            stepState = "0";
            postParams = null;
        } else {
            // Tracing the fixed values: parseInt is 0, so the form is remapped, and step 15 with
            // stepState 29 lead on to a PUT request, then to the cardfulfillment URL and API auth.
            postParams = formData.remapKeys(postParamsMap);
            step = 15;
            stepState = "29";
        }
        int resultStep = 0;
        HttpRequest request;
        if (step != 0) {
            request = new HttpRequest(HttpRequest.HttpMethod.PUT);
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
            request.setUrl(HttpRequest.buildUrl("cardfulfillment").toString());
            step += 5;
        }
        if (step != 0) {
            request.setAuthType("apiAuthType");
        }
        // Referral attributes are written before the UserData check, into the request's params
        // object, under partnerAttributes.
        addReferringParams(request, "partnerAttributes");
        // A null actionData is replaced so postParams can be attached to it below.
        if (actionData == null) {
            actionData = new JsonData();
        }
        JsonData userData = DataManager.getInstance().getData("UserData");
        if (userData != null && !userData.isEmpty()) {
            String accountNumber = userData.getString("accountNumber");
            int userStep;
            String userState;
            // Following the fixed values, the body gains programId NA, the account number,
            // cardQuantity 1 and addressType Shipping, in that order, and postParams is then both
            // set under actionData and used as the request body.
            if (Integer.parseInt("0") != 0) {
                userStep = 11;
                userState = "0";
                accountNumber = null;
            } else {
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
                request.setBody(postParams);
            } else {
                resultStep = userStep + 5;
                state = activeState;
            }
            // state stays 0, so addParams runs and adds the action's parameters, including the
            // postParams just attached; resultStep becomes 10, so the request is sent.
            if (Integer.parseInt(state) != 0) {
                resultStep += 8;
            } else {
                addParams(request, actionData);
                resultStep += 10;
            }
            String result = resultStep != 0 ? ApiClient.getInstance().sendRequest(request) : noResult;
            response = new ApiError(result);
            // Success is recognised by a Card Order Status of Successful order, compared
            // case-insensitively; the order time is then taken from the system data's now value.
            if (response.has("Card Order Status") && response.getString("Card Order Status").equalsIgnoreCase("Successful order")) {
                response.putString("responseCode", "SUCCESS");
                response.putString("FRCardOrderedTimeStamp", DataManager.getInstance().getSystemDataWithNow().getString("now"));
            }
        }
        return response;
    }

    // Runs the request named by "actionName", after resolving the action's placeholders.
    public ApiError executeAction(JsonData action, DataLoadHelperInterface dataLoadHelper) throws JSONException {
        String state = "0";
        int step;
        String pageNumber;
        // Integer.parseInt of 0 is 0, so pageNumber and pageSize start as empty strings and step
        // is 11.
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
        // A missing or empty actionName returns an ApiError built from empty text without sending
        // anything.
        if (TextUtils.isEmpty(actionName)) {
            return new ApiError("");
        }
        // PageSize is read only when PageNumber exists; both then replace the empty defaults.
        if (action.has("PageNumber")) {
            pageNumber = action.getString("PageNumber");
            pageSize = action.getString("PageSize");
        }
        // Despite the crossed names, after the else arm successHandling holds the action's
        // successHandling and errorHandling its errorHandling.
        JsonData errorHandling = action.getJsonData("successHandling");
        JsonData successHandling;
        if (Integer.parseInt("0") != 0) {
            successHandling = null;
        } else {
            JsonData handling = action.getJsonData("errorHandling");
            successHandling = errorHandling;
            errorHandling = handling;
        }
        // The whole action is serialised, expanded against itself and reparsed, so placeholders
        // inside any parameter resolve at once. The handling blocks are then put back in their
        // original form, keeping their placeholders unexpanded.
        JsonData actionData = new JsonData(TemplateUtils.expandTemplateWith(action.toString(), action));
        if (successHandling != null) {
            actionData.put("successHandling", successHandling);
        }
        if (errorHandling != null) {
            actionData.put("errorHandling", errorHandling);
        }
        // Missing parameter groups become empty objects so the cases below can add defaults such
        // as offerId, siteId or userId without null checks.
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
        ApiError response;
        switch (actionName) {
            case "LINKPAYMENTCARD":
                response = getTransactionToken(actionData);
                break;
            case "UNLINKPAYMENTCARD":
                response = unlinkPaymentCard(actionData);
                break;
            case "SUBMITPAYMENTCARD":
                response = submitPaymentCard(action.getJsonData("secureFormData"), actionData);
                break;
            case "GETLOCATIONS":
                // Some cases pass the raw action instead of actionData: findNearbyLocations then
                // reads PageNumber, latlongBoundForVisibleRegion and actionsData from it directly.
                response = fetchMemberData(action);
                break;
            case "LOCATIONCLICK":
                response = sendTargetRequest(actionData);
                break;
            case "REPORTPERMISSIONS":
                response = postRequest(actionData);
                break;
            case "GETTRANSACTIONSHISTORY":
                response = fetchTransactionHistory(actionData, pageNumber, pageSize);
                break;
            case "GETLOCATIONSFOREARNEDOFFER":
                {
                    MemberRequests target;
                    String offerId;
                    // parseInt yields 0, so the offer id comes from the selected earned reward and
                    // the call goes to this instance.
                    if (Integer.parseInt("0") != 0) {
                        target = null;
                        offerId = null;
                    } else {
                        offerId = TemplateUtils.expandTemplateWith("|~ EarnedRewardsData.offerRewardDetails[selected].offerId ~|",
                                null);
                        target = this;
                    }
                    response = target.submitRequest(offerId, action);
                    break;
                }
            case "GETLOCATIONSFORINPROGRESSOFFER":
                response = executeRequest(TemplateUtils.expandTemplate("|~ RewardsInProgressData.offerRewardDetails[selected].offerId ~|"),
                        action);
                break;
            case "GETLOCATIONOFFERS":
                // siteId comes from queryParams when given, otherwise from the selected location.
                response = fetchOffers(TemplateUtils.expandTemplate("|~ UserData.accountNumber ~|"),
                        !queryParams.has("siteId")
                        ? TemplateUtils.expandTemplate("|~ LocationsData.locations[selected].id ~|")
                        : queryParams.getString("siteId"), actionData, pageNumber, pageSize);
                break;
            case "GETEARNEDREWARDS":
                response = getNearbyRewards(actionData);
                break;
            case "GETREWARDSINPROGRESS":
                response = setRewardsInProgress(actionData);
                break;
            case "GETOFFERSBYCATEGORY":
                {
                    MemberRequests target;
                    String categoryId;
                    if (Integer.parseInt("0") != 0) {
                        target = null;
                        categoryId = null;
                    } else {
                        categoryId = TemplateUtils.expandTemplateWith("|~ CategoriesData.categories[selected].id ~|", null);
                        target = this;
                    }
                    response = target.fetchOffersByCategory(categoryId, actionData);
                    break;
                }
            case "GETOFFERSBYRETAILER":
                response = fetchRetailerOffers(actionData, pageNumber, pageSize);
                break;
            case "GETFROFFERS":
                // The exact name GETFROFFERS passes the raw action; names that merely contain it
                // fall to the default branch, which passes actionData.
                response = loadOffers(action);
                break;
            case "LINKRETAILERCARD":
                {
                    JsonData formData = action.getJsonData("formData");
                    response = getInstance().linkLoyaltyCard(formData, actionData);
                    break;
                }
            case "UNLINKRETAILERCARD":
                // Unlinking uses linkCard, whose success test expects linkResult unlinked.
                response = linkCard(actionData);
                break;
            case "LINKRETAILERCARDFORFR":
                {
                    JsonData formData = action.getJsonData("formData");
                    response = getInstance().registerLoyaltyCard(formData, actionData);
                    break;
                }
            case "UNLINKRETAILERCARDFORFR":
                response = unlinkCard(actionData);
                break;
            case "GETMEMBERPROFILE":
                response = fetchMemberToken(actionData);
                break;
            case "GETOFFERDETAILS":
                // Defaults fill only what the action left out: the selected offer's id, the cached
                // account number and an empty siteId.
                if (!pathParams.has("offerId")) {
                    pathParams.putString("offerId", TemplateUtils.expandTemplateWith("|~OffersData.offers[selected].id ~|", null));
                }
                if (!queryParams.has("accountNumber")) {
                    queryParams.putString("accountNumber", DataManager.getInstance().getValue("UserData.accountNumber"));
                }
                if (!queryParams.has("siteId")) {
                    queryParams.putString("siteId", "");
                }
                response = fetchOfferDetails(actionData);
                break;
            case "UPDATEOFFERREQUIREMENTSTATUS":
                {
                    // Requires stored friction data; without it this case returns null directly,
                    // skipping success processing and error tagging.
                    JsonData frictionData = DataManager.getInstance().getData("Internal_FrictionData");
                    if (frictionData != null && !frictionData.isEmpty()) {
                        JsonData activateData = frictionData.getJsonData("activateOfferActionData");
                        int caseStep;
                        String caseState;
                        String key;
                        // With parseInt 0 the path runs: offerId from
                        // activateOfferActionData.pathParams; siteId is that text with .id
                        // replaced by .location.id, so X.offers.id becomes X.offers.location.id;
                        // both go into the params with the account number, and fetchOfferDetails
                        // is called.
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
                            siteId = offerId.replace(".id", ".location.id");
                            caseStep += 10;
                            caseState = "28";
                        }
                        if (caseStep != 0) {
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
                            response = fetchOfferDetails(actionData);
                        }
                        // The response, possibly null, goes to
                        // FrictionDataHelper.manipulateRequirements before the shared
                        // post-processing.
                        FrictionDataHelper.manipulateRequirements(response);
                        break;
                    }
                    return null;
                }
            case "SUBMITPROFILEUPDATE":
                response = updateAccount(action.getJsonData("formData"), actionData);
                break;
            case "GETCATEGORIES":
                response = getCategories(actionData);
                break;
            case "GETRETAILERCARDS":
                response = getSortedCards(actionData);
                break;
            case "GETLOYALTYCARDS":
                response = fetchRetailerCardNumber(actionData);
                break;
            case "GETUSERPREFERENCES":
                response = getPreferences(actionData);
                break;
            case "SETUSERPREFERENCES":
                response = updateOptIn(action);
                break;
            case "SUBMITPASSWORDCHANGE":
                // Relies on sendSecurityCode having stored ChangePasswordUserIdData earlier, which
                // supplies the userId.
                response = changePassword(action.getJsonData("formData"), actionData);
                break;
            case "GENERATESECURITYCODEEMAIL":
                response = sendSecurityCode(action.getJsonData("formData"), "email", actionData);
                break;
            case "GENERATESECURITYCODESMS":
                response = sendSecurityCode(action.getJsonData("formData"), "sms", actionData);
                break;
            case "SUBMITLOGIN":
                response = login(action.getJsonData("formData"), actionData);
                break;
            case "SUBMITSIGNUP":
                response = signUp(action.getJsonData("formData"), actionData);
                break;
            case "GETMEMBERATTRIBUTES":
                response = getMemberAttributes(actionData);
                break;
            case "UPDATEMEMBERATTRIBUTES":
                response = updateMemberAttributes(actionData);
                break;
            case "GETMEMBERBALANCE":
                response = getMemberBalances(actionData);
                break;
            case "GETMEMBERBALANCEDETAILS":
                response = getBalanceDetails(actionData);
                break;
            case "GETCATALOG":
                response = getRetailerCatalog(action);
                break;
            case "GETCATALOGREWARDS":
                response = getRetailerRewards(action);
                break;
            case "REDEEMPOINTS":
                // REDEEMPOINTS posts with a JSON body to the raw action's url.
                response = postUrl2(action);
                break;
            case "GETTRANSACTIONDETAIL":
                // The reference id defaults to the selected transaction when pathParams lack it.
                if (!pathParams.has("referenceId")) {
                    pathParams.putString("referenceId",
                            TemplateUtils.expandTemplateWith("|~ TransactionsHistoryData.transactions[selected].referenceId ~|",
                            null));
                }
                response = getTransactionDetail(actionData);
                break;
            case "SUBMITMEMBERIDSTATUS":
                response = setMemberIdStatus(action.getJsonData("formData"), actionData);
                break;
            case "SUBMITREWARDCODEACTIVATION":
                response = redeemPromoCode(action.getJsonData("formData"), actionData);
                break;
            case "ORDERFRCARD":
                response = orderFrCard(action.getJsonData("formData"), actionData);
                break;
            case "GETPAYMENTTERMS":
                response = fetchPaymentCardTerms(actionData);
                break;
            case "GETRETAILERS":
                response = fetchRetailers(actionData, dataLoadHelper);
                break;
            case "GETRETAILERDETAILS":
                response = fetchRetailerPrograms(actionData);
                break;
            case "GETPERSONALPRICE":
                response = fetchPersonalPricesNearby(actionData);
                break;
            case "VALIDATEREWARDCODE":
                response = validateRewardCode(action.getJsonData("formData"), actionData);
                break;
            case "GETAPISETTINGS":
                response = getSettings(actionData);
                break;
            case "VALIDATEEMAIL":
                response = validateEmail(action.getJsonData("formData"), actionData);
                break;
            case "VALIDATEPHONE":
                response = validatePhone(action.getJsonData("formData"), actionData);
                break;
            case "GETSECURITYQUESTIONS":
                // userId defaults to the cached email address.
                if (!queryParams.has("userId")) {
                    queryParams.putString("userId", DataManager.getInstance().getValue("UserData.emailAddress"));
                }
                response = getSecurityQuestions(actionData);
                break;
            case "VALIDATESECURITYANSWERS":
                {
                    JsonData formData = action.getJsonData("formData");
                    if (!postParams.has("userId")) {
                        postParams.putString("userId", DataManager.getInstance().getValue("UserData.emailAddress"));
                    }
                    JsonData answer = new JsonData();
                    if (Integer.parseInt("0") != 0) {
                        answer = null;
                    } else {
                        // The question id is the first stored security question's id, parsed as an
                        // integer; a non-numeric id throws NumberFormatException. With the fixed
                        // values, the single answer is wrapped in a list and set as
                        // questionsAndAnswers.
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
                        postParams.putList("questionsAndAnswers", answers);
                    }
                    response = validateSecurityQuestions(actionData);
                    break;
                }
            case "OFFEROPTIN":
                // OPTIN is the default opt status unless the action supplies one.
                if (!postParams.has("offerOptStatus")) {
                    postParams.putString("offerOptStatus", "OPTIN");
                }
                response = enrollOffer(actionData);
                break;
            case "GETPAYMENTCARDCONFIG":
                response = fetchCardConfig(actionData);
                break;
            case "OPTCARDFORSINGLESWIPE":
                response = updateSingleSwipe(actionData);
                break;
            case "VERIFYELIGIBILITY":
                response = verifyMember(action.getJsonData("formData"), actionData);
                break;
            case "GETJSONFROMURL":
                response = fetchFromUrl(actionData);
                break;
            case "MWSREPLACEZIPLINECARD":
                response = postUrl(actionData);
                break;
            case "GENERATEACHCARD":
                response = convertMember(actionData);
                break;
            case "OPTPAYMENTCARD":
                response = setPaymentCardOpt(action.getJsonData("formData"), actionData);
                break;
            case "UPDATERETAILERRULES":
                response = putMember(actionData);
                break;
            case "GETRETAILERRULES":
                response = getRequest(actionData);
                break;
            case "SUBMITSWEEPSTAKE":
                response = registerMember(actionData, action.getJsonData("formData"));
                break;
            case "SUBMITCHECKIN":
                response = fetchUrlRequest(actionData);
                break;
            case "DELETEACCOUNT":
                response = deleteMember(actionData);
                break;
            default:
                // Names containing GETFROFFERS, other than the exact name handled above, load
                // offers from actionData; anything else goes to the generic builder.
                if (actionName.contains("GETFROFFERS")) {
                    response = loadOffers(actionData);
                    break;
                }
                response = sendRequest(actionData, dataLoadHelper);
                break;
        }
        // A successful response is passed through FrictionDataHelper.processResponse and rebuilt
        // from its text; a null or failed response goes to tagErrors, which returns null
        // unchanged.
        if (response != null && response.isSuccess()) {
            JsonData processed = FrictionDataHelper.processResponse(actionName, response, dataLoadHelper);
            return new ApiError(processed.toString());
        }
        return tagErrors(response, actionName);
    }

    /**
     * Changes the member's password
     * Sends data to members/password endpoint
     */
    public ApiError changePassword(JsonData formData, JsonData params) {
        // The new password is renamed from NewPasswordInput, userId comes from
        // ChangePasswordUserIdData when stored, and the request uses API auth with the device tag.
        ApiError response; //final return item
        //Rename keys
        JsonData renamedData = formData.renameKeys(cachedPaging);

        //Need to pull userId from DataManager (see UserId="ChangePasswordUserIdData.userId")
        JsonData userIdData = DataManager.getInstance().getData("ChangePasswordUserIdData");

        HttpRequest request = new HttpRequest(HttpRequest.HttpMethod.PUT);
        request.setUrl(HttpRequest.buildUrl("members/password").toString());
        request.setAuthType("apiAuthType");
        if (userIdData != null && !userIdData.isEmpty()) {
            renamedData.putString("userId", userIdData.getStringOrEmpty("userId"));
        }
        request.setBody(renamedData);
        addParams(request, params);
        //Adding "tags" header
        request.putHeader("tags", AppDataLoader.Companion.getDeviceTag());
        String rawResponse = ApiClient.getInstance().sendRequest(request);

        response = new ApiError(rawResponse);

        //A success indicates a passwordChange so also update the password that's saved in Data Manager if present
        if (response.isSuccess() && DataManager.getInstance().getData("Internal_Login_FormData") != null) {

            // The saved form object is modified in place with the new password; it is not put back
            // into DataManager, unlike in updateAccount.
            DataManager.getInstance().getData("Internal_Login_FormData").putString("PasswordInput", formData.getStringOrEmpty("NewPasswordInput"));
        }
        response.isSuccess();
        return response;
    }

    /**
     * Sends a new email/text with a new security code
     */
    public ApiError sendSecurityCode(JsonData formData, String accountNumUsed, JsonData params) {
        // accountNumUsed picks the channel: sms in any case gives sms, any other value gives
        // email. The form is renamed so its email or user id input arrives as userId.
        formData = formData.renameKeys(accountFieldMap);
        if (accountNumUsed.equalsIgnoreCase("sms")) {
            formData.putString("channel", "sms");
        } else {
            formData.putString("channel", "email");
        }


        HttpRequest request = new HttpRequest(HttpRequest.HttpMethod.POST);
        request.setUrl(HttpRequest.buildUrl("members/password/securitycode").toString());
        request.setAuthType("apiAuthType");
        request.setBody(formData);
        addParams(request, params);

        String rawResponse = ApiClient.getInstance().sendRequest(request);
        ApiError response = new ApiError(rawResponse);

        //Cache the form data for use in the change password call coming after
        if (response.isSuccess()) {
            DataManager.getInstance().put("ChangePasswordUserIdData", formData, "persist");
        }
        return response;
    }

    /**
     * Validates member's phone number
     */
    public ApiError validatePhone(JsonData formData, JsonData params) {
        // Checks a phone number by path with API auth; the number is URL-encoded into
        // members/phone/<PhoneInput>.
        ApiError response = null;

        HttpRequest request = new HttpRequest(HttpRequest.HttpMethod.GET);
        request.setAuthType("apiAuthType");
        JsonData mappedData = new JsonData();
        mappedData.putData("formData", formData);
        String path = TemplateUtils.expandTemplateWith("members/phone/|~ Local.formData.PhoneInput ~|", mappedData);

        request.setUrl(HttpRequest.buildEncodedUrl(path).toString());
        addParams(request, params);
        String rawResponse = ApiClient.getInstance().sendRequest(request);

        response = new ApiError(rawResponse);
        //Manually adding to response to increase consistency between endpoint responses (which do and don't have this)
        if (response.has("status")) {
            response.putString("responseCode", "SUCCESS");
        }
        return response;

    }

    /**
     * Updates the member's profile from the form data
     */
    public ApiError updateAccount(JsonData formData, JsonData params) {
        // Sends PUT members/<account> with member auth and a body built by mapProfileFields.
        // Returns null when UserData is null or empty, without sending.
        ApiError response = null;
        DataManager dm = DataManager.getInstance();
        JsonData storedMemberData = dm.getData("UserData");
        if (storedMemberData == null || storedMemberData.isEmpty()) {
            //Can't update without a stored version of the members data
            return response;
        }

        JsonData jsonData = new JsonData();
        jsonData = mapProfileFields(formData, jsonData, storedMemberData);

        HttpRequest request = new HttpRequest(HttpRequest.HttpMethod.PUT);
        String path = "members/|~UserData.accountNumber~|";
        path = TemplateUtils.expandTemplateWith(path, params);
        request.setUrl(HttpRequest.buildUrl(path).toString());
        request.setAuthType("memberAuthType");
        request.setBody(jsonData);
        addParams(request, params);

        String rawResponse = ApiClient.getInstance().sendRequest(request);

        response = new ApiError(rawResponse);
        JsonData data;
        // Only a successful update that included EmailAddressTextInput touches saved login data,
        // and only when a login form is stored.
        if (response.isSuccess() && formData.has("EmailAddressTextInput")) {
            //Update the saved login email address too
            if (DataManager.getInstance().getData("Internal_Login_FormData") != null) {
                data = DataManager.getInstance().getData("Internal_Login_FormData");
                data.putString("EmailAddressInput", formData.getStringOrEmpty("EmailAddressTextInput"));
                DataManager.getInstance().put("Internal_Login_FormData", data, "secure");

                DataManager.getInstance().putSystemString("lastLoggedInUser", formData.getStringOrEmpty("EmailAddressTextInput"));
            }

        }
        return response;
    }

    /**
     * Verifies eligibility with PUT members/<account>/verify. mapPersonalInfo fills the action's
     * postParams object in place and addParams then sends those post parameters; the mapping
     * happens before the UserData check, which returns null when UserData is null or empty.
     */
    public ApiError verifyMember(JsonData formData, JsonData params) {
        ApiError response = null;
        ///members/{accountNumber}/verify

        JsonData jsonData = params.getObject("postParams");
        JsonData storedMemberData = DataManager.getInstance().getData("UserData");
        mapPersonalInfo(formData, jsonData);
        if (storedMemberData == null || storedMemberData.isEmpty()) {
            //Can't update without a stored version of the members data
            return response;
        }
        String memberId = storedMemberData.getStringOrEmpty("accountNumber");

        HttpRequest request = new HttpRequest(HttpRequest.HttpMethod.PUT);
        request.setUrl(HttpRequest.buildUrl("members/" + memberId + "/verify").toString());
        request.setAuthType("memberAuthType");
        addParams(request, params);

        String rawResponse = ApiClient.getInstance().sendRequest(request);
        response = new ApiError(rawResponse);
        return response;
    }

    /**
     * Validates member's email address
     */
    public ApiError validateEmail(JsonData formData, JsonData params) {
        // Checks an email address through members/mail/<EmailInput>, URL-encoded, with API auth.
        ApiError response = null;

        HttpRequest request = new HttpRequest(HttpRequest.HttpMethod.GET);
        request.setAuthType("apiAuthType");
        JsonData mappedData = new JsonData();
        mappedData.putData("formData", formData);
        String path = TemplateUtils.expandTemplateWith("members/mail/|~ Local.formData.EmailInput ~|", mappedData);

        request.setUrl(HttpRequest.buildEncodedUrl(path).toString());
        addParams(request, params);
        String rawResponse = ApiClient.getInstance().sendRequest(request);

        response = new ApiError(rawResponse);

        //Manually adding to response to increase consistency between endpoint responses (which do and don't have this)
        if (response.has("status")) {
            response.putString("responseCode", "SUCCESS");
        }
        return response;


    }

    /**
     * Validates a reward code
     * GET
     */
    public ApiError validateRewardCode(JsonData formData, JsonData params) {
        // Validates a promotion code without activating it; params gains the form under formData,
        // so params must be non-null. ValidCode true maps to responseCode SUCCESS.
        ApiError response = null;
        HttpRequest request = new HttpRequest(HttpRequest.HttpMethod.GET);

        params.putData("formData", formData);
        String url = TemplateUtils.expandTemplateWith("promocodevalidation/programid/NA/promotionCode/|~ Local.formData.RewardCodeInput ~|", params);
        request.setUrl(HttpRequest.buildEncodedUrl(url).toString());
        request.setAuthType("apiAuthType");
        addParams(request, params);
        String rawResponse = ApiClient.getInstance().sendRequest(request);
        response = new ApiError(rawResponse);
        if (response.has("ValidCode") && response.getBoolean("ValidCode")) {
            response.putString("responseCode", "SUCCESS");
        }

        return response;
    }

    /**
     * Makes request to settings WM, returns result
     * GET
     */
    public ApiError getSettings(JsonData params) {
        // Loads settings with API auth; a null params is replaced. Needs the context from
        // initialize to read the version name.
        ApiError response = null;

        HttpRequest request = new HttpRequest(HttpRequest.HttpMethod.GET);
        request.setAuthType("apiAuthType");
        request.setUrl(HttpRequest.buildUrl("settings").toString());
        if (params == null) params = new JsonData();
        params.putString("versionNumber", CcmdApplication.getVersionName(context));
        params.putString("deviceOS", "Android");
        addParams(request, params);

        String rawResponse = ApiClient.getInstance().sendRequest(request);
        response = new ApiError(rawResponse);
        return response;
    }

    /**
     * Posts to the action's url with member auth and a JSON body; no UserData check is made.
     * REDEEMPOINTS is routed here.
     */
    public ApiError postUrl2(JsonData params) {
        HttpRequest request = new HttpRequest(HttpRequest.HttpMethod.POST);
        String url = params.getStringOrEmpty("url");
        url = TemplateUtils.expandTemplateWith(url, null);
        request.setUrl(HttpRequest.buildUrl(url).toString());
        request.setAuthType("memberAuthType");
        request.useJsonBody();
        addParams(request, params);
        String rawResponse = ApiClient.getInstance().sendRequest(request);

        ApiError response = new ApiError(rawResponse);
        return response;
    }

    /**
     * Gets categories
     * GET
     */
    public ApiError getCategories(JsonData params) {
        // Fetches offer categories with API auth; loadOffers builds its category list on this
        // response.
        ApiError response = null;

        HttpRequest request = new HttpRequest(HttpRequest.HttpMethod.GET);
        String url = "categories";
        request.setUrl(HttpRequest.buildUrl(url).toString());
        request.setAuthType("apiAuthType");
        addParams(request, params);
        String rawResponse = ApiClient.getInstance().sendRequest(request);

        response = new ApiError(rawResponse);
        return response;
    }
}
