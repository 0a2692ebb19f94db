package app.rewards

import app.data.JsonData

/**
 * Rewrites the GETTRANSACTIONDETAIL response for display.
 */
class TransactionDetailsService {
    companion object {
        /**
         * Adds derivedData.cpgRewards: the transaction's rewards whose issuanceType is "CPG" (any
         * case), as the transaction history does for its list. The response is changed in place.
         */
        fun processTransactionDetail(response: JsonData): JsonData {
            if (response.isEmpty()) return response
            val cpgRewards = ArrayList<JsonData>()
            for (reward in response.getDataList("rewards") as List<JsonData>) {
                if (reward.getStringOrEmpty("issuanceType").equals("CPG", true)) cpgRewards.add(reward)
            }
            val derivedData = response.getObject("derivedData") ?: JsonData()
            derivedData.putDataList("cpgRewards", cpgRewards)
            response.putData("derivedData", derivedData)
            return response
        }
    }
}
