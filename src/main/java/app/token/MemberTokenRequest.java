/*
 * Builds a POST to the member token endpoint for the account number stored under UserData. It
 * sends the given member refresh token in a JSON body and asks for the apiAuthType authorization.
 */
package app.token;

import app.data.DataManager;
import app.data.JsonData;

import java.util.Locale;

/**
 * Requests the member token for the current account, using the member refresh token.
 */
public class MemberTokenRequest extends HttpRequest {
  public MemberTokenRequest(String memberRefreshToken) {
    super(HttpMethod.POST);
    JsonData userData = DataManager.getInstance().getData("UserData");
    String accountNumber = userData.getStringOrEmpty("accountNumber");
    // Locale.US keeps the formatting fixed; account 123 gives members/123/token, and a missing
    // number gives members//token.
    String path = String.format(Locale.US, "members/%1$s/token", accountNumber);
    setUrl(formatEndpoint(path).toString());

    JsonData body = new JsonData();
    body.putString("memberRefreshToken", memberRefreshToken);
    setBody(body);
  }

  @Override
  public String getAuthType() {
    return "apiAuthType";
  }
}
