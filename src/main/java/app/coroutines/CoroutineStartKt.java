/*
 * Starts a coroutine by resuming it with Unit through kotlinx.coroutines' cancellable dispatch.
 * startSafely resumes an existing continuation. startCoroutineWithHandler first builds one from a
 * two-argument suspending function, its receiver and the completion, and passes a handler along.
 * Both intercept first, so the resume goes through the dispatcher of the continuation's context.
 * Any throwable raised while starting goes to resumeWithException, which fails the completion and
 * then propagates the same throwable to the caller.
 */
package app.coroutines;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.internal.DispatchedContinuationKt;

public abstract class CoroutineStartKt
{
    // Reports the failure to the completion, then rethrows it.
    private static final void resumeWithException(final Continuation $this$resumeWithException, final Throwable exception) {
        try {
            final Result.Companion companion = Result.Companion;
            $this$resumeWithException.resumeWith(ResultKt.createFailure(exception));
            throw exception;
        }
        catch (final Throwable thrown) {
            // rethrowUnchecked never returns normally. Declaring a RuntimeException return lets
            // this line be written as a throw, so the compiler sees that the path ends here.
            throw rethrowUnchecked(thrown);
        }
    }
    
    public static final void startSafely(final Continuation $this$startSafely, final Continuation completion) {
        try {
            final Continuation $this$resume$iv$iv = IntrinsicsKt.intercepted($this$startSafely);
            final Result.Companion companion = Result.Companion;
            DispatchedContinuationKt.resumeCancellableWith($this$resume$iv$iv, Unit.INSTANCE, null);
        }
        catch (final Throwable exception) {
            resumeWithException(completion, exception);
        }
    }
    
    public static final void startCoroutineWithHandler(final Function2 $this$startCoroutineWithHandler, final Object receiver, final Continuation completion, final Function1 completionHandler) {
        try {
            final Continuation $this$resume$iv$iv = IntrinsicsKt.intercepted(IntrinsicsKt.createCoroutineUnintercepted($this$startCoroutineWithHandler, receiver, completion));
            final Result.Companion companion = Result.Companion;
            // completionHandler may be null; the $default variant passes null when bit value 4 of
            // its mask is set.
            DispatchedContinuationKt.resumeCancellableWith($this$resume$iv$iv, Unit.INSTANCE, completionHandler);
        }
        catch (final Throwable exception) {
            resumeWithException(completion, exception);
        }
    }
    
    public static void startCoroutineWithHandler$default(final Function2 $this$startCoroutineWithHandler, final Object receiver, final Continuation completion, final Function1 completionHandler, final int mask, final Object marker) {
        // Bit value 4 of mask marks completionHandler as not supplied: mask 4 passes null, while
        // mask 0 passes the caller's handler.
        startCoroutineWithHandler($this$startCoroutineWithHandler, receiver, completion, (mask & 4) != 0 ? null : completionHandler);
    }
    
    // Throws any throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrowUnchecked(final Throwable thrown) throws T {
        // The cast to T is erased at run time, so the original throwable is thrown unchanged, with
        // no ClassCastException.
        throw (T) thrown;
    }
}
