/*
 * Sends Web API requests through two Volley queues and keeps the credentials they depend on fresh.
 * sendRequest lets prepareRequest pick a set of auth headers by the request's auth type, then
 * blocks on a RequestFuture in executeRequestWithErrorHandling. If the response reports an auth
 * problem, it forces a token or session renewal and retries once; a second failure cancels every
 * request on the main queue, logs to Crashlytics and reports the invalid token. Token calls go
 * through executeRequest on the second, untagged queue, so cancelAll(LOCK) never touches them.
 * CredentialsHolder is the shared credential store, and initialize must run first because both
 * queues stay null until then.
 */
package app.auth;

import app.data.ApiError;
import app.data.DataManager;
import app.data.JsonData;
import app.token.ClientCredentialsRequest;
import app.token.HttpRequest;
import app.token.MemberTokenRequest;
import app.token.RefreshTokenRequest;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.quaridor.ccmd.ui.CcmdActivity;
import com.pdi.common.exception.InvalidActionException;

import java.util.Date;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import com.android.volley.AuthFailureError;
import com.android.volley.RequestQueue;
import com.android.volley.ServerError;

import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.Volley;

import refresh.RefreshGuard;

import app.text.StringDecoder;

import org.json.JSONException;

import app.credentials.CredentialsHolder;

/**
 * Client for Web API requests. Provides methods for requesting various authorization tokens
 * and sending requests to the Web API.
 */
public class ApiClient {

	// Tag of the requests sent through the main queue, used to cancel them.
	private static final Object LOCK;

	static {
		int seed = StringDecoder.seed();
		LOCK = StringDecoder.decode(seed * 3 % seed == 0 ? "" :
				StringDecoder.decode("", 112),
				79);
	}

	private static final String TAG = ApiClient.class.getSimpleName();

    private Context context;
	/**
	 * Both queues are built together from one HTTP stack. cache carries the tagged API calls, and
	 * backupCache carries executeRequest calls, which include every token request here. Adding to
	 * either before initialize throws NullPointerException.
	 */
	private RequestQueue cache, backupCache;
	/**
	 * Time of the last forced retry for auth types outside the immediate-retry case in
	 * sendRequest. It is null until the first such retry and is shared by every caller of the
	 * singleton.
	 */
	private Date lastRefresh;

	/**
	 * Initialize the ApiClient. 
	 * @param context Context to use.
	 */
	public void initialize(Context context) {
		this.context = context;
        OkHttpStack stack;
		try {
            stack =
				new OkHttpStack();
		} catch (Exception ex) {
			stack = new OkHttpStack();
		}		
        this.context = context;
		// Queues are created only on the first call. Later calls replace the stored context but
		// keep the queues built with the first one.
		if (cache == null) {
			cache = Volley.newRequestQueue(context, stack);
			backupCache = Volley.newRequestQueue(context, stack);
		}
	}
	
	/**
	 * Holder idiom: the JVM creates instance once, on the first getInstance call, under its
	 * class-initialization lock.
	 */
	private abstract static class SingletonHolder {
	    public static final ApiClient instance = new ApiClient();
	}
	
	private ApiClient() {
		
	}

	/**
	 * Gets the singleton instance of ApiClient.
	 * @return An instance of ApiClient.
	 */
	public static ApiClient getInstance() {
	    return SingletonHolder.instance;
		
	}

	/**
	 * Sets the access token header and one fixed extra header even when ensureTokenValid fails.
	 * The returned flag only tells prepareRequest whether the request should be sent.
	 */
	private boolean addTokenHeader(HttpRequest req, boolean force) {
		boolean success = ensureTokenValid(force);
		int seed = StringDecoder.seed();
        req.putHeader(StringDecoder.decode(seed * 3 % seed == 0 ? "" :
                StringDecoder.decode("", 80),
                4),
                CredentialsHolder.getInstance().getAccessToken());
        seed = StringDecoder.seed();
        String name = StringDecoder.decode(seed * 4 % seed == 0 ? "" :
                StringDecoder.decode("", 49),
                1363);
        seed = StringDecoder.seed();
        req.putHeader(name,
                StringDecoder.decode(seed * 3 % seed == 0 ? "" :
                        StringDecoder.decode("", 120),
                        4));
		return success;
	}
	
