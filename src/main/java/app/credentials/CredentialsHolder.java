package app.credentials;

import app.data.DataManager;
import app.data.JsonData;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the tokens of the Web API: the client access token with its refresh token (from
 * "accesstokens") and the member session (memberAccessToken, memberRefreshToken, userId) from
 * login, sign-up and member token replies. Kept in the DataManager under "secure" so that load()
 * restores it on the next start.
 */
public class CredentialsHolder {
    private static final String KEY = "Internal_CredentialsData";

    private String accessToken;
    private long accessTokenExpiry;
    private String refreshToken;
    private String memberRefreshToken;
    private String sessionId;
    private long sessionExpiry;
    private String userId;

    private abstract static class InstanceHolder {
        public static final CredentialsHolder instance = new CredentialsHolder();
    }

    private CredentialsHolder() {
    }

    public static CredentialsHolder getInstance() {
        return InstanceHolder.instance;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getSessionToken() {
        return sessionId;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public String getMemberRefreshToken() {
        return memberRefreshToken;
    }

    public String getUserId() {
        return userId;
    }

    public boolean hasRefreshToken() {
        return !TextUtils.isEmpty(refreshToken);
    }

    /** True while the client access token is set and not expired. */
    public boolean isLoggedIn() {
        return !TextUtils.isEmpty(accessToken) && (accessTokenExpiry == 0 || System.currentTimeMillis() < accessTokenExpiry);
    }

    /** True while the member session token is set and not expired. */
    public boolean isAccessTokenValid() {
        return !TextUtils.isEmpty(sessionId) && (sessionExpiry == 0 || System.currentTimeMillis() < sessionExpiry);
    }

    /**
     * Takes the tokens out of a token, login or sign-up reply.
     * @return true when the reply held a token
     */
    public synchronized boolean saveToken(String response) throws JSONException {
        JSONObject json = new JSONObject(response);
        boolean found = false;
        long now = System.currentTimeMillis();
        if (json.has("access_token")) {
            accessToken = json.getString("access_token");
            accessTokenExpiry = json.has("expires_in") ? now + json.getLong("expires_in") * 1000 : 0;
            found = true;
        }
        if (json.has("refresh_token")) {
            refreshToken = json.getString("refresh_token");
        }
        if (json.has("memberAccessToken")) {
            sessionId = json.getString("memberAccessToken");
            sessionExpiry = json.has("memberAccessTokenExpiresIn") ? now + json.getLong("memberAccessTokenExpiresIn") * 1000 : 0;
            found = true;
        }
        if (json.has("memberRefreshToken")) {
            memberRefreshToken = json.getString("memberRefreshToken");
        }
        if (json.has("userId")) {
            userId = json.getString("userId");
        }
        if (found) {
            persist();
        }
        return found;
    }

    /** saveToken for callers that have no use for a parse error: it counts as no token. */
    public boolean storeToken(String response) {
        try {
            return saveToken(response);
        } catch (JSONException e) {
            return false;
        }
    }

    /** Takes a member token reply; false when it held no member token. */
    public boolean updateToken(String response) {
        return response.contains("memberAccessToken") && storeToken(response);
    }

    private void persist() {
        JsonData data = new JsonData();
        data.putString("accessToken", accessToken);
        data.putLong("accessTokenExpiry", accessTokenExpiry);
        data.putString("refreshToken", refreshToken);
        data.putString("memberRefreshToken", memberRefreshToken);
        data.putString("sessionId", sessionId);
        data.putLong("sessionExpiry", sessionExpiry);
        data.putString("userId", userId);
        DataManager.getInstance().put(KEY, data, "secure");
    }

    /** Restores the tokens saved by an earlier run; none once a logout cleared them. */
    public void load() {
        JsonData data = DataManager.getInstance().getData(KEY);
        if (data == null) {
            data = new JsonData();
        }
        accessToken = data.getStringOrEmpty("accessToken");
        accessTokenExpiry = data.getLong("accessTokenExpiry");
        refreshToken = data.getStringOrEmpty("refreshToken");
        memberRefreshToken = data.getStringOrEmpty("memberRefreshToken");
        sessionId = data.getStringOrEmpty("sessionId");
        sessionExpiry = data.getLong("sessionExpiry");
        userId = data.getStringOrEmpty("userId");
    }
}
