/*
 * Starts a suspending block with a receiver directly on the calling thread, without going through
 * a dispatcher. a reports the outcome only through the completion continuation, with the
 * completion context's thread-context elements installed while the block's synchronous part runs.
 * b runs the block as the body of a ScopeCoroutine and returns either the finished value or
 * COROUTINE_SUSPENDED. A synchronous result or throw is first turned into the coroutine's
 * completion state. A failure is rethrown to the caller, with its stack trace recovered when
 * possible.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_RECEIVER_TYPE")

package kotlinx.coroutines.e2

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.CoroutineStackFrame
import kotlin.coroutines.jvm.internal.probeCoroutineCreated
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.COMPLETING_WAITING_CHILDREN
import kotlinx.coroutines.CompletedExceptionally
import kotlinx.coroutines.RECOVER_STACK_TRACES
import kotlinx.coroutines.internal.ScopeCoroutine
import kotlinx.coroutines.internal.recoverStackTrace
import kotlinx.coroutines.internal.restoreThreadContext
import kotlinx.coroutines.internal.updateThreadContext
import kotlinx.coroutines.unboxState

@Suppress("UNCHECKED_CAST")
fun <R, T> a(block: suspend R.() -> T, receiver: R, completion: Continuation<T>) {
    // Debug probes may wrap completion, so every resume below goes through actualCompletion rather
    // than completion.
    val actualCompletion = probeCoroutineCreated(completion)
    val result = try {
        val completionContext = completion.context
        // The finally block restores the previous thread context even when the block throws
        // synchronously.
        val oldValue = updateThreadContext(completionContext, null)
        try {
            block.startCoroutineUninterceptedOrReturn(receiver, actualCompletion)
        } finally {
            restoreThreadContext(completionContext, oldValue)
        }
    } catch (e: Throwable) {
        // The synchronous failure goes to the completion, not to the caller, and the return keeps
        // the completion from also being resumed with a value.
        actualCompletion.resumeWithException(e)
        return
    }
    // When the block suspends, it resumes actualCompletion itself later.
    if (result !== COROUTINE_SUSPENDED)
        actualCompletion.resume(result as T)
}

public fun <T, R> ScopeCoroutine<T>.b(receiver: R, block: suspend R.() -> T): Any? {
    // Links this coroutine to its parent job before the body can run.
    initParentJob()
    val result = try {
        // Passing this as the completion means that a later resumption completes the scope
        // coroutine.
        block.startCoroutineUninterceptedOrReturn(receiver, this)
    } catch (e: Throwable) {
        // A synchronous throw is handled like completing with CompletedExceptionally.
        CompletedExceptionally(e)
    }
    return if (result !== COROUTINE_SUSPENDED) {
        val state = makeCompletingOnce(result)
        // makeCompletingOnce returning COMPLETING_WAITING_CHILDREN is also reported as suspended.
        if (state !== COMPLETING_WAITING_CHILDREN) {
            if (state is CompletedExceptionally) {
                val exception = state.cause
                // The caller's continuation serves as the stack frame that the rethrown
                // exception's trace is recovered against.
                val caller: Continuation<T> = uCont
                throw if (RECOVER_STACK_TRACES && caller is CoroutineStackFrame) recoverStackTrace(exception, caller) else exception
            } else {
                // The internal completion state is unwrapped into the plain result value.
                state.unboxState()
            }
        } else {
            COROUTINE_SUSPENDED
        }
    } else {
        COROUTINE_SUSPENDED
    }
}
