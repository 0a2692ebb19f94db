/*
 * Checks CoroutineStartKt.startCoroutineWithHandler with a block that records its receiver and
 * returns "done", and a completion continuation that records what it is resumed with. The first
 * test starts under an empty context, so the block runs and its result reaches the completion. The
 * second starts under a Job that is already cancelled, on the Unconfined dispatcher, so the block
 * must not run, the completion gets a CancellationException and the handler is called exactly
 * once.
 */
package app.coroutines;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;

import kotlin.Result;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.Job;
import kotlinx.coroutines.JobKt;

import org.junit.Test;

public class CoroutineStartTest {
    /**
     * Each value a completion is resumed with, in order; a failure is stored as its exception so
     * tests can check its type.
     */
    private final List<Object> results = new ArrayList<>();
    private final List<Object> ran = new ArrayList<>();
    /**
     * The block is called as a Function2 of receiver and continuation; it never suspends, so
     * "done" is its direct result.
     */
    private final Function2<Object, Object, Object> block = (receiver, continuation) -> {
        ran.add(receiver);
        return "done";
    };

    private Continuation<Object> completion(CoroutineContext context) {
        return new Continuation<Object>() {
            public CoroutineContext getContext() {
                return context;
            }

            public void resumeWith(Object result) {
                // In Java a kotlin.Result arrives either as the bare value or as a Result.Failure
                // wrapper, which is unwrapped here.
                results.add(result instanceof Result.Failure ? ((Result.Failure) result).exception : result);
            }
        };
    }

    @Test
    public void aStartedCoroutineRunsItsBlockAndCompletes() {
        CoroutineStartKt.startCoroutineWithHandler(block, "receiver", completion(EmptyCoroutineContext.INSTANCE), null);
        assertEquals(List.of("receiver"), ran);
        assertEquals(List.of("done"), results);
    }

    @Test
    public void aCoroutineOfACancelledJobNeverRunsAndTellsItsHandler() {
        Job job = JobKt.Job(null);
        // Cancelling before the start is what the second test depends on: the block is skipped and
        // the completion gets the cancellation.
        job.cancel(null);
        List<Object> handled = new ArrayList<>();
        CoroutineStartKt.startCoroutineWithHandler(block, "receiver", completion(job.plus(Dispatchers.getUnconfined())),
                cause -> { handled.add(cause); return Unit.INSTANCE; });
        assertTrue(ran.isEmpty());
        assertTrue(results.get(0) instanceof CancellationException);
        assertEquals(1, handled.size());
    }
}
