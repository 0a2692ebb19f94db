/*
 * Sends analytics events to Firebase Analytics through one shared tracker from getInstance, which
 * the nested holder class creates the first time it is requested. init must run with a Context
 * before logEvent has any effect; until then events are dropped without error. trackEvent turns a
 * UI element and an event type into a bundle for logEvent, and the trackedViews set, emptied by
 * clearTrackedViews, limits View events to one per tag.
 */
package app.member;

import android.content.Context;
import android.os.Bundle;

import com.quaridor.ccmd.ui.UiElement;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.HashSet;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class AnalyticsTracker {
    public static final Companion Companion = new Companion(null);
    private FirebaseAnalytics firebaseAnalytics;
    /**
     * Tags whose View event has already been logged; keyed by tag alone, so the same tag under two
     * different parents is reported once.
     */
    private HashSet trackedViews = new HashSet();

    private static final class InstanceHolder {
        public static final InstanceHolder INSTANCE = new InstanceHolder();
        private static final AnalyticsTracker trackerInstance = new AnalyticsTracker();

        private InstanceHolder() {
        }

        public final AnalyticsTracker getInstance() {
            return trackerInstance;
        }
    }

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        private Companion() {
        }

        public final AnalyticsTracker getInstance() {
            return InstanceHolder.INSTANCE.getInstance();
        }
    }

    public static AnalyticsTracker getInstance() {
        return Companion.getInstance();
    }

    public final void init(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        this.firebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    public final void clearTrackedViews() {
        this.trackedViews.clear();
    }

    public final void logEvent(String eventName, Bundle bundle) {
        Intrinsics.checkNotNullParameter(eventName, "eventName");
        Intrinsics.checkNotNullParameter(bundle, "bundle");
        // A null here means init has not run yet, and the event is skipped.
        FirebaseAnalytics firebaseAnalytics = this.firebaseAnalytics;
        if (firebaseAnalytics != null) {
            firebaseAnalytics.logEvent(eventName, bundle);
        }
    }

    public final void trackEvent(String eventType, UiElement element) {
        Intrinsics.checkNotNullParameter(eventType, "eventType");
        Intrinsics.checkNotNullParameter(element, "element");
        String analyticsTag = element.getAnalyticsTag(eventType);
        Intrinsics.checkNotNullExpressionValue(analyticsTag, "getAnalyticsTag(...)");
        // An element with no tag for this event type produces no event.
        if (analyticsTag.length() == 0) {
            return;
        }
        String tag = element.getAnalyticsTag(eventType);
        Intrinsics.checkNotNull(tag);
        if (tag.length() > 0) {
            Bundle bundle = new Bundle();
            // For parent name "Home" and tag "Banner" this stores "Home-Banner".
            bundle.putString("analyticsTag", element.getParent().getName() + "-" + tag);
            bundle.putString("item_name", element.getName());
            // Tap is logged every time; event types other than Tap and View log nothing.
            if (Intrinsics.areEqual(eventType, "Tap")) {
                logEvent("Tap", bundle);
            } else if (Intrinsics.areEqual(eventType, "View")) {
                // Each view is only reported once until the tracked views are cleared
                if (!this.trackedViews.isEmpty() && this.trackedViews.contains(tag)) {
                    return;
                }
                logEvent("View", bundle);
                this.trackedViews.add(tag);
            }
        }
    }
}
