package app.member;

import app.data.ApiError;
import app.data.ConfigManager;
import app.data.DataManager;
import data.Distance;
import app.data.FrictionDataHelper;
import app.data.GeoBox;
import app.data.JsonData;
import app.auth.ApiClient;
import app.token.HttpRequest;
import network.Interceptor;
import app.bridge.JsonMapConverter;
import com.quaridor.ccmd.data.tools.AppDataLoader;
import com.quaridor.ccmd.data.tools.TemplateUtils;

import android.content.Context;
import android.location.Location;
import android.text.TextUtils;
import com.google.android.gms.maps.model.LatLngBounds;
import com.pdi.common.data.DataLoadHelperInterface;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles member-related requests.
 */
public class MemberRequests {
    private Context context;
    private final static String TAG = MemberRequests.class.getSimpleName();

    public static final Map cachedPaths = new HashMap();
    public static final Map accountFieldMap = new HashMap();
    public static final Map accountNumberKey = new HashMap();
    public static final Map billingFields = new HashMap();
    public static final Map cachedPaging = new HashMap();

    private ApiError putMember(JsonData params) {
        JsonData userData = DataManager.getInstance().getData("UserData");
        // Without stored user data there is no account number to expand, so no request is made and
        // null is returned.
        if (userData == null || userData.isEmpty()) {
            return null;
        }

        HttpRequest request = new HttpRequest(HttpRequest.HttpMethod.PUT);

        String path = TemplateUtils.expandTemplateWith("members/|~ UserData.accountNumber ~|", params);

        String url = params.getStringOrEmpty("url");
        // The url suffix is expanded with a null context and then appended after the account path.
        url = TemplateUtils.expandTemplateWith(url, null);
        path +=  url;

        request.setUrl(HttpRequest.forPath(path).toString());

        request.setAuthType("memberAuthType");

        addParams(request, params);

        String response = ApiClient.getInstance().sendRequest(request);

        return new ApiError(response);
    }

    private ApiError enrollOffer(JsonData params) {
        String id = null;
        JsonData userData = DataManager.getInstance().getData("UserData");
        if (userData == null || userData.isEmpty()) {
            return null;
        }

        HttpRequest request = new HttpRequest(HttpRequest.HttpMethod.POST);
        // Template expansion below needs a non-null context, so a missing params object becomes an
        // empty one.
        if(params == null){
            params = new JsonData();
        }

        // The offer id is expanded before the request is sent, so that the friction status can be
        // updated for the same id.
        id = TemplateUtils.expandTemplateWith("|~ Local.pathParams.offerId ~|", params);

        String path = TemplateUtils.expandTemplateWith("members/|~ UserData.accountNumber ~|/offerids/|~ Local.pathParams.offerId ~|", params);
        request.setUrl(HttpRequest.forPath(path).toString());

        request.setAuthType("memberAuthType");

        JsonData body = new JsonData();
        request.setBody(body);

        addParams(request, params);

        String response = ApiClient.getInstance().sendRequest(request);

        ApiError error = new ApiError(response);

        // Friction status changes only after a successful enrollment. A failed call leaves it as
        // it was.
        if(error.isSuccess()){
            FrictionDataHelper.updateFrictionStatus(id);
        }

        return error;
    }

    private ApiError tagErrors(ApiError error, String prefixText) {
        // A null error, or one with no errors list or an empty one, is returned untouched.
        // Otherwise the beans are changed in place and the same object is returned.
        if (error == null || error.getListValue("errors") == null || error.getListValue("errors").isEmpty()) {
            return error;
        }

        for (Object o : error.getListValue("errors")) {
            JsonData bean = (JsonData) o;

            StringBuilder customErrorCode = new StringBuilder();
            // Builds, for example, prefix "enroll" with errorCode "42" into "ENROLL_42".
            // prefixText must not be null. Every entry in the list must be a JsonData.
            customErrorCode.append(prefixText.toUpperCase()).append("_").append(bean.getStringOrEmpty("errorCode"));

            bean.putString("CustomErrorCodeKey", customErrorCode.toString());
        }
        return error;
    }

    private ApiError sendRequest(JsonData data, DataLoadHelperInterface helper) {
        String requestMethod = data.getStringOrEmpty("requestMethod");
        HttpRequest request = null;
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

        // A missing or unrecognised requestMethod (for example "PATCH", or the empty default)
        // yields null and sends nothing.
        if (request == null) {
            return null;
        }

        String url = data.getStringOrEmpty("url");
        url = TemplateUtils.expandTemplateWith(url, null);

        if (helper != null) {
            url = helper.buildUrl(url);
            request.setUrl(url);

            // The interceptor may return a different request object. HTTP errors are enabled after
            // this call so that they apply to the returned object.
            request = (HttpRequest) Interceptor.instance.intercept(request, data, helper);

            if (helper.isHTTPErrorNeeded()) {
                request.enableHttpErrors();
            }
        }

        request = addHeaders(request, data);

        if (data.hasKey("responseFormat")) {
            request.setResponseFormat(data.getStringOrEmpty("responseFormat"));
        }
        addParams(request, data);

        String response = ApiClient.getInstance().sendRequest(request);

        // Standardization runs only when a helper exists and the response is non-empty. A null or
        // empty response is passed straight to ApiError.
        if (response != null && response.length() > 0 && helper != null) {
            Map convertedData = JsonMapConverter.toMap(data);
            response = helper.standardizeResponse(convertedData, response);
        }

        return new ApiError(response);
    }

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

