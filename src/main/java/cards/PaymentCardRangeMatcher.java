package cards;

import app.data.DataList;
import app.data.JsonData;

import java.util.List;

/**
 * Matches a card number against a list of payment card configurations, as
 * OfferDisplayTemplates.buildPaymentCardConfig builds them: each holds participant.ranges of
 * {start, end, length}.
 */
public class PaymentCardRangeMatcher {
    private final List<JsonData> paymentCardConfigs;

    public PaymentCardRangeMatcher(List<JsonData> paymentCardConfigs) {
        this.paymentCardConfigs = paymentCardConfigs;
    }

    /**
     * Returns the configurations whose ranges hold the card number, in list order.
     */
    public DataList findMatches(String cardNumber) {
        DataList matches = new DataList();
        if (paymentCardConfigs == null) {
            return matches;
        }
        for (JsonData config : paymentCardConfigs) {
            for (JsonData range : config.getObject("participant").getDataList("ranges")) {
                if (isInRange(cardNumber, range)) {
                    matches.add(config);
                    break;
                }
            }
        }
        return matches;
    }

    /** The card's first "length" digits lie between "start" and "end", both inclusive. */
    private static boolean isInRange(String cardNumber, JsonData range) {
        try {
            int length = Math.min(Integer.parseInt(range.getStringOrEmpty("length")), cardNumber.length());
            long digits = Long.parseLong(cardNumber.substring(0, length));
            return digits >= Long.parseLong(range.getStringOrEmpty("start")) && digits <= Long.parseLong(range.getStringOrEmpty("end"));
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
