// Stand-in: the short names that the app's shrunk build gives to members of kotlinx.coroutines 1.4.3
// in package kotlinx.coroutines. Each hands on to the library's own member.
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package kotlinx.coroutines

import kotlinx.coroutines.internal.DispatchedContinuation

internal object i0 {
    fun a(x: Any): String = x.classSimpleName
    fun b(x: Any): String = x.hexAddress
}

internal object h0 {
    fun d(): Boolean = RECOVER_STACK_TRACES
}

internal object l1 {
    val b: Any = COMPLETING_WAITING_CHILDREN
    fun h(state: Any?): Any? = state.unboxState()
}

// CompletedExceptionally itself, so that the states the job machinery makes are r too.
internal typealias r = CompletedExceptionally

internal fun DispatchedContinuation<*>.l(): CancellableContinuationImpl<*>? = reusableCancellableContinuation

internal fun CancellableContinuationImpl<*>.r() = detachChild()
