/*
 * Kotlin one-argument function handed to executeApiAction; invoking it casts the argument to
 * String, stores it as the dispatcher's status and returns Unit.
 */
package com.quaridor.ccmd.ui;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

final class ApiCallback extends Lambda implements Function1 {

    ApiCallback(ActionDispatcher action) {
        super(1);
        this.dispatcher = action;
    }

    final ActionDispatcher dispatcher;

    public final void applyResult(String it) {
        dispatcher.setStatus(it);
    }

    @Override
    public Object invoke(Object value) {
        this.applyResult((String) value);
        return Unit.INSTANCE;
    }
}
