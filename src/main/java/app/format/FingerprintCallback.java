/*
 * Starts a fingerprint scan and reduces the system's callbacks to a success or failure signal for
 * one AuthListener, and cancel() stops a scan begun by authenticate().
 */
package app.format;

import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;

public class FingerprintCallback extends FingerprintManager.AuthenticationCallback {
    /**
     * One signal per callback object, so cancel() acts on whatever scan authenticate() started
     * with it.
     */
    private CancellationSignal cancellationSignal = new CancellationSignal();
    private final AuthListener listener;

    public interface AuthListener {
        void onFailure();

        void onSuccess();
    }

    public FingerprintCallback(AuthListener authListener) {
        this.listener = authListener;
    }

    public void authenticate(FingerprintManager manager) {
        try {
            // No crypto object, no flags and no handler are passed; a SecurityException is
            // dropped, and the listener then hears nothing.
            manager.authenticate(null, this.cancellationSignal, 0, this, null);
        } catch (SecurityException e) {
        }
    }

    public void cancel() {
        this.cancellationSignal.cancel();
    }

    @Override
    public void onAuthenticationError(int errorCode, CharSequence errString) {
        super.onAuthenticationError(errorCode, errString);
        this.listener.onFailure();
    }

    @Override
    public void onAuthenticationFailed() {
        super.onAuthenticationFailed();
        // Called for a finger that is not recognised while the scan keeps running, so onFailure
        // can fire several times before a final result.
        this.listener.onFailure();
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        super.onAuthenticationSucceeded(result);
        this.listener.onSuccess();
    }
}