	/**
	 * Like addTokenHeader, but the header value is a fixed prefix followed by the access token,
	 * and the extra header is a different fixed pair.
	 */
	private boolean addPrefixedTokenHeader(HttpRequest req, boolean force) {
		boolean success = ensureTokenValid(force);
		int seed = StringDecoder.seed();
        String name = StringDecoder.decode(seed * 4 % seed == 0 ? "" :
                StringDecoder.decode("", 29),
                1525);
        seed = StringDecoder.seed();
        req.putHeader(name,
                StringDecoder.decode(seed * 3 % seed == 0 ? "" :
                        StringDecoder.decode("", 38),
                        6) + CredentialsHolder.getInstance().getAccessToken());
        seed = StringDecoder.seed();
        name = StringDecoder.decode(seed * 2 % seed == 0 ? "" :
                StringDecoder.decode("", 28),
                18);
        seed = StringDecoder.seed();
        req.putHeader(name,
                StringDecoder.decode(seed * 4 % seed == 0 ? "" :
                        StringDecoder.decode("", 84),
                        6));
		return success;
	}

	private boolean addDefaultHeaders(HttpRequest req, boolean force) {
		// The first term skips the synchronized ensureSession call when the token is still valid
		// and no renewal is forced. ensureSession repeats the same test itself.
		boolean success = (CredentialsHolder.getInstance().isAccessTokenValid() && !force) || ensureSession(force);
		int seed = StringDecoder.seed();
        req.putHeader(StringDecoder.decode(seed * 5 % seed == 0 ? "" :
                StringDecoder.decode("", 18),
                2451),
                CredentialsHolder.getInstance().getSessionId());
        seed = StringDecoder.seed();
        String name = StringDecoder.decode(seed * 2 % seed == 0 ? "" :
                StringDecoder.decode("", 28),
                123);
        seed = StringDecoder.seed();
        req.putHeader(name,
                StringDecoder.decode(seed * 3 % seed == 0 ? "" :
                        StringDecoder.decode("", 67),
                        8));
		return success;
	}

	/**
	 * Queues a LOCK-tagged request on the main queue and blocks the calling thread until the
	 * future completes, with no time limit. On success it returns the raw body. On failure it
	 * returns null, unless the request requires auth and the cause is a ServerError or an
	 * AuthFailureError.
	 */
	private String executeRequestWithErrorHandling(HttpRequest request) {
		JsonData resultHandler = null;
		RequestFuture future = RequestFuture.newFuture();
		ApiRequest req = new ApiRequest(request, future, getMethodCode(request), request.getTimeout());
		req.setTag(LOCK);
		cache.add(req);
		String body = null;
		try {
            body = (String) future.get();
		} catch (InterruptedException | ExecutionException e) {
			// Only auth-required requests have their error bodies turned into JSON. An
			// InterruptedException has no cause here, so it also falls through with body null.
			if (request.isAuthRequired()) {
				if (e.getCause() instanceof ServerError) {
					ServerError se = (ServerError) e.getCause();
					String code = String.valueOf(se.networkResponse.statusCode);
					body = new String(se.networkResponse.data);
					int seed = StringDecoder.seed();
					// A body starting with the fixed prefix is stored whole as a string value in a
					// new JsonData instead of being parsed as JSON.
					if (body.startsWith(StringDecoder.decode(seed * 5 % seed == 0 ? "" :
                            StringDecoder.decode("", 81),
                            4))) {
						resultHandler = new JsonData();
						seed = StringDecoder.seed();
						resultHandler.putString(StringDecoder.decode(seed * 5 % seed == 0 ? "" :
                                StringDecoder.decode("", 54),
                                3),
                                body);
					} else {
						resultHandler = new JsonData(body);
					}
					// An empty JSON result becomes "". Otherwise the HTTP status is added as an
					// int, so a 401 reply is returned as its JSON plus the number 401 under a
					// fixed key.
					if (resultHandler.isEmpty()) {
						body = "";
					} else {
						seed = StringDecoder.seed();
						resultHandler.putInt(StringDecoder.decode(seed * 4 % seed == 0 ? "" :
                                StringDecoder.decode("", 105),
                                143),
                                Integer.parseInt(code));
						body = resultHandler.toString();	
					}
				} 
				// An auth failure yields "", which callers can tell apart from null, the result of
				// every other failure.
				if (e.getCause() instanceof AuthFailureError) {
					body = "";
				}
			}			
		}
		return body;
	}

	/**
	 * Maps to Volley's Request.Method codes (GET 0, POST 1, PUT 2, DELETE 3). Any other method
	 * gives -1, Volley's legacy GET-or-POST code.
	 */
	private int getMethodCode(HttpRequest req) {
		if (req.getMethod() == HttpRequest.HttpMethod.POST) {
			return 1;
		} else if (req.getMethod() == HttpRequest.HttpMethod.GET) {
			return 0;
		} else if (req.getMethod() == HttpRequest.HttpMethod.PUT) {
			return 2;
		} else if (req.getMethod() == HttpRequest.HttpMethod.DELETE) {
			return 3;
		}
		return -1;		
	}
	
