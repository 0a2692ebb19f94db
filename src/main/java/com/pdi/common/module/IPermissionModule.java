package com.pdi.common.module;

import android.app.Activity;
import android.content.Context;

/**
 * A module that owns a device permission: it refreshes its data at start, takes the permission
 * results that belong to it and follows the main activity's start and resume.
 */
public interface IPermissionModule {
    void updateDataOnStart(Context context);

    boolean isThisPermissionResult(int requestCode);

    void onThisPermissionResult(Activity activity, int requestCode, String[] permissions, int[] grantResults);

    void onCcmdActivityResume(Activity activity);

    void onCcmdActivityStart(Activity activity);
}
