/*
 * Connects the Branch SDK session on the splash screen to the app's deep-link handling. start and
 * startSession store the splash activity and launch intent in static fields, flag the intent for a
 * forced new session, and initialise Branch with one shared callback. resume re-initialises Branch
 * only when that flag is set. handleDeepLink is the callback: it decides whether the launch URI is
 * a Branch link, stores the referring parameters, and passes the resulting URI to the splash
 * activity. The callback needs startSession to have stored an intent first, or getIntent throws.
 */
package app.data;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;

import app.format.Logger;

import com.quaridor.ccmd.application.CcmdApplication;
import com.quaridor.ccmd.data.tools.AppDataLoader;
import com.quaridor.ccmd.data.tools.TemplateUtils;
import com.quaridor.ccmd.ui.SplashActivity;
import com.quaridor.suteyoil.R;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import org.json.JSONObject;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;

import kotlin.text.StringsKt;

public abstract class BranchDeepLink {

    /**
     * The splash screen waiting for a result. It is cleared after every callback, so a later
     * callback without a new startSession reaches no activity.
     */
    private static SplashActivity currentActivity;

    public static Intent launchIntent;

    public static final BranchCompanion Companion = new BranchCompanion((DefaultConstructorMarker)null);

    /**
     * One listener instance is passed to both init and reInit, so both routes end in
     * handleDeepLink.
     */
    private static final Branch.BranchReferralInitListener callback = (object, error) -> handleDeepLink(object, error);

    public static final Branch.BranchReferralInitListener getCallback() {
        return callback;
    }

    public static final void setCurrentActivity(SplashActivity activity) {
        currentActivity = activity;
    }

    private static final void handleDeepLink(JSONObject object, BranchError error) {
        Uri data = Companion.getIntent().getData();
        // Only launches without a link, with the "open" host or with the app-link host are handled
        boolean isBranchLink = true;
        // For example, data with host "OPEN" is a Branch link. When no activity is set,
        // appLinkHost stays null, so a link that has a host is not treated as one.
        if (data != null && !StringsKt.equals(data.getHost(), "open", true)) {
            String appLinkHost = null;
            Resources resources;
            if (currentActivity != null && (resources = currentActivity.getResources()) != null) {
                appLinkHost = resources.getString(R.string.branch_app_link_host);
            }
            isBranchLink = StringsKt.equals(data.getHost(), appLinkHost, true);
        }

        // Links that are not Branch links skip this block and keep the original intent URI, which
        // is forwarded unchanged.
        if (isBranchLink) {
            if (error == null) {
                CcmdApplication application = CcmdApplication.Companion.getInstance();
                Intrinsics.checkNotNull(application);
                // The application is enabled only on a successful Branch response.
                application.setEnabled(true);
                JsonData branchData = new JsonData(object);
                DataManager.getInstance().put("Internal_BranchReferringParamData", branchData, "persist");
                AppDataLoader.Companion.handleReferringParams(branchData);

                Intrinsics.checkNotNull(object);
                // "$deeplink" replaces the launch URI; a successful response without it clears the
                // URI, so nothing is forwarded.
                if (object.has("$deeplink")) {
                    data = Uri.parse(object.optString("$deeplink"));
                } else {
                    data = null;
                }
            } else {
                Logger.info(Companion.getClass().getName(), "Branch Error : " + error.getMessage());
                // On an error the URI is dropped, but the splash activity still receives an empty
                // params object below.
                data = null;
            }
        }

        // The splash activity always gets an object: {} or {"launchDeepLinkUri": "..."}.
        JsonData params = new JsonData("{}");
        if (data != null) {
            params.putString("launchDeepLinkUri", data.toString());
        }

        if (currentActivity != null) {
            currentActivity.onDeepLinkResolved(params);
        }

        currentActivity = null;
    }

    public static final void start(SplashActivity activity, Intent intent) {
        Companion.startSession(activity, intent);
    }

    public static final void resume(Intent intent, Activity activity) {
        Companion.reinitIfForced(intent, activity);
    }

    public static final class BranchCompanion {
        private BranchCompanion() {
        }

        /**
         * Throws an uninitialized-property exception until setIntent has run.
         */
        public final Intent getIntent() {
            Intent intent = BranchDeepLink.launchIntent;
            if (intent != null) {
                return intent;
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("intent");
                return null;
            }
        }

        public final void initBranch(Application application) {
            Intrinsics.checkNotNullParameter(application, "application");
            Branch.getAutoInstance(application);
        }

        public final void startSession(SplashActivity activity, Intent intent) {
            Intrinsics.checkNotNullParameter(activity, "activity");
            Intrinsics.checkNotNullParameter(intent, "intent");
            this.setActivity(activity);
            this.setIntent(intent);
            // setIntent stored this same intent, so the flag lands on the caller's intent, and
            // reinitIfForced later reads it.
            this.getIntent().putExtra("branch_force_new_session", true);
            Branch.sessionBuilder(activity).withCallback(BranchDeepLink.getCallback()).withData(intent.getData()).init();
        }

        public final void closeSession() {
            // Ends the Branch session identity, such as one set by setAccountNumber, through
            // Branch logout.
            Branch.getInstance().logout();
        }

        public final void reinitIfForced(Intent intent, Activity activity) {
            Intrinsics.checkNotNullParameter(intent, "intent");
            Intrinsics.checkNotNullParameter(activity, "activity");
            // Re-initialises only when the flag is present and true, so an intent without it does
            // not start a new session.
            if (intent.hasExtra("branch_force_new_session") && intent.getBooleanExtra("branch_force_new_session", false)) {
                Branch.sessionBuilder(activity).withCallback(BranchDeepLink.getCallback()).reInit();
            }

        }

        public final void setActivity(SplashActivity activity) {
            setCurrentActivity(activity);
        }

        public final void setAccountNumber(JsonData userData) {
            Intrinsics.checkNotNullParameter(userData, "userData");
            String accountNum = "|~ Local.accountNumber ~|";
            // The account-number placeholder is expanded against userData, and the result becomes
            // the Branch identity.
            String value = TemplateUtils.expandTemplateWith(accountNum, userData);
            Branch.getInstance().setIdentity(value);
        }

        public final void setIntent(Intent intent) {
            Intrinsics.checkNotNullParameter(intent, "<set-?>");
            BranchDeepLink.launchIntent = intent;
        }

        public BranchCompanion(DefaultConstructorMarker constructorMarker) {
            this();
        }
    }
}