        // HTTP errors are enabled and headers added. No body params are attached to the DELETE.
        request.enableHttpErrors();
        addHeaders(request, params);

        String response = ApiClient.getInstance().sendRequest(request);

        return new ApiError(response);
    }

    private ApiError setMemberIdStatus(JsonData params, JsonData urlParams) throws JSONException {
        JsonData userData = DataManager.getInstance().getData("UserData");
        if (userData == null || userData.isEmpty()) {
            return null;
        }

        // If MemberIdStatusToggle is absent, the PUT goes out with an empty JSON object as its
        // body.
        JSONObject body = new JSONObject();

        if(params.hasKey("MemberIdStatusToggle")){
            // The toggle is inverted on purpose: "true" is sent as INACT and "false" as ACT. Any
            // other value is sent as it is. The converted value is written back into the caller's
            // params, so the caller sees it afterwards.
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

    private ApiError convertMember(JsonData params) {
        JsonData userData = DataManager.getInstance().getData("UserData");
        if (userData == null || userData.isEmpty()) {
            return null;
        }

        String accountNumber = userData.getStringOrEmpty("accountNumber");

        HttpRequest request = new HttpRequest(HttpRequest.HttpMethod.POST);

        // The account number comes straight from UserData rather than through template expansion.
        // The path ends with a slash.
        request.setUrl(HttpRequest.forPath("members/" + accountNumber + "/convert/").toString());

        request.setAuthType("memberAuthType");

        addParams(request, params);

        String response = ApiClient.getInstance().sendRequest(request);

        return new ApiError(response);
    }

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

    private ApiError findNearbyLocations(String id, JsonData local) {
        JsonData userData = DataManager.getInstance().getData("UserData");
        if (userData == null || userData.isEmpty()) {
            return null;
        }

        String pageNumber = null;
        String pageSize = null;

        // PageSize is read only when PageNumber is present. Otherwise both stay null for
        // addPagingParams.
        if (local.hasKey("PageNumber")) {
            pageNumber = local.getStringOrEmpty("PageNumber");
            pageSize = local.getStringOrEmpty("PageSize");
        }

        LatLngBounds visibleBounds = null;
        if (local.hasKey("latlongBoundForVisibleRegion")) {
            visibleBounds = AppDataLoader.instance.parseBounds(local.getStringOrEmpty("latlongBoundForVisibleRegion"));
        }

        // The map selection is reset before the location check. It is cleared even when the method
        // returns null for lack of a current location.
        DataManager.getInstance().put("selectedMapIndex", null, "no");

        String accountNumber = userData.getStringOrEmpty("accountNumber");

        Location location = new Location("ccmdCustom");

        JsonData currentLocation = DataManager.getInstance().getData("CurrentLocation");

        if (currentLocation != null) {
            // These parse the stored strings. A missing or empty latitude or longitude throws
            // NumberFormatException.
            double latitude = Double.parseDouble(currentLocation.getStringOrEmpty("latitude"));
            double longitude = Double.parseDouble(currentLocation.getStringOrEmpty("longitude"));
            location.setLatitude(latitude);
            location.setLongitude(longitude);

            // Search area: the visible map region if known, else a radius around the current location
            GeoBox geoBox;
            if (visibleBounds != null) {
                geoBox = GeoBox.fromBounds(location, visibleBounds);
            } else {
                // The mapRadius config value is read as kilometres and must parse as a double.
                String mapRadius = ConfigManager.getConfigValue("mapRadius");
                geoBox = GeoBox.aroundLocation(location, new Distance(Distance.DistanceUnit.KM, Double.parseDouble(mapRadius)));
            }

            HttpRequest request = new HttpRequest(HttpRequest.HttpMethod.GET);
            addHeaders(request, local);
            request.setUrl(HttpRequest.forPath("locations").toString());

            request.addParam("accountNumber", accountNumber);
            request.addParam("minLatitude", String.valueOf(geoBox.getMinLatitude()));
            request.addParam("maxLatitude", String.valueOf(geoBox.getMaxLatitude()));
            request.addParam("minLongitude", String.valueOf(geoBox.getMinLongitude()));
            request.addParam("maxLongitude", String.valueOf(geoBox.getMaxLongitude()));
            // The original strings are sent, not the parsed doubles, so the text is passed through
            // exactly as it is stored.
            request.addParam("latitude", currentLocation.getStringOrEmpty("latitude"));
            request.addParam("longitude", currentLocation.getStringOrEmpty("longitude"));
            request.addParam("rewardsInProgress", "Y");

            if (!TextUtils.isEmpty(id)) {
                request.addParam("offerId", id);
            }

            addPagingParams(pageNumber, pageSize, request);

            request.setAuthType("apiAuthType");

            JsonData actionsData = local.getObject("actionsData");
            // actionsData params are added after the fixed query params.
            addParams(request, actionsData);

            String response = ApiClient.getInstance().sendRequest(request);

            return new ApiError(response);
        }

        // Reached only when no CurrentLocation is stored.
        return null;
    }

    /**
     * Holder idiom: the instance is created when InstanceHolder is first touched. JVM class
     * initialization makes that creation happen once.
     */
    private static abstract class InstanceHolder {
        public static final MemberRequests instance = new MemberRequests();
    }
}
