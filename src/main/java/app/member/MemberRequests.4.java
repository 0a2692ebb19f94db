package app.member;

import app.auth.ApiClient;
import app.auth.SessionEvents;
import app.credentials.CredentialsHolder;
import app.data.ApiError;
import app.data.ConfigManager;
import app.data.DataManager;
import app.data.JsonData;
import app.token.HttpRequest;
import com.quaridor.ccmd.data.tools.AppDataLoader;
import com.quaridor.ccmd.data.tools.TemplateUtils;
import com.pdi.common.CommonInit;
import java.util.HashMap;
import java.util.Map;

// Request builders for retailer catalogs, rewards, opt-in, sign-up, card linking and account registration.
public class MemberRequests {
    public static final Map accountFieldMap = new HashMap<>();
    public static final Map addressFields = new HashMap<>();
    public static final Map accountNumberKey = new HashMap<>();
    /**
     * signUp uses this map to rename form keys to request field names. It is static and mutable,
     * so its entries affect every sign-up.
     */
    public static final Map accountFieldMap2 = new HashMap<>();
    public static final Map billingFields = new HashMap<>();
    public static final Map cachedPaging = new HashMap<>();

    /**
     * Holder idiom: the JVM creates the instance only when this nested class is first touched, and
     * class initialization makes that creation thread-safe.
     */
    private abstract static class InstanceHolder {
        public static final MemberRequests instance = new MemberRequests();
    }

    private ApiError fetchFromUrl(JsonData data) {
        HttpRequest request = new HttpRequest(HttpRequest.HttpMethod.GET);
        String url = data.getStringOrEmpty("url");
        url = TemplateUtils.expandTemplate(url, null);
        request.setUrl(HttpRequest.parseUri(url).toString());
        request.setAuthType("apiAuthType");
        addParams(request, data);
        String responseBody = ApiClient.getInstance().sendRequest(request);
        return new ApiError(responseBody);
    }

    private ApiError updateOptIn(JsonData data) {
        JsonData actionData = data.getObject("actionsData");
        String preferenceId = actionData.getStringOrEmpty("preferenceId");
        boolean optIn = actionData.getBoolean("optInstatus");

        // Form case applies only when no preferenceId was given directly and postParams exist.
        // Both the id and the flag are then evaluated expressions, and they replace optInstatus.
        if (preferenceId.isEmpty() && actionData.getObject("postParams") != null) {
            //form case
            JsonData postParams = actionData.getObject("postParams");
            preferenceId = postParams.getStringOrEmpty("preferenceId");
            preferenceId = CommonInit.Companion.getEvaluator().evaluate(preferenceId);
            String optInValue = actionData.getObject("postParams").getStringOrEmpty("optIn");
            optIn = CommonInit.Companion.getEvaluator().evaluateToBool(optInValue);
        }

        // This stays null when UserData is missing or empty, so callers must handle a null result
        // without a request being sent.
        ApiError response = null;
        JsonData dataObject = DataManager.getInstance().getData("UserData");
        if (dataObject != null && !dataObject.isEmpty()) {
            String accountNumber = dataObject.getStringOrEmpty("accountNumber");

            HttpRequest request = new HttpRequest(HttpRequest.HttpMethod.POST);

            // accountNumber comes from UserData. If it is empty, the path gets an empty segment,
            // e.g. "members//preferences/7".
            request.setUrl(HttpRequest.parseUri("members/" + accountNumber + "/preferences/" + preferenceId).toString());

            JsonData requestData = new JsonData();
            requestData.putBoolean("optin", optIn);

            request.setBody(requestData);

            request.setAuthType("memberAuthType");

            addParams(request, data.getObject("actionsData"));

            String apiResponse = ApiClient.getInstance().sendRequest(request);
            response = new ApiError(apiResponse);
        }

        return response;
    }

