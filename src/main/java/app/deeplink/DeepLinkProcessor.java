package app.deeplink;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import app.data.BranchDeepLink;

/**
 * Deep links that reach CcmdActivity directly rather than through SplashActivity: a push
 * notification's link, and a Branch session that asks to be opened again.
 */
public final class DeepLinkProcessor {
    public static final DeepLinkProcessor INSTANCE = new DeepLinkProcessor();

    private DeepLinkProcessor() {
    }

    /**
     * A push notification carries the app's deep link itself as its data, so it is handed on as
     * it is; DeepLinkHandler reads the target page from its path and the parameters from its
     * query.
     */
    public Uri resolveUri(Uri notificationUri, Context context) {
        return notificationUri;
    }

    /**
     * Reopens the Branch session when the activity's intent is marked for it
     * ("branch_force_new_session"); otherwise does nothing.
     */
    public void attach(Activity activity) {
        BranchDeepLink.resume(activity.getIntent(), activity);
    }
}
