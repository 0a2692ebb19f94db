package app.member;

import app.data.ApiError;
import app.data.ConfigManager;
import app.data.DataManager;
import app.data.GeoBox;
import app.data.JsonData;

import android.content.Context;
import app.auth.ApiClient;
import app.auth.SessionEvents;
import app.cache.CardCache;
import app.credentials.CredentialsHolder;
import app.format.Logger;
import app.token.HttpRequest;
import com.quaridor.ccmd.data.tools.AppDataLoader;
import com.quaridor.ccmd.data.tools.TemplateUtils;
import com.pdi.common.data.DataLoadHelperInterface;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;

/**
 * Builds and sends the member, login and retailer requests to the server.
 */
public class MemberRequests {

    private static final String TAG = MemberRequests.class.getSimpleName();

    private Context context;
    /**
     * These maps are static and shared by every instance. cachedPaths renames the login form keys
     * and billingFields renames the payment card keys.
     */
    public static final Map cachedPaths = new HashMap();
    public static final Map accountFieldMap = new HashMap();
    public static final Map billingFields = new HashMap();
    public static final Map cachedPaging = new HashMap();
    public static final Map callbackMap = new HashMap();


    private boolean busy = false;


    /**
     * retrieve the retailers around the current location, if one is known
     * @param data request data holding the "actionsData" parameters
     * @throws JSONException if there is an error parsing the response
     */
    public ApiError fetchRetailers(JsonData data, DataLoadHelperInterface dlhi) throws JSONException {

        HttpRequest request = new HttpRequest(HttpRequest.HttpMethod.GET);
        ApiError apiError = null;
        request.setAuthType("apiAuthType");
        // With no CurrentLocation stored, no request is sent and the method returns null, so
        // callers must handle a null result.
        if (DataManager.getInstance().getData("CurrentLocation") != null) {
            // The |~ ~| placeholders are filled from actionsData on the next line. The radius and
            // the filter segments are fixed in the path.
            String url = "retailers/programid/NA/radius/20/retailertype/ALL/displayinsupportlist/both/supportscardlinking/true/supportscardregistration/both/latitude/|~ CurrentLocation.latitude ~|/longitude/|~ CurrentLocation.longitude ~|";
            url = TemplateUtils.expandTemplateWith(url, data.getObject("actionsData"));
            request.setUrl(HttpRequest.buildUrl(url).toString());
            addParams(request, data.getObject("actionsData"));

            String retailerResponse = ApiClient.getInstance().sendRequest(request);
            apiError = new ApiError(retailerResponse);
            //Make sub request to get Retailer Details
            if(apiError.hasKey("retailers")){
                // The response is marked SUCCESS only when it carries a retailers key, and only
                // then are the details fetched for that list.
                apiError.putString("responseCode","SUCCESS");
                fetchRetailerDetails(apiError.getDataList("retailers"), dlhi);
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
        return findNearbyLocations(url, data);
    }

    /**
     * Sends request for redeeming the promotion code
     * @param data form data holding the entered promotion code
     * @param requestData custom data used to configure the server request
     */
    public ApiError redeemPromoCode(JsonData data, JsonData requestData) {
        ApiError error = null;
        JsonData userData = DataManager.getInstance().getData("UserData");
        // Without stored user data there is no account number for the path, so nothing is sent and
        // null is returned.
        if(userData != null && !userData.isEmpty()) {
            HttpRequest request = new HttpRequest(HttpRequest.HttpMethod.GET);
            // This puts formData into the caller's requestData so the
            // Local.formData.RewardCodeInput placeholder can resolve. The caller's object keeps
            // this entry afterwards.
            requestData.putData("formData", data);
            String url = "promocodeactivation/programid/NA/accountNumber/|~ UserData.accountNumber ~|/promotionCode/|~ Local.formData.RewardCodeInput ~|";
            url = TemplateUtils.expandTemplateWith(url, requestData);
            request.setUrl(HttpRequest.buildUrl(url).toString());
            request.setAuthType("apiAuthType");
            addParams(request, requestData);
            String response = ApiClient.getInstance().sendRequest(request);
            error = new ApiError(response);
            // The response counts as a success only when ValidCode is present and true. Otherwise
            // responseCode is left as the server sent it.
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
        // A null or empty sourceData adds no headers. Values go through expandTemplate without
        // local data.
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
        ApiError error = null;

        JsonData userData = DataManager.getInstance().getData("UserData");
        if(userData != null && !userData.isEmpty()) {

            HttpRequest request = new HttpRequest(HttpRequest.HttpMethod.GET);
            String url = "members/|~ UserData.accountNumber ~|/txndetail/|~ Local.pathParams.referenceId ~|";
            url = TemplateUtils.expandTemplateWith(url, data);
            // This path is built with the account URL builder, while the txntoken and paymentcard
            // paths use the member URL builder.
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
        // Bounds are sent as strings. A missing latitude or longitude in config is sent as an
        // empty string.
        request.addParam("minLatitude", String.valueOf(bounds.getMinLatitude()));
        request.addParam("maxLatitude", String.valueOf(bounds.getMaxLatitude()));
        request.addParam("minLongitude", String.valueOf(bounds.getMinLongitude()));
        request.addParam("maxLongitude", String.valueOf(bounds.getMaxLongitude()));
        request.addParam("latitude", config.getStringOrEmpty("latitude"));
        request.addParam("longitude", config.getStringOrEmpty("longitude"));
        request.addParam("longitude", config.getStringOrEmpty("longitude"));

    }

    /**
     * Sends request for getting the transaction token that needs to be attached to the credit card in transit
     * @param data custom data used to configure the server request
     */
    public ApiError getTransactionToken(JsonData data) {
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
        // A null request or null sourceData leaves the request untouched.
        if (request == null || sourceData == null) return;

        //query parameters
        if (sourceData.hasKey("queryParams")) {
            JsonData queryParams = sourceData.getObject("queryParams");
            Iterator it = queryParams.keys();
            while (it.hasNext()) {
                String key = (String) it.next();
                String value = queryParams.getStringOrEmpty(key);
                // Query values are expanded with no local data, so only placeholders that resolve
                // without Local are filled.
                value = TemplateUtils.expandTemplateWith(value, null);
                request.addParam(key, value);
                String config = ConfigManager.getConfigValue("configName");
                // Under the "Generic" configuration, addParam is called a second time for these
                // keys with a fixed value, after the value taken from sourceData.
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
            // The body is only created when postParams exist. An existing body is extended rather
            // than replaced, so callers must call setBody before addParams or the post parameters
            // are lost.
            JsonData body = request.getBody();
            if (body == null) {
                request.setBody(new JsonData());
                body = request.getBody();
            }
            while (it.hasNext()) {
                String key = (String) it.next();

                // Object arrays are tested before string arrays, and both before generic arrays,
                // so the most specific form wins.
                if (postData.isObjectArray(key)) {
                    body.putDataList(key, postData.getDataList(key));

                } else if (postData.isStringArray(key)) {
                    body.putJsonArrayString(key, postData.getStringOrEmpty(key));
                } else if (postData.isArray(key)) {
                    body.putJsonArrayString(key, postData.getDataListAsString(key));
                } else {

                    String value = postData.getStringOrEmpty(key);
                    value = TemplateUtils.expandTemplateWith(value, null);
                    // A value that parses to a non-empty JSON object is nested as an object.
                    // Anything else, such as "abc", is stored as a plain string.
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
        ApiError error = null;
        // Field names are mapped through billingFields first, so the singleSwipe check below sees
        // the renamed keys.
        paymentCard = paymentCard.renameKeys(billingFields);
        JsonData userData = DataManager.getInstance().getData("UserData");
        if(userData != null && !userData.isEmpty()) {
            String url = "members/|~ UserData.accountNumber ~|/paymentcard/link";
            url = TemplateUtils.expandTemplateWith(url, requestData);
            JsonData json = new JsonData();
            // "true" becomes OptIn and "false" becomes OptOut. Any other value still removes
            // singleSwipe but leaves enrollmentStatus as an empty object.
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
        // This logs "null" when no user data was stored and no request was made.
        Logger.debug("frictionDebugging*** ","submit payment card response "+String.valueOf(error));
        return error;
    }

    /**
     * Sends request for updating the update single swipe value
     * @param data Model data having the value of single swipe
     */
    public ApiError updateSingleSwipe(JsonData data) {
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
        String response = null;
        ApiError error = null;
        HttpRequest request = new HttpRequest(HttpRequest.HttpMethod.POST);
        request.setUrl(HttpRequest.buildAccountUrl("login").toString());

        request.setAuthType("apiAuthType");
        // The body must be set before addParams so that any postParams are merged into it.
        request.setBody(body);
        addParams(request, requestData);
        request.putHeader("tags", AppDataLoader.BoundsParser.build());
        response = ApiClient.getInstance().sendRequest(request);
        error = new ApiError(response);
        if(error.isSuccess()) {
            // The token is taken from the raw response, and only on success.
            CredentialsHolder.getInstance().storeToken(response);
            DataManager.getInstance().incrementLoggedInLaunchCount();
            // For password logins, saved login data is cleared when the entered email differs from
            // the last logged-in user. The form is then saved for the next launch.
            if(!requestData.getBoolean("isFingerprintLogin")){
                String email = TemplateUtils.expandTemplate("|~ SystemData.lastLoggedInUser ~|");
                String userName = data.getStringOrEmpty("EmailAddressInput");
                if(!email.equals(userName)){
                    LoginHelper.clearLoginData();
                }
                LoginHelper.saveLoginForm(data);
            }
            // A successful login clears the card cache, so cards from a previous session are not
            // reused.
            clearSession();
        }
        else {
            // A failed fingerprint login clears the saved login data.
            if(!error.isSuccess() && requestData.getBoolean("isFingerprintLogin")){
                LoginHelper.clearLoginData();
            }
        }
        // This is checked separately from isSuccess, so a response that is neither a success nor a
        // failure leaves the invalid-token event in place.
        if(error.isFailure()) {
            SessionEvents.clearInvalidTokenEvent();
        }
        return error;

    }

    public void initialize(Context theContext) {
        // Only the application context is kept, so this object does not hold on to the caller's
        // Activity.
        context = theContext.getApplicationContext();
        populateFormFields();
        // Starting up clears any cards cached by an earlier session.
        CardCache.INSTANCE.clear();

    }

    public void clearSession() {
        CardCache.INSTANCE.clear();
    }
}
