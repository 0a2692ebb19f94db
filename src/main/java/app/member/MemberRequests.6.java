package app.member;

import android.location.Location;
import android.text.TextUtils;
import app.auth.ApiClient;
import app.data.ApiError;
import app.data.ConfigManager;
import app.data.DataManager;
import app.data.JsonData;
import app.data.Distance;
import app.data.GeoBox;
import app.format.Logger;
import app.token.HttpRequest;
import com.quaridor.ccmd.data.tools.AppDataLoader;
import com.quaridor.ccmd.data.tools.TemplateUtils;
import com.google.android.gms.maps.model.LatLngBounds;
import java.util.HashMap;
import java.util.Map;

/**
 * Builds and sends the member offer, pricing, card and retailer requests. Each call blocks on
 * ApiClient.sendRequest and wraps the raw response in an ApiError.
 */
public class MemberRequests {
    public static final Map cachedPaths = new HashMap<>();
    public static final Map accountFieldMap = new HashMap<>();
    public static final Map cachedPaging = new HashMap<>();

    private boolean busy = false;

    public ApiError fetchOffers(String accountNumber, String siteId, JsonData params, String pageNumber, String pageSize) {
        // An empty or null account number returns null without any network call.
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
        // Caller-supplied params are added after the fixed query parameters.
        addParams(fetchOffers, params);

        rawResponse = ApiClient.getInstance().sendRequest(fetchOffers);


        return new ApiError(rawResponse);
    }

    public ApiError fetchOffersByCategory(String categories, JsonData params) {
        JsonData user = DataManager.getInstance().getData("UserData");
        // No request is made until user data has been loaded.
        if (user == null || user.isEmpty()) return null;

        String pageNumber = "";
        String pageSize = "";

        // PageSize is read only when PageNumber is present; otherwise both stay empty. params must
        // not be null, since it is dereferenced here.
        if (params.hasKey("PageNumber")) {
            pageNumber = params.getStringOrEmpty("PageNumber");
            pageSize = params.getStringOrEmpty("PageSize");
        }

        LatLngBounds bounds = null;

        if(params.hasKey("latlongBoundForVisibleRegion")){
            bounds = AppDataLoader.BoundsParser.parseBounds(params.getStringOrEmpty("latlongBoundForVisibleRegion"));
        }

        String accountNumber = user.getStringOrEmpty("accountNumber");

        Location location = new Location("ccmdCustom");
        JsonData currentLocation = DataManager.getInstance().getData("CurrentLocation");

        // Without a stored current location no request is sent and the method returns null, so
        // callers must handle null as "nothing fetched".
        if(currentLocation != null) {
            // Double.parseDouble throws NumberFormatException if the stored latitude or longitude
            // is not numeric.
            location.setLatitude(Double.parseDouble(currentLocation.getStringOrEmpty("latitude")));
            location.setLongitude(Double.parseDouble(currentLocation.getStringOrEmpty("longitude")));

            GeoBox geoBox = null;
            // Bounds from the visible map region take precedence over the configured radius.
            if(bounds !=null){
                geoBox = GeoBox.fromBounds(location, bounds);
            }else{
                // Without visible-region bounds, the box is centred on the stored location with
                // the configured mapRadius in kilometres, so a non-numeric mapRadius throws here.
                geoBox = GeoBox.aroundLocation(location, new Distance(Distance.DistanceUnit.KM,Double.parseDouble(ConfigManager.getConfigValue("mapRadius"))));
            }

            HttpRequest fetchOffers = new HttpRequest(HttpRequest.HttpMethod.GET);
            fetchOffers.setUrl(HttpRequest.buildApiUrl("offers").toString());

            fetchOffers.addQueryParam("accountNumber", accountNumber);
            addLocationParams(currentLocation, geoBox, fetchOffers);
            fetchOffers.addQueryParam("rewardsInProgress", "Y");
            if(categories != null && !categories.isEmpty()) {
                fetchOffers.addQueryParam("categoryIds", categories);
            }
            addPagingParams(pageNumber, pageSize, fetchOffers);
            fetchOffers.setAuthType("apiAuthType");
            addParams(fetchOffers, params);


            String rawResponse = ApiClient.getInstance().sendRequest(fetchOffers);
            Logger.debug("paginationDebuging", " Offers by Cat PageNumbe :"+pageNumber);
            Logger.debug("paginationDebuging", " Offers by Cat response :"+rawResponse);

            return new ApiError(rawResponse);


        }

        return null;
    }

