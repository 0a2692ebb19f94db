// Stand-in for the Salesforce support-cases SDK (not served): a plain stand-in that takes the
// app's case configuration and hands out a UI client, so the app can open its case publisher.
package com.salesforce.android.service.common.utilities.control;

import com.salesforce.android.cases.ui.CaseUIClient;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

/** An operation's outcome: a result or an error, handed to the handlers as they are added. */
public final class Async {
    private final CaseUIClient result;
    private final Throwable error;

    private Async(CaseUIClient result, Throwable error) {
        this.result = result;
        this.error = error;
    }

    public static Async of(CaseUIClient result) {
        return new Async(result, null);
    }

    public static Async failed(Throwable error) {
        return new Async(null, error);
    }

    public Async onResult(Function2<Async, CaseUIClient, Unit> handler) {
        if (error == null) {
            handler.invoke(this, result);
        }
        return this;
    }

    public Async onError(Function2<Async, Throwable, Unit> handler) {
        if (error != null) {
            handler.invoke(this, error);
        }
        return this;
    }

    public Async onComplete(Function1<Async, Unit> handler) {
        handler.invoke(this);
        return this;
    }
}
