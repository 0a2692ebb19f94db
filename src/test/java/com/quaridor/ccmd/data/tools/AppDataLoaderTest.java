/*
 * Tests two AppDataLoader.Companion helpers under Robolectric: saving branch parameters into the
 * "BranchParamData" container of DataManager with each key's leading marker dropped, and decoding
 * a Base64 value only when it carries the "Closed | " prefix. The first test needs DataManager set
 * up through StartHost.initDataManager before saving; the second works on plain strings alone.
 */
package com.quaridor.ccmd.data.tools;

import static org.junit.Assert.assertEquals;

import android.util.Base64;

import app.data.DataManager;
import app.data.JsonData;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import com.quaridor.ccmd.data.content.StartHost;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AppDataLoaderTest {
    @Test
    public void branchParamsAreStoredWithoutTheirLeadingMarker() {
        // DataManager.init stops at the hidden-name asset reader (GUIDE "Hidden strings"); the
        // steps before it, which set the context, have run.
        StartHost.initDataManager();
        // The keys carry three different leading markers ($, ~ and +) plus one key with none; all
        // four are read back under the bare name, so an unmarked key must keep its full name.
        AppDataLoader.Companion.saveBranchParams(new JsonData("{\"$exc_code\":\"A1\",\"~channel\":\"mail\",\"+clicked\":\"true\",\"plain\":\"p\"}"));

        JsonData stored = DataManager.getInstance().getData("BranchParamData");
        assertEquals("A1", stored.getStringOrEmpty("exc_code"));
        assertEquals("mail", stored.getStringOrEmpty("channel"));
        assertEquals("true", stored.getStringOrEmpty("clicked"));
        assertEquals("p", stored.getStringOrEmpty("plain"));
    }

    @Test
    public void onlyClosedValuesAreDecoded() {
        String encoded = Base64.encodeToString("secret-key".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);

        // The "Closed | " prefix is stripped and the rest decoded back to "secret-key".
        assertEquals("secret-key", AppDataLoader.Companion.decodeIfClosed("Closed | " + encoded));
        // Any other prefix, here "Open | ", returns the whole input unchanged, without decoding.
        assertEquals("Open | " + encoded, AppDataLoader.Companion.decodeIfClosed("Open | " + encoded));
    }
}
