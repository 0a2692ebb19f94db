/*
 * Computes location permission state from system grants and builds the permission request.
 * Foreground access is coarse or fine; background access only counts as a separate grant from
 * Android Q on. The level (0, 1, 2) and the boolean checks all derive from the same grant tests.
 * Every request uses one request code, which the location module matches to claim the result.
 */
package com.pdi.permissionlocation.permission

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

/**
 * Location permission state and requests. "Always" means background access, "precise" fine
 * location; without them, while-in-use approximate access is meant.
 */
object LocationPermissionManager {
    /**
     * The location module's isThisPermissionResult matches results by this value.
     */
    const val LOCATION_PERMISSION_REQUEST_CODE = 7001

    private fun granted(context: Context, permission: String): Boolean =
        ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED

    /**
     * Below Q there is no separate background permission, so any foreground grant already gives
     * background access.
     */
    private fun isBackgroundGranted(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
            granted(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION)

    /** Device location services are on. */
    @JvmStatic
    fun isLocationSettingsEnabled(context: Context): Boolean {
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager? ?: return false
        // Before Android P the device switch is read from the GPS and network providers instead.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) manager.isLocationEnabled else isLocationProviderEnabled(context)
    }

    /** The GPS or the network provider is on. */
    @JvmStatic
    fun isLocationProviderEnabled(context: Context): Boolean {
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager? ?: return false
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
            manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
    }

    @JvmStatic
    fun requestLocationPermissions(activity: Activity, always: Boolean, precise: Boolean) {
        // Coarse is always asked for; fine is added only when precise is set.
        val permissions = mutableListOf(Manifest.permission.ACCESS_COARSE_LOCATION)
        if (precise) permissions.add(Manifest.permission.ACCESS_FINE_LOCATION)
        // On Q background joins the same request. On R and later it is asked alone once foreground
        // is granted; otherwise only foreground is requested first. Example: API 30, coarse
        // granted, always and not precise gives just ACCESS_BACKGROUND_LOCATION.
        if (always && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                permissions.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
            } else if (checkLocationPermissions(activity, false, precise)) {
                // Background access is asked for on its own once foreground access is granted.
                permissions.clear()
                permissions.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
            }
        }
        ActivityCompat.requestPermissions(activity, permissions.toTypedArray(), LOCATION_PERMISSION_REQUEST_CODE)
    }

    /** The default request (while-in-use, approximate) is granted. */
    @JvmStatic
    fun checkDefaultLocation(context: Context): Boolean = checkLocationPermissions(context, false, false)

    @JvmStatic
    fun checkLocationPermissions(context: Context, always: Boolean, precise: Boolean): Boolean {
        // Precise requires fine; otherwise coarse or fine suffices.
        val foreground = if (precise) isLocationPrecise(context) else isAnyLocationGranted(context)
        return foreground && (!always || isBackgroundGranted(context))
    }

    @JvmStatic
    fun isLocationPrecise(context: Context): Boolean =
        granted(context, Manifest.permission.ACCESS_FINE_LOCATION)

    /** 0 = no access, 1 = foreground (while in use), 2 = background (always). */
    @JvmStatic
    fun location(context: Context): Int = when {
        // The foreground test comes first, so without any grant the level is 0 even below Q.
        !isAnyLocationGranted(context) -> 0
        isBackgroundGranted(context) -> 2
        else -> 1
    }

    @JvmStatic
    fun isAnyLocationGranted(context: Context): Boolean =
        granted(context, Manifest.permission.ACCESS_COARSE_LOCATION) ||
            granted(context, Manifest.permission.ACCESS_FINE_LOCATION)
}
