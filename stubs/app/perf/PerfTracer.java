// Stand-in for the performance-monitoring SDK's entry point (FirebasePerformance, whose AAR
// firebase-perf is not served), under the name the app uses. Traces only time themselves and
// write the result to Android's log; nothing is sent anywhere.
package app.perf;

import com.google.firebase.perf.metrics.Trace;

public final class PerfTracer {
    private static final PerfTracer instance = new PerfTracer();

    private PerfTracer() {
    }

    public static PerfTracer getInstance() {
        return instance;
    }

    public Trace newTrace(String name) {
        return new Trace(name);
    }

    /** The same as newTrace, under the name FrictionDataHelper calls. */
    public Trace createTrace(String name) {
        return newTrace(name);
    }
}
