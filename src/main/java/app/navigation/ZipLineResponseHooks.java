/*
 * Post-processes ZipLine responses and keeps related state in DataManager under the current scope.
 * processResponse returns data as is, except for ZipLineGetTransactionToken: its SessionID and
 * Token are first copied into the shared ZipLinePaymentAuthTokenData entry. saveZipLineCardData
 * picks one card from a "cards" list and stores it as ZipLineCardData.
 */
package app.navigation;

import app.data.DataManager;
import app.data.JsonData;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public abstract class ZipLineResponseHooks {
    public static final Companion companion = new Companion(null);

    public static final class Companion {
        private Companion() {
        }

        public /* synthetic */ Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        /**
         * Merges into the stored entry, so a response missing one key keeps the earlier value. For
         * example, stored {SessionID:A, Token:T1} plus a response {Token:T2} gives {SessionID:A,
         * Token:T2}. The response itself is returned unchanged.
         */
        private final JsonData storePaymentAuthToken(JsonData data) {
            JsonData existingPaymentAuthTokenData = DataManager.getInstance().getData("ZipLinePaymentAuthTokenData");
            if (existingPaymentAuthTokenData == null || existingPaymentAuthTokenData.isEmpty()) {
                existingPaymentAuthTokenData = new JsonData();
            }
            if (data.hasKey("SessionID")) {
                existingPaymentAuthTokenData.putString("SessionID", data.getString("SessionID"));
            }
            if (data.hasKey("Token")) {
                existingPaymentAuthTokenData.putString("Token", data.getString("Token"));
            }
            // Written back on every call, even when the response had neither key.
            DataManager.getInstance().putWithCurrentScope("ZipLinePaymentAuthTokenData", existingPaymentAuthTokenData);
            return data;
        }

        public final JsonData processResponse(String actionName, JsonData data) {
            JsonData result = data;
            Intrinsics.checkNotNullParameter(actionName, "actionName");
            if (Integer.parseInt("0") == 0) {
                Intrinsics.checkNotNullParameter(result, "data");
            }
            // All other action names skip the token store.
            if (Intrinsics.areEqual(actionName, "ZipLineGetTransactionToken")) {
                result = storePaymentAuthToken(result);
            }
            return result;
        }

        public final void saveZipLineCardData(JsonData data) {
            Intrinsics.checkNotNullParameter(data, "data");
            // Keeps the last card that has a Zipline enrollment status.
            JsonData zipLineCard = null;
            for (JsonData card : data.getDataList("cards")) {
                JsonData enrollmentStatus = card.getObject("enrollmentStatus");
                // A card qualifies only if its enrollmentStatus object is present, not empty, and
                // has a Zipline key.
                if (enrollmentStatus != null && !enrollmentStatus.isEmpty() && enrollmentStatus.hasKey("Zipline")) {
                    zipLineCard = card;
                }
            }
            // When no card qualifies, null is passed to the store under ZipLineCardData.
            DataManager.getInstance().putWithCurrentScope("ZipLineCardData", zipLineCard);
        }
    }
}
