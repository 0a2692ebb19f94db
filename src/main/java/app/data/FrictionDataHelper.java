/*
 * Post-processes JSON API responses by endpoint name, and rewrites cached offer responses after an
 * opt-in or a change in requirements. processResponse wraps its work in a performance trace and
 * switches on the endpoint string. It sends each response to offer filtering, CPG transaction
 * extraction or an OfferDisplayTemplates transform, or else to the optional helper. It then calls
 * ActionRunner.runRequests on the result. filterOffers and deriveRequirements stamp each offer
 * with a derivedData object carrying allRequirementsMet. updateFrictionStatus and
 * manipulateRequirements walk every DataManager cache entry, mutate the ones that hold offers in
 * place, and put them back.
 */
package app.data;

import android.text.TextUtils;

import com.quaridor.ccmd.application.CcmdApplication;
import com.google.firebase.perf.metrics.Trace;
import com.pdi.common.data.DataLoadHelperInterface;

import app.bridge.JsonMapConverter;
import app.format.Logger;
import app.rewards.TransactionDetailsService;

import com.quaridor.ccmd.data.tools.AppDataLoader;

import actions.ApiActionFiles;

import app.perf.PerfTracer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Performs modifications/changes on the response data coming from the API
 */
public abstract class FrictionDataHelper {

    /**
     * Only the "UserData" endpoint has a derivation; the response for any other endpoint is left
     * untouched.
     */
    static void refreshUserData(String endpoint, JsonData response) {
        switch (endpoint) {
            case "UserData":
                deriveUserData(response);
                break;
        }
    }
    public static JsonData processResponse(String endpoint, JsonData response, DataLoadHelperInterface helper) {

        //Add Tracing for Response Manipulation
        PerfTracer perfTracer = PerfTracer.getInstance();
        // The name becomes, for example, "Manipulation_trace : GETMEMBERBALANCE", so each endpoint
        // gets its own trace.
        StringBuilder traceName = new StringBuilder();

        traceName.append("Manipulation_trace : ").append(endpoint);
        Trace trace = perfTracer.createTrace(traceName.toString());
        // The trace spans the switch and ActionRunner.runRequests, and is stopped just before the
        // return.
        trace.start();

        switch (endpoint) {
            case "GETOFFERSBYCATEGORY":
            case "GETOFFERSBYRETAILER":
            case "GETLOCATIONOFFERS":
            case "GETOFFERDETAILS":
                // A null requirement set means no requirement is treated as met here, so any
                // requirement valued empty or "NO" leaves allRequirementsMet at "No".
                response = filterOffers(response, null);
                // falls through to the categories handling below

            case "GETFROFFERS":
                // filterOffers mutates each category's OffersData object in place, so its return
                // value is not needed here.
                for(Object eachCategory: response.getList("categories")){
                    JsonData categoryData = ((JsonData)eachCategory).getObject("OffersData");
                    filterOffers(categoryData, null);
                }
                break;

            case "GETTRANSACTIONSHISTORY":
                response = extractCpgTransactions(response);
                break;

            case "GETTRANSACTIONDETAIL":
                response = TransactionDetailsService.Companion.processTransactionDetail(response);
                break;

            case "GETPAYMENTCARDCONFIG":
                response = OfferDisplayTemplates.INSTANCE.buildPaymentCardConfig(response);
                break;

            case "GETMEMBERATTRIBUTES":
                response = filterMemberAttributes(response);
                break;

            case "GETRETAILERCARDS":
                response = OfferDisplayTemplates.INSTANCE.syncPaymentCards(response);
                break;

            case "GETMEMBERBALANCE":
                response = OfferDisplayTemplates.INSTANCE.transformBalance(response);
                break;

            case "GETREWARDSINPROGRESS":
                response = OfferDisplayTemplates.INSTANCE.transformRewardsInProgress(response);
                break;

            default:
                // Endpoint names that merely contain GETFROFFERS get top-level offer filtering
                // only, not the per-category pass used for the exact name.
                if (endpoint.contains("GETFROFFERS")) {
                    response = filterOffers(response, null);
                } else if (helper != null) {
                    // The helper works on a plain map, so the response is converted to a map and
                    // the helper's result is wrapped back into a JsonData.
                    response = JsonMapConverter.toJsonWrapper(helper.manipulateResponse(endpoint, JsonMapConverter.toMap(response)));
                }
                break;
        }
        // Runs after the manipulation, so ActionRunner receives the transformed response rather
        // than the raw one.
        ActionRunner.runRequests(endpoint, response);

        //Stop trace
        trace.stop();
        return response;
    }

