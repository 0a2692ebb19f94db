/*
 * Checks that a CcmdActivity created again after an earlier instance was set up and paused does
 * not stay open. It starts SplashActivity and finishes itself, and the "CcmdActivityStartFrom"
 * preference is left holding an empty string rather than being absent.
 */
package com.quaridor.ccmd.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;

import com.quaridor.ccmd.data.content.StartHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** CcmdActivity's way back through the launcher. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SplashActivityTest {

    @Test
    public void ccmdActivityCreatedAgainAfterAPauseGoesThroughTheLauncher() throws Exception {
        // The application start runs first, as other tests here do before a full setup of
        // CcmdActivity.
        StartHost.startApplication(null);
        // setup() runs create, start and resume; the pause that follows leaves behind the state
        // the next instance reads.
        Robolectric.buildActivity(CcmdActivity.class).setup().pause();

        // Only create() runs on the second instance, so the hand-off to SplashActivity has to
        // happen during onCreate.
        CcmdActivity again = Robolectric.buildActivity(CcmdActivity.class).create().get();
        assertEquals("", PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getString("CcmdActivityStartFrom", null));
        // The intent is read from the new instance's shadow, so it is the one this activity
        // started.
        assertEquals(SplashActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertTrue(again.isFinishing());
    }
}
