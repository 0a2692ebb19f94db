package com.quaridor.ccmd.data.tools;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.data.JsonData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CardRangeMatcherTest {
    @Test
    public void theParsedPrefixOfTheCardIsCheckedAgainstInclusiveRanges() {
        JsonData product = new JsonData("{\"cardParseStartDigit\":\"0\",\"cardParseLength\":\"6\","
                + "\"cardRanges\":[{\"rangeBegin\":\"700100\",\"rangeEnd\":\"700199\"},{\"rangeBegin\":\"601100\",\"rangeEnd\":\"601199\"}]}");

        assertTrue(CardRangeMatcher.matchesCard("6011990000001234", product));
        assertFalse(CardRangeMatcher.matchesCard("6012000000001234", product));
    }
}
