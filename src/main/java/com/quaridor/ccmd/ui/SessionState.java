/*
 * Turns UI requests into Android intents (opening a link, sharing text, the store listing, map
 * navigation, settings screens, dialling, a feedback mail) and reports how ready biometric login
 * is. One shared instance is reached through getInstance, and setActivity must give it the
 * activity before the intent methods run, since they start every intent from that field. Several
 * methods return false when the field is null, while others, such as openLocationSettings, use it
 * directly. getPackageBaseName instead reads the static CcmdActivity.instance, so it does not
 * depend on setActivity.
 */
package com.quaridor.ccmd.ui;

import android.Manifest;
import android.app.KeyguardManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import app.data.DataManager;
import app.data.JsonData;
import com.quaridor.ccmd.data.tools.TemplateUtils;
import com.quaridor.suteyoil.R;

import java.util.Date;

public class SessionState {
    private CcmdActivity activity;

    /**
     * A labelRes of 0 means the manifest label is not a string resource, so the plain text in
     * nonLocalizedLabel is used instead of a localized lookup.
     */
    public static String getAppLabel(Context context) {
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        int stringId = applicationInfo.labelRes;
        return stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : context.getString(stringId);
    }

    /**
     * Returns one of four fixed status strings; each check returns the first failing condition, so
     * a later check is reached only if every earlier one passed.
     */
    public String getBiometricAuthenticationStatus() {
        String status;
        String biometricAuthenticationFeatureEnabled = "|~Content.AppFeatureToggle.FeatureToggleContainer.BioMetricAuthenticationFeatureToggleContainer.BioMetricAuthenticationFeatureEnabled.value~|";
        // The placeholder is expanded through TemplateUtils into the configured feature flag
        // value; any result other than "true", ignoring case, counts as off.
        biometricAuthenticationFeatureEnabled = TemplateUtils.expandTemplate(biometricAuthenticationFeatureEnabled);

        if(!biometricAuthenticationFeatureEnabled.equalsIgnoreCase("true")){
            status = "biometricAuthenticationFeatureTurnedOff";
        } else {
            KeyguardManager keyguardManager = (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
            FingerprintManager fingerprintManager = (FingerprintManager) activity.getSystemService(Context.FINGERPRINT_SERVICE);

            // A lock screen, the fingerprint permission and at least one enrolled fingerprint are
            // all required; failing any one of them gives the same not-ready status, so callers
            // cannot tell which check failed.
            if(!keyguardManager.isKeyguardSecure()) {
                status = "biometricAuthenticationPlatformNotReady";
            } else if(ContextCompat.checkSelfPermission(this.activity, Manifest.permission.USE_FINGERPRINT) !=
                    PackageManager.PERMISSION_GRANTED) {
                status = "biometricAuthenticationPlatformNotReady";
            } else if(fingerprintManager == null || !fingerprintManager.hasEnrolledFingerprints()) {
                status = "biometricAuthenticationPlatformNotReady";
            } else {
                // Returns allInfoAvailable only when the user has turned biometric login on in
                // SystemData and saved login form data exists; if either is missing, the stored
                // credentials count as not persisted.
                boolean biometricAuthenticationEnabled = DataManager.getInstance().getData("SystemData").getBoolean("biometricAuthenticationEnabled");
                if(biometricAuthenticationEnabled && DataManager.getInstance().getData("Internal_Login_FormData") != null) {
                    status = "allInfoAvailable";
                } else {
                    status = "loginInfoNotPersisted";
                }
            }
        }
        return status;
    }

    /**
     * Kept as a plain alias so callers asking for state get the biometric status string.
     */
    public String getState() {
        return getBiometricAuthenticationStatus();
    }

    // Other names that ActionDispatcher calls these device actions by.
    public boolean isActive() {
        return rateApp();
    }

    public boolean isLocked() {
        return openAppSettings();
    }

    public boolean isLoggedIn() {
        return openLocationSettings();
    }

    public boolean isConnected() {
        return openNotificationSettings();
    }

    public boolean isAvailable(String url) {
        return openUrl(url);
    }

    public void setActivity(CcmdActivity activity) {
        this.activity = activity;
    }

    /**
     * The holder class is loaded only when getInstance first reads it, and JVM class
     * initialization runs once, so the single instance is created lazily without explicit locking.
     */
    private static abstract class InstanceHolder {
        public static final SessionState instance = new SessionState();
    }

    public static SessionState getInstance() {
        return InstanceHolder.instance;
    }

    /**
     * Strips the debug suffix so debug builds resolve to the release package id; for example,
     * "a.b.app.debug" becomes "a.b.app". Returns null until CcmdActivity.instance is set.
     */
    public static String getPackageBaseName() {
        if (CcmdActivity.instance == null) return null;
        return CcmdActivity.instance.getPackageName().replace(".debug", "");
    }

    /**
     * Any exception, including a missing handler or a null activity, is caught and reported as
     * false rather than thrown.
     */
    boolean openUrl(String url) {
        try {
            if (!url.startsWith("http://") && !url.startsWith("https://")) {
                url = "http://" + url;
            }
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            activity.startActivity(intent);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean shareText(String subject, String body) {
        // TextUtils.isEmpty treats both null and "" as empty, so nothing is shared without a body;
        // the subject may still be null.
        if (activity == null || TextUtils.isEmpty(body)) {
            return false;
        }

        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        // Wrapping the send intent in a chooser lets the user pick the target app each time
        // instead of using a saved default.
        activity.startActivity(Intent.createChooser(intent, "Share via"));

        return true;
    }

    public boolean rateApp() {
        return this.openStoreListing(getPackageBaseName());
    }

    /**
     * Tries the store app's market scheme first and falls back to the web listing; returns false
     * only when neither URI has a handler.
     */
    public boolean openStoreListing(String packageName) {
        if (activity == null) {
            return false;
        }

        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
            } catch (ActivityNotFoundException e1) {
                return false;
            }
        }

        return true;
    }

    public boolean openMapNavigation(String address) {
        if (activity == null) {
            return false;
        }

        StringBuilder builder = new StringBuilder();
        // The address is appended as given after the navigation scheme prefix, so it is passed on
        // exactly as the caller wrote it.
        builder.append("google.navigation:q=");
        builder.append(address);

        String uri = builder.toString();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            return false;
        }
        return true;
    }

