package app.member;

import app.auth.ApiClient;
import app.data.ApiError;
import app.data.DataManager;
import app.data.JsonData;
import app.token.HttpRequest;

import android.content.Context;

import com.quaridor.ccmd.application.CcmdApplication;
import com.quaridor.ccmd.data.tools.BoundsParser;
import com.quaridor.ccmd.data.tools.TemplateUtils;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds http query logic for member tasks
 */

public class MemberRequests {

    private static final String TAG = MemberRequests.class.getSimpleName();
    private Context context;

    /**
     * The holder class is initialised only on first access, and the JVM runs that once, so one
     * instance is created lazily without locking.
     */
    private abstract static class InstanceHolder {
        public static final MemberRequests instance = new MemberRequests();
    }

    /**
     * These maps are static and shared by every caller. They serve as key-rename tables for
     * renameKeys.
     */
    public static final Map accountFieldMap = new HashMap<>();
    public static final Map accountNumberKey = new HashMap<>();
    public static final Map accountFieldMap2 = new HashMap<>();
    public static final Map billingFields = new HashMap<>();
    public static final Map cachedPaging = new HashMap<>();

    /**
     * Changes the member's password
     * Sends data to members/password endpoint
     */
    public ApiError changePassword(JsonData formData, JsonData params) {
        ApiError response; //final return item
        //Rename keys
        JsonData renamedData = formData.renameKeys(cachedPaging);

        //Need to pull userId from DataManager (see UserId="ChangePasswordUserIdData.userId")
        JsonData userIdData = DataManager.getInstance().getData("ChangePasswordUserIdData");

        HttpRequest request = new HttpRequest(HttpRequest.HttpMethod.PUT);
        request.setUrl(HttpRequest.buildUrl("members/password").toString());
        request.setAuthType("apiAuthType");
        // With no cached security-code data, the body goes out without a userId.
        if (userIdData != null && !userIdData.isEmpty()) {
            renamedData.putString("userId", userIdData.getStringOrEmpty("userId"));
        }
        request.setBody(renamedData);
        addParams(request, params);
        //Adding "tags" header
        request.putHeader("tags", BoundsParser.instance.getTags());
        String rawResponse = ApiClient.getInstance().sendRequest(request);

        response = new ApiError(rawResponse);

        //A success indicates a passwordChange so also update the password that's saved in Data Manager if present
        if (response.isSuccess() && DataManager.getInstance().getData("Internal_Login_FormData") != null) {

            // The raw NewPasswordInput value is used, not the renamed one, so the saved login
            // matches what the member typed. This is skipped when no login form data is stored.
            DataManager.getInstance().getData("Internal_Login_FormData").putString("PasswordInput", formData.getStringOrEmpty("NewPasswordInput"));
        }
        response.isSuccess();
        return response;
    }

