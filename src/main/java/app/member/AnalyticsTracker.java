package app.member;

import android.content.Context;
import android.os.Bundle;

import com.quaridor.ccmd.ui.UiElement;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.HashSet;

import runtime.ConstructorMarker;
import runtime.RuntimeChecks;

public final class AnalyticsTracker {
    public static final Companion companion = new Companion(null);
    private FirebaseAnalytics firebaseAnalytics;
    private HashSet trackedViews = new HashSet();

    /**
     * The holder class is first initialized on the first getInstance call, and JVM class
     * initialization ensures exactly one tracker.
     */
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
        public Companion(ConstructorMarker marker) {
            this();
        }

        private Companion() {
        }

        public final AnalyticsTracker getInstance() {
            return InstanceHolder.INSTANCE.getInstance();
        }
    }

    public final void init(Context context) {
        RuntimeChecks.checkParameterNotNull(context, "context");
        // Until this runs, logEvent drops every event without error.
        this.firebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    public final void clearTrackedViews() {
        this.trackedViews.clear();
    }

    public final void logEvent(String eventName, Bundle bundle) {
        RuntimeChecks.checkParameterNotNull(eventName, "eventName");
        RuntimeChecks.checkParameterNotNull(bundle, "bundle");
        FirebaseAnalytics firebaseAnalytics = this.firebaseAnalytics;
        if (firebaseAnalytics != null) {
            firebaseAnalytics.logEvent(eventName, bundle);
        }
    }

    public final void trackElementEvent(String eventType, UiElement element) {
        RuntimeChecks.checkParameterNotNull(eventType, "eventType");
        RuntimeChecks.checkParameterNotNull(element, "element");
        String analyticsTag = element.getAnalyticsTag(eventType);
        RuntimeChecks.checkExpressionNotNull(analyticsTag, "getAnalyticsTag(...)");
        // Elements with an empty tag for this event type are never logged.
        if (analyticsTag.length() == 0) {
            return;
        }
        String tag = element.getAnalyticsTag(eventType);
        RuntimeChecks.checkNotNull(tag);
        if (tag.length() > 0) {
            Bundle bundle = new Bundle();
            // Sent as parentName-tag, while the view deduplication below uses the bare tag.
            bundle.putString("analyticsTag", element.getParent().getName() + "-" + tag);
            bundle.putString("item_name", element.getName());
            // Only "Tap" and "View" are logged; any other event type is ignored.
            if (RuntimeChecks.areEqual(eventType, "Tap")) {
                logEvent("Tap", bundle);
            } else if (RuntimeChecks.areEqual(eventType, "View")) {
                // Each view is only reported once until the tracked views are cleared
                if (!this.trackedViews.isEmpty() && this.trackedViews.contains(tag)) {
                    return;
                }
                logEvent("View", bundle);
                // Recorded only after logging, so a view counts as seen only once it has been
                // sent.
                this.trackedViews.add(tag);
            }
        }
    }
}
