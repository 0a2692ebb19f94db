/*
 * Builds the display data for offers, member tiers, third-party attributes and payment cards by
 * adding computed fields under a "derivedData" object in each JSON payload. A template table is
 * filled once when the class loads and maps a composite offer key to a text pattern with |~ ... ~|
 * placeholders. deriveOfferMetadata classifies an offer and renders its display value from that
 * table. aggregateAttributeRewards reads the classification fields that deriveOfferMetadata
 * writes, so it needs them to be present. The other public methods reshape member tiers,
 * third-party attributes, payment card configs and retailer cards, or hand the data to other
 * processors.
 */
package app.data;

import android.text.TextUtils;

import app.auth.ApiClient;
import app.cards.PaymentCardSerializer;
import app.datepicker.ActionHelper;
import app.rewards.OfferCategoryMapper;
import app.rewards.RewardDataProcessor;
import app.token.HttpRequest;

import com.quaridor.ccmd.data.tools.TemplateUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import kotlin.collections.CollectionsKt;
import kotlin.comparisons.ComparisonsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

public abstract class OfferDisplayTemplates {

    /**
     * Shared transformer whose constructor passes a null marker; the static block at the end of
     * the class uses it to fill the template table.
     */
    public static final OfferDataTransformer INSTANCE = new OfferDataTransformer(null);
    /**
     * Insertion-ordered table from composite offer key to display pattern, filled at class load
     * and read by deriveOfferMetadata and aggregateAttributeRewards.
     */
    private static final Map<String, String> displayTemplates = new LinkedHashMap();
    private static final Map<String, String> valueCache = new LinkedHashMap();

    public static final class OfferDataTransformer {