    private static JsonData filterMemberAttributes(JsonData response) {
        if (response == null)
            return null;
        return OfferDisplayTemplates.INSTANCE.transformAttributes(response);
    }

    /**
     * Returns the same instance, mutated. validRequirements names requirement keys to count as met
     * even when valued empty or "NO". A list under "offers" takes precedence over "offerDetails".
     * Only the offerDetails path also aggregates attribute rewards.
     */
    static JsonData filterOffers(JsonData response, HashSet<String> validRequirements) {
        if (response == null || response.isEmpty()) {
            return response;
        }

        if (response.hasKey("offers")) {
            List<JsonData> offers = response.getList("offers");
            if (offers != null && offers.size() > 0) {
                for (JsonData offerInfo : offers) {
                    deriveRequirements(validRequirements, offerInfo);
                    OfferDisplayTemplates.INSTANCE.deriveOfferMetadata(offerInfo);
                }
                // Removing the key and putting the list back replaces the offers with the copy
                // sorted by "rank".
                response.removeKey("offers");
                List<JsonData> sortedOffers = AppDataLoader.Companion.sortByKey(offers, "rank", true);
                response.putDataList("offers", sortedOffers);
            }

        } else if (response.hasKey("offerDetails")) {
            JsonData offerDetails = response.getObject("offerDetails");
            if (offerDetails != null && !offerDetails.isEmpty()) {
                deriveRequirements(validRequirements, offerDetails);
                OfferDisplayTemplates.INSTANCE.deriveOfferMetadata(offerDetails);
                OfferDisplayTemplates.INSTANCE.aggregateAttributeRewards(offerDetails);
            }
        }
        return response;
    }

    /**
     * Returns the original response with a derivedData object added. For example, a transaction
     * with rewards [CPG, BONUS] and totalRedeemed 2.5 lands in both derived lists. The copy in
     * cpgIssuanceTransactions lists only the CPG reward. The issuanceType match ignores case.
     */
    static JsonData extractCpgTransactions(JsonData response) {
        JsonData derivedData = new JsonData();
        List<JsonData> allCpgRewards = new ArrayList<>();

        if (response == null || response.isEmpty()) {
            return response;
        }

        if (response.hasKey("transactions")) {
            List<JsonData> filteredTransactionList = new ArrayList<>();

            for (JsonData transactionObject : (List<JsonData>) response.getList("transactions")) {

                if (transactionObject.hasKey("rewards")) {
                    List<JsonData> cpgRewards = new ArrayList<>();

                    for (JsonData reward : (List<JsonData>) transactionObject.getList("rewards")) {
                        if (reward.getStringOrEmpty("issuanceType").equalsIgnoreCase("CPG")) {
                            cpgRewards.add(reward);
                        }
                    }
                    if (cpgRewards.size() > 0) {
                        // Builds a separate object from the serialized transaction, so swapping
                        // its rewards leaves the original transaction, which may go into the
                        // filtered list, unchanged.
                        JsonData cpgTransactionObject = new JsonData(transactionObject.toString());
                        cpgTransactionObject.removeKey("rewards");
                        cpgTransactionObject.putDataList("rewards", cpgRewards);

                        allCpgRewards.add(cpgTransactionObject);
                    }
                }

                try {
                    // A missing totalRedeemed excludes the transaction. A value that getFloat
                    // cannot read throws, is printed, and also leaves the transaction out.
                    if (transactionObject.hasKey("totalRedeemed") && transactionObject.getFloat("totalRedeemed") > 0) {
                        filteredTransactionList.add(transactionObject);
                    }
                }catch (Exception e ){
                    e.printStackTrace();
                }
            }

            // "transactions" is written only when at least one transaction qualifies, while
            // "cpgIssuanceTransactions" is always written, possibly as an empty list.
            if (!filteredTransactionList.isEmpty()) {
                derivedData.putDataList("transactions", filteredTransactionList);
            }
        }

        derivedData.putDataList("cpgIssuanceTransactions", allCpgRewards);
        response.putData("derivedData", derivedData);
        return response;
    }

