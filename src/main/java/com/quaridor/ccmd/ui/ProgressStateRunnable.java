/*
 * Records GOTOINPROGRESS as running in the shared StateCache, then has the dispatcher's activity
 * navigate to the page given by its action data.
 */
package com.quaridor.ccmd.ui;

import app.format.StateCache;

class ProgressStateRunnable implements Runnable {
    ProgressStateRunnable(ActionDispatcher _dispatcher) {
        this.dispatcher = _dispatcher;
    }

    final ActionDispatcher dispatcher;

    @Override
    public void run() {
        StateCache cache = (StateCache.Companion.getInstance());
        cache.put("GOTOINPROGRESS", "running");
        ActionDispatcher.activityOf(this.dispatcher).navigateToPageWithState(ActionDispatcher.actionDataOf(dispatcher), "");
    }
}
