package app.token;

import app.data.ConfigManager;
import app.data.JsonData;

import android.net.Uri;

import com.pdi.common.network.BaseHttpRequest;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Description of one request to the Web API: method, URL, query and form params, body, headers,
 * auth type, timeout and cache settings. ApiClient sends it through Volley. The base URLs come
 * from the selected configuration ("apiBaseUrl" for the API, "contentSyncUrl" for the content
 * service).
 */
public class HttpRequest extends BaseHttpRequest {

    public enum HttpMethod {
        GET, POST, PUT, DELETE
    }

    private static final int DEFAULT_TIMEOUT_MS = 30000;

    private final HttpMethod method;
    private String url;
    private String authType;
    private final Map<String, String> queryParams = new LinkedHashMap<>();
    // addParam: in the URL for GET and DELETE or when a body is set, else the form body.
    private final Map<String, String> params = new LinkedHashMap<>();
    private Object body;
    private boolean httpErrors;
    private String responseFormat = "json";
    private int timeout = DEFAULT_TIMEOUT_MS;
    private String cacheKey;
    private long cacheTtl;
    private long softTtl;

    public HttpRequest(HttpMethod method) {
        this.method = method;
    }

    public HttpMethod getMethod() {
        return method;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getAuthType() {
        return authType;
    }

    public void setAuthType(String authType) {
        this.authType = authType;
    }

    public void addQueryParam(String key, String value) {
        queryParams.put(key, value);
    }

    public void addParam(String key, String value) {
        params.put(key, value);
    }

    private boolean paramsInBody() {
        return body == null && (method == HttpMethod.POST || method == HttpMethod.PUT);
    }

    /** The params that go into the URL's query string. */
    public Map<String, String> getQueryParams() {
        Map<String, String> all = new LinkedHashMap<>(queryParams);
        if (!paramsInBody()) {
            all.putAll(params);
        }
        return all;
    }

    /** The params sent form-encoded as the body (only when no body object is set). */
    public Map<String, String> getBodyParams() {
        return paramsInBody() ? params : new LinkedHashMap<>();
    }

    public JsonData getBody() {
        return body instanceof JsonData ? (JsonData) body : null;
    }

    public Object getRawBody() {
        return body;
    }

    public void setBody(JsonData body) {
        this.body = body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    /** The body object, created empty when none is set yet. */
    public JsonData getParams() {
        if (body == null) {
            body = new JsonData();
        }
        return getBody();
    }

    public void setParams(JsonData params) {
        setBody(params);
    }

    public JsonData getPostParams() {
        return getParams();
    }

    public void setPostParams(JsonData postParams) {
        setBody(postParams);
    }

    /** Sends the body as JSON. */
    public void useJsonBody() {
        putHeader("Content-Type", "application/json");
    }

    public void finish() {
        useJsonBody();
    }

    public void prepare() {
        useJsonBody();
    }

    /** HTTP error replies come back as JSON with their httpCode instead of as no response. */
    public void enableHttpErrors() {
        httpErrors = true;
    }

    public boolean isAuthRequired() {
        return httpErrors;
    }

    public void setResponseFormat(String format) {
        responseFormat = format;
    }

    public void setTag(String format) {
        setResponseFormat(format);
    }

    public String getMethodName() {
        return responseFormat;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public String getCacheKey() {
        return cacheKey;
    }

    public long getCacheTtl() {
        return cacheTtl;
    }

    public long getSoftTtl() {
        return softTtl;
    }

    public String describe() {
        return method + " " + url + " query=" + getQueryParams() + " headers=" + getHeaders()
                + " authType=" + authType + " body=" + (body != null ? body : getBodyParams());
    }

    @Override
    public String toString() {
        return describe();
    }

    // URL builders: the configured API base URL followed by the path.

    public static String buildUrl(String path) {
        return ConfigManager.getConfigValue("apiBaseUrl") + path;
    }

    /** For paths that carry user input: each path segment is URL-encoded. */
    public static String buildEncodedUrl(String path) {
        return buildUrl(Uri.encode(path, "/"));
    }

    public static String getContentSyncUrl() {
        return ConfigManager.getConfigValue("contentSyncUrl");
    }

    public static String createUrl(String path) {
        return buildUrl(path);
    }

    public static String createUri(String path) {
        return buildUrl(path);
    }

    public static String urlOf(String path) {
        return buildUrl(path);
    }

    public static String pathOf(String path) {
        return buildUrl(path);
    }

    public static String forPath(String path) {
        return buildUrl(path);
    }

    public static String forQuery(String path) {
        return buildUrl(path);
    }

    public static String parseUri(String path) {
        return buildUrl(path);
    }

    public static String buildApiUrl(String path) {
        return buildUrl(path);
    }

    public static String buildCardUrl(String path) {
        return buildUrl(path);
    }

    public static String buildRetailerUrl(String path) {
        return buildUrl(path);
    }

    public static String buildAccountUrl(String path) {
        return buildUrl(path);
    }

    public static String buildMemberUrl(String path) {
        return buildUrl(path);
    }

    public static String endpoint(String path) {
        return buildUrl(path);
    }

    public static String formatEndpoint(String path) {
        return buildUrl(path);
    }
}