    public boolean openAppSettings(){
        try {
            // The explicit component sends the intent to the system Settings app's installed-app
            // details screen instead of letting Android resolve the action.
            ComponentName componentName = new ComponentName("com.android.settings",
                    "com.android.settings.applications.InstalledAppDetails");
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            // The package URI tells the details screen which app to show, here the current one.
            intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
            // NEW_TASK opens the settings screen in its own task, and EXCLUDE_FROM_RECENTS keeps
            // that task out of the recents list.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            intent.setComponent(componentName);
            activity.startActivity(intent);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean openLocationSettings() {
        activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        return true;
    }

    public boolean openNotificationSettings() {
        try {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            // EXTRA_APP_PACKAGE selects whose notification settings the screen opens.
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
            activity.startActivity(intent);
            return true;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * ACTION_CALL places the call at once instead of only showing the dialer, which is why
     * CALL_PHONE must already be granted; without it the method returns false and does not ask for
     * the permission.
     */
    public boolean dialPhone(String phoneNumber) {
        if (activity == null) return false;

        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
            Intent intent = new Intent(Intent.ACTION_CALL);
            intent.setData(Uri.parse("tel:" + phoneNumber));
            activity.startActivity(intent);
            return true;
        }

        return false;
    }

    public boolean sendFeedbackEmail(String feedback){
        if (activity == null) return false;
        String to[] = {""};
        String cc[] = {""};
        String bcc[] = {""};
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("text/html");
        i.putExtra(Intent.EXTRA_EMAIL, new String[]{feedback});
        i.putExtra(Intent.EXTRA_CC, cc);
        i.putExtra(Intent.EXTRA_SUBJECT, "Suggestions");
        // Collect app and device details for the mail body
        String lineSeparator = "\n";
        // The body is filled with app, device and account details, so a reply about the feedback
        // can be matched to the device it came from.
        String appName = activity.getResources().getString(R.string.app_name);
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        PackageManager manager = activity.getPackageManager();
        PackageInfo info = null;
        try {
            // The version comes from the installed package info of the application context's own
            // package.
            info = manager.getPackageInfo(activity.getApplicationContext().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException ex) {
            ex.printStackTrace();
        }
        String version = info.versionName;

        JsonData userData =  DataManager.getInstance().getData("UserData");
        // When no UserData exists, the mail reports the account as "Guest"; otherwise it takes the
        // value from getStringOrEmpty.
        String accountNumber = userData!=null ? userData.getStringOrEmpty("accountNumber"):"Guest";

        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("Suggestions / Comments :" + lineSeparator);
        stringBuilder.append(lineSeparator);
        stringBuilder.append("=========================");
        stringBuilder.append(lineSeparator);
        stringBuilder.append("The following information will help us better understand and potentially resolve any issue you may have experienced.");
        stringBuilder.append(lineSeparator);
        stringBuilder.append("=========================");
        stringBuilder.append(lineSeparator);
        stringBuilder.append(lineSeparator);
        stringBuilder.append("App Name:" + appName );
        stringBuilder.append(lineSeparator);
        stringBuilder.append("Version:" + version );
        stringBuilder.append(lineSeparator);
        stringBuilder.append("PhoneModel: " + android.os.Build.MODEL);
        stringBuilder.append(lineSeparator);
        stringBuilder.append("AndroidVersion: " + android.os.Build.VERSION.RELEASE);
        stringBuilder.append(lineSeparator);
        stringBuilder.append("Board: " + android.os.Build.BOARD);
        stringBuilder.append(lineSeparator);
        stringBuilder.append("Brand: " + android.os.Build.BRAND);
        stringBuilder.append(lineSeparator);
        stringBuilder.append("Device: " + android.os.Build.DEVICE);
        stringBuilder.append(lineSeparator);
        stringBuilder.append("Account Id: " + accountNumber);
        stringBuilder.append(lineSeparator);
        stringBuilder.append("Display: " + android.os.Build.DISPLAY);
        stringBuilder.append(lineSeparator);
        stringBuilder.append("ID: " + android.os.Build.ID);
        stringBuilder.append(lineSeparator);
        stringBuilder.append("Model: " + android.os.Build.MODEL);
        stringBuilder.append(lineSeparator);
        stringBuilder.append("Product: " + android.os.Build.PRODUCT);
        stringBuilder.append(lineSeparator);
        // The timestamp records when the mail was written, formatted with Date.toString in the
        // device's default time zone.
        stringBuilder.append("TimeStamp: " + new Date().toString());
        stringBuilder.append(lineSeparator);
        // Both location provider states are included, since either one can be switched off on its
        // own.
        stringBuilder.append("GPS Location Enabled: " + locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER));
        stringBuilder.append(lineSeparator);
        stringBuilder.append("Network Location Enabled: " + locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
        stringBuilder.append(lineSeparator);
        stringBuilder.append("=========================");

        String bodyText = stringBuilder.toString();

        i.putExtra(Intent.EXTRA_TEXT, bodyText);
        try {
            // The chooser lets the user pick a mail app; if none can take the intent, the method
            // returns false.
            activity.startActivity(Intent.createChooser(i, "Send mail..."));
        } catch (android.content.ActivityNotFoundException ex) {
            return false;
        }
        return true;
    }

}
