// Stand-in: in the app's shrunk build, y is kotlinx.coroutines 1.4.3's CoroutineDispatcher and its
// DispatchedContinuation takes a y. This one hands a y on to the library's own DispatchedContinuation.
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package kotlinx.coroutines.internal

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Runnable

internal fun <T> DispatchedContinuation(dispatcher: kotlinx.coroutines.y, continuation: Continuation<T>) =
    DispatchedContinuation(object : CoroutineDispatcher() {
        override fun isDispatchNeeded(context: CoroutineContext) = dispatcher.O(context)
        override fun dispatch(context: CoroutineContext, block: Runnable) = dispatcher.N(context, block)
    }, continuation)
