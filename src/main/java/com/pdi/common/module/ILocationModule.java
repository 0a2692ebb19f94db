/*
 * Location services as the modules call them: asking for the permission from a fragment or an
 * activity, reading the grant, precision and device switch, and fetching the current location,
 * which the location module stores instead of returning.
 */
package com.pdi.common.module;

import android.app.Activity;
import android.content.Context;

import androidx.fragment.app.Fragment;

/**
 * Location services of a module: permission requests, permission state and the current location.
 */
public interface ILocationModule {
    void checkAndRequestLocationPermission(Fragment fragment, String locationSettingsTurnedOffMessage, String permissionRequestReason);

    void checkAndRequestLocationPermission(Activity activity, String locationSettingsTurnedOffMessage, String permissionRequestReason);

    boolean checkRequestedLocation(Context context);

    void getCurrentLocation();

    /**
     * The location module answers with its access level as text: "0" none, "1" while in use, "2"
     * always.
     */
    String isLocation(Context context);

    boolean isLocationPrecise(Context context);

    boolean isLocationSettingsEnabled(Context context);

    boolean shouldShowRequestPermissionRationaleDefault(Activity activity);
}
