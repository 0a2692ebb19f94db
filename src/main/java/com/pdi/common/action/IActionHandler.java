package com.pdi.common.action;

import android.app.Activity;

import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Runs the actions a module knows. A handler returns an empty map for an action it does not
 * handle; the callback receives the action status.
 */
public interface IActionHandler {
    Map<String, Object> executeCommand(Map<String, Object> actionData, Map<String, Object> resultData,
                                       Function1<? super String, Unit> setActionStatus, Activity activity);

    Map<String, Object> executeApiAction(Map<String, Object> actionData, Map<String, Object> resultData,
                                         Function1<? super String, Unit> setActionStatus, Activity activity);
}
