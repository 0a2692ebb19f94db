/*
 * Routes a dispatched action through the action handlers from ModuleLoader, in order, converting
 * the action payload and the current result data from JsonData to mutable maps and back.
 * dispatchCommand calls executeCommand and dispatchApi calls executeApiAction; otherwise the two
 * take the same steps. Each handler gets a fresh callback that writes a status string back onto
 * the dispatcher. The first non-empty map returned wins; if every handler returns an empty map, no
 * activity is available, or a handler throws, the caller gets an empty JsonData.
 */
package com.quaridor.ccmd.ui;

import android.app.Activity;

import kotlin.collections.MapsKt;

import app.bridge.JsonMapConverter;
import app.bridge.ModuleLoader;
import app.data.JsonData;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.pdi.common.action.IActionHandler;
import com.pdi.common.exception.InvalidActionException;

import java.util.Map;

import kotlin.jvm.internal.DefaultConstructorMarker;

public abstract class ActionRouter {
    public static final Companion Companion = new Companion(null);

    public static final class Companion {
        private Companion() {
        }

        public final JsonData dispatchCommand(ActionDispatcher action, JsonData resultData) {
            try {
                CcmdActivity activity = action.getActivity();
                // When the action carries no activity, the shared CcmdActivity.instance is used
                // instead; a null instance fails the instanceof test and leaves activity null, so
                // no handler runs.
                if (activity == null) {
                    activity = CcmdActivity.instance;
                    if (!(activity instanceof Activity)) {
                        activity = null;
                    }
                }

                if (activity != null) {
                    Iterable handlers = ModuleLoader.Companion.getActionHandlers();
                    for (Object element : handlers) {
                        IActionHandler it = (IActionHandler) element;
                        ExecuteCallback callback = new ExecuteCallback(action);
                        Map<String, Object> convertedResult = it.executeCommand(MapsKt.toMutableMap(JsonMapConverter.toMap(action.getPayload())), MapsKt.toMutableMap(JsonMapConverter.toMap(resultData)), callback, activity);
                        // An empty map means this handler did not take the action, so the loop
                        // moves on; once one handler answers, the handlers after it in the list
                        // are never asked.
                        if (!convertedResult.isEmpty()) {
                            return JsonMapConverter.toJsonWrapper(convertedResult);
                        }
                    }
                }
            } catch (Exception e) {
                // report failures of the handlers to Crashlytics
                FirebaseCrashlytics.getInstance().recordException(new InvalidActionException(action.toString(), e));
            }

            // Also reached after a caught exception: a throwing handler ends the loop, so the
            // remaining handlers are skipped, and the failure is only reported, never rethrown.
            return new JsonData();
        }

        public final JsonData dispatchApi(ActionDispatcher action, JsonData resultData) {
            try {
                CcmdActivity activity = action.getActivity();
                if (activity == null) {
                    activity = CcmdActivity.instance;
                    if (!(activity instanceof Activity)) {
                        activity = null;
                    }
                }

                if (activity != null) {
                    Iterable handlers = ModuleLoader.Companion.getActionHandlers();
                    for (Object element : handlers) {
                        IActionHandler it = (IActionHandler) element;
                        ApiCallback callback = new ApiCallback(action);
                        Map<String, Object> convertedResult = it.executeApiAction(MapsKt.toMutableMap(JsonMapConverter.toMap(action.getPayload())), MapsKt.toMutableMap(JsonMapConverter.toMap(resultData)), callback, activity);
                        if (!convertedResult.isEmpty()) {
                            return JsonMapConverter.toJsonWrapper(convertedResult);
                        }
                    }
                }
            } catch (Exception e) {
                // report failures of the handlers to Crashlytics
                FirebaseCrashlytics.getInstance().recordException(new InvalidActionException(action.toString(), e));
            }

            return new JsonData();
        }

        public Companion(DefaultConstructorMarker $constructor_marker) {
            this();
        }
    }
}
