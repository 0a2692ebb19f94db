/*
 * Runs Volley requests over OkHttp. Each call builds a new client whose connect, read and write
 * timeouts are the request's current timeout, with certificate pinning applied through
 * CertificatePinningConfig. The request's headers and the extra headers are copied in, and the
 * Volley method code is mapped to an OkHttp method. The call is executed synchronously through
 * Firebase Performance's wrapper. The OkHttp response is then rebuilt as a Volley HttpResponse
 * with the same status, headers and body stream.
 */
package app.auth;

import kotlin.Pair;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import com.android.volley.AuthFailureError;
import com.android.volley.Header;
import com.android.volley.Request;

import com.android.volley.toolbox.HttpResponse;
import com.android.volley.toolbox.BaseHttpStack;

import app.text.StringDecoder;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

/**
 * An {@link BaseHttpStack} based on OkHttp.
 */
public class OkHttpStack extends BaseHttpStack {
    /**
     * Returns null when the request has no body; otherwise the content type comes from
     * getBodyContentType.
     */
    private static RequestBody toRequestBody(final Request request) throws AuthFailureError {
        byte[] bytes = request.getBody();
        if (bytes == null) {
            return null;
        }

        return RequestBody.create(MediaType.parse(request.getBodyContentType()), bytes);
    }

    private static void applyMethod(okhttp3.Request.Builder builder, Request request) throws AuthFailureError {
        // The case values follow Volley's Request.Method constants.
        switch (request.getMethod()) {
            case 1:
                builder.post(toRequestBody(request));
                break;
            case -1:
                byte[] postBody = request.getPostBody();
                // With no post body the builder keeps OkHttp's default method, GET.
                if (postBody != null) {
                    // legacy body, sent with the request's post body content type
                    builder.post(RequestBody.create(
                            MediaType.parse(request.getPostBodyContentType()),
                            postBody));
                }
                break;
            case 0:
                builder.get();
                break;
            case 3:
                builder.delete();
                break;
            case 2:
                builder.put(toRequestBody(request));
                break;
            case 4:
                builder.head();
                break;
            case 5:
                builder.method(StringDecoder.decode("", 144), null);
                break;
            case 6:
                builder.method(StringDecoder.decode("", 5), null);
                break;
            case 7:
                builder.patch(toRequestBody(request));
                break;
            default:
                // Any code not listed fails here instead of sending an unknown method.
                throw new IllegalStateException(StringDecoder.decode("", 5));
        }
    }

    @SuppressWarnings({"deprecation", "RedundantSuppression"})
    @Override
    public HttpResponse executeRequest(Request<?> request, Map<String, String> additionalHeaders)
            throws IOException, AuthFailureError {

        // Built fresh per call, so nothing is reused from earlier calls.
        OkHttpClient.Builder builder = new OkHttpClient.Builder();

        // The timeout comes from the retry policy, so it reflects any backoff applied before this
        // attempt.
        builder.connectTimeout(request.getTimeoutMs(), TimeUnit.MILLISECONDS);
        builder.readTimeout(request.getTimeoutMs(), TimeUnit.MILLISECONDS);
        builder.writeTimeout(request.getTimeoutMs(), TimeUnit.MILLISECONDS);

        // Pinning is applied to the client builder, while the URL, headers and method go into the
        // separate request builder below.
        OkHttpClient.Builder pinnedBuilder = CertificatePinningConfig.Companion.applyPinning(builder);

        okhttp3.Request.Builder okHttpRequestBuilder = new okhttp3.Request.Builder();
        okHttpRequestBuilder.url(request.getUrl());

        Map<String, String> headers = request.getHeaders();
        // Request headers go first, then the extra ones; addHeader appends, so a name present in
        // both maps is sent twice, and a null value throws.
        for (final Object key : headers.keySet()) {
            Object value = headers.get(key);
            Objects.requireNonNull(value);
            okHttpRequestBuilder.addHeader((String) key, (String) value);
        }

        for (final Object key : additionalHeaders.keySet()) {
            Object value = additionalHeaders.get(key);
            Objects.requireNonNull(value);
            okHttpRequestBuilder.addHeader((String) key, (String) value);
        }

        applyMethod(okHttpRequestBuilder, request);

        OkHttpClient client = pinnedBuilder.build();
        okhttp3.Request okHttpRequest = okHttpRequestBuilder.build();
        Call okHttpCall = client.newCall(okHttpRequest);
        // Blocks until the response arrives, with the Firebase wrapper recording the call.
        final okhttp3.Response okHttpResponse = FirebasePerfOkHttpClient.execute(okHttpCall);

        List<Header> responseHeaders = new ArrayList<>();
        // OkHttp's Headers iterates as Kotlin name/value Pairs, and repeated names stay as
        // separate entries.
        for (final Object element : okHttpResponse.headers()) {
            Pair h = (Pair) element;
            responseHeaders.add(new Header((String) h.getFirst(), (String) h.getSecond()));
        }

        ResponseBody body = okHttpResponse.body();
        assert body != null;
        // The body stream is passed on open for Volley to read; contentLength is -1 when unknown
        // and is narrowed to int.
        return new HttpResponse(okHttpResponse.code(), responseHeaders, (int) body.contentLength(),
                body.byteStream());
    }
}
