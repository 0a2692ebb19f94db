package com.quaridor.ccmd.ui;

import android.preference.PreferenceManager;

import app.data.BranchDeepLink;
import app.data.JsonData;
import app.ui.BaseActivity;

/**
 * The launcher. It opens the Branch session for the launch intent; once BranchDeepLink answers with
 * the launch options (an optional launchDeepLinkUri), it starts CcmdActivity with them.
 */
public class SplashActivity extends BaseActivity {

    @Override
    protected void onStart() {
        super.onStart();
        BranchDeepLink.start(this, getIntent());
    }

    public void onDeepLinkResolved(JsonData params) {
        // CcmdActivity.onCreate goes on only when it was started from here (see its onCreate).
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString("CcmdActivityStartFrom", "SplashActivity").commit();
        startActivity(CcmdActivity.createIntent(this, params));
        finish();
    }
}
