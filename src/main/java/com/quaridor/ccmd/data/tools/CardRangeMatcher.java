/*
 * Decides whether a card number belongs to a product entry. It may first cut a slice of the
 * number, set by cardParseStartDigit and cardParseLength, and then parses the result as a long. It
 * checks that value against each of the entry's cardRanges, using inclusive rangeBegin and
 * rangeEnd bounds. Every parse failure is logged and counts as no match.
 */
package com.quaridor.ccmd.data.tools;

import app.data.JsonData;

import android.text.TextUtils;

import java.util.Iterator;

import app.format.Logger;

public abstract class CardRangeMatcher {
    private static final String logTag = "d";

    /**
     * Returns -1 when the field is empty, "null" or not numeric, and callers take -1 to mean no
     * slicing.
     */
    private static int readIntField(JsonData data, String key) {
        String strVal = data.getStringOrEmpty(key);
        int value = -1;
        if (!TextUtils.isEmpty(strVal) && !"null".equalsIgnoreCase(strVal)) {
            try {
                value = Integer.parseInt(strVal);
            } catch (NumberFormatException e) {
                Logger.errorWithThrowable(logTag, "Invalid card parse value", e);
            }
        }
        return value;
    }

    private static String extractCardDigits(String value, JsonData rangeData) {
        int startDigit = readIntField(rangeData, "cardParseStartDigit");
        int length = readIntField(rangeData, "cardParseLength");
        // Cuts only if the slice fits within the number, e.g. length 10 with start 2 and
        // length 4 gives characters 2..5. With start 7 and length 4 the full number is used.
        if (startDigit != -1 && length != -1 && startDigit + length <= value.length()) {
            try {
                value = value.substring(startDigit, startDigit + length);
            } catch (NumberFormatException e) {
                Logger.errorWithThrowable(logTag, "Failed to parse card constraints", e);
            }
        }
        return value;
    }

    private static boolean isInRange(long value, JsonData rangeData) {
        try {
            long lowEnd = 0L;
            if (Integer.parseInt("0") == 0) {
                lowEnd = Long.parseLong(rangeData.getStringOrEmpty("rangeBegin"));
            }
            // An empty or non-numeric bound makes only this range fail to match; the remaining
            // ranges are still checked.
            long highEnd = Long.parseLong(rangeData.getStringOrEmpty("rangeEnd"));
            // Both ends are inclusive; for example, begin 400000 and end 499999 match both 450000
            // and 499999.
            return value >= lowEnd && value <= highEnd;
        } catch (NumberFormatException e) {
            Logger.errorWithThrowable(logTag, "Failed to parse card rangeBegin or rangeEnd", e);
            return false;
        }
    }

    private static boolean matchesAnyRange(long digits, JsonData productEntry) {
        // Returns true at the first matching range, and an empty range list gives false.
        Iterator it = productEntry.getDataList("cardRanges").iterator();
        while (it.hasNext()) {
            if (isInRange(digits, (JsonData) it.next())) {
                return true;
            }
        }
        return false;
    }

    public static boolean matchesCard(String cardNumber, JsonData productEntry) {
        try {
            // Spaces, dashes or a value above Long.MAX_VALUE make parseLong throw, so the card is
            // reported as unmatched.
            return matchesAnyRange(Long.parseLong(extractCardDigits(cardNumber, productEntry)), productEntry);
        } catch (NumberFormatException e) {
            Logger.errorWithThrowable(logTag, "Failed to parse number", e);
            return false;
        }
    }
}