	/**
	 * Compares the auth type with four fixed strings in order, using case-sensitive equals. A null
	 * type needs no headers and returns true. An unmatched non-null type returns false, so
	 * sendRequest makes no call and returns null.
	 */
	private boolean prepareRequest(HttpRequest request, boolean force) {
		
		boolean success = false;
		int seed;
		
		if (StringDecoder.decode((seed = StringDecoder.seed()) * 3 % seed == 0 ? "" :
                StringDecoder.decode("", 55),
                6).equals(request.getAuthType())) {
			success = addDefaultHeaders(request, force);
		} else if (StringDecoder.decode((seed = StringDecoder.seed()) * 5 % seed == 0 ? "" :
                StringDecoder.decode("", 101),
                81).equals(request.getAuthType())) {
			success = addTokenHeader(request, force);
		} else if (StringDecoder.decode((seed = StringDecoder.seed()) * 4 % seed == 0 ? "" :
                StringDecoder.decode("", 64),
                -109).equals(request.getAuthType())) {
			success = addPrefixedTokenHeader(request, force);
		} else if (StringDecoder.decode((seed = StringDecoder.seed()) * 3 % seed == 0 ? "" :
                StringDecoder.decode("", 11),
                567).equals(request.getAuthType())) {
			// Thanks to &&, the session headers are only added when the token step succeeded.
			success = addTokenHeader(request, force) && addDefaultHeaders(request, force);
		} else if (request.getAuthType() == null)  {
			return true;
		}
		return success;
	}
	
	/**
	 * Perform a request to the Web API.
	 * @param request A request object.
	 * @return The response from the server or null if the request fails.
	 */
	public String sendRequest(HttpRequest request) {

		String response = null;
		// A failed preparation returns null without any network call.
		if (prepareRequest(request, false)) {
			response = executeRequestWithErrorHandling(request);
			int seed;
			
			// Only a non-null response containing the first marker is examined further. A response
			// that also contains the second marker triggers a forced retry.
			if (response != null && 
                    response.contains(StringDecoder.decode((seed = StringDecoder.seed()) * 4 % seed == 0 ? "" :
                            StringDecoder.decode("", 29),
                            4))) {

				if (response.contains(StringDecoder.decode((seed = StringDecoder.seed()) * 4 % seed == 0 ? "" :
                            StringDecoder.decode("", 16),
                            66))) {

					// This comparison ignores case, unlike the matching in prepareRequest.
					// Requests of this type retry at once, every time.
					if (StringDecoder.decode((seed = StringDecoder.seed()) * 5 % seed == 0 ? "" :
                            StringDecoder.decode("", 18),
                            2793).equalsIgnoreCase(request.getAuthType())) {
						if (prepareRequest(request, true)) {
							response = executeRequestWithErrorHandling(request);					
						}
					} else {	
						// Other auth types are retried at most once a minute.
						boolean allowed = lastRefresh == null || TimeUnit.MILLISECONDS.toMinutes(new Date().getTime() - lastRefresh.getTime()) > 1;
						if (allowed) {
							// The timestamp is set before preparing the retry, so a retry whose
							// preparation fails still uses up the window.
							lastRefresh = new Date();
							if (prepareRequest(request, true)) {
								response = executeRequestWithErrorHandling(request);					
							}
						}							
					}
				}
				// This check runs on the response after any retry, but only for responses that
				// passed the first marker test.
				if (response != null && 
                        response.contains(StringDecoder.decode((seed = StringDecoder.seed()) * 4 % seed == 0 ? "" :
                                StringDecoder.decode("", 48),
                                134)))
                {
					// Cancels every LOCK-tagged request still on the main queue, including calls
					// made by other threads.
					cache.cancelAll(LOCK);
					// The log lines are written before recordException so they travel with that
					// non-fatal report. SessionEvents is told only after the report is recorded.
					com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().log(StringDecoder.decode((seed = StringDecoder.seed()) * 2 % seed == 0 ? "" :
                            StringDecoder.decode("", 112),
                            6) + DataManager.getInstance().getData(StringDecoder.decode((seed = StringDecoder.seed()) * 4 % seed == 0 ? "" :
                            StringDecoder.decode("", 11),
                            13)).getStringOrEmpty(StringDecoder.decode((seed = StringDecoder.seed()) * 2 % seed == 0 ? "" :
                            StringDecoder.decode("", 121),
                            121)));
					com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().log(new StringBuilder().append(StringDecoder.decode((seed = StringDecoder.seed()) * 3 % seed == 0 ? "" :
                            StringDecoder.decode("", 12),
                            243)).append(request).toString());
					com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().log(StringDecoder.decode((seed = StringDecoder.seed()) * 2 % seed == 0 ? "" :
                            StringDecoder.decode("", 67),
                            2) + StringDecoder.decode((seed = StringDecoder.seed()) * 4 % seed == 0 ? "" :
                            StringDecoder.decode("", 125),
                            3) + CredentialsHolder.getInstance().getSessionId());
					com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(new InvalidActionException(StringDecoder.decode((seed = StringDecoder.seed()) * 5 % seed == 0 ? "" :
							StringDecoder.decode("", 110), 32)));
					SessionEvents.reportInvalidAccessToken();
				}
			}
		}
		return response;
	}

