// Stand-in for the web view client of a request-inspector web view library
// (RequestInspectorWebViewClient; not served by the registries here). Every request the WebView
// makes is handed to interceptRequest as a WebRequest; a subclass may answer it, and null lets the
// WebView load it itself. Request bodies are not visible to a WebViewClient, so getBody() is "".
package webclient;

import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class WebClientBase extends WebViewClient {
    private final WebView webView;

    public WebClientBase(WebView webView) {
        this.webView = webView;
    }

    @Override
    public final WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        return interceptRequest(view, new WebRequest(request, ""));
    }

    public WebResourceResponse interceptRequest(WebView view, WebRequest request) {
        return null;
    }
}
