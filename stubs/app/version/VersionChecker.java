// Stand-in for the app's store-backed update check (the app store's update information cannot be
// had on this host): the status task completes at once, and no update is ever required.
package app.version;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class VersionChecker {
    private static boolean forceUpdate;

    private VersionChecker() {
    }

    /** Completes with whether the installed version must be updated before use. */
    public static Task<Boolean> fetchUpdateStatus() {
        forceUpdate = false;
        return Tasks.forResult(forceUpdate);
    }

    public static boolean isForceUpdate() {
        return forceUpdate;
    }
}