    /**
     * Sends a new email/text with a new security code
     */
    public ApiError sendSecurityCode(JsonData formData, String accountNumUsed, JsonData params) {
        formData = formData.renameKeys(accountFieldMap);
        // Any value other than "sms", in any case, selects email. accountNumUsed must not be null.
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
            // The renamed form data is cached here so that changePassword can read a "userId" from
            // it. This call must succeed before changePassword for that id to be sent.
            DataManager.getInstance().put("ChangePasswordUserIdData", formData, "persist");
        }
        return response;
    }

    /**
     * Validates member's phone number
     */
    public ApiError validatePhone(JsonData formData, JsonData params) {
        ApiError response = null;

        HttpRequest request = new HttpRequest(HttpRequest.HttpMethod.GET);
        request.setAuthType("apiAuthType");
        JsonData mappedData = new JsonData();
        mappedData.putData("formData", formData);
        // The form data is nested under "formData" so the template can reach it as Local.formData.
        // The expanded path carries user input, so it goes through buildEncodedUrl.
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
        ApiError response = null;
        DataManager dm = DataManager.getInstance();
        JsonData storedMemberData = dm.getData("UserData");
        // Returns null without sending anything, so callers must handle a null result.
        if (storedMemberData == null || storedMemberData.isEmpty()) {
            //Can't update without a stored version of the members data
            return response;
        }

        JsonData jsonData = new JsonData();
        jsonData = mapProfileFields(formData, jsonData, storedMemberData);

        HttpRequest request = new HttpRequest(HttpRequest.HttpMethod.PUT);
        String path = "members/|~UserData.accountNumber~|";
        // The account number is taken from params by the template, not from storedMemberData.
        path = TemplateUtils.expandTemplateWith(path, params);
        request.setUrl(HttpRequest.buildUrl(path).toString());
        request.setAuthType("memberAuthType");
        request.setBody(jsonData);
        addParams(request, params);

        String rawResponse = ApiClient.getInstance().sendRequest(request);

        response = new ApiError(rawResponse);
        JsonData data;
        if (response.isSuccess() && formData.has("EmailAddressTextInput")) {
            //Update the saved login email address too
            if (DataManager.getInstance().getData("Internal_Login_FormData") != null) {
                data = DataManager.getInstance().getData("Internal_Login_FormData");
                data.putString("EmailAddressInput", formData.getStringOrEmpty("EmailAddressTextInput"));
                // The changed login data is written back under "secure", and lastLoggedInUser is
                // updated to match. Both are skipped when no login form data is stored.
                DataManager.getInstance().put("Internal_Login_FormData", data, "secure");

                DataManager.getInstance().putSystemString("lastLoggedInUser", formData.getStringOrEmpty("EmailAddressTextInput"));
            }

        }
        return response;
    }

    public ApiError verifyMember(JsonData formData, JsonData params) {
        ApiError response = null;
        ///members/{accountNumber}/verify

        JsonData jsonData = params.getObject("postParams");
        JsonData storedMemberData = DataManager.getInstance().getData("UserData");
        // This writes into the caller's postParams object, and it runs even when the method then
        // returns null.
        mapPersonalInfo(formData, jsonData);
        if (storedMemberData == null || storedMemberData.isEmpty()) {
            //Can't update without a stored version of the members data
            return response;
        }
        // An empty accountNumber produces the path "members//verify".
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
        ApiError response = null;

        HttpRequest request = new HttpRequest(HttpRequest.HttpMethod.GET);
        request.setAuthType("apiAuthType");
        JsonData mappedData = new JsonData();
        mappedData.putData("formData", formData);
        // The email is inserted into the path the same way as the phone number in validatePhone.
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
        ApiError response = null;
        HttpRequest request = new HttpRequest(HttpRequest.HttpMethod.GET);

        // This changes the caller's params, which then also go to addParams with "formData"
        // inside.
        params.putData("formData", formData);
        String url = TemplateUtils.expandTemplateWith("promocodevalidation/programid/NA/promotionCode/|~ Local.formData.RewardCodeInput ~|", params);
        request.setUrl(HttpRequest.buildEncodedUrl(url).toString());
        request.setAuthType("apiAuthType");
        addParams(request, params);
        String rawResponse = ApiClient.getInstance().sendRequest(request);
        response = new ApiError(rawResponse);
        // SUCCESS is added only when ValidCode is present and true. A false or missing ValidCode
        // leaves the response unchanged.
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
        ApiError response = null;

        HttpRequest request = new HttpRequest(HttpRequest.HttpMethod.GET);
        request.setAuthType("apiAuthType");
        request.setUrl(HttpRequest.buildUrl("settings").toString());
        // When params is null a new object is used. Otherwise the caller's params gain
        // versionNumber and deviceOS.
        if (params == null) params = new JsonData();
        params.putString("versionNumber", CcmdApplication.getVersionName(context));
        params.putString("deviceOS", "Android");
        addParams(request, params);

        String rawResponse = ApiClient.getInstance().sendRequest(request);
        response = new ApiError(rawResponse);
        return response;
    }

    public ApiError postUrl2(JsonData params) {
        HttpRequest request = new HttpRequest(HttpRequest.HttpMethod.POST);
        String url = params.getStringOrEmpty("url");
        // The url comes from params and is expanded with no data. A missing "url" gives an empty
        // string.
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
