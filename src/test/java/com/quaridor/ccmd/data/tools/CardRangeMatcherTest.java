/*
 * Checks payment card matching in two ways. CardRangeMatcher.matchesCard takes a product
 * definition that names which digits of the card number to slice and the inclusive ranges that
 * slice must fall in. The MATCHPAYMENTCARDSRANGE change action of an input field reads the cached
 * PaymentCardConfigData container and writes the participants whose range fits the typed number to
 * MatchingPaymentCardRangeData. The second test caches a configuration built by
 * OfferDisplayTemplates.buildPaymentCardConfig, renders a page holding the field, then sets the
 * text and drains the main looper before reading the result.
 */
package com.quaridor.ccmd.data.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;

import app.data.DataManager;
import app.data.JsonData;
import app.data.OfferDisplayTemplates;

import com.quaridor.ccmd.data.content.StartHost;
import com.quaridor.ccmd.ui.CcmdActivity;
import com.quaridor.ccmd.ui.UiElement;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CardRangeMatcherTest {
    @Test
    public void theParsedPrefixOfTheCardIsCheckedAgainstInclusiveRanges() {
        // cardParseStartDigit is a zero-based index and cardParseLength the slice size, both given
        // as strings.
        JsonData product = new JsonData("{\"cardParseStartDigit\":\"0\",\"cardParseLength\":\"6\","
                + "\"cardRanges\":[{\"rangeBegin\":\"700100\",\"rangeEnd\":\"700199\"},{\"rangeBegin\":\"601100\",\"rangeEnd\":\"601199\"}]}");

        // Start 0 and length 6 turn "6011990000001234" into "601199", the exact upper end of the
        // second range, so the bounds are inclusive.
        assertTrue(CardRangeMatcher.matchesCard("6011990000001234", product));
        // "601200" is one past 601199 and lies outside both ranges.
        assertFalse(CardRangeMatcher.matchesCard("6012000000001234", product));

        // A slice that ends at the card number's last digit.
        JsonData lastDigits = new JsonData("{\"cardParseStartDigit\":\"12\",\"cardParseLength\":\"4\","
                + "\"cardRanges\":[{\"rangeBegin\":\"1200\",\"rangeEnd\":\"1299\"}]}");
        // Start 12 and length 4 take indexes 12 to 15 of the 16 digits, "1234", which lies inside
        // 1200–1299.
        assertTrue(CardRangeMatcher.matchesCard("6011990000001234", lastDigits));
    }

    /**
     * A payment card number typed into a field whose change action is MATCHPAYMENTCARDSRANGE,
     * against the configuration that FrictionDataHelper.processResponse derives from the
     * GETPAYMENTCARDCONFIG answer, cached where ActionLoader puts it. The answer does not arrive
     * here (ApiClient picks its auth headers by hidden names), and processResponse goes on to
     * ActionRunner's asset read under hidden names, so its derivation step is called itself.
     */
    @Test
    public void aTypedPaymentCardNumberMatchesTheParticipantOfItsRange() {
        StartHost.initDataManager();
        // Each entry pairs a participant, whose udk identifies it in the result, with a six-digit
        // start and end.
        JsonData answer = new JsonData("{\"CardRange\":["
                + "{\"participant\":{\"udk\":\"visa\",\"name\":\"Visa\",\"image\":[],\"terms\":{\"url\":\"\"}},\"range\":{\"start\":\"411100\",\"end\":\"411199\",\"length\":\"6\"}},"
                + "{\"participant\":{\"udk\":\"mc\",\"name\":\"Mastercard\",\"image\":[],\"terms\":{\"url\":\"\"}},\"range\":{\"start\":\"550000\",\"end\":\"559999\",\"length\":\"6\"}}]}");
        // The derived configuration goes straight into the container the change action reads.
        DataManager.getInstance().put("PaymentCardConfigData", OfferDisplayTemplates.INSTANCE.buildPaymentCardConfig(answer), "no");
        UiElement page = UiElement.createElement(new JsonData("{\"type\":\"ContainerVertical\",\"name\":\"page\",\"children\":["
                + "{\"type\":\"InputText\",\"name\":\"CardNumberInput\",\"changeActions\":[{\"cmd\":\"MATCHPAYMENTCARDSRANGE\"}]}]}"), null);
        // The activity is built but not created; it only supplies the context the views are made
        // with.
        page.render(Robolectric.buildActivity(CcmdActivity.class).get(), new JsonData("{\"isFirstTimePageLoad\":true}"));
        EditText field = (EditText) page.findElement("CardNumberInput", null).getViewHolder().getView();
        field.requestFocus();

        field.setText("5500123412341234");
        // Lets any work that the text change posted to the main thread finish before the result
        // container is read.
        shadowOf(Looper.getMainLooper()).idle();
        List<JsonData> participants = DataManager.getInstance().getData("MatchingPaymentCardRangeData").getDataList("participants");
        // 550012 falls inside 550000–559999 only, not inside 411100–411199, so exactly one
        // participant is listed.
        assertEquals(1, participants.size());
        assertEquals("mc", participants.get(0).getObject("participant").getStringOrEmpty("udk"));

        field.setText("6011000000001234");
        shadowOf(Looper.getMainLooper()).idle();
        // 601100 fits neither range, so the list is replaced by an empty one instead of keeping
        // the earlier Mastercard match.
        assertTrue(DataManager.getInstance().getData("MatchingPaymentCardRangeData").getDataList("participants").isEmpty());
    }
}
