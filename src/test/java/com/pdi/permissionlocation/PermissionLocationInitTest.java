package com.pdi.permissionlocation;

import static org.junit.Assert.assertEquals;

import android.Manifest;
import android.app.Activity;
import android.app.Application;

import app.bridge.AppUtilities;
import app.bridge.BindingSelector;
import app.bridge.CacheDataManager;
import app.bridge.ExpressionEvaluator;
import app.data.DataManager;

import com.pdi.common.CommonInit;
import com.pdi.common.SharedGraph;
import com.pdi.common.event.EventManager;
import com.pdi.permissionlocation.permission.LocationPermissionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kotlin.Unit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class PermissionLocationInitTest {
    @Test
    public void locationTriggerActionSucceedsOnceTheUserGrantsLocation() {
        Application app = RuntimeEnvironment.getApplication();
        // DataManager.init stops where it reads an asset through TemplateUtils.readAsset's hidden
        // names (GUIDE "Hidden strings"); the steps before it have run, and the test starts there.
        try {
            DataManager.getInstance().init(app);
        } catch (Exception hiddenAssetReader) {
            // expected
        }
        // as CcmdApplication.onCreate hands the app's implementations to the common module
        CommonInit.init(new SharedGraph(new CacheDataManager(), new ExpressionEvaluator(), new AppUtilities(), new BindingSelector()));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PermissionLocationInit module = new PermissionLocationInit();
        List<String> status = new ArrayList<>();
        Map<String, Object> action = new HashMap<>();
        action.put("cmd", "LOCATION_PERMISSION_TRIGGER");
        action.put("accuracy", "precise");

        module.executeCommand(action, new HashMap<>(), value -> {
            status.add(value);
            return Unit.INSTANCE;
        }, activity);
        assertEquals(List.of(), status);

        Shadows.shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        module.onThisPermissionResult(activity, LocationPermissionManager.LOCATION_PERMISSION_REQUEST_CODE,
                new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{0, 0});

        assertEquals(List.of("success"), status);
        Map<String, Object> system = CommonInit.Companion.getDataManager().getSystemData();
        assertEquals("true", system.get("locationPermissionStatus"));
        assertEquals("precise", ((Map) system.get("LOCATION_PERMISSION_ACTION")).get("accuracy"));
        assertEquals("precise", system.get("locationAccuracy"));
        EventManager.clearEvent("LOCATION_PERMISSION_TRIGGERDenied");
    }
}
