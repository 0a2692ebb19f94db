package com.pdi.common.module;

import com.pdi.common.action.IActionHandler;

/**
 * A module that runs actions of its own.
 */
public interface IActionHandlerModule {
    IActionHandler getActionHandler();
}