	/**
	 * Uses the untagged second queue and turns every exception into a null result, so callers
	 * cannot tell a network error from a rejected request.
	 */
	public String executeRequest(HttpRequest request) {

		RequestFuture future = RequestFuture.newFuture();
		ApiRequest req = new ApiRequest(request, future, getMethodCode(request), request.getTimeout());
		backupCache.add(req);
		String body = null;
		try {
			body = (String) future.get();
		} catch (Exception e) {

		} 
		return body;		
	}
	
	/**
	 * Synchronously executes a refresh token request and stores the result in the CredentialsHolder. 
	 * @return true if the request was successful, otherwise false.
	 */
	synchronized boolean refreshTokenIfStale(boolean force) {
		try {
			if (!CredentialsHolder.getInstance().isLoggedIn() || force) {
                HttpRequest req = new RefreshTokenRequest();
				String resultHandler = executeRequest(req);
				if (!TextUtils.isEmpty(resultHandler)) {
					return CredentialsHolder.getInstance().saveToken(resultHandler);
				}
			} else {
				return true;
			}
		} catch (JSONException e) {

		}
		return false;
	}

	/**
	 * Gets a client-credentials token only when not logged in; when logged in it returns true at
	 * once. So after a forced refresh fails while logged in, ensureTokenValid still reports
	 * success through this method.
	 */
	private synchronized boolean refreshToken() {
		try {
			if (!CredentialsHolder.getInstance().isLoggedIn()) {
                HttpRequest req = new ClientCredentialsRequest();
				String resultHandler = executeRequest(req);
				if (!TextUtils.isEmpty(resultHandler)) {	
					return CredentialsHolder.getInstance().saveToken(resultHandler);
				}
			} else {
				return true;
			}
		} catch (JSONException e) {

		}
		return false;
	}
	
	/**
	 * Without a non-empty member refresh token this always returns false. While RefreshGuard is
	 * active, its stored result is returned instead of making a new request.
	 */
	private synchronized boolean ensureSession(boolean force) {
		if (CredentialsHolder.getInstance().isAccessTokenValid() && !force) {
			return true;
		}
		
		if (!TextUtils.isEmpty(CredentialsHolder.getInstance().getMemberRefreshToken())) {
			
			if (RefreshGuard.isActive()) {
				return Boolean.TRUE.equals(RefreshGuard.getResult());
			}
				
			// The member token request needs a valid access token first, and sends it in a header
			// it sets itself.
			if (ensureTokenValid(false)) {
                HttpRequest req = new MemberTokenRequest(CredentialsHolder.getInstance().getMemberRefreshToken());
                int seed = StringDecoder.seed();
                req.putHeader(StringDecoder.decode(seed * 2 % seed == 0 ? "" :
                        StringDecoder.decode("", 23),
                        1), CredentialsHolder.getInstance().getAccessToken());
				String resultHandler = executeRequest(req);
				if (resultHandler != null) {
					if (CredentialsHolder.getInstance().updateToken(resultHandler)) {
				
						return true;
					} else {
						ApiError error= new ApiError(resultHandler);
						// Logout is posted to the UI thread only for a failure whose code is not
						// empty; a null code also passes, since equalsIgnoreCase(null) is false.
						// The method still returns false either way.
						if (error.isFailure() && !"".equalsIgnoreCase(error.getErrorCode())) {
							final Activity inst = CcmdActivity.instance;
							if (inst != null) {
								inst.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										CcmdActivity.instance.logoutAndNavigate(null);
									}
								});
							}
						}
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * Makes no network call when logged in and not forced. Otherwise it tries the refresh token if
	 * one exists, and falls back to client credentials if that fails or if there is no refresh
	 * token.
	 */
	private boolean ensureTokenValid(boolean force) {
		boolean success = true;
		if (!CredentialsHolder.getInstance().isLoggedIn() || force) {
			if (CredentialsHolder.getInstance().hasRefreshToken()) {
				if (!refreshTokenIfStale(force)) {
					success = refreshToken();
				}
			} else {
				success = refreshToken();
			}
		}
		return success;
	}	
}
