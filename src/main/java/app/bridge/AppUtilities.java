/*
 * Implements the IUtil bridge that shared library code calls to reach the host app. Most methods
 * forward to the static CcmdActivity.instance, the CcmdApplication companion instance,
 * DataManager, SessionState or Firebase Crashlytics. Maps coming in are wrapped as JsonData
 * through JsonMapConverter before they reach the app's classes, and JsonData going out is
 * converted back to maps. Most methods that read CcmdActivity.instance check it for null and then
 * do nothing or return null or false, so they can run before an activity exists. Permission and
 * onboarding modules are found through the static sets in ModuleRegistry.
 */
package app.bridge;

import app.data.ConfigManager;
import app.data.DataManager;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.util.Log;

import com.quaridor.ccmd.application.CcmdApplication;
import com.quaridor.ccmd.ui.ActionDispatcher;
import com.quaridor.ccmd.ui.CcmdActivity;
import com.quaridor.ccmd.ui.SessionState;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.pdi.common.data.DataLoadHelperInterface;
import com.pdi.common.exception.InvalidActionException;
import com.pdi.common.module.IBackgroundLocationModule;
import com.pdi.common.module.IPermissionModule;
import com.pdi.common.util.IUtil;

import app.datepicker.ViewUtils2;
import actions.ApiActionFiles;

import java.util.HashMap;
import java.util.Map;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

import okhttp3.OkHttpClient;
import okhttp3.Request;

public final class AppUtilities implements IUtil {
    @Override
    public void executeAction(Map actionData, Map nextActionData) {
        Intrinsics.checkNotNullParameter(actionData, "actionData");
        // The dispatcher is bound to the current activity, which is not checked and may be null
        // here. The next action is pushed onto the same dispatcher before execute(null) starts it;
        // a null or empty next map adds nothing.
        ActionDispatcher actionDispatcher = new ActionDispatcher(null, JsonMapConverter.toJsonWrapper(actionData), CcmdActivity.instance, null);
        if (nextActionData != null && !nextActionData.isEmpty()) {
            actionDispatcher.pushAction(JsonMapConverter.toJsonWrapper(nextActionData));
        }
        actionDispatcher.execute(null);
    }

    @Override
    public Activity getActivity() {
        return CcmdActivity.instance;
    }

    @Override
    public Context getApplicationContext() {
        Context contextApplicationContext;
        CcmdActivity ccmdActivity = CcmdActivity.instance;
        // Prefers the activity's application context and falls back to the one from the
        // application instance. Null is returned only when no activity context is found and the
        // application instance is also null.
        if (ccmdActivity != null && (contextApplicationContext = ccmdActivity.getApplicationContext()) != null) {
            return contextApplicationContext;
        }
        CcmdApplication.Companion companion = CcmdApplication.Companion;
        Context instance = companion.getInstance();
        if (instance != null) {
            return instance.getApplicationContext();
        }
        return null;
    }

    @Override
    public IBackgroundLocationModule getBackgroundLocationI() {
        // Returns the first permission module that also implements IBackgroundLocationModule.
        // HashSet iteration order is not fixed, so if several modules match, which one is returned
        // is not fixed either.
        for (Object obj : ModuleRegistry.getPermissionModules()) {
            IPermissionModule iPermissionModule = (IPermissionModule) obj;
            if (iPermissionModule instanceof IBackgroundLocationModule) {
                return (IBackgroundLocationModule) iPermissionModule;
            }
        }
        // Logs an error and returns null when no registered module matches, so callers must handle
        // null.
        Log.e("UtilImpl", "getBackgroundLocationI() requested but IBackgroundLocationModule was not implemented by any library");
        return null;
    }

    @Override
    public Map getCurrentConfigData() {
        // toMap turns a null config, or one without a JSON object, into an empty LinkedHashMap, so
        // this never returns null.
        return JsonMapConverter.toMap(ConfigManager.getConfigData());
    }

    @Override
    public Uri getDeeplinkUri() {
        CcmdActivity ccmdActivity = CcmdActivity.instance;
        if (ccmdActivity != null) {
            return ccmdActivity.deepLinkUri;
        }
        return null;
    }

    @Override
    public String getStateAbbreviation(String zipcode) {
        Intrinsics.checkNotNullParameter(zipcode, "zipcode");
        Context instance = CcmdApplication.Companion.getInstance();
        // An empty string is returned when the application, its context or the lookup result is
        // null, so callers never receive null for an unknown zip code.
        if (instance != null) {
            Context applicationContext = instance.getApplicationContext();
            if (applicationContext != null) {
                String strLookup = ApiActionFiles.StateLookup.getStateAbbreviation(applicationContext, zipcode);
                if (strLookup != null) {
                    return strLookup;
                }
            }
        }
        return "";
    }

    @Override
    public String getString(String resourceName) {
        String string;
        Intrinsics.checkNotNullParameter(resourceName, "resourceName");
        CcmdApplication.Companion companion = CcmdApplication.Companion;
        Integer resourceId = null;
        Context instance = companion.getInstance();
        // resourceId stays null when the application or its resources are missing, and that case
        // also ends in the empty string below.
        Resources resources = instance != null ? instance.getResources() : null;
        if (resources != null) {
            Context instance2 = companion.getInstance();
            Intrinsics.checkNotNull(instance2);
            // getIdentifier returns 0 when no string resource has this name, and an empty string
            // is returned in that case.
            resourceId = Integer.valueOf(resources.getIdentifier(resourceName, "string", instance2.getPackageName()));
        }
        if (resourceId != null && resourceId.intValue() != 0) {
            int iIntValue = resourceId.intValue();
            // The application instance is read again here; if it is now null, or getString returns
            // null, the result falls back to an empty string.
            Context instance3 = companion.getInstance();
            string = instance3 != null ? instance3.getString(iIntValue) : null;
            if (string == null) {
                string = "";
            }
        } else {
            string = "";
        }
        Intrinsics.checkNotNullExpressionValue(string, "let(...)");
        return string;
    }

