/*
 * Base for dispatchers, registered in a context under the ContinuationInterceptor key. Every
 * intercepted continuation is wrapped in a DispatchedContinuation bound to this dispatcher.
 * Subclasses supply N to run a Runnable, and may override O.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package kotlinx.coroutines

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.AbstractCoroutineContextKey
import kotlin.coroutines.Continuation
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.internal.DispatchedContinuation

/**
 * Base class for coroutine dispatchers.
 */
abstract class y : AbstractCoroutineContextElement(ContinuationInterceptor), ContinuationInterceptor {

    /**
     * The cast lambda yields null for elements that are not y, so a lookup with this key finds
     * only y instances.
     */
    public companion object a : AbstractCoroutineContextKey<ContinuationInterceptor, y>(
        ContinuationInterceptor,
        { it as? y })

    /**
     * Returns `true` if the execution of the coroutine should be performed with [N].
     * Returns `true` unless overridden.
     */
    open fun O(context: CoroutineContext): Boolean = true

    /**
     * Because this is final, every continuation passes through DispatchedContinuation.
     */
    final override fun <T> interceptContinuation(continuation: Continuation<T>): Continuation<T> = DispatchedContinuation(this, continuation)

    /**
     * The cast relies on the continuation having come from interceptContinuation.
     */
    override fun releaseInterceptedContinuation(continuation: Continuation<*>) {
        (continuation as DispatchedContinuation<*>).reusableCancellableContinuation?.detachChild()
    }

    /**
     * Runs [block] in the given [context].
     */
    public abstract fun N(context: CoroutineContext, block: Runnable)

    /**
     * The interface version is chosen explicitly because both supertypes supply get, and it
     * handles polymorphic keys such as a.
     */
    override fun <E : CoroutineContext.Element> get(key: CoroutineContext.Key<E>): E? = super<ContinuationInterceptor>.get(key)

    override fun minusKey(key: CoroutineContext.Key<*>): CoroutineContext = super<ContinuationInterceptor>.minusKey(key)

    /**
     * Prints the simple class name plus a hex identity.
     */
    override fun toString(): String = "$classSimpleName@$hexAddress"

}
