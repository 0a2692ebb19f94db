package app.member;

import app.auth.ApiClient;
import app.data.ApiError;
import app.data.DataManager;
import app.data.JsonData;
import app.data.VariableStore;
import app.token.HttpRequest;

import android.content.Context;
import android.text.TextUtils;

import com.quaridor.ccmd.data.tools.AppDataLoader;
import com.quaridor.ccmd.data.tools.TemplateUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Handler for member specific requests
 */
public class MemberRequests {

    public static final Map memberKeyMap = new HashMap<>();
    public static final Map profileKeyMap = new HashMap<>();
    public static final Map enrollmentKeyMap = new HashMap<>();
    /**
     * Rename table passed to renameKeys when building the card-link bodies below.
     */
    public static final Map accountNumberKey = new HashMap<>();
    public static final Map registrationKeyMap = new HashMap<>();
    public static final Map preferenceKeyMap = new HashMap<>();
    public static final Map settingsKeyMap = new HashMap<>();

    private Context context;

    /**
     * Returns null, with no request sent, when no UserData is loaded, so callers must handle a
     * null result as well as an ApiError.
     */
    private ApiError fetchTransactionHistory(JsonData inputData, String pageNumber, String pageSize) {
        JsonData userData = DataManager.getInstance().getData("UserData");

        if (userData != null && !userData.isEmpty()) {
            HttpRequest request = new HttpRequest(HttpRequest.HttpMethod.GET);
            // The |~ ... ~| placeholder is filled by expandTemplateWith, with inputData passed as
            // its context.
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
     * A null or empty page value is left out of the query rather than sent blank.
     */
    private void addPagingParams(String pageNumber, String pageSize, HttpRequest request) {
        if (!TextUtils.isEmpty(pageNumber)) request.addQueryParam("pageNumber", pageNumber);
        if (!TextUtils.isEmpty(pageSize)) request.addQueryParam("pageSize", pageSize);
    }

    /**
     * Returns null, with no request sent, when no UserData is loaded. Without inputParams the PUT
     * goes out with no body.
     */
    private ApiError linkLoyaltyCard(JsonData inputParams, JsonData input) {
        JsonData userData = DataManager.getInstance().getData("UserData");

        if (userData != null && !userData.isEmpty()) {
            HttpRequest request = new HttpRequest(HttpRequest.HttpMethod.PUT);
            String requestUrl = "cardlink";
            Object url = HttpRequest.pathOf(requestUrl);
            request.setUrl(url.toString());
            request.setAuthType("apiAuthType");
            if (inputParams != null) {
                JsonData formData = inputParams.renameKeys(accountNumberKey);
                // Written after the rename, so the account number from UserData replaces any
                // accountNumber key the rename produced.
                formData.putString("accountNumber", userData.getString("accountNumber"));
                request.setBody(formData);
            }
            addParams(request, input);
            String responseJson = ApiClient.getInstance().sendRequest(request);
            ApiError apiError = new ApiError(responseJson);

            // This reply carries linkResult instead of the usual fields. "linked" in any case
            // becomes responseCode SUCCESS and any other value sets error, before isSuccessful is
            // checked. With no linkResult the reply is left as it is.
            if(apiError.hasKey("linkResult")) {
                if ("linked".equalsIgnoreCase(apiError.getString("linkResult"))) {
                    apiError.putString("responseCode", "SUCCESS");
                } else {
                    apiError.putString("error", "ERROR");
                }
            }

            // After a successful link, the cached matching-range data and the selected retailer
            // are cleared.
            if (apiError.isSuccessful()) {
                DataManager.getInstance().put("MatchingLoyaltyCardRangeData", null, "no");
                VariableStore.getInstance().remove("MatchingLoyaltyCardRangeData.retailers[selected]");
            }

            return apiError;
        }

        return null;
    }

    // Copies the "$exc_" prefixed referral values into the request body
    private void addReferringParams(HttpRequest request, String param) {
        // Nothing is added when the referral data is null or empty.
        JsonData branchParamData = DataManager.getInstance().getData("Internal_BranchReferringParamData");

        JsonData bodyDataObject = request.getParams();

        String KEY_PREFIX = "$exc_";
        ArrayList refParams;
        if (branchParamData != null && !branchParamData.isEmpty()) {
            Iterator it = branchParamData.keys();
            while (it.hasNext()) {
                String key = (String) it.next();
                if (key.startsWith(KEY_PREFIX)) {
                    String value = branchParamData.getString(key);
                    // replace removes every occurrence, not just the leading one: "$exc_campaign"
                    // becomes "campaign", and "$exc_a$exc_" becomes "a".
                    String baseKey = key.replace(KEY_PREFIX, "");
                    bodyDataObject.putString(baseKey, value);
                }
            }
            // The whole referral object, prefixed or not, is also parsed into a list and stored
            // under param, but only when that list is non-empty.
            refParams = AppDataLoader.parser.parseList(branchParamData);
            if (refParams.size() > 0) {
                bodyDataObject.putList(param, refParams);
            }
        }
    }

    /**
     * inputParams must not be null: it is dereferenced before the UserData check. Returns null
     * when no UserData is loaded.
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

            if (apiError.isSuccessful()) {
                DataManager.getInstance().put("MatchingLoyaltyCardRangeData", null, "no");
                VariableStore.getInstance().remove("MatchingLoyaltyCardRangeData.retailers[selected]");
            }

            return apiError;
        }

        return null;
    }

    /**
     * Copies form inputs onto API field names in params. A null inputParams returns params
     * untouched, which may be null. A null params starts a new object. Keys already in params are
     * overwritten.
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

        if (inputParams.hasKey("PhoneInput")) {
            JsonData phone = new JsonData();
            phone.putString("number", inputParams.getString("PhoneInput"));
            phone.putString("type", "M");
            phone.putString("category", "P");
            params.putObject("phoneNumber", phone);
        }

        // If PhoneInput was also given, this list replaces the single phoneNumber object set
        // above.
        if (inputParams.hasKey("PrimaryPhoneInput")) {
            JsonData phone = new JsonData();
            phone.putString("number", inputParams.getString("PrimaryPhoneInput"));
            phone.putString("category", "P");
            phone.putString("type", "M");
            // Type stays M unless PrimaryPhoneMobileTypeImage is present and false, which gives O.
            if (inputParams.hasKey("PrimaryPhoneMobileTypeImage")) {
                if (!inputParams.getBoolean("PrimaryPhoneMobileTypeImage")) {
                    phone.putString("type", "O");
                }
            }
            List phones = new ArrayList();
            phones.add(phone);
            params.putList("phoneNumber", phones);
        }

        // The address is sent only when zip, state, street1 and city are all present. street2 is
        // optional.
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
     * A null inputParams returns params untouched. Where a "...Profile" key and its plain
     * counterpart are both present, the plain one is written second and wins.
     */
    private JsonData mapProfileFields(JsonData inputParams, JsonData params, JsonData request) {
        if (inputParams == null) {
            return params;
        }
        if (params == null) {
            params = new JsonData();
        }

        if (inputParams.hasKey("EmailAddressTextInput")) {
            params.putString("userId", inputParams.getString("EmailAddressTextInput"));
        }
        // UserIdInput is written after EmailAddressTextInput, so it wins when both are present.
        if (inputParams.hasKey("UserIdInput")) {
            params.putString("userId", inputParams.getString("UserIdInput"));
        }
        // The else-if makes PinInput win over memberPinInputProfile.
        if (inputParams.hasKey("PinInput")) {
            params.putString("memberPin", inputParams.getString("PinInput"));
        } else if (inputParams.hasKey("memberPinInputProfile")) {
            params.putString("memberPin", inputParams.getString("memberPinInputProfile"));
        }
        // The toggle is inverted: "true" maps to INACT and "false" maps to ACT, in any case. Any
        // other value passes through unchanged. The mapped value is also written back into the
        // caller's inputParams, so a later call sees INACT or ACT and keeps it.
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

        // Each phone key below replaces phoneNumber outright, so the last key present in this
        // order decides what is sent.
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

        // One address with type P is always added, even when no address field was given.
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

        if (inputParams.hasKey("ShippingZipcodeInput")) {
            JsonData addressShipping = new JsonData();

            if (inputParams.hasKey("ShippingZipcodeInput")) {
                addressShipping.putString("zipCode", inputParams.getString("ShippingZipcodeInput"));
            }
            address.putString("type", "S");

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
            addressList.add(addressShipping);
            params.putList("address", addressList1);
        }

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
     * inputParams must not be null and must hold "url". The template is expanded with a null
     * context.
     */
    private ApiError fetchUrlRequest(JsonData inputParams) {
        HttpRequest request = new HttpRequest(HttpRequest.HttpMethod.POST);
        String actionURL = inputParams.getString("url");
        String requestUrl = TemplateUtils.expandTemplateWith(actionURL, null);
        Object url = HttpRequest.urlOf(requestUrl);
        request.setUrl(url.toString());
        request.setAuthType("apiAuthType");
        // finish() is called before the headers and params are added.
        request.finish();

        addHeaders(request, inputParams);
        addParams(request, inputParams);
        String responseJson = ApiClient.getInstance().sendRequest(request);
        return new ApiError(responseJson);
    }

    /**
     * The holder class is initialised on first call, which gives lazy creation that is thread-safe
     * under the JVM's class-initialisation rules.
     */
    public static MemberRequests getInstance() {
        return MemberRequests.InstanceHolder.instance;
    }

    private abstract static class InstanceHolder {
        public static final MemberRequests instance = new MemberRequests();
    }

}
