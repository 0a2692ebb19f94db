/*
 * Exercises TemplateUtils.expandTemplateWith and ExpressionEvaluator. Text between "|~" and "~|"
 * is evaluated as an expression over DataManager containers and over the instance data, which is
 * read as Local, while "${...}" placeholders are replaced by container values. The @Before step
 * builds the operator tables every test relies on. The formats test first empties DualCache and
 * loads formats through FormatSource.load, then initializes again, so that its format_ and
 * is_format_ operators exist.
 */
package com.quaridor.ccmd.data.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.data.DataManager;
import app.data.DualCache;
import app.data.JsonData;
import app.format.FormatSource;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TemplateUtilsTest {
    @Before
    public void loadOperators() {
        // FormatsTask runs this when the app's formats arrive.
        ExpressionEvaluator.initialize();
    }

    @Test
    public void pipeMarkersExpandFromContainersAndInstanceData() {
        DataManager.getInstance().put("UserData", new JsonData("{\"firstName\":\"Ann\"}"), "no");
        JsonData instance = new JsonData("{\"points\":\"10\"}");

        // UserData.firstName comes from the container put above; Local.points reads "10" from the
        // instance, and "+ 5" adds as numbers, giving 15 rather than "105".
        assertEquals("Hi Ann, you have 15 points",
                TemplateUtils.expandTemplateWith("Hi |~ UserData.firstName ~|, you have |~ Local.points + 5 ~| points", instance));
    }

    @Test
    public void aParenthesisedGroupKeepsTheInstanceData() {
        JsonData instance = new JsonData("{\"a\":\"3\"}");

        // Local still resolves inside the parentheses: 3 * 2 gives 6.
        assertEquals("6", TemplateUtils.expandTemplateWith("|~ (Local.a) * 2 ~|", instance));
    }

    @Test
    public void unaryOperatorsWorkAndEqualRanksGoLeftToRight() {
        // As at the start: the content's arrival empties the session cache, then FormatsTask
        // loads the formats and builds the operator tables.
        DualCache.getInstance().evictAll();
        FormatSource.load(new JsonData("{\"Currency\":{\"pattern\":\"$#,##0.00\",\"type\":\"Number\"},\"Phone\":{\"pattern\":\"(###) ###-####\",\"type\":\"Alpha\"}}"));
        ExpressionEvaluator.initialize();
        JsonData instance = new JsonData("{\"name\":\"Annabel\",\"points\":\"1234.5\"}");

        // format_Currency applies "$#,##0.00" to 1234.5, giving "$1,234.50"; stringlength counts
        // "Annabel" as 7; the leading minus negates the value to -1234.5.
        assertEquals("$1,234.50 7 -1234.5", TemplateUtils.expandTemplateWith(
                "|~ Local.points format_Currency ~| |~ Local.name stringlength ~| |~ -Local.points ~|", instance));
        // Left to right gives (10 - 3) + 2 = 9 rather than 10 - 5 = 5, and (8 / 2) * 2 = 8 rather
        // than 8 / 4 = 2; a null instance is fine when nothing reads Local.
        assertEquals("9 8", TemplateUtils.expandTemplateWith("|~ 10 - 3 + 2 ~| |~ 8 / 2 * 2 ~|", null));
        // The Phone pattern has ten digit places: 5551234567 has ten digits and passes, while 555
        // has three and fails.
        assertEquals("true false", TemplateUtils.expandTemplateWith("|~ 5551234567 is_format_Phone ~| |~ 555 is_format_Phone ~|", null));
    }

    @Test
    public void aCloseBraceBeforeAPlaceholderIsSkipped() {
        DataManager.getInstance().put("SettingsData", new JsonData("{\"partnerAttributes\":\"p1\"}"), "no");

        // The fingerprint sign-in's action: the login form's JSON, then the placeholder.
        assertEquals("{\"formData\":{\"PasswordInput\":\"pw\"},\"partnerAttributes\":\"p1\"}", TemplateUtils.expandTemplateWith(
                "{\"formData\":{\"PasswordInput\":\"pw\"},\"partnerAttributes\":\"${SettingsData.partnerAttributes}\"}", null));
    }

    @Test
    public void comparisonsAreNumericWhenBothSidesAreNumbers() {
        JsonData instance = new JsonData("{\"points\":\"10\",\"tier\":\"gold\"}");

        // As text, "10" sorts before "9".
        assertTrue(new ExpressionEvaluator("Local.points > 9", instance).evaluateBoolean());
        // "gold" and 'silver' are not numbers, so == compares them as text and gives false.
        assertFalse(new ExpressionEvaluator("Local.tier == 'silver'", instance).evaluateBoolean());

        // Dates compare as dates with ">=" and "<=" too; as text, "12/31/2023" sorts after "01/01/2024".
        JsonData dates = new JsonData("{\"expires\":\"12/31/2023\",\"today\":\"01/01/2024\"}");
        assertFalse(new ExpressionEvaluator("Local.expires >= Local.today", dates).evaluateBoolean());
        assertTrue(new ExpressionEvaluator("Local.expires <= Local.today", dates).evaluateBoolean());
    }
}
