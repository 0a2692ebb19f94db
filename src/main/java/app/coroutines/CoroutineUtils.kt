@file:JvmName("CoroutineUtils")
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST", "EXPOSED_RECEIVER_TYPE")

package app.coroutines

import kotlinx.coroutines.internal.ScopeCoroutine as d0_2
import kotlinx.coroutines.internal.restoreThreadContext
import kotlinx.coroutines.internal.updateThreadContext
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.probeCoroutineCreated
import kotlinx.coroutines.COMPLETING_WAITING_CHILDREN
import kotlinx.coroutines.CompletedExceptionally as a0_2
import kotlinx.coroutines.TimeoutCancellationException as r2_2
import kotlinx.coroutines.unboxState

/**
 * Runs the block right away in the current thread with the completion's context installed,
 * and resumes the completion unless the block suspended
 */
fun <R, T> (suspend R.() -> T).startCoroutineUndispatched(receiver: R, completion: Continuation<T>) {
    val actualCompletion = probeCoroutineCreated(completion)
    val value = try {
        val context = completion.context
        // The value returned here is handed back in the finally below, so it is restored even when
        // the block throws.
        val oldValue = updateThreadContext(context, null)
        try {
            (this as Function2<R, Continuation<T>, Any?>).invoke(receiver, actualCompletion)
        } finally {
            restoreThreadContext(context, oldValue)
        }
    } catch (e: Throwable) {
        // A throw from the block becomes a failed completion instead of propagating, and return
        // skips the success resume.
        actualCompletion.resumeWith(Result.failure(e))
        return
    }
    // A suspended block resumes the completion itself later, so it must not be resumed here too.
    if (value !== COROUTINE_SUSPENDED) {
        actualCompletion.resumeWith(Result.success(value as T))
    }
}

/**
 * Runs the block in this scope without dispatching; returns COROUTINE_SUSPENDED while the block
 * is suspended or the scope still waits for its children
 */
fun <R, T> d0_2<T>.runInScopeUndispatched(receiver: R, block: suspend R.() -> T): Any? {
    // Exceptions are wrapped in a0_2 instead of thrown, so they take the same path as a normal
    // result.
    val restulOrState = try {
        (block as Function2<R, Any?, Any?>).invoke(receiver, this)
    } catch (e: Throwable) {
        a0_2(e)
    }
    if (restulOrState === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED

    val result = makeCompletingOnce(restulOrState)
    if (result === COMPLETING_WAITING_CHILDREN) return COROUTINE_SUSPENDED
    if (result is a0_2) throw result.cause
    return result.unboxState()
}

/**
 * Like runInScopeUndispatched, but a timeout raised for this very scope is not rethrown;
 * the block's own result is returned instead
 */
fun <R, T> d0_2<T>.runInScopeWithRethrowUndispatched(receiver: R, block: suspend R.() -> T): Any? {
    val restulOrState = try {
        (block as Function2<R, Any?, Any?>).invoke(receiver, this)
    } catch (e: Throwable) {
        a0_2(e)
    }
    if (restulOrState === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED

    val result = makeCompletingOnce(restulOrState)
    if (result === COMPLETING_WAITING_CHILDREN) return COROUTINE_SUSPENDED
    if (result is a0_2) {
        val exception = result.cause
        // Only an r2_2 whose d is this very scope is swallowed; every other exception is thrown.
        if (exception !is r2_2 || exception.coroutine !== this) {
            throw exception
        }
        // The block's own failure still propagates; otherwise its raw result is returned.
        if (restulOrState is a0_2) {
            throw restulOrState.cause
        }
        return restulOrState
    }
    return result.unboxState()
}
