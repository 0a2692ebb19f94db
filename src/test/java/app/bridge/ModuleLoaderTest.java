package app.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;

import app.data.DataManager;
import app.location.CoreLocationManager;

import com.pdi.common.CommonInit;
import com.pdi.common.SharedGraph;
import com.pdi.common.action.IActionHandler;
import com.pdi.common.module.ILocationModule;
import com.pdi.common.module.IPermissionModule;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import com.quaridor.ccmd.data.content.StartHost;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ModuleLoaderTest {
    @Test
    public void loadedModulesRegisterAndRefreshTheirDataOnModulesInit() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // CcmdApplication.onCreate's order: the shared graph, then DataManager.init, which queues the
        // permission modules' start update on "OnModulesInit". init stops at the hidden-name asset
        // reader (GUIDE "Hidden strings") after that step; the test goes on from there.
        CommonInit.init(new SharedGraph(new CacheDataManager(), new ExpressionEvaluator(), new AppUtilities(), new BindingSelector()));
        StartHost.initDataManager();

        // Classes of modules that are not in the app are skipped.
        BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (scope, continuation) ->
                ModuleLoader.Companion.initModules(app, continuation));

        assertEquals("false", CommonInit.Companion.getDataManager().getSystemData().get("locationPermissionStatus"));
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
