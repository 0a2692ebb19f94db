package com.quaridor.ccmd.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;

import app.data.JsonData;

import com.quaridor.ccmd.data.content.StartHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The launcher's hand-over to CcmdActivity, and CcmdActivity's way back through it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SplashActivityTest {

    @Test
    public void resolvedDeepLinkStartsCcmdActivityWithIt() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).create().get();
        splash.onDeepLinkResolved(new JsonData("{\"launchDeepLinkUri\":\"suteyoil://open/Offers\"}"));

        Intent started = shadowOf(splash).getNextStartedActivity();
        assertEquals(CcmdActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(Uri.parse("suteyoil://open/Offers"), started.getParcelableExtra("ccmdDeepLinkUri"));
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(splash.isFinishing());
    }

    @Test
    public void ccmdActivityCreatedAgainAfterAPauseGoesThroughTheLauncher() throws Exception {
        StartHost.startApplication(null);
        Robolectric.buildActivity(CcmdActivity.class).setup().pause();

        CcmdActivity again = Robolectric.buildActivity(CcmdActivity.class).create().get();
        assertEquals("", PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getString("CcmdActivityStartFrom", null));
        assertEquals(SplashActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertTrue(again.isFinishing());
    }
}
