package app.coroutines;

import a8.e0_2;
import a8.t_2;
import a8.u_2;

import b9.k_2;

import app.context.d_2;

import l8.l_2;
import l8.p_2;

public abstract class CoroutineStartKt
{
    // Reports the failure to the completion, then rethrows it.
    private static final void resumeWithException(final d_2 $this$resumeWithException, final Throwable exception) {
        // If resumeWith itself throws, that throwable escapes instead; either way this method
        // never returns normally.
        try {
            final t_2.a_2 companion = t_2.d;
            $this$resumeWithException.resumeWith(t_2.a(u_2.a(exception)));
            throw exception;
        }
        catch (final Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }
    
    public static final void startSafely(final d_2 $this$startSafely, final d_2 completion) {
        try {
            final d_2 $this$resume$iv$iv = e8.b_2.c($this$startSafely);
            final t_2.a_2 companion = t_2.d;
            k_2.c($this$resume$iv$iv, t_2.a(e0_2.a), null, 2, null);
        }
        catch (final Throwable exception) {
            // Start failures go to completion, not the coroutine being started, and still
            // propagate.
            resumeWithException(completion, exception);
        }
    }
    
    public static final void startCoroutineWithHandler(final p_2 $this$startCoroutineWithHandler, final Object receiver, final d_2 completion, final l_2 completionHandler) {
        try {
            final d_2 $this$resume$iv$iv = e8.b_2.c(e8.b_2.a($this$startCoroutineWithHandler, receiver, completion));
            final t_2.a_2 companion = t_2.d;
            k_2.b($this$resume$iv$iv, t_2.a(e0_2.a), completionHandler);
        }
        catch (final Throwable exception) {
            resumeWithException(completion, exception);
        }
    }
    
    public static void startCoroutineWithHandler$default(final p_2 $this$startCoroutineWithHandler, final Object receiver, final d_2 completion, final l_2 completionHandler, final int mask, final Object marker) {
        // Bit 4 of mask marks the handler as omitted, so null is passed in its place.
        startCoroutineWithHandler($this$startCoroutineWithHandler, receiver, completion, (mask & 4) != 0 ? null : completionHandler);
    }
    
    // Throws any throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrowUnchecked(final Throwable thrown) throws T {
        // The cast to T is unchecked, so checked throwables pass without a throws clause; the
        // return type only lets callers write throw.
        throw (T) thrown;
    }
}
