package app.token;

import android.util.Base64;

import app.data.ConfigManager;

import java.io.UnsupportedEncodingException;

/**
 * Requests an access token with the client credentials grant, authenticated with the
 * configured client id and secret.
 */
public class ClientCredentialsRequest extends HttpRequest {
  private static String TOKEN_PATH = "accesstokens";

  public ClientCredentialsRequest() {
    super(HttpMethod.POST);
    setUrl(endpoint(TOKEN_PATH).toString());
    putHeader("Content-Type", "application/x-www-form-urlencoded");
    String encoded = null;
    try {
      // The Basic credentials are the client id and secret joined by a colon, UTF-8 encoded, then
      // Base64 encoded on one line without wraps.
      String s = ConfigManager.getConfigValue("clientID") + ":" + ConfigManager.getConfigValue("secret");
      encoded = Base64.encodeToString(s.getBytes("UTF-8"), Base64.NO_WRAP);
      // If UTF-8 encoding throws, no Authorization header is set.
      putHeader("Authorization", "Basic " + encoded);
    }
    catch (UnsupportedEncodingException e) {
      // shouldn't happen
    }
    // Both form params go with every request, and bizType is fixed to B2C.
    addParam("grant_type", "client_credentials");
    addParam("bizType", "B2C");
  }

  @Override
  public String getAuthType() {
    // just needs basic, no token needed
    return null;
  }
}
