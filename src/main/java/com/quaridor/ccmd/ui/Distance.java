/*
 * Hosts a WebView inside a UI element and links it to the app's action and data system. render
 * builds and configures the WebView and must run before onBind, which uses the webView field to
 * load the URL found in the binding or value. SchemeWebViewClient hands app-scheme and Play Store
 * links to the app, and sends main-frame .php requests through the proxy. Those proxied results
 * wait in pendingHtml until onPageFinished loads them. JsBridge turns messages posted by the page
 * into a CALLBACK event, which runs the actions read from callBackActions.
 */
package com.quaridor.ccmd.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.quaridor.suteyoil.R;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.data.ConfigManager;
import app.data.DataManager;
import app.data.JsonData;
import app.datepicker.ActionHelper;
import app.datepicker.ViewUtils2;
import app.location.CoreLocationManager;
import app.member.DeepLinkHandler;
import webclient.WebClientBase;
import webclient.WebRequest;
import proxy.PhpProxy;

public class Distance extends UiElement {

    private WebView webView;
    /**
     * Actions returned for the CALLBACK event; stays null until readActions finds a
     * callBackActions array.
     */
    public List callBackList;
    /**
     * Written by interceptRequest and read, then cleared, by onPageFinished.
     */
    public String pendingHtml = null;

    public Distance(JsonData data, UiElement parent) {
        super(data, parent);
        setup(data);
    }

    private void setup(JsonData data) {
    }

    /**
     * Exposed to page JavaScript under the name Android; the script injected in onPageStarted
     * calls receiveMessage on it.
     */
    public class JsBridge {
        private Context context;
        private UiElement page;

        public JsBridge(Context context, UiElement page) {
            this.context = context;
            this.page = page;
        }

        @JavascriptInterface
        public void receiveMessage(String data) {
            // Strips every double quote, so a stringified "hi" arrives as hi; quotes inside
            // stringified objects are removed as well.
            data = data.replace("\"", "");
            JsonData result = new JsonData();
            result.putString("message", data);
            // Stored under WebCallBackData before dispatching, so the CALLBACK actions can read
            // the message.
            DataManager.getInstance().putWithCurrentScope("WebCallBackData", result);
            ActionHelper.dispatchEvent(page, "CALLBACK", getActivity(), viewHolder.getView());
        }
    }


    /**
     * Web client that hands app-scheme links and Play Store links off to the app,
     * and shows a progress dialog while a page is loading.
     */
    public class SchemeWebViewClient extends WebClientBase {
        private ProgressDialog progressDialog;
        private Context context;
        private String scheme;

        public SchemeWebViewClient(Activity context, WebView webView) {
            super(webView);
            this.context = context;
            // Read once when the client is built; if it is empty, handleUri never intercepts and
            // every link loads in the WebView.
            scheme = ConfigManager.getConfigValue("ccmdScheme");
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Uri uri = Uri.parse(url);
            return handleUri(uri);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUri(request.getUrl());
        }

        private boolean handleUri(Uri uri) {
            // The length check keeps the prefix substring in range for short URIs.
            if (uri != null && !TextUtils.isEmpty(scheme) && uri.toString().length() >= scheme.length()) {
                // Check if it's a Deeplink in the form of xxxxxx://path
                if (TextUtils.substring(uri.toString(), 0, scheme.length()).equals(scheme)) {
                    DeepLinkHandler.getInstance().handleDeepLink(getActivity(), "", uri, null);
                    return true;
                } else if ((uri.getScheme().equalsIgnoreCase("http") || uri.getScheme().equalsIgnoreCase("https")) && uri.getHost().equalsIgnoreCase("play.google.com")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    getActivity().startActivity(intent);
                    return true;
                }
            }
            return false;
        }