    /**
     * The first phone with category "P" becomes primaryPhone. The first address with type "P"
     * becomes primaryAddress, and its zip code sets a top-level stateAbbreviation. Preferences are
     * keyed by their code, so a later entry with the same code overwrites an earlier one.
     */
    private static void deriveUserData(JsonData response) {
        if (response == null || response.isEmpty()) {
            return;
        }

        JsonData derivedData = new JsonData();

        if (response.hasKey("phoneNumber")) {
            for (JsonData phoneData : (List<JsonData>) response.getList("phoneNumber")) {
                if (phoneData.getStringOrEmpty("category").equalsIgnoreCase("P")) {
                    derivedData.putData("primaryPhone", phoneData);
                    break;
                }
            }
        }

        if (response.hasKey("address")) {
            for (JsonData phoneData : (List<JsonData>) response.getList("address")) {
                if (phoneData.getStringOrEmpty("type").equalsIgnoreCase("P")) {
                    response.putString("stateAbbreviation", ApiActionFiles.StateLookup.getStateAbbreviation(CcmdApplication.Companion.getInstance().getApplicationContext(), phoneData.getStringOrEmpty("zipCode")));
                    derivedData.putData("primaryAddress", phoneData);
                    break;
                }
            }
        }

        if (response.hasKey("preferences")) {
            JsonData prefObject = new JsonData();
            for (JsonData prefData : (List<JsonData>) response.getList("preferences")) {
                prefObject.putData(prefData.getStringOrEmpty("code"), prefData);
            }
            derivedData.putData("preferences", prefObject);
        }

        response.putData("derivedData", derivedData);
    }

    /**
     * A requirement valued empty or "NO" (case-insensitive) is unmet unless its key is in
     * validRequirements, in which case it is rewritten to "Yes". Example: {CCLinked:"No",
     * Enrolled:"Yes"} with set {CCLinked} gives CCLinked "Yes" and allRequirementsMet "Yes". With
     * a null set it gives "No". An offer without requirements gets "Yes".
     */
    private static void deriveRequirements(HashSet<String> validRequirements, JsonData response) {
        boolean hasAllRequirement = true;
        if (response.hasKey("requirements")) {
            JsonData requirements = response.getObject("requirements");

            Iterator<String> keys = requirements.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                String value = requirements.getStringOrEmpty(key);
                if (TextUtils.isEmpty(value) || value.equalsIgnoreCase("NO")) {
                    if (validRequirements != null && validRequirements.contains(key)) {
                        requirements.putString(key, "Yes");
                    } else {
                        hasAllRequirement = false;
                    }
                }
            }
        }

