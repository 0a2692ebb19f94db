/*
 * Wraps an HttpRequest description in a Volley request whose URL is the configured URL plus query
 * parameters, and whose headers, body parameters and raw body all come from that description. On a
 * 2xx response, parseNetworkResponse turns the body into a string, usually JSON with the status
 * code added. For GET requests with a positive TTL it can also attach a cache entry with those
 * lifetimes. The resulting string is handed to the listener passed to the constructor.
 */
package app.auth;

import app.data.ConfigManager;
import app.data.JsonData;

import android.util.Base64;

import app.token.HttpRequest;

import app.format.CodecUtils;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import com.android.volley.AuthFailureError;
import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.Request;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.VolleyLog;

import com.android.volley.Response.ErrorListener;
import com.android.volley.toolbox.HttpHeaderParser;

import app.text.StringDecoder;

/**
 * A request for retrieving a String response body, built from an {@link HttpRequest}
 * that supplies the URL, headers and body.
 */
//@formatter:off
public class ApiRequest extends Request {
    /**
     * Both content-type strings are built once when the class loads, and getBodyContentType
     * returns one of them for each request.
     */
    private static final String defaultUserAgent = String.format(StringDecoder.decode("", 72), StringDecoder.decode("", -30));
    private static final String secondaryUserAgent = String.format(StringDecoder.decode("", -76), StringDecoder.decode("", 5));
    /**
     * Every later step reads this object: parsing, body, headers, parameters and content type.
     */
    HttpRequest config;
    /**
     * Kept so parseNetworkResponse can limit caching to a single method code.
     */
    int method;
//@formatter:on

    private Response.Listener<?> listener;
    /**
     * Stays null unless the config supplies a key, in which case getCacheKey uses it instead of
     * Volley's default key.
     */
    private String cacheKey;

    /**
     * Creates a new request with the given method.
     *
     * @param config the description of the request
     * @param errorListener listener for errors, also receiving the String response
     * @param method the request method to use
     * @param timeout the initial timeout of the retry policy
     */
    public ApiRequest(HttpRequest config, ErrorListener errorListener, int method, int timeout) {
        //@formatter:off
        super(method, CodecUtils.buildUrl(config.getUrl(), config.getQueryParams()), errorListener);
        this.config = config;
        this.method = method;
        // The same object serves as error and success listener, and deliverString later casts it
        // to Listener<String>, so callers must pass something that implements both.
        this.listener = (Response.Listener<?>) errorListener;
        // Zero retries with a backoff multiplier of 1 means timeout is the limit for the only
        // attempt.
        this.setRetryPolicy(new DefaultRetryPolicy(timeout, 0, 1f));
        if (config.getCacheKey() != null) {
            this.setCacheKey(config.getCacheKey());
        }
        //@formatter:on
    }

    private void setCacheKey(String cacheKey) {
        this.cacheKey = cacheKey;
    }

    @Override
    public String getCacheKey() {
        // Falls back to Volley's default key when the config gave none.
        return cacheKey != null ? cacheKey : super.getCacheKey();
    }

    /**
     * Data that passes the startsWith test must already be JSON and only gets the status code
     * added; any other data is stored as a string field in a new JsonData built from a decoded
     * seed.
     */
    private String buildUrl(NetworkResponse response, String data) {
        if (data.startsWith("")) {
            return withStatusCode(response, data);
        }
        //@formatter:off
        JsonData postData = new JsonData(StringDecoder.decode("", 391));
        postData.putString(StringDecoder.decode("", 6), data);
        //@formatter:on
        return postData.toString();
    }

    private String withStatusCode(NetworkResponse response, String jsonString) {
        // The input is parsed as JSON here, so a non-JSON body reaching this method depends on how
        // JsonData handles bad text.
        JsonData json = new JsonData(jsonString);
        //@formatter:off
        json.putInt(StringDecoder.decode("", 4), response.statusCode);
        //@formatter:on
        return json.toString();
    }

    private boolean isSuccessStatus(NetworkResponse response) {
        // Integer division keeps only 200 to 299: 204/100 is 2, 299/100 is 2, 300/100 is 3,
        // 199/100 is 1.
        return (response.statusCode / 100) == 2;
    }

