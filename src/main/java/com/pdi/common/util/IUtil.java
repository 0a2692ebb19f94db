/*
 * Lists what the modules call on the host app. It covers the current activity and application
 * context, action execution, API loads and raw HTTP requests, config and deeplink data, and string
 * resources. It also covers the settings screens, the progress bar, login state with logout and
 * external onboarding, and Firebase logging. Modules depend only on this interface and never on
 * the app's classes.
 */
package com.pdi.common.util;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import com.pdi.common.data.DataLoadHelperInterface;
import com.pdi.common.exception.InvalidActionException;
import com.pdi.common.module.IBackgroundLocationModule;

import java.util.HashMap;
import java.util.Map;

/**
 * What the modules need from the app: its activity and context, actions, API loads, settings
 * screens, progress display and crash reporting.
 */
public interface IUtil {
    void executeAction(Map<String, Object> actionData, Map<String, Object> nextActionData);

    Activity getActivity();

    Context getApplicationContext();

    /**
     * The background location module; as an IPermissionModule it also takes its own permission
     * results.
     */
    IBackgroundLocationModule getBackgroundLocationI();

    Map<String, Object> getCurrentConfigData();

    Uri getDeeplinkUri();

    String getStateAbbreviation(String zipcode);

    String getString(String resourceName);

    boolean handleSystemPopup(Map<String, Object> actionData);

    void hideProgressBar();

    boolean isDebugging();

    boolean isUserLoggedIn();

    /**
     * Loads go through the named API; results come back through the helper and are not returned
     * here.
     */
    void loadData(String apiName, Map<String, Object> loadData, DataLoadHelperInterface dataLoadHelper);

    void logFirebase(String log);

    void logout();

    void onExternalOnboarding();

    void onSuccessOfExternalOnboarding();

    void openAppSettings();

    void openDeviceLocationSettings();

    void openNotificationSettings();

    void reportFirebaseException(InvalidActionException exception);

    void showProgressBar();

    Map<String, Object> triggerHttpRequest(String url, HashMap<String, String> queryParams, Map<String, Object> postParams,
                                           HashMap<String, String> headers, String responseFormat);
}