        /**
         * Ignores the marker argument and delegates to the private constructor.
         */
        public OfferDataTransformer(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        private OfferDataTransformer() {
        }

        /**
         * Keys follow rewardCategory__visitType__offerType, with
         * __productGroupType__productRewardCategory added for product offers. Each pattern is
         * filled from the offer data by TemplateUtils.parseExpression.
         */
        private void populateDisplayTemplates() {
            Map<String, String> map = OfferDisplayTemplates.getDisplayTemplates();
            map.put("AMT_OFF__SINGLE_VISIT__PRODUCT_OFFER__SINGLE_PRODUCT_GROUP__SAME_REQ_REW", "SAVE |~ Local.rewardAmount FORMAT_CURRENCY ~|");
            OfferDisplayTemplates.getDisplayTemplates().put("AMT_OFF__SINGLE_VISIT__PRODUCT_OFFER__SINGLE_PRODUCT_GROUP__DIFF_REQ_REW", "Buy |~ Local.products[0].requiredunits ~|, SAVE |~ Local.rewardAmount FORMAT_CURRENCY ~|");
            OfferDisplayTemplates.getDisplayTemplates().put("AMT_OFF__SINGLE_VISIT__PRODUCT_OFFER__MULTIPLE_PRODUCT_GROUP_SAME_REWARD_TYPE__SAME_REQ_REW", "SAVE |~ Local.rewardAmount FORMAT_CURRENCY ~|");
            OfferDisplayTemplates.getDisplayTemplates().put("AMT_OFF__SINGLE_VISIT__PRODUCT_OFFER__MULTIPLE_PRODUCT_GROUP_SAME_REWARD_TYPE__DIFF_REQ_REW", "SAVE |~ Local.rewardAmount FORMAT_CURRENCY ~|");
            OfferDisplayTemplates.getDisplayTemplates().put("AMT_OFF__SINGLE_VISIT__BASKET_OFFER", "SAVE |~ Local.rewardAmount FORMAT_CURRENCY ~|");
            // A 100 percent reward has the fixed text FREE for every product-group shape and for
            // basket offers.
            OfferDisplayTemplates.getDisplayTemplates().put("PERCNT_OFF_100__SINGLE_VISIT__PRODUCT_OFFER__SINGLE_PRODUCT_GROUP__SAME_REQ_REW", "FREE");
            OfferDisplayTemplates.getDisplayTemplates().put("PERCNT_OFF_100__SINGLE_VISIT__PRODUCT_OFFER__SINGLE_PRODUCT_GROUP__DIFF_REQ_REW", "FREE");
            OfferDisplayTemplates.getDisplayTemplates().put("PERCNT_OFF_100__SINGLE_VISIT__PRODUCT_OFFER__MULTIPLE_PRODUCT_GROUP_SAME_REWARD_TYPE__SAME_REQ_REW", "FREE");
            OfferDisplayTemplates.getDisplayTemplates().put("PERCNT_OFF_100__SINGLE_VISIT__PRODUCT_OFFER__MULTIPLE_PRODUCT_GROUP_SAME_REWARD_TYPE__DIFF_REQ_REW", "FREE");
            OfferDisplayTemplates.getDisplayTemplates().put("PERCNT_OFF_100__SINGLE_VISIT__PRODUCT_OFFER__MULTIPLE_PRODUCT_GROUP_DIFF_REWARD_TYPE__SAME_REQ_REW", "FREE");
            OfferDisplayTemplates.getDisplayTemplates().put("PERCNT_OFF_100__SINGLE_VISIT__PRODUCT_OFFER__MULTIPLE_PRODUCT_GROUP_DIFF_REWARD_TYPE__DIFF_REQ_REW", "FREE");
            OfferDisplayTemplates.getDisplayTemplates().put("PERCNT_OFF_100__SINGLE_VISIT__BASKET_OFFER", "FREE");
            // Percent rewards from 1 to 99 have patterns only for a single product group and for
            // basket offers; multi-group percent offers find no key and fall back to DEFAULT.
            OfferDisplayTemplates.getDisplayTemplates().put("PERCNT_OFF_1_99__SINGLE_VISIT__PRODUCT_OFFER__SINGLE_PRODUCT_GROUP__SAME_REQ_REW", "|~ Local.rewardAmount ~|% OFF");
            OfferDisplayTemplates.getDisplayTemplates().put("PERCNT_OFF_1_99__SINGLE_VISIT__PRODUCT_OFFER__SINGLE_PRODUCT_GROUP__DIFF_REQ_REW", "Buy |~ Local.products[0].requiredunits ~|, Get |~ Local.products[0].rewardunits ~| for |~ Local.rewardAmount ~|% OFF");
            OfferDisplayTemplates.getDisplayTemplates().put("PERCNT_OFF_1_99__SINGLE_VISIT__BASKET_OFFER", "|~ Local.rewardAmount ~|% OFF");
            OfferDisplayTemplates.getDisplayTemplates().put("TARGET_PRC__SINGLE_VISIT__PRODUCT_OFFER__SINGLE_PRODUCT_GROUP__SAME_REQ_REW", "|~ Local.products[0].rewardunits ~| for |~ Local.rewardAmount FORMAT_CURRENCY ~|");
            OfferDisplayTemplates.getDisplayTemplates().put("TARGET_PRC__SINGLE_VISIT__PRODUCT_OFFER__SINGLE_PRODUCT_GROUP__DIFF_REQ_REW", "Buy |~ Local.products[0].requiredunits ~|, Get |~ Local.products[0].rewardunits ~| for |~ Local.rewardAmount FORMAT_CURRENCY ~|");
            OfferDisplayTemplates.getDisplayTemplates().put("TARGET_PRC__SINGLE_VISIT__PRODUCT_OFFER__MULTIPLE_PRODUCT_GROUP_SAME_REWARD_TYPE__SAME_REQ_REW", "Deal Price : |~ Local.rewardAmount FORMAT_CURRENCY ~|");
            OfferDisplayTemplates.getDisplayTemplates().put("TARGET_PRC__SINGLE_VISIT__PRODUCT_OFFER__MULTIPLE_PRODUCT_GROUP_SAME_REWARD_TYPE__DIFF_REQ_REW", "Deal Price : |~ Local.rewardAmount FORMAT_CURRENCY ~|");
            OfferDisplayTemplates.getDisplayTemplates().put("CPG__SINGLE_VISIT__PRODUCT_OFFER__SINGLE_PRODUCT_GROUP__SAME_REQ_REW", "|~ Local.rewardAmount FORMAT_CURRENCY ~|/gal");
            OfferDisplayTemplates.getDisplayTemplates().put("CPG__SINGLE_VISIT__PRODUCT_OFFER__SINGLE_PRODUCT_GROUP__DIFF_REQ_REW", "|~ Local.rewardAmount FORMAT_CURRENCY ~|/gal");
            OfferDisplayTemplates.getDisplayTemplates().put("CPG__SINGLE_VISIT__PRODUCT_OFFER__MULTIPLE_PRODUCT_GROUP_SAME_REWARD_TYPE__SAME_REQ_REW", "|~ Local.rewardAmount FORMAT_CURRENCY ~|/gal");
            OfferDisplayTemplates.getDisplayTemplates().put("CPG__SINGLE_VISIT__PRODUCT_OFFER__MULTIPLE_PRODUCT_GROUP_SAME_REWARD_TYPE__DIFF_REQ_REW", "|~ Local.rewardAmount FORMAT_CURRENCY ~|/gal");
            OfferDisplayTemplates.getDisplayTemplates().put("CPG__SINGLE_VISIT__BASKET_OFFER", "|~ Local.rewardAmount FORMAT_CURRENCY ~|/gal");
            OfferDisplayTemplates.getDisplayTemplates().put("POINTS__SINGLE_VISIT__PRODUCT_OFFER__SINGLE_PRODUCT_GROUP__SAME_REQ_REW", "|~ Local.rewardAmount ~| PTS");
            OfferDisplayTemplates.getDisplayTemplates().put("POINTS__SINGLE_VISIT__PRODUCT_OFFER__SINGLE_PRODUCT_GROUP__DIFF_REQ_REW", "|~ Local.rewardAmount ~| PTS");
            OfferDisplayTemplates.getDisplayTemplates().put("POINTS__SINGLE_VISIT__PRODUCT_OFFER__MULTIPLE_PRODUCT_GROUP_SAME_REWARD_TYPE__SAME_REQ_REW", "|~ Local.rewardAmount ~| PTS");
            OfferDisplayTemplates.getDisplayTemplates().put("POINTS__SINGLE_VISIT__PRODUCT_OFFER__MULTIPLE_PRODUCT_GROUP_SAME_REWARD_TYPE__DIFF_REQ_REW", "|~ Local.rewardAmount ~| PTS");
            OfferDisplayTemplates.getDisplayTemplates().put("POINTS__SINGLE_VISIT__BASKET_OFFER", "|~ Local.rewardAmount ~| PTS");
            // These two categories have basket keys only; deriveOfferMetadata never produces them,
            // since it passes non-percent reward types through unchanged.
            OfferDisplayTemplates.getDisplayTemplates().put("LOW_AMT__SINGLE_VISIT__BASKET_OFFER", "FREE");
            OfferDisplayTemplates.getDisplayTemplates().put("HIGH_AMT__SINGLE_VISIT__BASKET_OFFER", "FREE");
            // Fallback used by deriveOfferMetadata when the composite key has no pattern or a
            // blank one; PERCNT_OFF_0 offers always end up here.
            OfferDisplayTemplates.getDisplayTemplates().put("DEFAULT", "See Details");
            // The attributeRewardsDisplayValue__ entries exist only for TARGET_PRC. Their
            // placeholders read the singleProduct* and aggregateRewardAmount values that
            // aggregateAttributeRewards puts into its own value object, not fields of the offer.
            OfferDisplayTemplates.getDisplayTemplates().put("attributeRewardsDisplayValue__TARGET_PRC__SINGLE_VISIT__PRODUCT_OFFER__SINGLE_PRODUCT_GROUP__SAME_REQ_REW", "|~ Local.singleProductRewardUnits ~| for |~ Local.aggregateRewardAmount FORMAT_CURRENCY ~|");
            OfferDisplayTemplates.getDisplayTemplates().put("attributeRewardsDisplayValue__TARGET_PRC__SINGLE_VISIT__PRODUCT_OFFER__SINGLE_PRODUCT_GROUP__DIFF_REQ_REW", "Buy |~ Local.singleProductRequiredUnits ~|, Get |~ Local.singleProductRewardUnits ~| for |~ Local.aggregateRewardAmount FORMAT_CURRENCY ~|");
            OfferDisplayTemplates.getDisplayTemplates().put("attributeRewardsDisplayValue__TARGET_PRC__SINGLE_VISIT__PRODUCT_OFFER__MULTIPLE_PRODUCT_GROUP_SAME_REWARD_TYPE__SAME_REQ_REW", "Deal Price : |~ Local.aggregateRewardAmount FORMAT_CURRENCY ~|");
            OfferDisplayTemplates.getDisplayTemplates().put("attributeRewardsDisplayValue__TARGET_PRC__SINGLE_VISIT__PRODUCT_OFFER__MULTIPLE_PRODUCT_GROUP_SAME_REWARD_TYPE__DIFF_REQ_REW", "Deal Price : |~ Local.aggregateRewardAmount FORMAT_CURRENCY ~|");
        }

        /**
         * Runs from the static initializer, so the table is full before getDisplayTemplates can
         * return it.
         */
        public static final void init(OfferDataTransformer offerDataTransformer) {
            offerDataTransformer.populateDisplayTemplates();
        }

        /**
         * Builds derivedData.tiers, keyed by participantId, from the memberAttributes list and
         * attaches it to the input object, which is also returned.
         */
        private final JsonData normalizeMemberAttributes(JsonData attributesData) {
            // With no memberAttributes the input comes back untouched and no derivedData is added.
            if (!attributesData.hasKey("memberAttributes")) {
                return attributesData;
            }
            // Works on a copy parsed from the JSON text so that the progress entries capped below
            // belong to the copy; the existing derivedData, if any, is also taken from the copy
            // and kept.
            JsonData attributesCopy = new JsonData(attributesData.toString());
            JsonData derivedData = attributesCopy.getObject("derivedData");
            if (derivedData == null) {
                derivedData = new JsonData();
            }
            JsonData tiers = new JsonData();
            List<JsonData> memberAttributes = attributesCopy.getDataList("memberAttributes");
            Intrinsics.checkNotNull(memberAttributes);
            for (JsonData memberAttribute : memberAttributes) {
                // Attributes without a participantId are skipped and add no tier.
                if (memberAttribute.getString("participantId") != null) {
                    // Each tier starts as a copy of the whole attribute, so its other fields carry
                    // through into the tier.
                    JsonData tier = new JsonData(memberAttribute.toString());
                    if (memberAttribute.getObject("details") != null) {
                        // The first progress entry becomes nextStatus before any capping below,
                        // and this needs a details.progress list with at least one element.
                        tier.putData("nextStatus", (JsonData) memberAttribute.getObject("details").getDataList("progress").get(0));
                        List<JsonData> progressList = memberAttribute.getObject("details").getDataList("progress");
                        Intrinsics.checkNotNullExpressionValue(progressList, "getDataList(...)");
                        for (JsonData progress : progressList) {
                            if (progress.hasKey("purchaseBalance") && progress.hasKey("requirement")) {
                                String purchaseBalance = progress.getString("purchaseBalance");
                                Intrinsics.checkNotNullExpressionValue(purchaseBalance, "getString(...)");
                                // Integer.parseInt throws NumberFormatException when
                                // purchaseBalance or requirement is not an integer string.
                                int balance = Integer.parseInt(purchaseBalance);
                                String requirement = progress.getString("requirement");
                                Intrinsics.checkNotNullExpressionValue(requirement, "getString(...)");
                                // The balance never shows more than the requirement
                                if (balance > Integer.parseInt(requirement)) {
                                    progress.putString("purchaseBalance", progress.getString("requirement"));
                                }
                            }
                            // Each progress entry is also stored on the tier under its own
                            // nextStatus value. For example, an entry whose nextStatus is "Gold"
                            // lands at tier.Gold.
                            tier.putData(progress.getString("nextStatus"), progress.copy());
                        }
                    }
                    // The raw details block is dropped once its progress entries have been copied
                    // onto the tier.
                    tier.removeKey("details");
                    String participantId = memberAttribute.getString("participantId");
                    String name = memberAttribute.getString("name");
                    String status = memberAttribute.getString("status");
                    Intrinsics.checkNotNull(participantId);
                    // Only when id, name and status are all non-empty is a tier stored earlier for
                    // the same participant merged in and name mapped to {status}. Several
                    // attributes that share one participant therefore build up a single tier.
                    if (participantId.length() > 0) {
                        Intrinsics.checkNotNull(name);
                        if (name.length() > 0) {
                            Intrinsics.checkNotNull(status);
                            if (status.length() > 0) {
                                if (tiers.hasKey(participantId)) {
                                    tier.merge(tiers.getObject(participantId));
                                }
                                JsonData statusData = new JsonData();
                                statusData.putString("status", status);
                                tier.putData(name, statusData);
                            }
                        }
                    }
                    // A tier is stored under its participantId even when name or status is empty,
                    // but in that case no earlier tier is merged into it first.
                    Intrinsics.checkNotNull(participantId);
                    if (participantId.length() > 0) {
                        tiers.putData(participantId, tier);
                    }
                }
            }
            // The finished tiers go into the copy's derivedData, which is then written onto the
            // original object.
            derivedData.putData("tiers", tiers);
            attributesData.putData("derivedData", derivedData);
            // Reads the nextStatus balance of the tier stored under this fixed participant key;
            // the path must resolve to a non-null value or checkNotNull fails.
            String purchaseBalance = attributesData.getPathValue("derivedData.tiers.12805.nextStatus.purchaseBalance");
            Intrinsics.checkNotNull(purchaseBalance);
            if (purchaseBalance.length() > 0) {
                Intrinsics.checkNotNull(purchaseBalance);
                // Caps this tier's purchase balance at 6
                if (Integer.parseInt(purchaseBalance) > 6) {
                    attributesData.putStringByPath("derivedData.tiers.12805.nextStatus.purchaseBalance", "6");
                }
            }
            return attributesData;
        }

        /**
         * Wraps one card participant as {participant: {...}} with string flags and the fetched
         * terms text; buildPaymentCardConfig later appends ranges to it.
         */
        private final JsonData buildParticipant(JsonData participantData, JsonData rangeData) {
            JsonData result = new JsonData();
            JsonData participant = new JsonData();
            participant.putString("udk", participantData.getPathValue("udk"));
            participant.putString("name", participantData.getPathValue("name"));
            List<JsonData> images = participantData.getDataList("image");
            Intrinsics.checkNotNull(images);
            // The image name is the last URL path segment, without its extension, of the first
            // image whose usage mentions Mobile.
            participant.putString("imageName", extractImageName(images));
            String termsUrl = participantData.getPathValue("terms.url");
            participant.putString("termsURL", termsUrl);
            // terms.url must be present; an empty URL gives empty terms without a request, and a
            // null response is also stored as an empty string.
            Intrinsics.checkNotNull(termsUrl);
            String termsText = fetchTermsText(termsUrl);
            if (termsText == null) {
                termsText = "";
            }
            participant.putString("terms", termsText);
            // Each opt-in flag is copied as a string, and when missing or empty takes the default
            // shown: display and default value become "true", disabled becomes "false".
            participant.putString("singleSwipeToggleDisplay", TextUtils.isEmpty(participantData.getPathValue("optIn.display")) ? "true" : participantData.getPathValue("optIn.display"));
            participant.putString("singleSwipeToggleDefaultValue", TextUtils.isEmpty(participantData.getPathValue("optIn.defaultvalue")) ? "true" : participantData.getPathValue("optIn.defaultvalue"));
            participant.putString("singleSwipeToggleDisabled", TextUtils.isEmpty(participantData.getPathValue("optIn.disabled")) ? "false" : participantData.getPathValue("optIn.disabled"));
            // The linkable flags come from the range, not the participant, so the first range seen
            // for a participant sets them for all of its ranges.
            participant.putString("isLinkable", TextUtils.isEmpty(rangeData.getPathValue("display.isLinkable")) ? "true" : rangeData.getPathValue("display.isLinkable"));
            participant.putString("isUnLinkable", TextUtils.isEmpty(rangeData.getPathValue("display.isUnlinkable")) ? "true" : rangeData.getPathValue("display.isUnlinkable"));
            participant.putString("isPLC", TextUtils.isEmpty(participantData.getPathValue("isPlc")) ? "false" : participantData.getPathValue("isPlc"));
            result.putData("participant", participant);
            return result;
        }

        /**
         * Replaces paymentCards with the serializer's converted list, then stores a serialized
         * view of the whole object under derivedData.paymentCards.
         */
        private final JsonData processPaymentCards(JsonData retailerCardsData) {
            List<JsonData> paymentCards = retailerCardsData.getDataListByPath("paymentCards");
            // An empty card list returns the input with no derivedData change.
            if (paymentCards.isEmpty()) {
                return retailerCardsData;
            }
            retailerCardsData.removeKey("paymentCards");
            Intrinsics.checkNotNull(paymentCards);
            retailerCardsData.putDataList("paymentCards", PaymentCardSerializer.INSTANCE.convert(paymentCards));
            JsonData derivedData = retailerCardsData.getObject("derivedData");
            if (derivedData == null) {
                derivedData = new JsonData();
            }
            // serialize receives the object after the list has been replaced, so it sees the
            // converted cards; swapping these steps would serialize the raw list.
            derivedData.putData("paymentCards", PaymentCardSerializer.INSTANCE.serialize(retailerCardsData));
            retailerCardsData.putData("derivedData", derivedData);
            return retailerCardsData;
        }

        /**
         * Copies the numeric bounds as strings and defaults both disabled flags to "false" when
         * missing or empty.
         */
        private final JsonData buildRanges(JsonData rangeData) {
            JsonData ranges = new JsonData();
            ranges.putString("start", rangeData.getPathValue("start"));
            ranges.putString("end", rangeData.getPathValue("end"));
            ranges.putString("length", rangeData.getPathValue("length"));
            ranges.putString("zipCodeDisabled", TextUtils.isEmpty(rangeData.getPathValue("display.zipCode.disabled")) ? "false" : rangeData.getPathValue("display.zipCode.disabled"));
            ranges.putString("expirationDisabled", TextUtils.isEmpty(rangeData.getPathValue("display.expiration.disabled")) ? "false" : rangeData.getPathValue("display.expiration.disabled"));
            return ranges;
        }

        /**
         * Indexes thirdPartyAttributes by each entry's name under
         * derivedData.thirdPartyAttributes, keeping any derivedData already present, such as the
         * tiers added by normalizeMemberAttributes.
         */
        private final JsonData normalizeThirdPartyAttributes(JsonData attributesData) {
            if (!attributesData.hasKey("thirdPartyAttributes")) {
                return attributesData;
            }
            JsonData attributesCopy = new JsonData(attributesData.toString());
            JsonData derivedData = attributesCopy.getObject("derivedData");
            if (derivedData == null) {
                derivedData = new JsonData();
            }
            List<JsonData> thirdPartyAttributes = attributesCopy.getDataList("thirdPartyAttributes");
            JsonData attributesByName = new JsonData();
            Intrinsics.checkNotNull(thirdPartyAttributes);
            for (JsonData attribute : thirdPartyAttributes) {
                attributesByName.putData(attribute.getString("name"), attribute);
            }
            derivedData.putData("thirdPartyAttributes", attributesByName);
            attributesData.putData("derivedData", derivedData);
            return attributesData;
        }

        /**
         * Returns "" when no image has a Mobile usage with a non-empty url, because the empty URL
         * splits to no non-empty segment.
         */
        private final String extractImageName(List<JsonData> images) {
            String url = "";
            String imageName = "";
            Iterator<JsonData> iterator = images.iterator();
            // Looks for the first image whose usage mentions "Mobile"
            do {
                if (!iterator.hasNext()) {
                    break;
                }
                JsonData image = iterator.next();
                // The break leaves only this usage loop; the outer loop ends once url is non-empty
                // and otherwise goes on to the next image.
                for (Object usage : image.getStringList("usage")) {
                    String usageName = (String) usage;
                    Intrinsics.checkNotNull(usageName);
                    if (StringsKt.contains(usageName, "Mobile", false)) {
                        url = image.getPathValue("url");
                        break;
                    }
                }
            } while (url == null || url.length() == 0);
            Intrinsics.checkNotNull(url);
            // Kotlin's Regex.split with limit 0 keeps trailing empty strings. For example,
            // ".../img/banner.png/" splits to [..., "img", "banner.png", ""], which the trim below
            // reduces to end at "banner.png".
            List<String> parts = new Regex("\\/").split(url, 0);
            // Drops trailing empty path segments
            List<String> trimmedParts = null;
            if (!parts.isEmpty()) {
                ListIterator<String> partIterator = parts.listIterator(parts.size());
                while (partIterator.hasPrevious()) {
                    if (partIterator.previous().length() != 0) {
                        trimmedParts = CollectionsKt.take(parts, partIterator.nextIndex() + 1);
                        break;
                    }
                }
            }
            if (trimmedParts == null) {
                trimmedParts = CollectionsKt.emptyList();
            }
            String[] segments = trimmedParts.toArray(new String[0]);
            if (segments.length != 0) {
                imageName = segments[segments.length - 1];
            }
            if (!TextUtils.isEmpty(imageName)) {
                Intrinsics.checkNotNull(imageName);
                // Cuts at the last dot only: "promo.card.png" becomes "promo.card", and a name
                // with no dot is returned whole.
                if (StringsKt.contains(imageName, ".", false)) {
                    imageName = imageName.substring(0, StringsKt.lastIndexOf(imageName, '.', StringsKt.getLastIndex(imageName), false));
                    Intrinsics.checkNotNullExpressionValue(imageName, "this as java.lang.String\u2026ing(startIndex, endIndex)");
                }
            }
            return imageName;
        }

        /**
         * Fetches the terms as plain text through a GET on ApiClient and returns the response
         * body, or "" for a null or empty URL without a request.
         */
        private final String fetchTermsText(String url) {
            if (url == null || url.length() == 0) {
                return "";
            }
            HttpRequest httpRequest = new HttpRequest(HttpRequest.HttpMethod.GET);
            httpRequest.setUrl(url);
            httpRequest.putHeader("Content-Type", "text/plain");
            // The "plainText" tag goes with the request to ApiClient.
            httpRequest.setTag("plainText");
            return ApiClient.getInstance().sendRequest(httpRequest);
        }

        /**
         * The member tier step runs first; the third-party step reparses that result, so
         * derivedData.tiers is carried into its copy and kept.
         */
        public final JsonData transformAttributes(JsonData attributesData) {
            Intrinsics.checkNotNullParameter(attributesData, "attributesData");
            return normalizeThirdPartyAttributes(normalizeMemberAttributes(attributesData));
        }

        /**
         * Delegates unchanged to RewardDataProcessor.BalanceProcessor.
         */
        public final JsonData transformBalance(JsonData balanceData) {
            Intrinsics.checkNotNullParameter(balanceData, "balanceData");
            return RewardDataProcessor.BalanceProcessor.process(balanceData);
        }

        /**
         * Sums the attributeRewards amounts by tag and stores the totals under derivedData in
         * ascending and descending order, each with a display value when a TARGET_PRC template
         * matches.
         */
        public final JsonData aggregateAttributeRewards(JsonData offerData) {
            Intrinsics.checkNotNullParameter(offerData, "offerData");
            if (!offerData.hasKey("attributeRewards")) {
                return offerData;
            }
            // Offers whose products have different reward types are left without aggregates; this
            // relies on productGroupType written by deriveOfferMetadata.
            if (StringsKt.equals("MULTIPLE_PRODUCT_GROUP_DIFF_REWARD_TYPE", offerData.getPathValue("derivedData.productGroupType"), true)) {
                return offerData;
            }
            List<JsonData> attributeRewards = offerData.getDataListByPath("attributeRewards");
            if (attributeRewards == null) {
                return offerData;
            }
            // Without derivedData the offer is returned unchanged, because the template key below
            // is built from derivedData fields.
            JsonData derivedData = offerData.getObject("derivedData");
            if (derivedData == null) {
                return offerData;
            }
            // Sums the reward amounts per tag
            Map<String, Double> rewardTotals = new LinkedHashMap<>();
            // Totals keep the order in which tags first appear. For example, A:2.0, B:1.5, A:3.0
            // gives A=5.0 and B=1.5. A reward missing its tag or amount fails checkNotNull.
            for (JsonData attributeReward : attributeRewards) {
                String tag = attributeReward.getString("tag");
                Double rewardAmount = attributeReward.getDouble("rewardAmount");
                if (rewardTotals.containsKey(tag)) {
                    Double currentTotal = rewardTotals.get(tag);
                    Intrinsics.checkNotNull(currentTotal);
                    Intrinsics.checkNotNull(rewardAmount);
                    Intrinsics.checkNotNull(tag);
                    rewardTotals.put(tag, currentTotal.doubleValue() + rewardAmount.doubleValue());
                } else {
                    Intrinsics.checkNotNull(tag);
                    Intrinsics.checkNotNull(rewardAmount);
                    rewardTotals.put(tag, rewardAmount);
                }
            }
            String offerRewardCategory = offerData.getPathValue("derivedData.offerRewardCategory");
            String visitType = offerData.getPathValue("derivedData.visitType");
            String offerType = offerData.getPathValue("derivedData.offerType");
            String productGroupType = offerData.getPathValue("derivedData.productGroupType");
            String productRewardCategory = offerData.getPathValue("derivedData.productRewardCategory");
            // The key has the same shape as deriveOfferMetadata's product-offer key with a prefix,
            // so only TARGET_PRC product offers with a single group or with same-type groups find
            // a pattern.
            String templateKey = "attributeRewardsDisplayValue__" + offerRewardCategory + "__" + visitType + "__" + offerType + "__" + productGroupType + "__" + productRewardCategory;
            String template = OfferDisplayTemplates.getDisplayTemplates().get(templateKey);
            ArrayList<JsonData> aggregatedRewards = new ArrayList<>();
            // One value object serves all tags; aggregateRewardAmount is overwritten before each
            // parse, so every display value shows its own tag's total.
            JsonData templateValues = new JsonData();
            templateValues.putString("singleProductRequiredUnits", offerData.getPathValue("products[0].requiredunits"));
            templateValues.putString("singleProductRewardUnits", offerData.getPathValue("products[0].rewardunits"));
            for (Map.Entry<String, Double> entry : rewardTotals.entrySet()) {
                String tag = entry.getKey();
                double totalAmount = ((Number) entry.getValue()).doubleValue();
                JsonData aggregatedReward = new JsonData();
                aggregatedReward.putString("tag", tag);
                aggregatedReward.putDouble("aggregateRewardAmount", totalAmount);
                templateValues.putDouble("aggregateRewardAmount", totalAmount);
                // With no matching pattern the aggregate entry still gets its tag and total, but
                // no attributeRewardsDisplayValue field.
                if (!(template == null || StringsKt.isBlank(template))) {
                    aggregatedReward.putString("attributeRewardsDisplayValue", TemplateUtils.parseExpression(template, templateValues));
                }
                aggregatedRewards.add(aggregatedReward);
            }
            // sortedWith is stable, so equal totals keep first-seen order. The descending list is
            // the exact reverse, so those ties come out reversed there. In the example above it
            // gives ascending B, A and descending A, B.
            List<JsonData> ascending = CollectionsKt.sortedWith(aggregatedRewards, new AggregateRewardComparator());
            derivedData.putDataList("aggrAttributeRewardsAscending", ascending);
            derivedData.putDataList("aggrAttributeRewardsDescending", CollectionsKt.reversed(ascending));
            offerData.putData("derivedData", derivedData);
            return offerData;
        }

        /**
         * Classifies the offer and writes the classification, the composite template key and the
         * rendered display text into derivedData, creating derivedData if it is missing.
         */
        public final JsonData deriveOfferMetadata(JsonData offerData) {
            Intrinsics.checkNotNullParameter(offerData, "offerData");
            String rewardType = offerData.getString("rewardType");
            Intrinsics.checkNotNull(rewardType);
            String visitType = "SINGLE_VISIT";
            String productGroupType = "";
            String productRewardCategory = "";
            // -1 means no product count; any count of 0 or less makes the offer a basket offer.
            int productCount = -1;
            // The products path value must parse as an integer when present; otherwise
            // Integer.parseInt throws.
            String productsValue = offerData.getPathValue("products");
            if (productsValue != null && productsValue.length() != 0) {
                String products = offerData.getPathValue("products");
                Intrinsics.checkNotNullExpressionValue(products, "getPathValue(...)");
                productCount = Integer.parseInt(products);
            }
            String rewardAmountValue = offerData.getPathValue("rewardAmount");
            if (rewardAmountValue != null && rewardAmountValue.length() != 0) {
                String rewardAmountText = offerData.getPathValue("rewardAmount");
                Intrinsics.checkNotNullExpressionValue(rewardAmountText, "getPathValue(...)");
                // Result is unused; this throws on a malformed amount
                Double.parseDouble(rewardAmountText);
            }
            String offerType;
            if (productCount > 0) {
                offerType = "PRODUCT_OFFER";
                // For several products, any product with a non-blank requiredunits that differs
                // from its rewardunits sets DIFF_REQ_REW. A product whose rewardtype differs from
                // the first product's sets the mixed group type and stops the scan.
                if (productCount != 1) {
                    List<JsonData> products = offerData.getDataList("products");
                    String firstRewardType = offerData.getPathValue("products[0].rewardtype");
                    for (JsonData product : products) {
                        String requiredUnits = product.getPathValue("requiredunits");
                        String rewardUnits = product.getPathValue("rewardunits");
                        if (!(requiredUnits == null || StringsKt.isBlank(requiredUnits)) && !Intrinsics.areEqual(requiredUnits, rewardUnits)) {
                            productRewardCategory = "DIFF_REQ_REW";
                        }
                        // The first product always matches itself. For rewardtypes A, A, B the
                        // third product ends the loop, and products after a break are not checked
                        // for required/reward differences.
                        if (!Intrinsics.areEqual(firstRewardType, product.getPathValue("rewardtype"))) {
                            productGroupType = "MULTIPLE_PRODUCT_GROUP_DIFF_REWARD_TYPE";
                            break;
                        }
                    }
                    // The blank checks apply the defaults when no product triggered the mixed or
                    // differing case.
                    if (StringsKt.isBlank(productGroupType)) {
                        productGroupType = "MULTIPLE_PRODUCT_GROUP_SAME_REWARD_TYPE";
                    }
                    if (StringsKt.isBlank(productRewardCategory)) {
                        productRewardCategory = "SAME_REQ_REW";
                    }
                } else {
                    productGroupType = "SINGLE_PRODUCT_GROUP";
                    String requiredUnits = offerData.getPathValue("products[0].requiredunits");
                    String rewardUnits = offerData.getPathValue("products[0].rewardunits");
                    // For one product, SAME_REQ_REW needs a non-blank requiredunits equal to
                    // rewardunits. For example, "2"/"2" is SAME, while "2"/"1" or a blank required
                    // value is DIFF.
                    if (!(requiredUnits == null || StringsKt.isBlank(requiredUnits)) && Intrinsics.areEqual(requiredUnits, rewardUnits)) {
                        productRewardCategory = "SAME_REQ_REW";
                    } else {
                        productRewardCategory = "DIFF_REQ_REW";
                    }
                }
            } else {
                offerType = "BASKET_OFFER";
            }
            String rewardAmount = offerData.getString("rewardAmount");
            Intrinsics.checkNotNullExpressionValue(rewardAmount, "getString(...)");
            // rewardAmount is required here; a missing value fails checkNotNull and non-numeric
            // text makes parseDouble throw.
            double amount = Double.parseDouble(rewardAmount);
            String unitType = offerData.getString("unitType");
            String rewardCategory;
            // Only PERCNT_OFF is split by amount: exactly 100 gives PERCNT_OFF_100, exactly 0
            // gives PERCNT_OFF_0, and any other value, including ones outside 0–100, gives
            // PERCNT_OFF_1_99.
            if (Intrinsics.areEqual(rewardType, "PERCNT_OFF")) {
                if (amount == 100.0d) {
                    rewardCategory = "PERCNT_OFF_100";
                } else {
                    rewardCategory = amount == 0.0d ? "PERCNT_OFF_0" : "PERCNT_OFF_1_99";
                }
            } else {
                rewardCategory = rewardType;
            }
            String displayCategory;
            // Each hash branch also checks equals, so only AMT_OFF, CPG and TARGET_PRC get amount
            // bands; every other type uses rewardCategory as its display category.
            int hashCode = rewardType.hashCode();
            if (hashCode != -156874184) {
                if (hashCode != 66938) {
                    if (hashCode == 972987091 && rewardType.equals("TARGET_PRC")) {
                        // The bands have gaps. For example, 5.0 gives TARGET_PRC_1_10, but 0.995
                        // and 9.995 fall between bands and, like negative amounts or NaN, take the
                        // bare type name.
                        if (0.0d <= amount && amount <= 0.99d) {
                            displayCategory = "TARGET_PRC_0_1";
                        } else if (1.0d <= amount && amount <= 9.99d) {
                            displayCategory = "TARGET_PRC_1_10";
                        } else if (10.0d <= amount && amount <= 99.99d) {
                            displayCategory = "TARGET_PRC_10_100";
                        } else {
                            displayCategory = (100.0d <= amount && amount <= Double.MAX_VALUE) ? "TARGET_PRC_Above_100" : "TARGET_PRC";
                        }
                    } else {
                        displayCategory = rewardCategory;
                    }
                } else if (rewardType.equals("CPG")) {
                    if (0.0d <= amount && amount <= 0.99d) {
                        displayCategory = "CPG_0_1";
                    } else if (1.0d <= amount && amount <= 9.99d) {
                        displayCategory = "CPG_1_10";
                    } else if (10.0d <= amount && amount <= 99.99d) {
                        displayCategory = "CPG_10_100";
                    } else {
                        displayCategory = (100.0d <= amount && amount <= Double.MAX_VALUE) ? "CPG_Above_100" : "CPG";
                    }
                } else {
                    displayCategory = rewardCategory;
                }
            } else if (rewardType.equals("AMT_OFF")) {
                if (0.0d <= amount && amount <= 0.99d) {
                    displayCategory = "AMT_OFF_0_1";
                } else if (1.0d <= amount && amount <= 9.99d) {
                    displayCategory = "AMT_OFF_1_10";
                } else if (10.0d <= amount && amount <= 99.99d) {
                    displayCategory = "AMT_OFF_10_100";
                } else {
                    displayCategory = (100.0d <= amount && amount <= Double.MAX_VALUE) ? "AMT_OFF_Above_100" : "AMT_OFF";
                }
            } else {
                displayCategory = rewardCategory;
            }
            // An existing derivedData is kept, and these keys are overwritten in it.
            JsonData derivedData = offerData.getObject("derivedData");
            if (derivedData == null) {
                derivedData = new JsonData();
            }
            derivedData.putString("visitType", visitType);
            derivedData.putString("offerType", offerType);
            derivedData.putString("productGroupType", productGroupType);
            derivedData.putString("productRewardCategory", productRewardCategory);
            // toUpperCase uses the default locale, so the stored categories depend on the device
            // locale for letters that change case differently.
            String upperCategory = rewardCategory.toUpperCase();
            Intrinsics.checkNotNullExpressionValue(upperCategory, "this as java.lang.String).toUpperCase()");
            derivedData.putString("offerRewardCategory", upperCategory);
            String upperDisplayCategory = displayCategory.toUpperCase();
            Intrinsics.checkNotNullExpressionValue(upperDisplayCategory, "this as java.lang.String).toUpperCase()");
            derivedData.putString("offerRewardDisplayCategory", upperDisplayCategory);
            String displayCategoryPart = displayCategory.toUpperCase();
            Intrinsics.checkNotNullExpressionValue(displayCategoryPart, "this as java.lang.String).toUpperCase()");
            Intrinsics.checkNotNull(unitType);
            String unitTypePart = unitType.toUpperCase();
            Intrinsics.checkNotNullExpressionValue(unitTypePart, "this as java.lang.String).toUpperCase()");
            // unitType is required for this value; a missing unitType fails checkNotNull. For
            // example, AMT_OFF_1_10 with unitType "each" gives AMT_OFF_1_10_EACH.
            derivedData.putString("offerRewardDisplayUnitType", displayCategoryPart + "_" + unitTypePart);
            // Basket offers use the short three-part key. For example, PERCNT_OFF with amount 25
            // and one product needing 2 units for 1 reward unit gives
            // PERCNT_OFF_1_99__SINGLE_VISIT__PRODUCT_OFFER__SINGLE_PRODUCT_GROUP__DIFF_REQ_REW,
            // whose pattern starts "Buy".
            String displayValueKey = Intrinsics.areEqual("BASKET_OFFER", offerType)
                    ? rewardCategory + "__" + visitType + "__" + offerType
                    : rewardCategory + "__" + visitType + "__" + offerType + "__" + productGroupType + "__" + productRewardCategory;
            String template = OfferDisplayTemplates.getDisplayTemplates().get(displayValueKey);
            // A missing or blank pattern falls back to DEFAULT; the pattern's placeholders are
            // filled from the whole offer object.
            String displayValue = TemplateUtils.parseExpression((template == null || StringsKt.isBlank(template)) ? OfferDisplayTemplates.getDisplayTemplates().get("DEFAULT") : template, offerData);
            Intrinsics.checkNotNullExpressionValue(displayValue, "parseExpression(...)");
            derivedData.putString("displayValueKey", displayValueKey);
            derivedData.putString("displayValue", displayValue);
            offerData.putData("derivedData", derivedData);
            return offerData;
        }

        /**
         * Groups the CardRange entries by participant name into one config per name, in first-seen
         * order, each holding all of that name's ranges.
         */
        public final JsonData buildPaymentCardConfig(JsonData cardConfigData) {
            Intrinsics.checkNotNullParameter(cardConfigData, "cardConfigData");
            JsonData derivedData = new JsonData();
            Map<String, JsonData> configsByName = new LinkedHashMap<>();
            for (JsonData cardRange : cardConfigData.getDataList("CardRange")) {
                JsonData participant = cardRange.getObject("participant");
                String name = participant.getPathValue("name");
                JsonData range = cardRange.getObject("range");
                JsonData config;
                // Only the first range of a name builds the participant, which also triggers the
                // terms request. For example, ranges for A, B, A give two configs, with A holding
                // two ranges.
                if (configsByName.containsKey(name)) {
                    config = configsByName.get(name);
                    Intrinsics.checkNotNull(config);
                } else {
                    Intrinsics.checkNotNull(participant);
                    Intrinsics.checkNotNull(range);
                    config = buildParticipant(participant, range);
                }
                JsonData configParticipant = config.getObject("participant");
                Intrinsics.checkNotNull(range);
                configParticipant.appendData("ranges", buildRanges(range));
                // A missing participant name fails checkNotNull here, after the range has already
                // been appended.
                Intrinsics.checkNotNull(name);
                configsByName.put(name, config);
            }
            for (Map.Entry<String, JsonData> entry : configsByName.entrySet()) {
                derivedData.appendData("paymentCardConfig", entry.getValue());
            }
            // Any earlier derivedData on the input is replaced by the new object rather than
            // merged.
            cardConfigData.putData("derivedData", derivedData);
            return cardConfigData;
        }

        /**
         * Converts the retailer cards only when a card config is already cached under
         * PaymentCardConfigData.
         */
        public final JsonData syncPaymentCards(JsonData retailerCardsData) {
            Intrinsics.checkNotNullParameter(retailerCardsData, "retailerCardsData");
            if (retailerCardsData.getDataListByPath("paymentCards").isEmpty()) {
                return retailerCardsData;
            }
            JsonData cardConfig = DataManager.getInstance().getData("PaymentCardConfigData");
            if (cardConfig != null && !cardConfig.isEmpty()) {
                return processPaymentCards(retailerCardsData);
            }
            // Without a cached card config, fetch it together with the retailer cards
            JsonData syncRequest = new JsonData("{\"preActions\":[{\"cmd\":\"sync\",\"syncActions\":[{\"cmd\":\"GETPAYMENTCARDCONFIG\",\"suppressError\":\"true\"},{\"cmd\":\"GETRETAILERCARDS\"}]}]}");
            // In that case the cards are returned unconverted after a sync is dispatched. The sync
            // fetches the card config, with errors suppressed, and then the retailer cards.
            ActionHelper.applyData(ActionHelper.wrapActions(null, syncRequest.getDataList("preActions"), null, null), null);
            return retailerCardsData;
        }

        /**
         * Delegates unchanged to OfferCategoryMapper to add categories to rewards in progress.
         */
        public final JsonData transformRewardsInProgress(JsonData rewardsInProgressData) {
            Intrinsics.checkNotNullParameter(rewardsInProgressData, "rewardsInProgressData");
            return OfferCategoryMapper.Companion.enrichWithCategories(rewardsInProgressData);
        }

        private static final class AggregateRewardComparator implements Comparator<JsonData> {
            @Override
            public int compare(JsonData first, JsonData second) {
                // compareValues orders a missing aggregateRewardAmount before any number.
                return ComparisonsKt.compareValues(first.getDouble("aggregateRewardAmount"), second.getDouble("aggregateRewardAmount"));
            }
        }
    }

    static {
        // Runs once when the class loads, so templates exist before any transform reads the table.
        OfferDataTransformer.init(INSTANCE);
    }

    /**
     * Returns the live mutable map, so any caller's write changes the lookups every later call
     * makes.
     */
    public static final Map<String, String> getDisplayTemplates() {
        return displayTemplates;
    }
}
