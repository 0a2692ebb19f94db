/*
 * Static helpers for stored login state: clearing the saved secure form and the biometric flag,
 * saving a submitted login or signup form, and reporting whether biometric login can be offered.
 */
package app.member;

import app.data.DataManager;
import app.data.JsonData;

import com.quaridor.ccmd.ui.SessionState;

public abstract class LoginHelper {
    public static void clearLoginData() {
        DataManager.getInstance().put("Internal_Login_FormData", null, "secure");
        DataManager.getInstance().putSystemBoolean("biometricAuthenticationEnabled", false);
    }

    public static void saveLoginForm(JsonData formData) {
        JsonData tempObj = new JsonData();
        tempObj.putString("EmailAddressInput", formData.getStringOrEmpty("EmailAddressInput"));
        // The login password field takes precedence over the signup one; with neither key, no
        // password entry is written.
        if (formData.hasKey("PasswordInput")) {
            tempObj.putString("PasswordInput", formData.getStringOrEmpty("PasswordInput"));
        } else if (formData.hasKey("PasswordInputSignup")) {
            tempObj.putString("PasswordInput", formData.getStringOrEmpty("PasswordInputSignup"));
        }
        // Written to a _TEMP key, separate from the Internal_Login_FormData key that
        // clearLoginData empties.
        DataManager.getInstance().put("Internal_Login_FormData_TEMP", tempObj, "secure");
        DataManager.getInstance().putSystemString("lastLoggedInUser", formData.getStringOrEmpty("EmailAddressInput"));
    }

    public static boolean isBiometricAvailable() {
        // Only the two listed statuses, matched ignoring case, give false; every other status
        // counts as available.
        return (SessionState.getInstance().getBiometricAuthenticationStatus().equalsIgnoreCase("biometricAuthenticationFeatureTurnedOff") || SessionState.getInstance().getBiometricAuthenticationStatus().equalsIgnoreCase("biometricAuthenticationPlatformNotReady")) ? false : true;
    }
}
