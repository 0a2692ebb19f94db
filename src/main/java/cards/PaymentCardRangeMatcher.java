package cards;

import app.data.DataList;
import app.data.JsonData;
import com.quaridor.ccmd.data.tools.CardRangeMatcher;

import java.util.List;

/**
 * Matches a card number against a list of payment card configurations. Each configuration holds
 * its own cardRanges, read by CardRangeMatcher.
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
            if (CardRangeMatcher.matchesCard(cardNumber, config)) {
                matches.add(config);
            }
        }
        return matches;
    }
}
