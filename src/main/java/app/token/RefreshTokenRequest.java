/*
 * Builds a form-encoded POST to the accesstokens endpoint with grant_type refresh_token, carrying
 * the held refresh token as a header rather than as a form parameter.
 */
package app.token;

import app.credentials.CredentialsHolder;

/**
 * Requests a new access token with the refresh token grant.
 */
public class RefreshTokenRequest extends HttpRequest {
  public RefreshTokenRequest() {
    super(HttpMethod.POST);
    setUrl(endpoint("accesstokens").toString());
    putHeader("Content-Type", "application/x-www-form-urlencoded");
    putHeader("refresh_token", CredentialsHolder.getInstance().getRefreshToken());
    addParam("grant_type", "refresh_token");
  }

  @Override
  public String getAuthType() {
    return null;
  }
}
