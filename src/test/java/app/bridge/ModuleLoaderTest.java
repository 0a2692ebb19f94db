package app.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;

import app.location.CoreLocationManager;

import com.pdi.common.action.IActionHandler;
import com.pdi.common.event.EventManager;
import com.pdi.common.module.ILocationModule;
import com.pdi.common.module.IPermissionModule;

import java.util.ArrayList;
import java.util.List;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ModuleLoaderTest {
    @Test
    public void initModulesRegistersTheLocationModuleAndThenFiresOnModulesInit() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        List<String> fired = new ArrayList<>();
        EventManager.addEventTask("OnModulesInit", () -> fired.add("OnModulesInit"));

        // Classes of modules that are not in the app are skipped.
        BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, continuation) ->
                ModuleLoader.Companion.initModules(app, continuation));

        assertEquals(List.of("OnModulesInit"), fired);
        ILocationModule location = null;
        for (IActionHandler handler : ModuleLoader.Companion.getActionHandlers()) {
            if (handler instanceof ILocationModule) {
                location = (ILocationModule) handler;
            }
        }
        assertTrue(ModuleLoader.Companion.getModules().contains((IPermissionModule) location));
        // CoreLocationManager reaches the loaded module through the registry.
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        assertEquals("1", CoreLocationManager.getLocation(app));
    }
}
