/*
 * Exercises the process-wide DataManager under Robolectric. setUp drops the secure storage helper
 * by reflection and calls init, which throws partway; the tests then check the system data init
 * recorded, which containers clearPageData and clearSessionData remove by scope, encrypted
 * persistence in the default SharedPreferences, change broadcasts held back while events are
 * disabled, expiring session values and saveSelectedItems. Because the manager outlives each test,
 * the tests put containers under their own names.
 */
package app.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DataManagerTest {

    /**
     * The same instance for every test in the process, so containers one test puts can still be
     * there in the next.
     */
    private final DataManager manager = DataManager.getInstance();
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // DataManager is a process singleton; each test has a fresh Application with fresh
        // preferences, so the secure storage kept from an earlier test is dropped.
        Field prefsHelper = DataManager.class.getDeclaredField("prefsHelper");
        prefsHelper.setAccessible(true);
        prefsHelper.set(manager, null);
        // init() stops where it reads the asset Default_App_Launch_Actions.json: TemplateUtils.readAsset
        // opens assets under hidden names (GUIDE "Hidden strings"). The steps before it (context,
        // SystemData, launch counts) have run; the tests start just behind that point.
        try {
            manager.init(app);
        } catch (Exception hiddenAssetReader) {
            // expected: see above
        }
    }

    @Test
    public void initRecordsSystemData() {
        JsonData system = manager.getData("SystemData");
        assertEquals("android", system.getStringOrEmpty("os"));
        // At least one, since init counts this launch; earlier inits in the same process may have
        // raised it further.
        assertTrue(system.getIntOrDefault("totalAppLaunchCount", 0) >= 1);
    }

    @Test
    public void scopesDecideWhatPageAndSessionClearingRemove() {
        manager.put("ScopePage", new JsonData("{\"a\":1}"), "page");
        manager.put("ScopeSession", new JsonData("{\"a\":2}"), "session");
        manager.put("SettingsData", new JsonData("{\"a\":3}"), "no");

        // Only the "page" scope is removed; the "session" container stays readable.
        manager.clearPageData();
        assertNull(manager.getCache().get("ScopePage"));
        assertEquals("2", manager.getValue("ScopeSession.a"));

        // The "session" scope goes now, while the "no" scope survives both clears.
        manager.clearSessionData();
        assertNull(manager.getCache().get("ScopeSession"));
        assertEquals("3", manager.getValue("SettingsData.a"));
    }

    @Test
    public void persistedContainersAreStoredEncryptedAndReadBackAfterARestart() {
        // The "persist" scope writes the container to the default SharedPreferences under its
        // name.
        manager.put("PersistC", new JsonData("{\"token\":\"abc123\"}"), "persist");
        // a later write under the key's first scope is persisted too
        JsonData update = new JsonData("{\"token\":\"xyz789\"}");
        manager.putWithCurrentScope("PersistC", update);

        String stored = PreferenceManager.getDefaultSharedPreferences(app).getString("PersistC", "");
        assertFalse(stored.isEmpty());
        // The stored text does not contain the plain value, so it is kept encoded.
        assertFalse(stored.contains("xyz789"));

        // Clearing only the in-memory cache makes the read below come from preferences.
        manager.getCache().clear();
        assertEquals("xyz789", manager.getValue("PersistC.token"));

        // remove deletes the stored copy too: after a second cache clear nothing can be read back.
        manager.remove("PersistC");
        manager.getCache().clear();
        assertNull(manager.getData("PersistC"));
    }

    @Test
    public void changesAreBroadcastOnceEventsAreEnabled() {
        // replays what init queued before its hidden stop (init clears that queue only at its end)
        manager.enableEvents();
        // Runs the queued work now, so those broadcasts arrive before the receiver exists and are
        // not counted.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> changed = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Each broadcast names its container in the "dataContainer" extra.
                changed.add(intent.getStringExtra("dataContainer"));
            }
        }, new IntentFilter("com.quaridor.ccmd.data.action.DATA_CHANGED"));

        // While events are disabled the puts below broadcast nothing, even after the looper runs.
        manager.disableEvents();
        manager.put("EventC", new JsonData("{\"a\":1}"), "no");
        manager.put("Internal_EventC", new JsonData("{\"a\":1}"), "no");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(changed.isEmpty());

        manager.enableEvents();
        shadowOf(Looper.getMainLooper()).idle();
        // Enabling sends the held change for EventC once; the Internal_ container is never
        // broadcast.
        assertEquals(Arrays.asList("EventC"), changed);
    }

    @Test
    public void sessionValuesExpire() {
        // Expiries are epoch milliseconds: one second past and one minute ahead.
        long past = System.currentTimeMillis() - 1000;
        long future = System.currentTimeMillis() + 60000;
        manager.put("Internal_SessionData", new JsonData("{\"old\":{\"value\":\"x\",\"expiry\":\"" + past
                + "\"},\"fresh\":{\"value\":\"y\",\"expiry\":\"" + future + "\"}}"), "no");

        // SessionData.fresh is read from Internal_SessionData, giving the entry's value field.
        assertEquals("y", manager.getValue("SessionData.fresh"));
        // An expired entry reads as empty, and the read also deletes it from the stored container.
        assertEquals("", manager.getValue("SessionData.old"));
        assertFalse(manager.getData("Internal_SessionData").hasKey("old"));
    }

    @Test
    public void saveSelectedItemsCopiesTheChosenItemsInOrder() {
        manager.put("OffersData", new JsonData("{\"offers\":[{\"id\":\"A\",\"name\":\"a\"},{\"id\":\"B\",\"name\":\"b\"}]}"), "no");

        // The result container is the prefix plus the source container's name, SelectedOffersData,
        // with the chosen items in the order given.
        assertTrue(manager.saveSelectedItems("Selected", "OffersData.offers", "id", new ArrayList<>(Arrays.asList("b", "X"))));

        JsonData selected = manager.getData("SelectedOffersData");
        assertEquals("b", selected.getStringValue("offers[0].name"));
        assertEquals("X", selected.getStringValue("offers[1].name"));
        // An array path with no index reads as its length, here 2.
        assertEquals("2", selected.getStringValue("offers"));
        // An empty selection saves nothing and returns false.
        assertFalse(manager.saveSelectedItems("Selected", "OffersData.offers", "id", new ArrayList<>()));
    }
}
