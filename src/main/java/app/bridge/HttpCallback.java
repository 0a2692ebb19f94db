/*
 * Receives the results of the OkHttp calls that AppUtilities.triggerHttpRequest enqueues and
 * discards them. Failures only print a stack trace, and responses are closed without their body
 * being read.
 */
package app.bridge;

import java.io.IOException;

import kotlin.jvm.internal.Intrinsics;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * Callback for triggerHttpRequest. onResponse checks its arguments and then closes the
 * response.
 */
public final class HttpCallback implements Callback {
    /**
     * Package-private, so only code in app.bridge can create one.
     */
    HttpCallback() {
    }

    @Override
    public void onFailure(Call call, IOException exception) {
        Intrinsics.checkNotNullParameter(call, "call");
        Intrinsics.checkNotNullParameter(exception, "e");
        exception.printStackTrace();
    }

    @Override
    public void onResponse(Call call, Response response) {
        Intrinsics.checkNotNullParameter(call, "call");
        Intrinsics.checkNotNullParameter(response, "response");
        // Closing releases the response's connection resources; the body is never read, so no
        // result reaches the code that started the request.
        response.close();
    }
}
