package app.cards

import app.data.DataManager
import app.data.JsonData

/**
 * Shapes the member's payment cards for display against the cached payment card config.
 */
object PaymentCardSerializer {

    /**
     * Copies each card and adds derivedData: the card's participant from the config (matched by
     * orgRetailerId), whether its single-swipe toggle is enabled, and the toggle's current state.
     */
    fun convert(cards: List<JsonData>): List<JsonData> {
        val participants = HashMap<String, JsonData>()
        val config = DataManager.getInstance().getData("PaymentCardConfigData")
        if (config != null) {
            for (entry in config.getDataListByPath("derivedData.paymentCardConfig") as List<JsonData>) {
                val participant = entry.getObject("participant")
                if (participant != null) participants[participant.getStringOrEmpty("udk")] = participant
            }
        }
        val converted = ArrayList<JsonData>()
        for (card in cards) {
            val output = card.copy()
            val derivedData = JsonData()
            val participant = participants[card.getStringOrEmpty("orgRetailerId")]
            if (participant != null) {
                derivedData.putData("participant", participant)
                val enabled = participant.getStringOrEmpty("singleSwipeToggleDisplay") == "true" &&
                        participant.getStringOrEmpty("singleSwipeToggleDisabled") != "true"
                derivedData.putString("singleSwipeToggleEnabled", enabled.toString())
            } else {
                derivedData.putString("singleSwipeToggleEnabled", "false")
            }
            val optedIn = card.getStringValue("enrollmentStatus.SingleSwipe").equals("OPTIN", true)
            derivedData.putString("singleSwipeToggleStatus", optedIn.toString())
            output.putData("derivedData", derivedData)
            converted.add(output)
        }
        return converted
    }

    /**
     * Sums up the cards under "paymentCards": the global single-swipe toggle is on when there are
     * cards and every one of them is opted in.
     */
    fun serialize(cardsData: JsonData): JsonData {
        val cards = cardsData.getDataList("paymentCards") as List<JsonData>
        val allOptedIn = cards.isNotEmpty() &&
                cards.all { it.getStringValue("enrollmentStatus.SingleSwipe").equals("OPTIN", true) }
        val summary = JsonData()
        summary.putString("globalSingleSwipeToggleStatus", allOptedIn.toString())
        return summary
    }
}
