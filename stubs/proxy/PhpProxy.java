// Stand-in for a small request forwarder (proxy.PhpProxy) that the web element uses and that is
// not in the sources: it sends a web view's request again from the app and gives the page back
// base64-encoded, the form WebView.loadData(..., "base64") takes.
package proxy;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class PhpProxy {

    /** Returns the response page base64-encoded, or null when the request fails. */
    public String forwardRequest(String url, String method, String body, Map headers, Map formParams) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method);
            if (headers != null) {
                for (Object key : headers.keySet()) {
                    connection.setRequestProperty(String.valueOf(key), String.valueOf(headers.get(key)));
                }
            }
            String payload = body;
            if ((payload == null || payload.isEmpty()) && formParams != null && !formParams.isEmpty() && !"GET".equalsIgnoreCase(method)) {
                StringBuilder form = new StringBuilder();
                for (Object key : formParams.keySet()) {
                    if (form.length() > 0) {
                        form.append('&');
                    }
                    form.append(URLEncoder.encode(String.valueOf(key), "UTF-8")).append('=')
                            .append(URLEncoder.encode(String.valueOf(formParams.get(key)), "UTF-8"));
                }
                payload = form.toString();
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            }
            if (payload != null && !payload.isEmpty() && !"GET".equalsIgnoreCase(method)) {
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(payload.getBytes(StandardCharsets.UTF_8));
                }
            }
            InputStream in = connection.getResponseCode() >= 400 ? connection.getErrorStream() : connection.getInputStream();
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            if (in != null) {
                try (InputStream stream = in) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = stream.read(buffer)) > 0; ) {
                        page.write(buffer, 0, n);
                    }
                }
            }
            return Base64.encodeToString(page.toByteArray(), Base64.NO_WRAP);
        } catch (IOException e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
