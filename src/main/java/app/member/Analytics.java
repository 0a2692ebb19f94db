package app.member;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Locale;

/**
 * App events and screen views sent to Firebase Analytics. Until init runs, events are dropped.
 * Element taps and views go through AnalyticsTracker instead.
 */
public final class Analytics {

    public enum EventType {
        SCREEN_VIEW, CUSTOM_POPUP_VIEW
    }

    private static final Analytics instance = new Analytics();

    private FirebaseAnalytics firebaseAnalytics;

    private Analytics() {
    }

    public static Analytics getInstance() {
        return instance;
    }

    public void init(Context context) {
        firebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    public void trackEvent(String eventName, Bundle params) {
        if (firebaseAnalytics != null) {
            firebaseAnalytics.logEvent(eventName, params);
        }
    }

    public void logEvent(String eventName, Bundle params) {
        trackEvent(eventName, params);
    }

    /**
     * Logs a page or popup as "screen_view" / "custom_popup_view" with the page's analytics tag
     * as screen name. Pages without a tag are not logged.
     */
    public void trackScreen(String analyticsTag, EventType type, String target, Activity activity) {
        if (TextUtils.isEmpty(analyticsTag)) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, analyticsTag);
        bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, activity.getClass().getSimpleName());
        bundle.putString("target", target);
        trackEvent(type.name().toLowerCase(Locale.ROOT), bundle);
    }
}
