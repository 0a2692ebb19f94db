@file:JvmName("CoroutineUtils")
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package app.coroutines

import b9.d0_2
import b9.l0_2
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.probeCoroutineCreated
import w8.a0_2
import w8.b2_2
import w8.r2_2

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
        val oldValue = l0_2.c(context, null)
        try {
            (this as Function2<R, Continuation<T>, Any?>).invoke(receiver, actualCompletion)
        } finally {
            l0_2.a(context, oldValue)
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
fun <R, T> d0_2.runInScopeUndispatched(receiver: R, block: suspend R.() -> T): Any? {
    // Exceptions are wrapped in a0_2 instead of thrown, so they take the same path as a normal
    // result.
    val restulOrState = try {
        (block as Function2<R, Any?, Any?>).invoke(receiver, this)
    } catch (e: Throwable) {
        a0_2(e)
    }
    if (restulOrState === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED

    val result = k0(restulOrState)
    if (result === b2_2.b) return COROUTINE_SUSPENDED
    if (result is a0_2) throw result.a
    return b2_2.h(result)
}

/**
 * Like runInScopeUndispatched, but a timeout raised for this very scope is not rethrown;
 * the block's own result is returned instead
 */
fun <R, T> d0_2.runInScopeWithRethrowUndispatched(receiver: R, block: suspend R.() -> T): Any? {
    val restulOrState = try {
        (block as Function2<R, Any?, Any?>).invoke(receiver, this)
    } catch (e: Throwable) {
        a0_2(e)
    }
    if (restulOrState === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED

    val result = k0(restulOrState)
    if (result === b2_2.b) return COROUTINE_SUSPENDED
    if (result is a0_2) {
        val exception = result.a
        // Only an r2_2 whose d is this very scope is swallowed; every other exception is thrown.
        if (exception !is r2_2 || exception.d !== this) {
            throw exception
        }
        // The block's own failure still propagates; otherwise its raw result is returned.
        if (restulOrState is a0_2) {
            throw restulOrState.a
        }
        return restulOrState
    }
    return b2_2.h(result)
}
