// Stand-in: the short names that the app's shrunk build gives to members of kotlinx.coroutines 1.4.3
// in package kotlinx.coroutines.internal. Each hands on to the library's own member.
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_SUPER_CLASS")

package kotlinx.coroutines.internal

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Runnable

class s<T>(context: CoroutineContext, uCont: Continuation<T>) : ScopeCoroutine<T>(context, uCont) {
    fun w0() = initParentJob()
    fun Y(state: Any?): Any? = makeCompletingOnce(state)
    val i: Continuation<T> get() = uCont
}

internal object t {
    fun <E : Throwable> a(e: E, continuation: Continuation<*>): E = recoverStackTrace(e, continuation)
}

internal object y {
    fun c(context: CoroutineContext, countOrElement: Any?): Any? = updateThreadContext(context, countOrElement)
    fun a(context: CoroutineContext, oldState: Any?) = restoreThreadContext(context, oldState)
}

internal fun <T> DispatchedContinuation(dispatcher: kotlinx.coroutines.y, continuation: Continuation<T>) =
    DispatchedContinuation(object : CoroutineDispatcher() {
        override fun isDispatchNeeded(context: CoroutineContext) = dispatcher.O(context)
        override fun dispatch(context: CoroutineContext, block: Runnable) = dispatcher.N(context, block)
    }, continuation)
