// Stand-in for com.google.firebase.crashlytics.FirebaseCrashlytics (firebase-crashlytics is not
// served). Log lines and recorded exceptions go to Android's log instead of a crash report.
package com.google.firebase.crashlytics;

import android.util.Log;

public final class FirebaseCrashlytics {
    private static final String TAG = "Crashlytics";
    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return instance;
    }

    public void log(String message) {
        Log.i(TAG, message);
    }

    public void recordException(Throwable throwable) {
        Log.w(TAG, "recorded exception", throwable);
    }
}