    @Override
    public boolean handleSystemPopup(Map actionData) {
        Intrinsics.checkNotNullParameter(actionData, "actionData");
        CcmdActivity ccmdActivity = CcmdActivity.instance;
        // Without an activity no popup is shown and false is returned; otherwise the result of
        // showSystemPopup is passed through unchanged.
        return ccmdActivity != null ? ccmdActivity.showSystemPopup(JsonMapConverter.toJsonWrapper(actionData)) : false;
    }

    @Override
    public void hideProgressBar() {
        CcmdActivity ccmdActivity = CcmdActivity.instance;
        if (ccmdActivity != null) {
            ccmdActivity.hideLoadingSpinner();
        }
    }

    @Override
    public boolean isDebugging() {
        // Always reports false; nothing here reads a build setting.
        return false;
    }

    @Override
    public boolean isUserLoggedIn() {
        // Login state depends only on whether credentials are set, as ViewUtils2 reports it.
        return ViewUtils2.hasCredentialsSet();
    }

    @Override
    public void loadData(String apiName, Map loadData, DataLoadHelperInterface dataLoadHelper) {
        Intrinsics.checkNotNullParameter(apiName, "apiName");
        Intrinsics.checkNotNullParameter(loadData, "loadData");
        Intrinsics.checkNotNullParameter(dataLoadHelper, "dataLoadHelper");
        // A new DataLoader is created for each call and receives the current activity, which may
        // be null, together with the request map wrapped as JsonData and the caller's helper.
        new DataLoader().load(CcmdActivity.instance, apiName, JsonMapConverter.toJsonWrapper(loadData), dataLoadHelper);
    }

    @Override
    public void logFirebase(String log) {
        Intrinsics.checkNotNullParameter(log, "log");
        // Adds the text to the Crashlytics log, which is attached to later crash reports.
        FirebaseCrashlytics.getInstance().log(log);
    }

    @Override
    public void logout() {
        CcmdActivity ccmdActivity = CcmdActivity.instance;
        if (ccmdActivity != null) {
            ccmdActivity.logoutAndNavigate(null);
        }
    }

    @Override
    public void onExternalOnboarding() {
        // Clears stored data, except the branch data, before each onboarding module clears its own
        // data. Modules are visited in HashSet order, which is not fixed.
        DataManager.getInstance().clearDataExceptBranch();
        for (Object obj : ModuleRegistry.getOnboardingModules()) {
            com.pdi.common.module.Module module = (com.pdi.common.module.Module) obj;
            module.clearDataOnOnboarding();
        }
    }

    @Override
    public void onSuccessOfExternalOnboarding() {
        // Counts one more logged-in launch once external onboarding has succeeded.
        DataManager.getInstance().incrementLoggedInLaunchCount();
    }

    @Override
    public void openAppSettings() {
        // The three settings methods go through the SessionState singleton, so unlike most methods
        // here they do not need CcmdActivity.instance.
        SessionState.getInstance().openAppSettings();
    }

    @Override
    public void openDeviceLocationSettings() {
        SessionState.getInstance().openLocationSettings();
    }

    @Override
    public void openNotificationSettings() {
        SessionState.getInstance().openNotificationSettings();
    }

    @Override
    public void reportFirebaseException(InvalidActionException exception) {
        Intrinsics.checkNotNullParameter(exception, "exception");
        // Records the exception in Crashlytics as a non-fatal event.
        FirebaseCrashlytics.getInstance().recordException(exception);
    }

    @Override
    public void showProgressBar() {
        CcmdActivity ccmdActivity = CcmdActivity.instance;
        if (ccmdActivity != null) {
            ccmdActivity.scheduleRefreshPage();
        }
    }

    @Override
    public Map triggerHttpRequest(String url, HashMap queryParams, Map postParams, HashMap headers, String responseFormat) {
        Intrinsics.checkNotNullParameter(url, "url");
        Intrinsics.checkNotNullParameter(responseFormat, "responseFormat");
        // A new OkHttpClient is built for every request.
        OkHttpClient client = new OkHttpClient();
        // Query parameters are appended to the URL; the request runs asynchronously and an empty map is returned.
        if (queryParams != null) {
            int i = 0;
            for (Object obj : queryParams.entrySet()) {
                int i2 = i + 1;
                // Kotlin index overflow guard: throwIndexOverflow is called if the counter has
                // wrapped past Integer.MAX_VALUE.
                if (i < 0) {
                    CollectionsKt.throwIndexOverflow();
                }
                Map.Entry entry = (Map.Entry) obj;
                // The first entry adds "?" unless the URL already has a query, and other entries
                // add "&"; values are percent-encoded. For example, {a=1, b=2} on "/x" gives
                // "/x?a=1&b=2" in HashMap iteration order.
                url = url + (i == 0 && !url.contains("?") ? "?" : "&") + entry.getKey() + "=" + Uri.encode(String.valueOf(entry.getValue()));
                i = i2;
            }
        }
        // FirebasePerfOkHttpClient.enqueue records the call in Firebase Performance. HttpCallback
        // prints failures and closes responses.
        FirebasePerfOkHttpClient.enqueue(client.newCall(new Request.Builder().url(url).build()), new HttpCallback());
        return new HashMap();
    }
}