    private Cache.Entry buildCacheEntry(NetworkResponse response, long cacheTime, long softCacheTime) {
        long now = System.currentTimeMillis();
        Map<String, String> headers = response.headers;
        // Stays 0 when the response has no date header.
        long serverDate = 0;
        //@formatter:off
        String serverDateStr = headers.get(StringDecoder.decode("", 100));
        //@formatter:on
        if (serverDateStr != null) {
            serverDate = HttpHeaderParser.parseDateAsEpoch(serverDateStr);
        }
        //@formatter:off
        String eTag = headers.get(StringDecoder.decode("", 3));
        // Both lifetimes are given in seconds and stored as absolute milliseconds; with now=1000
        // and softCacheTime=30, softExpire is 31000.
        long softExpire = now + softCacheTime * 1000;
        long ttl = now + cacheTime * 1000;
        Cache.Entry entry = new Cache.Entry();
        //@formatter:on
        entry.data = response.data;
        entry.etag = eTag;
        entry.softTtl = softExpire;
        entry.ttl = ttl;
        entry.serverDate = serverDate;
        // The response's own header map is stored, not a copy made here.
        entry.responseHeaders = headers;

        return entry;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected Response parseNetworkResponse(NetworkResponse response) {
        // Stays null for a non-2xx status, so the listener then receives null.
        String data = null;

        if (isSuccessStatus(response)) {
            // An empty 204 body is replaced by a fixed decoded string, which gives the later steps
            // text to work on.
            if (response.statusCode == 204 && response.data.length == 0) {
                //@formatter:off
                data = StringDecoder.decode("", 5);
                //@formatter:on
            } else {
                // Decodes with the platform default charset.
                data = new String(response.data);
            }
            String methodName = this.config.getMethodName();
            // One method name has its body Base64-encoded without padding and wrapped by buildUrl,
            // a second passes the text through unchanged, and every other name gets the status
            // code merged in as JSON.
            if (methodName.equals(StringDecoder.decode("", 6))) {
                //@formatter:off
                data = buildUrl(response, Base64.encodeToString(data.getBytes(), Base64.NO_PADDING));
            } else if (!methodName.equals(StringDecoder.decode("", 162))) {
                data = withStatusCode(response, data);
                //@formatter:on
            }
        }
        //@formatter:off
        // method 0 is GET
        if (method == 0 && (this.config.getCacheTtl() > 0 || this.config.getSoftTtl() > 0) && data != null && data.contains(StringDecoder.decode("", -13))) {
            // A cache entry is built only for method 0 when at least one TTL is positive, data is
            // non-null and contains the decoded marker; in every other case the last line returns
            // no entry.
            return Response.success(data, buildCacheEntry(response, this.config.getCacheTtl(), this.config.getSoftTtl()));
            //@formatter:on
        }

        return Response.success(data, null);
    }

    protected void deliverString(String response) {
        @SuppressWarnings("unchecked")
        Response.Listener<String> listener = (Response.Listener<String>) this.listener;
        listener.onResponse(response);
    }

    @Override
    protected void deliverResponse(Object response) {
        deliverString((String) response);
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        try {
            Map<String, String> params = getParams();
            if (params != null && params.size() > 0) {
                // Non-empty body parameters take priority and use Volley's default form encoding
                // of getParams.
                return super.getBody();
            } else {
                // Without parameters, the raw body's toString is encoded with the decoded charset
                // name, and a null raw body sends no body.
                return config.getRawBody() == null ? null : config.getRawBody().toString().getBytes(StringDecoder.decode("", 703));
            }
        } catch (UnsupportedEncodingException uee) {
            //@formatter:off
            VolleyLog.e(StringDecoder.decode("", 451), new Object[] {config.getRawBody().toString(), StringDecoder.decode("", 173)});
            //@formatter:on
            return null;
        }
    }

    @Override
    public String getBodyContentType() {
        //@formatter:off
        return this.config.getUrl().contains(ConfigManager.getConfigValue(StringDecoder.decode("", 112))) ? secondaryUserAgent : defaultUserAgent;
        //@formatter:on
    }

    @Override
    public Map<String, String> getHeaders() {
        return config.getHeaders();
    }

    @Override
    protected Map<String, String> getParams() {
        return this.config.getBodyParams();
    }
}