    private ApiError signUp(JsonData data, JsonData actionsData) {
        // The renamed copy becomes the body. Later lookups (the phone-type flag,
        // EmailAddressInput) still read the original keys from data.
        JsonData signupFormData = data.renameKeys(accountFieldMap2);

        signupFormData.putString("tcAction", "true");

        if (signupFormData.hasKey("primaryPhone")) {
            // Default is "M". It changes to "O" only when the flag exists and is false; a missing
            // flag keeps "M".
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

        request.putHeader("tags", AppDataLoader.BoundsParser.getTags());

        String responseBody = ApiClient.getInstance().sendRequest(request);
        ApiError response = new ApiError(responseBody);

        if (response.isSuccess()) {
            // A nextStep field takes precedence over tokens. Only "login" stores
            // pending-verification data; other nextStep values store nothing.
            if (response.hasField("nextStep")) {
                if (response.getField("nextStep").equalsIgnoreCase("login")) {
                    DataManager.getInstance().putWithCurrentScope("SignupVerificationPendingData", response);
                }
            } else if (responseBody.contains("memberAccessToken")) {
                // //////////////////////////
                // Save the returned tokens
                // //////////////////////////
                CredentialsHolder.getInstance().saveToken(responseBody);
                DataManager.getInstance().incrementLoggedInLaunchCount();

                String emailAddress = data.getStringOrEmpty("EmailAddressInput");

                // A fresh sign-up session starts with biometrics off. The email from the form is
                // remembered as the last user.
                DataManager.getInstance().putSystemBoolean("biometricAuthenticationEnabled", false);
                DataManager.getInstance().putSystemString("lastLoggedInUser", emailAddress);
                LoginHelper.saveLoginForm(data);
            }

            // Tracked for every success, including the pending-verification and no-token cases.
            Analytics.getInstance().trackEvent("UserSignedUp", null);
        }

        // This is checked separately from isSuccess, so a response that reports neither success
        // nor failure skips both branches.
        if (response.isFailure()) {
            SessionEvents.clearInvalidTokenEvent();
        }

        return response;
    }

    private ApiError getRetailerCatalog(JsonData data) {
        JsonData dataObject = DataManager.getInstance().getData("UserData");
        ApiError response = null;
        if (dataObject != null && !dataObject.isEmpty()) {
            String accountNumber = dataObject.getStringOrEmpty("accountNumber");

            // The participant id comes from config, not from the request data. Catalog and rewards
            // differ only in the trailing "/rewards" path segment.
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

    private ApiError registerMember(JsonData data, JsonData formData) {
        JsonData signupFormData = new JsonData();
        String fieldName;
        // When formData is null, an empty body is still posted.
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

            if (formData.hasKey("PrimaryPhoneMobileTypeImage")) {
                fieldName = "phoneType";
                // The image flag's raw string is sent as phoneType. It is not converted to "M"/"O"
                // as it is in signUp.
                signupFormData.putString(fieldName, formData.getStringOrEmpty("PrimaryPhoneMobileTypeImage"));
            }

            if (formData.hasKey("CategoryInput")) {
                fieldName = "category";
                signupFormData.putString(fieldName, formData.getStringOrEmpty("CategoryInput"));
            }

            // termsAcceptance is always present when formData exists: "true" only if the flag is
            // present and true, otherwise "false".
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

            // The address object is sent only if at least one address field was supplied.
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
        url = TemplateUtils.expandTemplate(url, null);
        request.setUrl(HttpRequest.parseUri(url).toString());
        request.setBody(signupFormData);
        request.setAuthType("memberAuthType");
        // prepare runs before addParams, so parameters added afterwards come after whatever
        // prepare sets up.
        request.prepare();

        addParams(request, data);

        String responseBody = ApiClient.getInstance().sendRequest(request);
        return new ApiError(responseBody);
    }

    private ApiError linkCard(JsonData data) {
        JsonData dataObject = DataManager.getInstance().getData("UserData");
        ApiError response = null;
        // UserData must be present even though none of its fields are used in this request.
        if (dataObject != null && !dataObject.isEmpty()) {
            HttpRequest request = new HttpRequest(HttpRequest.HttpMethod.PUT);

            request.setUrl(HttpRequest.forPath("cardlink").toString());
            request.setAuthType("apiAuthType");

            addParams(request, data);

            String responseBody = ApiClient.getInstance().sendRequest(request);
            response = new ApiError(responseBody);
            if (response.hasField("linkResult")) {
                // A linkResult of "unlinked" counts as success. Any other linkResult marks the
                // response as an error. With no linkResult, the response is returned unchanged.
                if ("unlinked".equalsIgnoreCase(response.getField("linkResult"))) {
                    response.setField("responseCode", "SUCCESS");
                } else {
                    response.setField("error", "ERROR");
                }
            }
        }
        return response;
    }

}