    public ApiError fetchRetailerOffers(JsonData params,String pageNumber,String pageSize) {

        String rawResponse = null;

        HttpRequest fetchPersonalPrices = new HttpRequest(HttpRequest.HttpMethod.GET);

        fetchPersonalPrices.setUrl(HttpRequest.buildApiUrl("retailer/offers").toString());
        // The account number comes from the stored UserData, not from the caller.
        String accountNumber = TemplateUtils.expandTemplate("|~ UserData.accountNumber ~|");
        fetchPersonalPrices.addQueryParam("accountNumber", accountNumber);
        addPagingParams(pageNumber,pageSize,fetchPersonalPrices);
        fetchPersonalPrices.setAuthType("apiAuthType");
        addParams(fetchPersonalPrices, params);

        rawResponse = ApiClient.getInstance().sendRequest(fetchPersonalPrices);


        return new ApiError(rawResponse);
    }

    public ApiError fetchOfferDetails(JsonData params) {
        // Earlier offer details are cleared before the request, so nothing from the previous offer
        // remains stored for this call.
        DataManager.getInstance().putData("OfferDetailsData", null, "no");


        // The offer id is read from the pathParams of the supplied params.
        String apiTemplate = TemplateUtils.expandTemplateWith("offers/|~ Local.pathParams.offerId ~|", params);

        HttpRequest fetchOfferDetails = new HttpRequest(HttpRequest.HttpMethod.GET);
        fetchOfferDetails.setUrl(HttpRequest.buildApiUrl(apiTemplate).toString());
        fetchOfferDetails.setAuthType("apiAuthType");
        addParams(fetchOfferDetails, params);

        String rawResponse = ApiClient.getInstance().sendRequest(fetchOfferDetails);
        ApiError apiError = new ApiError(rawResponse);

        Logger.debug("frictionDebugging*** ", "offerdetails request " + fetchOfferDetails.describe());

        Logger.debug("frictionDebugging*** ", "offerdetails response " + apiError.toString());

        return apiError;
    }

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

    public ApiError fetchPaymentCardTerms(JsonData params) {
        HttpRequest fetchPaymentCardTerms = new HttpRequest(HttpRequest.HttpMethod.GET);
        fetchPaymentCardTerms.setUrl(HttpRequest.buildCardUrl("paymentcard/terms").toString());
        fetchPaymentCardTerms.setAuthType("apiAuthType");
        addParams(fetchPaymentCardTerms, params);
        String rawResponse = ApiClient.getInstance().sendRequest(fetchPaymentCardTerms);
        ApiError apiError = new ApiError(rawResponse);
        // The parsed response is passed through mergeRetailerTerms before it is returned.
        return mergeRetailerTerms(apiError);
    }

    public ApiError fetchPersonalPricesNearby(JsonData params) {

        JsonData user = DataManager.getInstance().getData("UserData");
        if (user == null || user.isEmpty()) return null;

        HttpRequest fetchPersonalPrices = new HttpRequest(HttpRequest.HttpMethod.GET);

        String pathTemplate = "members/|~ UserData.accountNumber ~|/personalprice";
        String path = TemplateUtils.expandTemplateWith(pathTemplate, params);
        String rawResponse = null;
        fetchPersonalPrices.setUrl(HttpRequest.buildApiUrl(path).toString());
        // This is the only request here that uses the member auth type; the account number goes
        // into the path rather than a query parameter.
        fetchPersonalPrices.setAuthType("memberAuthType");

        Location location = new Location("ccmdCustom");
        JsonData currentLocation = DataManager.getInstance().getData("CurrentLocation");

        // The request built above is never sent when there is no current location, and the method
        // returns null.
        if (currentLocation == null) return null;

        location.setLatitude(Double.parseDouble(currentLocation.getStringOrEmpty("latitude")));
        location.setLongitude(Double.parseDouble(currentLocation.getStringOrEmpty("longitude")));
        // This always uses the configured radius and ignores any visible map region, unlike
        // fetchOffersByCategory.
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
        String retailId = TemplateUtils.expandTemplateWith("retailer/programid/NA/retailerid/|~ Local.actionsData.pathParams.retailerId ~|", params);

        HttpRequest fetchRetailerPrograms = new HttpRequest(HttpRequest.HttpMethod.GET);
        fetchRetailerPrograms.setUrl(HttpRequest.buildRetailerUrl(retailId).toString());
        fetchRetailerPrograms.setAuthType("apiAuthType");
        addParams(fetchRetailerPrograms, params);
        String rawResponse = ApiClient.getInstance().sendRequest(fetchRetailerPrograms);
        ApiError validationError = new ApiError(rawResponse);
        // Any response that carries a retailerId is marked SUCCESS, whatever responseCode the
        // server returned.
        if (validationError.hasKey("retailerId")) {
            validationError.putString("responseCode", "SUCCESS");
        }
        return validationError;

    }
}
