@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package kotlinx.coroutines.e2

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.CoroutineStackFrame
import kotlin.coroutines.jvm.internal.probeCoroutineCreated
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.h0
import kotlinx.coroutines.internal.s
import kotlinx.coroutines.internal.t
import kotlinx.coroutines.internal.y
import kotlinx.coroutines.l1
import kotlinx.coroutines.r

@Suppress("UNCHECKED_CAST")
fun <R, T> a(block: suspend R.() -> T, receiver: R, completion: Continuation<T>) {
    val actualCompletion = probeCoroutineCreated(completion)
    val result = try {
        val completionContext = completion.context
        val newValue = y.c(completionContext, null)
        try {
            block.startCoroutineUninterceptedOrReturn(receiver, actualCompletion)
        } finally {
            y.a(completionContext, newValue)
        }
    } catch (e: Throwable) {
        // A synchronous throw is delivered to the completion, not to the caller.
        actualCompletion.resumeWithException(e)
        return
    }
    // When suspended, the block resumes the completion itself later.
    if (result !== COROUTINE_SUSPENDED)
        actualCompletion.resume(result as T)
}

public fun <T, R> s<T>.b(receiver: R, block: suspend R.() -> T): Any? {
    w0()
    val result = try {
        block.startCoroutineUninterceptedOrReturn(receiver, this)
    } catch (e: Throwable) {
        // A synchronous throw is handled like completing with r.
        r(e)
    }
    return if (result !== COROUTINE_SUSPENDED) {
        val state = Y(result)
        // Y returning l1.b is also reported as suspended.
        if (state !== l1.b) {
            if (state is r) {
                val exception = state.b
                val caller: Continuation<T> = i
                throw if (h0.d() && caller is CoroutineStackFrame) t.a(exception, caller) else exception
            } else {
                l1.h(state)
            }
        } else {
            COROUTINE_SUSPENDED
        }
    } else {
        COROUTINE_SUSPENDED
    }
}
