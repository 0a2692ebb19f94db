package app.tracking;

import android.content.Context;

/**
 * Whether the user lets the app track them across apps. Android has no app-tracking permission
 * (the app's tracking-permission popup and prompt actions do nothing on this platform), so
 * tracking counts as allowed.
 */
public final class TrackingConsent {

    private TrackingConsent() {
    }

    public static boolean isTrackingAllowed(Context context) {
        return true;
    }
}
