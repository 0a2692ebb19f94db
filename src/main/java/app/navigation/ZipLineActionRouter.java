/*
 * Turns a UI action into a JSON result. It reads a command name from the action's payload and
 * hands the action to one handler class: card actions, payments, tokens, store sync or pump
 * activation. Before any handler runs, the payload gets an apiActionsFileName key set to
 * "ZipLineApiActions.json". The commands are tested in a fixed order and the first match wins.
 * Each branch creates a new handler instance, and the companion holds no fields, so no state
 * carries over between calls.
 */
package app.navigation;

import actions.ApiActionFiles;
import app.data.JsonData;

import app.zipline.StorePumpActivator;
import app.zipline.ZipLineCardActions;
import app.zipline.ZipLinePayment;
import app.zipline.ZipLineSyncAction;
import app.zipline.ZipLineTokenManager;

import com.quaridor.ccmd.ui.ActionDispatcher;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

/**
 * Has no instance members; all routing goes through the static companion instance below.
 */
public abstract class ZipLineActionRouter {
    /**
     * The single shared Companion, so callers reach the router as
     * ZipLineActionRouter.companion.createRequest(action).
     */
    public static final Companion companion = new Companion(null);

    public static final class Companion {
        private Companion() {
        }

        /**
         * Public constructor whose marker argument is ignored; the static field above uses it to
         * build the one instance.
         */
        public /* synthetic */ Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        /**
         * Reads actionsData.cmd from the action's payload and returns the JsonData from the
         * first handler whose command matches. An unmatched command returns the payload itself.
         */
        public final JsonData createRequest(ActionDispatcher action) {
            // Every branch of the chain below assigns result, including the final fallback, so the
            // return at the end never sees an unassigned value.
            JsonData result;
            Intrinsics.checkNotNullParameter(action, "action");
            JsonData payload;
            if (Integer.parseInt("0") != 0) {
                payload = null;
            } else {
                payload = action.getPayload();
            }
            // The command is looked up by dotted path, so it must sit under actionsData.cmd inside
            // the payload. The checkNotNull before the first comparison throws if this lookup
            // yields null, and then no handler runs.
            String command = payload.getStringValue("actionsData.cmd");
            if (Integer.parseInt("0") == 0) {
                // This key is written into the payload before dispatch. The unmatched-command
                // fallback returns this same payload object, so that result also carries the key.
                payload.putString("apiActionsFileName", "ZipLineApiActions.json");
            } else {
                command = null;
            }
            // All comparisons go through StateLookup.matches, so that method, not plain string
            // equality, decides how a command is compared with each name.
            ApiActionFiles.ApiActionFilesCompanion apiActionFilesCompanion = ApiActionFiles.StateLookup;
            Intrinsics.checkNotNull(command);
            // Enrollment and PIN reset both go to ZipLineCardActions and receive the whole action,
            // not just its payload.
            if (apiActionFilesCompanion.matches(command, "ZIPLINEACHGETENROLLUSERHTML")) {
                result = new ZipLineCardActions().enrollZipline(action);
            } else {
                Intrinsics.checkNotNull(command);
                if (apiActionFilesCompanion.matches(command, "ZIPLINEACHGETRESETPINHTML")) {
                    result = new ZipLineCardActions().resetPin(action);
                } else {
                    Intrinsics.checkNotNull(command);
                    // addPayment is the only branch that passes the payload rather than the action
                    // to its handler. A change to what passThroughData expects has to account for
                    // that.
                    if (apiActionFilesCompanion.matches(command, "addPayment")) {
                        ZipLineCardActions cardActions = new ZipLineCardActions();
                        Intrinsics.checkNotNull(payload);
                        result = cardActions.passThroughData(payload);
                    } else {
                        Intrinsics.checkNotNull(command);
                        if (apiActionFilesCompanion.matches(command, "ZipLineACHValidateCard")) {
                            result = new ZipLineCardActions().validateZiplineCard(action);
                        } else {
                            Intrinsics.checkNotNull(command);
                            // Two separate replace commands exist: ZipLineACHReplaceCard goes to
                            // replaceZiplineCard, while MWSREPLACEZIPLINECARD goes to
                            // replaceCardViaMws.
                            if (apiActionFilesCompanion.matches(command, "ZipLineACHReplaceCard")) {
                                result = new ZipLineCardActions().replaceZiplineCard(action);
                            } else {
                                Intrinsics.checkNotNull(command);
                                if (apiActionFilesCompanion.matches(command, "MWSREPLACEZIPLINECARD")) {
                                    result = new ZipLineCardActions().replaceCardViaMws(action);
                                } else {
                                    Intrinsics.checkNotNull(command);
                                    // Payment commands are spread through the chain: indoor and
                                    // outdoor pre-auth here, then outdoor auth, cancel, result
                                    // fetch, indoor polling and stop polling further down. Each of
                                    // them runs on a new ZipLinePayment.
                                    if (apiActionFilesCompanion.matches(command, "ZipLinePreAuthIndoorPay")) {
                                        result = new ZipLinePayment().startIndoorPay(action);
                                    } else {
                                        Intrinsics.checkNotNull(command);
                                        if (apiActionFilesCompanion.matches(command, "ZipLinePreAuthOutdoorPay")) {
                                            result = new ZipLinePayment().startOutdoorPay(action);
                                        } else {
                                            Intrinsics.checkNotNull(command);
                                            if (apiActionFilesCompanion.matches(command, "ZipLineAuthOutdoorPay")) {
                                                result = new ZipLinePayment().finishOutdoorPay(action);
                                            } else {
                                                Intrinsics.checkNotNull(command);
                                                if (apiActionFilesCompanion.matches(command, "ZipLineGetPaymentAuthToken")) {
                                                    // The three token commands go to
                                                    // ZipLineTokenManager. ZipLineGetTransactionToken is
                                                    // also the action name for which
                                                    // ZipLineResponseHooks.processResponse stores
                                                    // SessionID and Token.
                                                    result = new ZipLineTokenManager().requestPaymentAuthToken(action);
                                                } else {
                                                    Intrinsics.checkNotNull(command);
                                                    if (apiActionFilesCompanion.matches(command, "ZipLineGetUserToken")) {
                                                        result = new ZipLineTokenManager().requestUserToken(action);
                                                    } else {
                                                        Intrinsics.checkNotNull(command);
                                                        if (apiActionFilesCompanion.matches(command, "ZipLineGetTransactionToken")) {
                                                            result = new ZipLineTokenManager().requestTransactionToken(action);
                                                        } else {
                                                            Intrinsics.checkNotNull(command);
                                                            // ZipLineGetStores and GETLOCATIONSWITHZIPLINE both
                                                            // use ZipLineSyncAction but call different methods:
                                                            // requestStores and sync.
                                                            if (apiActionFilesCompanion.matches(command, "ZipLineGetStores")) {
                                                                result = new ZipLineSyncAction().requestStores(action);
                                                            } else {
                                                                Intrinsics.checkNotNull(command);
                                                                if (apiActionFilesCompanion.matches(command, "GETLOCATIONSWITHZIPLINE")) {
                                                                    result = new ZipLineSyncAction().sync(action);
                                                                } else {
                                                                    Intrinsics.checkNotNull(command);
                                                                    if (apiActionFilesCompanion.matches(command, "ZipLineActivateStorePump")) {
                                                                        result = new StorePumpActivator().activateStorePump(action);
                                                                    } else {
                                                                        Intrinsics.checkNotNull(command);
                                                                        // ZipLineCancelTransaction calls cancelOutdoorPay.
                                                                        // The indoor cancel is reached through
                                                                        // ZipLineStopPolling at the end of the chain.
                                                                        if (apiActionFilesCompanion.matches(command, "ZipLineCancelTransaction")) {
                                                                            result = new ZipLinePayment().cancelOutdoorPay(action);
                                                                        } else {
                                                                            Intrinsics.checkNotNull(command);
                                                                            // This name begins with
                                                                            // "ZipLineGetTransactionResult", the name tested
                                                                            // next. Keeping the longer name first ensures the
                                                                            // indoor command reaches pollIndoorPayResult even if
                                                                            // matches were to compare by prefix.
                                                                            if (apiActionFilesCompanion.matches(command, "ZipLineGetTransactionResultIndoorPay")) {
                                                                                result = new ZipLinePayment().pollIndoorPayResult(action);
                                                                            } else {
                                                                                Intrinsics.checkNotNull(command);
                                                                                if (apiActionFilesCompanion.matches(command, "ZipLineGetTransactionResult")) {
                                                                                    result = new ZipLinePayment().fetchTransactionResult(action);
                                                                                } else {
                                                                                    Intrinsics.checkNotNull(command);
                                                                                    // ZipLineStopPolling maps to cancelIndoorPay, which
                                                                                    // pairs with the indoor result polling above.
                                                                                    if (apiActionFilesCompanion.matches(command, "ZipLineStopPolling")) {
                                                                                        result = new ZipLinePayment().cancelIndoorPay(action);
                                                                                    } else {
                                                                                        // Unknown commands pass the payload through unchanged.
                                                                                        Intrinsics.checkNotNull(payload);
                                                                                        // The fallback result is the payload object itself,
                                                                                        // including the apiActionsFileName key set before
                                                                                        // dispatch.
                                                                                        result = payload;
                                                                                    }
                                                                                }
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // The chosen handler's result goes back without further processing. If a handler
            // returns null, the caller receives null.
            return result;
        }
    }
}
