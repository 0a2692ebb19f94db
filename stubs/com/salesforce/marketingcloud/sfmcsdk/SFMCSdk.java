// Stand-in for the Salesforce Marketing Cloud push SDK (not served): a plain stand-in that lets
// the app configure it and set its registration; nothing is sent anywhere.
package com.salesforce.marketingcloud.sfmcsdk;

import android.content.Context;

import com.salesforce.marketingcloud.MarketingCloudSdk;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class SFMCSdk {
    private static SFMCSdk instance;
    private static final List<Function1<SFMCSdk, Unit>> waiting = new ArrayList<>();
    private final MarketingCloudSdk push;

    private SFMCSdk(MarketingCloudSdk push) {
        this.push = push;
    }

    /** Sets the SDK up with the modules' configuration and reports the outcome to the listener. */
    public static void configure(Context context, SFMCSdkModuleConfig config, Function1<InitializationStatus, Unit> listener) {
        List<Function1<SFMCSdk, Unit>> pending;
        synchronized (SFMCSdk.class) {
            instance = new SFMCSdk(new MarketingCloudSdk(config.pushModuleConfig));
            pending = new ArrayList<>(waiting);
            waiting.clear();
        }
        listener.invoke(new InitializationStatus(InitializationStatus.SUCCESS));
        for (Function1<SFMCSdk, Unit> request : pending) {
            request.invoke(instance);
        }
    }

    /** Hands the SDK to the request now, or once configure has run. */
    public static void requestSdk(Function1<SFMCSdk, Unit> request) {
        SFMCSdk sdk;
        synchronized (SFMCSdk.class) {
            sdk = instance;
            if (sdk == null) {
                waiting.add(request);
                return;
            }
        }
        request.invoke(sdk);
    }

    /** Hands the push module to the request. */
    public void mp(Function1<PushModuleInterface, Unit> request) {
        request.invoke(push);
    }
}
