/*
 * Checks that BarcodeCaptureActivity, started with no camera permission granted, asks for the
 * CAMERA permission as it comes up.
 */
package com.quaridor.ccmd.core.tools.barcode;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BarcodeCaptureActivityTest {
    @Test
    public void withoutCameraPermissionTheActivityAsksForIt() {
        // setup() takes the activity through create, start and resume, so a request made in any of
        // those steps is seen here.
        BarcodeCaptureActivity activity = Robolectric.buildActivity(BarcodeCaptureActivity.class).setup().get();
        assertEquals(Manifest.permission.CAMERA,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }
}
