package app.member;

import app.data.ApiError;
import app.data.DataManager;
import app.data.ConfigManager;
import app.data.JsonData;
import app.data.Distance;
import app.data.Region;
import app.auth.ApiClient;
import app.card.CardCache;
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

/**
 * The constructor is private, so instances exist only through code in this class. The static maps
 * are shared by all of them.
 */
public class MemberRequests {
    private static final String TAG = MemberRequests.class.getSimpleName();

    public static final Map cachedPaths = new HashMap();

    public static final Map accountFieldMap = new HashMap();
    public static final Map addressFields = new HashMap();

    public static final Map accountNumberKey = new HashMap();
    public static final Map accountFieldMap2 = new HashMap();

    private Context context;
    private boolean busy = false;

    public static final Map billingFields = new HashMap();

    public static final Map cachedPaging = new HashMap();

    public static final Map callbackMap = new HashMap();

    private MemberRequests() {
    }

    /**
     * Returns null and sends nothing when no UserData is cached or it is empty. Callers must
     * handle a null result.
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
                // Both coordinates must be numeric strings once CurrentLocation is cached. An
                // empty value makes Double.parseDouble throw NumberFormatException before any
                // request is sent.
                currentLocation.setLatitude(Double.parseDouble(dito.getStringOrEmpty("latitude")));
                currentLocation.setLongitude(Double.parseDouble(dito.getStringOrEmpty("longitude")));
                // Bounding box around the current location, sized by the configured map radius
                Region region = Region.aroundLocation(currentLocation,
                        new Distance(Distance.DistanceUnit.KM, Double.parseDouble(ConfigManager.getConfigValue("mapRadius"))));
                // The location query parameters are added only when CurrentLocation is cached.
                // Without it, the request goes out with no location filter.
                request.addQueryParam("minLatitude", String.valueOf(region.getMinLatitude()));
                request.addQueryParam("maxLatitude", String.valueOf(region.getMaxLatitude()));
                request.addQueryParam("minLongitude", String.valueOf(region.getMinLongitude()));
                request.addQueryParam("maxLongitude", String.valueOf(region.getMaxLongitude()));
                request.addQueryParam("latitude", dito.getStringOrEmpty("latitude"));
                request.addQueryParam("longitude", dito.getStringOrEmpty("longitude"));
            }
            // earnFlag is Y here. setRewardsInProgress calls the same path with N and no location.
            request.addQueryParam("rewardsInProgress", "Y");
            request.addQueryParam("earnFlag", "Y");
            request.setAuthType("combinedAuthType");
            addParams(request, params);
            String resp = ApiClient.getInstance().sendRequest(request);
            apiError = new ApiError(resp);
        }
        return apiError;
    }

    private ApiError unlinkCard(JsonData params) {
        ApiError apiError = null;
        JsonData unlinkParams = new JsonData();
        JsonData callbackData = DataManager.getInstance().getData("UserData");
        if (callbackData != null && !callbackData.isEmpty()) {
            // The account number goes in the request params, not the URL. Caller params are added
            // after it.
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
     * The URL comes entirely from the caller's "url" param and is expanded with no params. This
     * method needs no cached UserData, so it always sends a request and never returns null.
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
     * cmd and params are passed through unchanged.
     */
    private ApiError submitRequest(String cmd, JsonData params) {
        return findNearbyLocations(cmd, params);
    }

    private ApiError fetchRetailerCardNumber(JsonData params) {
        ApiError apiError = null;
        JsonData callbackData = DataManager.getInstance().getData("UserData");
        if (callbackData != null && !callbackData.isEmpty()) {
            String accountNumber = callbackData.getStringOrEmpty("accountNumber");
            String participantUdk = ConfigManager.getConfigValue("participantUDK");
            HttpRequest request = new HttpRequest(HttpRequest.HttpMethod.POST);
            // The account number is joined in directly, not by template. An empty cached value
            // gives "members//retailers/<participantUDK>/cards".
            request.setUrl(HttpRequest.createUri("members/" + accountNumber + "/retailers/" + participantUdk + "/cards").toString());
            request.setAuthType("memberAuthType");
            addParams(request, params);
            String response = ApiClient.getInstance().sendRequest(request);
            apiError = new ApiError(response);
            if (apiError.isSuccess()) {
                List cards = apiError.getDataList("retailerCards");
                // Only the first returned card is kept. An empty list or a failed response leaves
                // the cached user data unchanged.
                if (cards.size() > 0) {
                    // Store the first retailer card number with the cached user data
                    callbackData.putString("cardNumber", ((JsonData) cards.get(0)).getStringOrEmpty("cardNumber"));
                    // The updated user data is written back under the same key with the "secure"
                    // option.
                    DataManager.getInstance().put("UserData", callbackData, "secure");
                }
            }
        }
        return apiError;
    }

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
     * Fetches the member's cards and replaces retailerCards with four typed lists, but only on
     * success. A failed response is returned unchanged.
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
                    // Order matters: the card type is tested before the retailer id, so a payment
                    // or ACH card with retailer id 10001 lands in its type group, not frCards.
                    // Matching ignores case, so "Payment" and "ach" also match.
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
                // Each card goes to exactly one group. The response loses retailerCards, but the
                // card cache still gets the full, unsplit list.
                apiError.removeKey("retailerCards");
                apiError.putDataList("loyaltyCards", loyaltyCards);
                apiError.putDataList("paymentCards", paymentCards);
                apiError.putDataList("frCards", frCards);
                apiError.putDataList("achCards", achCards);
                JsonData d = new JsonData();
                d.putDataList("cards", retailerCards);
                CardCache.updateCards(d);
            }
        }
        return apiError;
    }

    /**
     * This is the GET counterpart of postRequest. It has the same rules: URL from params, member
     * auth, never null.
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
     * This is a GET despite the name. It asks for rewards in progress with earnFlag N and sends no
     * location.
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
}
