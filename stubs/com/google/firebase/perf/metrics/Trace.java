// Stand-in for com.google.firebase.perf.metrics.Trace (firebase-perf is not served): a named
// timer whose stop() writes the time since start() to Android's log.
package com.google.firebase.perf.metrics;

import android.util.Log;

public class Trace {
    private final String name;
    private long startedAt = -1;

    public Trace(String name) {
        this.name = name;
    }

    public void start() {
        startedAt = System.nanoTime();
    }

    public void stop() {
        if (startedAt < 0) {
            return;
        }
        Log.d("PerfTracer", name + ": " + (System.nanoTime() - startedAt) / 1000000 + " ms");
    }
}