        JsonData derivedData = new JsonData();
        derivedData.putString("allRequirementsMet", hasAllRequirement ? "Yes" : "No");
        // Replaces any derivedData object already on the offer with a new one.
        response.putData("derivedData", derivedData);
    }


    /**
     * Offers in a list are marked only when their id matches, ignoring case. A single offerDetails
     * object is marked without any id check.
     */
    private static void markOfferOptedIn(JsonData response, String offerId) {

        if (response == null || response.isEmpty()) {
            return;
        }

        if (response.hasKey("offers")) {
            List<JsonData> offers = response.getList("offers");
            if (offers != null && offers.size() > 0) {
                for (JsonData offerInfo : offers) {
                    if (offerInfo.getStringOrEmpty("id").equalsIgnoreCase(offerId)) {
                        offerInfo.putString("frictionOfferStatus", "optIn");
                    }
                }
                response.removeKey("offers");

                // Puts the same list back in its existing order; only the matched offers' fields
                // have changed.
                response.putDataList("offers", offers);
            }

        } else if (response.hasKey("offerDetails")) {
            JsonData offerDetails = (JsonData) response.getObject("offerDetails");
            if (offerDetails != null && !offerDetails.isEmpty()) {
                offerDetails.putString("frictionOfferStatus", "optIn");
            }
        }
    }

    /**
     * Marks the offer as opted in across every cached response. Entries holding offers or
     * offerDetails are marked and stored back with put(..., "no"). Keys containing GETFROFFERS
     * also have each category's OffersData marked in place.
     */
    public static void updateFrictionStatus(String offerId) {
        //Get Cache Instance
        DataManager cacheManager = DataManager.getInstance();
        //Get complete cache data

        Map map = cacheManager.getCache();
        for (Object object : map.keySet()) {
            String cachekey = (String) object;
            JsonData cachevalue = (JsonData) map.get(cachekey);

            if (cachevalue != null && (cachevalue.hasKey("offers") || cachevalue.hasKey("offerDetails"))) {
                Logger.debug("paginationDebuging", "before manipulating FrictionStatus Data   :" + cachevalue);
                try {
                    JsonData apiError = cachevalue;
                    markOfferOptedIn(apiError, offerId);
                    Logger.debug("paginationDebuging", "after manipulating FrictionStatus Data   :" + cachevalue);
                    cacheManager.put(cachekey, cachevalue, "no");

                } catch (ClassCastException e) {
                }
            }

            // manipulate the response is getfroffers.
            if (cachekey.contains("GETFROFFERS")) {
                for (Object objectvalue : cachevalue.getList("categories")) {
                    JsonData categoryData = ((JsonData) objectvalue).getObject("OffersData");
                    try {
                        JsonData apiError = categoryData;
                        markOfferOptedIn(apiError, offerId);
                    } catch (ClassCastException e) {
                    }
                }

            }
        }
    }

    /**
     * Collects the requirements to treat as met, then re-runs filterOffers over every cached offer
     * response. Flags that are now met flip to "Yes" and allRequirementsMet is recomputed. A null
     * or unsuccessful response still triggers the cache pass, using only the cached friction data.
     */
    public static void manipulateRequirements(ApiError response) {


        HashSet<String> validRequirements = new HashSet<>();
        DataManager cacheManager = DataManager.getInstance();
        JsonData cachedFitData = cacheManager.getData("Internal_FrictionData");
        if (cachedFitData != null) {
            String fitData = cachedFitData.getStringOrEmpty("currentRequirement");
            // Either linked-card value from the cached friction state counts as the single
            // "CCLinked" requirement key.
            if (fitData.equalsIgnoreCase("MCLinked") || fitData.equalsIgnoreCase("CCLinked")) {
                validRequirements.add("CCLinked");
            }
        }

        JsonData requirements = new JsonData();

        if (response != null && response.isSuccess()) {
            if (response.getObject("offerDetails").getObject("requirements") != null) {
                JsonData offerDetails = (JsonData) response.getObject("offerDetails");
                requirements = (JsonData) offerDetails.getObject("requirements");

                Iterator<String> requirementsKeys = requirements.keys();
                while (requirementsKeys.hasNext()) {

                    String key = requirementsKeys.next();

                    String value = requirements.getStringOrEmpty(key);

                    // Only values equal to "YES" (ignoring case) are added; other values leave the
                    // key out of the set.
                    if (value.equalsIgnoreCase("YES")) {
                        validRequirements.add(key);
                    }
                }
            }
        }

        //Now manipulate the all cached responses for "offerdetails" or "offers"
        Map map = DataManager.getInstance().getCache();
        for (Object object : map.keySet()) {
            String cachekey = (String) object;
            JsonData cachevalue = (JsonData) map.get(cachekey);

            if (cachevalue != null && (cachevalue.hasKey("offers") || cachevalue.hasKey("offerDetails"))) {
                Logger.debug("frictionDebugging*** ", "before manipulating Requirement Data - " + cachekey + " : " + cachevalue);
                JsonData apiError = cachevalue;
                FrictionDataHelper.filterOffers(apiError, validRequirements);
                Logger.debug("frictionDebugging*** ", "after manipulating Requirement Data - " +  cachekey + " : " + cachevalue);
                // Stores each entry back with put(..., "no"), matching updateFrictionStatus.
                cacheManager.put(cachekey, cachevalue, "no");
            }


        }
        Logger.debug("frictionDebugging*** ", "finished updating req" + requirements.toString());
    }
}
