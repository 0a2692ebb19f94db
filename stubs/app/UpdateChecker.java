// Stand-in for the app's store-backed update prompt (the app store's update flow cannot be had on
// this host): it keeps the launch deep link, lets it be handled at once, and reports no pending
// update; the prompt opens the app's store listing.
package app;

import android.app.Activity;
import android.net.Uri;

import com.quaridor.ccmd.ui.SessionState;

public final class UpdateChecker {
    private UpdateChecker() {
    }

    public static void storeUri(Uri uri) {
    }

    /** With no update flow running, the stored link is handled now, forced update or not. */
    public static boolean shouldHandleUri(Uri uri, boolean forceUpdateRequired) {
        return true;
    }

    public static boolean isUpdateRequired() {
        return false;
    }

    public static void showUpdatePrompt(Activity activity) {
        SessionState.getInstance().rateApp();
    }
}