        // PHP requests are fetched through the proxy; the result is shown once the page finishes.
        @Override
        public WebResourceResponse interceptRequest(WebView view, WebRequest request) {
            // Only main-frame .php requests are proxied. An empty HTML page is returned at once so
            // the page finishes, and onPageFinished then shows the proxy's result.
            if (request.getUrl().endsWith(".php") && request.isForMainFrame()) {
                PhpProxy proxy = new PhpProxy();
                String url = request.getUrl();
                String method = request.getMethod();
                String body = request.getBody().toString();
                Map headers = request.getHeaders();
                Map requestHeaders = request.getParameters();
                pendingHtml = proxy.forwardRequest(url, method, body, headers, requestHeaders);
                return new WebResourceResponse("text/html", "UTF-8", new ByteArrayInputStream("".getBytes()));
            }
            else {
                return super.interceptRequest(view, request);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            Dialog dialog = progressDialog;
            if (dialog != null && dialog.isShowing()) {
                // Nulled after dismissing so the next onPageStarted can show a fresh dialog.
                progressDialog.dismiss();
                progressDialog = null;
            }
            if (pendingHtml != null) {
                // The encoding argument is base64, so the stored result is decoded as base64
                // before display.
                webView.loadData(pendingHtml, "text/html", "base64");
                // Cleared so that when the loaded data itself finishes, it is not loaded again.
                pendingHtml = null;
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

            if (!((Activity) context).isFinishing()) {
                // Runs on every page start, adding a listener that forwards window.parent message
                // events to Android.receiveMessage as JSON text.
                view.loadUrl("javascript:(function() {window.parent.addEventListener ('message', function(event) { Android.receiveMessage(JSON.stringify(event.data));});})()");
                Dialog dialog = progressDialog;
                // Shows at most one dialog at a time, and only while the activity is not
                // finishing.
                if (dialog == null || !dialog.isShowing()) {
                    progressDialog = ProgressDialog.show(context, "", context.getResources().getString(R.string.web_element_loading));        }
            }
        }

    }

    @Override
    public View render(CcmdActivity activity, JsonData data) {
        setActivity(activity);

        // Stored in the field because onBind and the web client both load content into it later.
        webView = new WebView(activity);
        viewHolder = new TouchHandler(webView, this);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.getSettings().setDatabaseEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setGeolocationEnabled(true);

        webView.setWebViewClient(new SchemeWebViewClient(activity, webView));
        webView.setWebChromeClient(new GeolocationChromeClient(activity));

        // The geolocation database is kept in the app's private files directory.
        File appCacheDir = activity.getFilesDir();
        webView.getSettings().setGeolocationDatabasePath(appCacheDir.getPath());

        webView.loadUrl("javascript:document.getElementsByName('viewport')[0].setAttribute('content', 'width=device-width');");

        // Add a Javascript to listen for callbacks in the frame
        JsBridge jsBridge = new JsBridge(activity, this);
        // The name Android must match the object used by the script injected in onPageStarted.
        webView.addJavascriptInterface(jsBridge, "Android");

        // Handle key events
        webView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int key, KeyEvent event) {
                // Back steps through the WebView history while it can; otherwise returning false
                // leaves the key to the activity.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    WebView webView = (WebView) v;
                    if (key == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
                        webView.goBack();
                        return true;
                    }
                }

                return false;
            }
        });
        // Runs only after the WebView is fully configured.
        runActions(data);

        return viewHolder.getView();
    }

    @Override
    public void onBind() {
        // A non-empty binding takes priority over value.
        String urlStr = TextUtils.isEmpty(getBinding()) ? "" : getBinding();
        if (!TextUtils.isEmpty(urlStr)) {
            try {
                // Used only as a check: if the binding parses as a URL it is used directly.
                // Otherwise it is read as a data path, indexed using the analytics tag, and the
                // URL is looked up there.
                new URL(urlStr);
                urlStr = getBinding();
            } catch (MalformedURLException e) {
                // Not a URL: treat the binding as a data path and look the URL up
                String path = ViewUtils2.replaceIndexedPath(getAnalyticsTag(), getBinding());
                urlStr = DataManager.getInstance().getValue(path);
            }
        } else if (!TextUtils.isEmpty(value)) {
            // value is used only when there is no binding.
            urlStr = value;
        }

        if (!TextUtils.isEmpty(urlStr)) { // Url found
            try {
                if (urlStr.startsWith("http://")) {	// Plain http is opened outside the app.
                    Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlStr));
                    getActivity().handleBack(null);
                    getActivity().startActivity(myIntent);
                } else {	// Load url in the webview
                    URL url = new URL(urlStr);
                    // Load the contents of the webview
                    webView.loadUrl(url.toString());
                }
            } catch (MalformedURLException e) {
                // A string that is not a URL is treated as base64 page content and shown directly.
                webView.loadData(urlStr, "text/html", "base64");
            }
        }
    }

    @Override
    protected void readActions(JsonData data) {
        super.readActions(data);
        // The old list is cleared even when the new data has no callBackActions array, so CALLBACK
        // then finds an empty list.
        if (callBackList != null)
            callBackList.clear();
        if (data.hasKey("callBackActions"))
            if (data.isArray("callBackActions"))
                callBackList = data.getDataList("callBackActions");
    }

    @Override
    public List getActionList(String eventTag) {
        // Matching is case-insensitive, so callback and CALLBACK both return callBackList.
        switch (eventTag.toUpperCase()) {
            case "CALLBACK":
                return callBackList;
            default:
                return super.getActionList(eventTag);
        }
    }

    public class GeolocationChromeClient extends WebChromeClient {
        private CcmdActivity activity;
        public GeolocationChromeClient(CcmdActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // Passes the page origin and callback, together with the activity, to
            // CoreLocationManager, which decides the geolocation permission.
            CoreLocationManager.onShowGeolocationPermissionsPrompt(activity, origin, callback);

        }
    }
}
