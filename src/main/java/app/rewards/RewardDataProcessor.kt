/*
 * Post-processes a balance JSON payload that carries "rewardDetails" and builds a "derivedData"
 * object from it. The object holds participants sorted by rewards, per-reward-type participant
 * data with conversion figures, and reward offers merged by attribution and ordered by a priority
 * list. process runs attachParticipantRewards before summarizeRewardOffers; both change
 * balanceData in place, and the second reuses the "derivedData" the first stored. Static content
 * comes from ViewUtils2.parsePageData, and participant display names are kept in DualCache's
 * "session" store between calls.
 */
package app.rewards

import app.data.DataList
import app.data.DataManager
import app.data.DualCache.Companion as DualCache
import app.data.JsonData
import app.datepicker.ViewUtils2
import app.format.Logger
import org.json.JSONObject
import kotlin.math.min

abstract class RewardDataProcessor : DataLoaderBase() {
    companion object BalanceProcessor {
        /**
         * Casts both arguments to Pair<Any, String> and compares their second values, as doubles
         * when both parse and as strings otherwise. For example, "2" sorts before "10"
         * numerically, while "2" against "abc" falls back to string order. Any argument that is
         * not a Pair throws ClassCastException.
         */
        class ValueComparator() : Comparator<Any> {
            override fun compare(o1: Any, o2: Any): Int {
                val b1 = o1 as Pair<Any, String>
                val b2 = o2 as Pair<Any, String>
                val n1 = b1.second.toDoubleOrNull()
                val n2 = b2.second.toDoubleOrNull()
                if(n1 != null && n2 != null) return n1.compareTo(n2)
                return compareValues(b1.second, b2.second)
            }
        }

        fun process(balanceData: JsonData): JsonData {
            // A payload without "rewardDetails" is returned untouched and no "derivedData" is
            // added.
            if(!(balanceData.hasKey("rewardDetails"))) return balanceData

            // The participant pass must run first, because summarizeRewardOffers reads back the
            // "derivedData" it writes and adds "sortedRewardsByOffer" to that same object.
            attachParticipantRewards(balanceData)
            summarizeRewardOffers(balanceData)

            return balanceData
        }

        /**
         * Gives one offer an "attributionUdk" by matching its "offerUdk" against the keys of
         * attributions, ignoring case. An existing non-null value is kept. For example, offerUdk
         * "abc" with attributions {"ABC":"Travel"} gets attributionUdk "Travel". Afterwards both
         * "attributionUdk" and "attribution" are padded, so every offer has a key to group on.
         */
        private fun applyAttributions(data: JsonData, attributions: JsonData): JsonData {
            // The entry is written into the attributions object the caller passes in, so it is
            // repeated on every offer but stays a single key.
            attributions.putString("EBO443", "Goldinallitsforms")
            for(key in attributions.keys()) {
                if(data.hasKey("offerUdk") && data.getStringOrEmpty("offerUdk").equals(key, ignoreCase = true)) {
                    if(!data.hasKey("attributionUdk")) {
                        data.putString("attributionUdk", attributions.getStringOrEmpty(key))
                    }

                    if(data.isNull("attributionUdk")) {
                        data.putString("attributionUdk", attributions.getStringOrEmpty(key))
                    }
                }
            }

            //pad offerUdks undesignated in attribution list
            var udk = data.getStringOrEmpty("attributionUdk")
            // An offer with no matching attribution gets the literal string "null", so all such
            // offers fall into one shared group later.
            if(!data.hasKey("attributionUdk")) {
                data.putString("attributionUdk", "null")
            }
            if(data.hasKey("attributionUdk") && udk == JSONObject.NULL) {
                data.putString("attributionUdk", "null")
            }
            if(data.hasKey("attributionUdk") && udk == null) {
                data.putString("attributionUdk", "null")
            } else if(data.hasKey("attributionUdk")) {
                if(udk!!.contentEquals("null")) {
                    data.putString("attributionUdk", "null")
                }
            }
            // "attribution" is never set from the attribution list here; this block only ensures
            // the key is present.
            var attribution = data.getStringOrEmpty("attribution")
            if(!data.hasKey("attribution")) {
                data.putString("attribution", "null")
            }
            if(data.hasKey("attribution") && attribution == JSONObject.NULL) {
                data.putString("attribution", "null")
            }
            if(data.hasKey("attribution") && attribution == null) {
                data.putString("attribution", "null")
            } else if(data.hasKey("attribution")) {
                if(attribution!!.contentEquals("null")) {
                    data.putString("attribution", "null")
                }
            }
            return data
        }

        private fun summarizeRewardOffers(balanceData: JsonData): JsonData {
            val rewardDetails: JsonData = balanceData.getObject("rewardDetails")

            // Built from the text of rewardDetails; offers without a "rewardOffers" key leave
            // balanceData unchanged.
            val rewardOffersContainer: JsonData = JsonData(rewardDetails.toString())

            if(!rewardOffersContainer.hasKey("rewardOffers")) {
                //no rewardOffers to process
                return balanceData
            }

            var rewardOffersList = JsonData(rewardOffersContainer.toString()).getListWrapper("rewardOffers")
            // An empty offer list returns early, so no "sortedRewardsByOffer" entry is written.
            if(rewardOffersList.isEmpty()) return balanceData

            // Reuses the derivedData stored by attachParticipantRewards when present, or starts a
            // new object.
            val derivedData = balanceData.getObject("derivedData") ?: JsonData()

            val attributions: JsonData? = ViewUtils2.parsePageData("|~ StaticContent.AppOfferUdkAttributes.Container.AppOfferUdkAttributesContainer ~|")
            var displayNames: JsonData? = ViewUtils2.parsePageData("|~ StaticContent.AppOfferUdkAttributes.PriorityContainer.AppOfferUdkAttributesContainer ~|")
            // Every offer must carry "attributionUdk" before the groupBy below, since that key
            // decides which offers merge.
            for(rewardOffer in rewardOffersList.getDataList()) {
                //add attribution
                applyAttributions(rewardOffer, attributions!!)
            }
            var combinedRewardOffers = DataList()

            var aggregateRewards = rewardOffersList.groupBy("attributionUdk")
            for(entrySet in aggregateRewards.entries) {
                // Groups whose key is empty are dropped and do not appear in the result.
                if(!entrySet.key.isEmpty()) {
                    var rewards = entrySet.value

                    // The first offer of each group becomes the merged record and receives the
                    // summed amounts. For example, totalRewards "10" and "5.5" become 15.5.
                    var rewardBase = rewards[0]
                    var totalRewards = .0
                    var totalRewardsRedeemable = .0
                    var totalRewardsUnredeemable = .0
                    var rewardUdks = ArrayList<String>()

                    for(rewardItem in rewards) {
                        totalRewards += rewardItem.getStringOrEmpty("totalRewards").toDouble()
                        totalRewardsRedeemable += rewardItem.getStringOrEmpty("redeemableRewards").toDouble()
                        totalRewardsUnredeemable += rewardItem.getStringOrEmpty("unRedeemableRewards").toDouble()
                        rewardUdks.add(rewardItem.getStringOrEmpty("offerUdk"))
                    }

                    rewardBase.putDouble("totalRewards", totalRewards)
                    rewardBase.putDouble("redeemableRewards", totalRewardsRedeemable)
                    rewardBase.putDouble("unRedeemableRewards", totalRewardsUnredeemable)
                    // An empty or JSON-null attribution label is shown as "Other Reward"; any
                    // other value stays as it is.
                    if(rewardBase.hasKey("attributionUdk")) {
                        if(!rewardBase.isNull("attributionUdk")) {
                            if(rewardBase.getStringOrEmpty("attributionUdk").isEmpty()) {
                                rewardBase.putString("attributionUdk", "Other Reward")
                            }
                        } else {
                            rewardBase.putString("attributionUdk", "Other Reward")
                        }
                    }
                    if(rewardBase.hasKey("attribution")) {
                        if(!rewardBase.isNull("attribution")) {
                            if(rewardBase.getStringOrEmpty("attribution").isEmpty()) {
                                rewardBase.putString("attribution", "Other Reward")
                            }
                        } else {
                            rewardBase.putString("attribution", "Other Reward")
                        }
                    }
                    //store list of udks
                    rewardBase.removeKey("offerUdk")
                    // The collected udks are written as the ArrayList's text form, e.g. [A1, B2],
                    // in place of the single offerUdk removed above.
                    rewardBase.putJsonArrayString("offerUdks", rewardUdks.toString())

                    combinedRewardOffers.add(rewardBase)
                }
            }
            //sort the list by totalRewards
            var sortedRewards = combinedRewardOffers.sortBy("totalRewards", false)
            //sort by display names in order set
            sortedRewards = sortWithDisplayNames(sortedRewards, displayNames!!)

            // The ordered offers are stored under "sortedRewardsByOffer" in the shared
            // derivedData.
            derivedData.putDataListWrapped("sortedRewardsByOffer", sortedRewards)
            //attach to balanceData
            balanceData.putData("derivedData", derivedData)

            return balanceData
        }

        /**
         * Runs only when rewardDetails has "rewardsByParticipant" or "balanceByRewardType". The
         * default participant is the "defaultRetailerUdk" setting, falling back to the
         * "participantUdk" setting.
         */
        private fun attachParticipantRewards(balanceData: JsonData): JsonData {
            if(!balanceData.hasKey("rewardDetails")) return balanceData
            val rewardDetails: JsonData = balanceData.getObject("rewardDetails")
            if(rewardDetails.hasKey("rewardsByParticipant") || rewardDetails.hasKey("balanceByRewardType")) {
                var defaultParticipant: String = DataManager.getInstance().getData("SettingsData").getStringOrEmpty("defaultRetailerUdk");
                if(defaultParticipant.isEmpty()) {
                    defaultParticipant = DataManager.getInstance().getData("SettingsData").getStringOrEmpty("participantUdk");
                }

                val derivedData = balanceData.getObject("derivedData") ?: JsonData()

                var participantList: DataList = rewardDetails.getListWrapper("rewardsByParticipant")

                // With no participants, the ordering step is skipped, but the reward-type pass
                // below still runs.
                if(!participantList.isEmpty()) {
                    var participantData = JsonData()
                    var sortedParticipants = participantList.sortBy("totalRewards", false)

                    //replace participant data names with display names here
                    var participantNames = loadParticipantDisplayNames()
                    var defaultRetailer = JsonData()
                    for(participant in sortedParticipants.getDataList()) {
                        val participantUdk = participant.getStringOrEmpty("participantUdk")
                        // The display name comes from the participant's own udk first, then from
                        // the "OTHER" entry; with neither, no display name is written.
                        if(participantNames.hasKey(participantUdk)) {
                            participant.putString(
                                "participantUdkDisplayName",
                                participantNames.getStringOrEmpty(participantUdk)
                            )
                        } else if(participantNames.hasKey("OTHER")) {
                            participant.putString(
                                "participantUdkDisplayName",
                                participantNames.getStringOrEmpty("OTHER")
                            )
                        }
                        // This participant (49004 when no default is set) is moved to the head of
                        // the list after sorting. If there is no match, the object stays empty and
                        // no move happens.
                        if(participantUdk == defaultParticipant.ifEmpty { "49004" }) defaultRetailer = participant
                        // participantData is keyed by udk, so a repeated udk keeps only the last
                        // participant seen.
                        participantData.putData(participantUdk, participant)
                    }
                    //move the default retailer to top of list
                    if(!defaultRetailer.isEmpty()) {
                        // Removing the default retailer and reinserting it at index 0 puts it
                        // first while the others keep their order.
                        sortedParticipants.remove(defaultRetailer)
                        sortedParticipants.insert(0, defaultRetailer)
                    }
                    derivedData.putData("participants", participantData)

                    derivedData.putDataListWrapped("sortedRewardsByParticipants", sortedParticipants);
                    //attach to balanceData
                    balanceData.putData("derivedData", derivedData);
                }

                //process the participant rewards of each reward type
                try {
                    // The outer try covers a missing "balanceByRewardType". The inner try isolates
                    // each reward type, so one bad entry is logged and the remaining types are
                    // still processed.
                    val rewardTypes: JsonData = rewardDetails.getObject("balanceByRewardType");
                    for(key in rewardTypes.keys()) {
                        try {
                            var rewardByType = rewardTypes.getObject(key);
                            // Each reward type is stored in derivedData under its own key, next to
                            // "participants" and "sortedRewardsByParticipants".
                            derivedData.putData(key, applyDefaultRetailer(rewardByType, defaultParticipant));
                        } catch(e: Exception) {
                            Logger.verbose("Balance", "Exception : " + e.message);
                        }
                    }
                } catch(e: Exception) {
                    e.printStackTrace();
                    Logger.verbose("Balance", "Exception : " + e.message);
                }

                // Written again so reward-type entries are attached even when the participant list
                // was empty.
                balanceData.putData("derivedData", derivedData);

            }
            return balanceData
        }

        private fun loadParticipantDisplayNames(): JsonData {
            // A cached JsonData is returned at once. On a miss, the static content is parsed, and
            // it is cached only if it is non-empty, so an empty result is fetched again on the
            // next call.
            val nameData: Any? = DualCache.instance.getCached("session", "AppParticipantUDKDisplayName")
            if(nameData is JsonData) return nameData
            var nameList: JsonData = ViewUtils2.parsePageData("|~ StaticContent.AppParticipantUDKDisplayName.Container.AppParticipantUDKDisplayNameContainer ~|") as JsonData;
            if(!nameList.isEmpty()) DualCache.instance.put("session", "AppParticipantUDKDisplayName", nameList)
            return nameList;
        }

        /**
         * Replaces each participant entry with its converted form. When the default id has an
         * entry, that entry is also copied under the key "defaultRetailer".
         */
        private fun applyDefaultRetailer(rewards: JsonData, defaultParticipantId: String): JsonData {
            var participantRewards: JsonData = rewards.getObject("rewardsByParticipant")
            for(participantId in participantRewards.keys()) {
                var rewardsForParticipant = participantRewards.getObject(participantId);
                participantRewards.putData(participantId, applyCurrencyConversion(rewardsForParticipant));
            }
            if(!defaultParticipantId.isEmpty() && participantRewards.getObject(defaultParticipantId) != null) {
                participantRewards.putData("defaultRetailer", participantRewards.getObject(defaultParticipantId));
            }
            rewards.putData("rewardsByParticipant", participantRewards);
            return rewards;
        }

        /**
         * Computes progress toward the next conversion step and the convertible amount. For
         * example, redeemable 2500, sourceCurrencyValue 1000, limit 5000 and destination 10.0 give
         * progress 500 and amount 2500 / 1000 = 2 (integer division) × 10.0 = 20.0.
         */
        private fun applyCurrencyConversion(participantReward: JsonData): JsonData {
            try {
                //prepopulate conversion with 0 equiv data we know
                var redeemable: Int = participantReward.getIntOrDefault("redeemableRewards", 0)
                var equiv: Int = participantReward.getStringValue("conversion.sourceCurrencyValue").toInt()
                var limit: Int = participantReward.getStringValue("conversion.sourceCurrencyLimit").toInt()
                // A missing destination value returns the reward without adding any conversion
                // fields.
                var currencyValue: Double =
                    participantReward.getStringValue("conversion.destinationCurrencyValue")?.toDouble() ?: return participantReward

                participantReward.putIntByPath("conversion.progress", redeemable % equiv);
                participantReward.putDoubleByPath("conversion.redeemableAmount", min(redeemable, limit) / equiv * currencyValue);
            } catch(e: Exception) {
                e.printStackTrace();
            }
            return participantReward;
        }

        /**
         * Moves offers named in displayNames to the front in ascending order of their priority
         * strings, and appends the rest afterwards. For example, {"A":"2","B":"1"} yields B's
         * offer, then A's, then the remaining offers.
         */
        private fun sortWithDisplayNames(aggregatedRewards: DataList, displayNames: JsonData): DataList {
            val otherRewards: DataList = DataList();
            val unresolved: HashMap<String, String> = HashMap<String, String>()
            // This fixed entry has priority "0", so it sorts ahead of any positive numeric
            // priority.
            unresolved.put("EBO443", "0");
            for(offerUdk in displayNames.keys()) {
                unresolved.put(offerUdk, displayNames.getStringOrEmpty(offerUdk));
            }
            //sort specified groups into display name order
            for((key, _) in unresolved.toList().sortedWith(
                ValueComparator()
            ).toMap()) {
                // Each key is searched wrapped in double quotes. A found offer is removed from
                // aggregatedRewards, so no offer is placed twice; an empty result means no match.
                val searchString = "\"" + key + "\""
                var rewardOffer = aggregatedRewards.findByString(searchString)
                if(!rewardOffer.isEmpty()) {
                    otherRewards.add(rewardOffer)
                    aggregatedRewards.remove(rewardOffer)
                }
            }

            // Offers not named in the priority list keep the order given by the totalRewards sort.
            for(rewardOffer in aggregatedRewards) {
                otherRewards.add(rewardOffer)
            }
            return otherRewards
        }
    }
}
