/*
 * Tests that a dispatcher subclassing y runs coroutines through its N override only when its O
 * override returns true, and that a and b hand a block's value or exception back either directly
 * or through a continuation. The recorder continuation collects each Result so that outcomes
 * delivered by resumption can be checked after the call. The scoped helper wraps b in a
 * ScopeCoroutine built from the caller's continuation, so that both the suspending and the
 * throwing paths can run inside runBlocking.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package kotlinx.coroutines

import java.util.concurrent.Executors
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.coroutineContext
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlinx.coroutines.e2.a
import kotlinx.coroutines.e2.b
import kotlinx.coroutines.internal.ScopeCoroutine
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class ShrunkCoroutinesTest {

    private class OwnThreadDispatcher(val dispatchNeeded: Boolean) : y() {
        lateinit var thread: Thread
        /**
         * The thread factory stores its worker so tests can compare it with the coroutine's
         * thread, and the daemon flag keeps the never-shut-down executor from holding the JVM
         * open.
         */
        val executor = Executors.newSingleThreadExecutor { Thread(it).apply { isDaemon = true; thread = this } }
        var dispatches = 0
        override fun O(context: CoroutineContext) = dispatchNeeded
        override fun N(context: CoroutineContext, block: Runnable) {
            // Counts each call so tests can tell whether work went through this dispatcher at all.
            dispatches++
            executor.execute(block)
        }
    }

    @Test
    fun aDispatcherRunsCoroutinesThroughN() {
        val d = OwnThreadDispatcher(true)
        val (thread, found) = runBlocking {
            withContext(d) {
                delay(10)
                Thread.currentThread() to coroutineContext[y]
            }
        }
        assertSame(d.thread, thread)
        assertSame(d, found)
        // The two dispatches are expected from entering withContext and from resuming after delay.
        assertEquals(2, d.dispatches)
        assertTrue(d.toString().matches(Regex("OwnThreadDispatcher@[0-9a-f]+")))
    }

    @Test
    fun aDispatcherThatNeedsNoDispatchRunsInPlace() {
        val d = OwnThreadDispatcher(false)
        assertSame(Thread.currentThread(), runBlocking { withContext(d) { Thread.currentThread() } })
        // When O returns false, the block runs on the calling thread and N is never called.
        assertEquals(0, d.dispatches)
    }

    private fun <T> recorder(results: MutableList<Result<T>>) = Continuation<T>(EmptyCoroutineContext) { results += it }

    @Test
    fun aStartsTheBlockAtOnceAndHandsItsOutcomeToTheCompletion() {
        val results = mutableListOf<Result<String>>()
        val caller = Thread.currentThread()
        // The thread check shows the block runs before a returns, and the receiver "hi" gives
        // "hi!".
        a({ assertSame(caller, Thread.currentThread()); "$this!" }, "hi", recorder(results))
        a({ throw IllegalStateException(this) }, "failed", recorder(results))
        assertEquals("hi!", results[0].getOrThrow())
        assertEquals("failed", results[1].exceptionOrNull()!!.message)
    }

    /**
     * suspendCoroutineUninterceptedOrReturn returns b's value directly when the block never
     * suspends; otherwise the caller stays suspended until the ScopeCoroutine resumes it.
     */
    private suspend fun <R, T> scoped(receiver: R, block: suspend R.() -> T): T =
        suspendCoroutineUninterceptedOrReturn { uCont -> ScopeCoroutine(uCont.context, uCont).b(receiver, block) }

    @Test
    fun bReturnsAValueAtOnceOrResumesTheCallerLater() {
        val results = mutableListOf<Result<Int>>()
        // The block never suspends, so 2 * 3 = 6 comes back as the return value and the recorder
        // stays empty.
        assertEquals(6, ScopeCoroutine(EmptyCoroutineContext, recorder(results)).b(2) { this * 3 })
        assertTrue(results.isEmpty())
        // yield forces a suspension, so the 6 reaches the caller by resumption instead.
        assertEquals(6, runBlocking { scoped(2) { yield(); this * 3 } })
    }

    @Test
    fun bHandsExceptionsToTheCaller() {
        // The exception must reach runBlocking's caller with its message intact, whether it is
        // thrown before any suspension or after yield.
        for (suspending in listOf(false, true)) {
            val e = assertThrows(IllegalStateException::class.java) {
                runBlocking { scoped("boom") { if (suspending) yield(); throw IllegalStateException(this) } }
            }
            assertEquals("boom", e.message)
        }
    }
}
