package com.pdi.permissionlocation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.pm.PackageManager;
import android.os.Looper;

import app.format.StateCache;

import com.pdi.common.CommonInit;
import com.pdi.permissionlocation.permission.LocationPermissionManager;
import com.quaridor.ccmd.data.content.StartHost;
import com.quaridor.ccmd.ui.CcmdActivity;

import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import stubserver.StubServer;

/**
 * The location module as the program loads and joins it: a page's button runs
 * LOCATION_PERMISSION_TRIGGER through ActionDispatcher and ActionRouter, the module asks CcmdActivity
 * for the permission, and the grant that reaches CcmdActivity.onRequestPermissionsResult goes on
 * with the action waiting on it; the handled trigger stops there, with no error popup. The start
 * runs as in CcmdActivityStartTest (StartHost), on src/test/resources/device/pages.json.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PermissionLocationInitTest {
    private StubServer server;

    @Before
    public void startServer() throws Exception {
        server = StubServer.start(Paths.get("src", "test", "resources", "device", "pages.json"));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void grantReachingCcmdActivityRunsTheActionWaitingOnIt() throws Exception {
        CcmdActivity activity = StartHost.boot(server).activity;
        ShadowActivity.PermissionsRequest request = tapOffersNearMe(activity);
        assertEquals(LocationPermissionManager.LOCATION_PERMISSION_REQUEST_CODE, request.requestCode);

        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        answer(activity, request, PackageManager.PERMISSION_GRANTED);

        assertEquals("Offers", activity.getCurrentPage());
        Map<String, Object> system = CommonInit.Companion.getDataManager().getSystemData();
        assertEquals("true", system.get("locationPermissionStatus"));
        assertEquals("precise", system.get("locationAccuracy"));
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("SHOWSYSTEMPOPUP"));
    }

    @Test
    public void denialFailsTheActionAndItsFollowersDoNotRun() throws Exception {
        CcmdActivity activity = StartHost.boot(server).activity;
        answer(activity, tapOffersNearMe(activity), PackageManager.PERMISSION_DENIED);

        assertEquals("failed", StateCache.Companion.getInstance().get("LOCATION_PERMISSION_TRIGGER"));
        assertEquals("AddCard", activity.getCurrentPage());
        assertEquals("false", CommonInit.Companion.getDataManager().getSystemData().get("locationPermissionStatus"));
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("SHOWSYSTEMPOPUP"));
    }

    /** Taps the button whose action is Sync [LOCATION_PERMISSION_TRIGGER (precise), Goto Offers]. */
    private static ShadowActivity.PermissionsRequest tapOffersNearMe(CcmdActivity activity) throws InterruptedException {
        StartHost.pageResumed(activity);
        activity.binding.secondaryContainer.findViewWithTag("OffersNearMe").performClick();
        // the user answers a moment later; what the tap set off meanwhile reaches the screen
        for (long end = System.currentTimeMillis() + 500; System.currentTimeMillis() < end; Thread.sleep(5)) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
        return Shadows.shadowOf(activity).getLastRequestedPermission();
    }

    /** The user's answer, as Android hands it to the activity that asked. */
    private static void answer(CcmdActivity activity, ShadowActivity.PermissionsRequest request, int result) {
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, result);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        try {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        } catch (RuntimeException pageStop) {
            // PageFragment.onResume's hidden environment check, once a page is built
        }
    }
}
