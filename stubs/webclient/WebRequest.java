// Stand-in for the request record of a request-inspector web view library (WebViewRequest; the
// library is not served by the registries here). It describes one request the WebView is about
// to make: URL, method, headers, whether it is the main frame, and its form parameters.
package webclient;

import android.net.Uri;
import android.webkit.WebResourceRequest;

import java.util.LinkedHashMap;
import java.util.Map;

public class WebRequest {
    private final String url;
    private final String method;
    private final Map<String, String> headers;
    private final boolean forMainFrame;
    private final String body;
    private final Map<String, String> parameters = new LinkedHashMap<>();

    public WebRequest(WebResourceRequest request, String body) {
        Uri uri = request.getUrl();
        this.url = uri.toString();
        this.method = request.getMethod();
        this.headers = request.getRequestHeaders() != null ? request.getRequestHeaders() : new LinkedHashMap<>();
        this.forMainFrame = request.isForMainFrame();
        this.body = body != null ? body : "";
        for (String name : uri.getQueryParameterNames()) {
            parameters.put(name, uri.getQueryParameter(name));
        }
    }

    public String getUrl() {
        return url;
    }

    public String getMethod() {
        return method;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public boolean isForMainFrame() {
        return forMainFrame;
    }

    public String getBody() {
        return body;
    }

    /** The request's parameters: those of the query string. */
    public Map<String, String> getParameters() {
        return parameters;
    }
}
