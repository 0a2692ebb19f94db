/*
 * Checks that loadFonts registers the bundled fonts in FontLoader's static fontsByName map, keyed
 * by upper-case names such as OPENSANS-REGULAR.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FontLoaderTest {

    @Test
    public void everyBundledFontIsRegisteredUnderItsKey() {
        FontLoader.loadFonts(RuntimeEnvironment.getApplication());
        // Sixteen entries, so adding a font to the bundle or removing one changes this count.
        assertEquals(16, FontLoader.fontsByName.size());
        assertNotNull(FontLoader.fontsByName.get("OPENSANS-REGULAR"));
        assertNotNull(FontLoader.fontsByName.get("REDHAT-MEDIUMITALIC"));
    }
}
