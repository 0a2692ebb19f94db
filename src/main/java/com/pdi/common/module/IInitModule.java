package com.pdi.common.module;

import android.content.Context;

/**
 * A module that sets itself up when the app loads its modules.
 */
public interface IInitModule {
    void init(Context context);
}
