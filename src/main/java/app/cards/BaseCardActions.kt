package app.cards

import app.data.JsonData
import app.rewards.DataLoaderBase
import com.pdi.common.data.DataLoadHelperInterface
import com.quaridor.ccmd.ui.CcmdActivity

/**
 * Base of a card's actions: it reads the card number, type and enrollment status from the cached
 * "Object.Field" paths its subclass sets, and loads the card's web pages.
 */
open class BaseCardActions : DataLoaderBase() {
    private var cardNumberKey = ""
    private var cardTypeKey = ""
    private var enrollmentStatusKey = ""

    fun setCardNumberKey(key: String) {
        cardNumberKey = key
    }

    fun setCardTypeKey(key: String) {
        cardTypeKey = key
    }

    fun setEnrollmentStatusKey(key: String) {
        enrollmentStatusKey = key
    }

    fun getCardNumber(): String = lookup(cardNumberKey)

    fun getCardType(): String = lookup(cardTypeKey)

    fun getCardStatus(): String = lookup(enrollmentStatusKey)

    /**
     * Loads the API action whose response is the HTML page that the content's web view shows.
     */
    fun routeToWebView(activity: CcmdActivity?, apiName: String, loadData: JsonData, helper: DataLoadHelperInterface) {
        load(activity, apiName, loadData, helper)
    }
}
