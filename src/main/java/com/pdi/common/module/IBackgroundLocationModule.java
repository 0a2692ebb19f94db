package com.pdi.common.module;

/**
 * A permission module that handles background location.
 */
public interface IBackgroundLocationModule extends IPermissionModule {
}
