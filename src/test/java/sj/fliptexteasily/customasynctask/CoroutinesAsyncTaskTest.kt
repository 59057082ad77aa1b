/*
 * Robolectric tests of CoroutinesAsyncTask's lifecycle. The Task subclass logs each callback in
 * steps, and step checks that the pre and post callbacks run on the main looper thread while the
 * background work does not. Robolectric keeps the main looper paused, so callbacks posted to it
 * run only when idleUntil drains it. The tests cover callback order with status changes, the
 * single-execution rule, and a background failure.
 */
package sj.fliptexteasily.customasynctask

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CoroutinesAsyncTaskTest {

    private val main = Looper.getMainLooper().thread
    private val steps = mutableListOf<String>()

    private fun step(name: String, onMain: Boolean) {
        assertEquals(onMain, Thread.currentThread() === main)
        steps += name
    }

    /**
     * When failure is set, it is thrown from the background step; otherwise the params are joined
     * with "+", so "a", "b" gives "a+b".
     */
    private inner class Task(val failure: Exception? = null) : CoroutinesAsyncTask<String, Unit, String>("test") {
        override fun onPreExecute() = step("pre", onMain = true)

        override fun doInBackground(vararg params: String?): String {
            step("background", onMain = false)
            if (failure != null) throw failure
            return params.joinToString("+")
        }

        override fun onPostExecute(result: String) = step("post $result", onMain = true)
    }

    private fun idleUntil(done: () -> Boolean) {
        // Polls for up to 5 seconds, and on timeout it simply returns, leaving the following
        // assertions to report the failure.
        val deadline = System.currentTimeMillis() + 5_000
        while (!done() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    @Test
    fun executeRunsEachStepOnItsThreadInOrder() {
        val task = Task()
        assertEquals(Status.PENDING, task.status)
        task.execute("a", "b")
        // RUNNING is already visible as execute returns, before the background work has finished.
        assertEquals(Status.RUNNING, task.status)
        idleUntil { task.status == Status.FINISHED }
        assertEquals(listOf("pre", "background", "post a+b"), steps)
        assertEquals(Status.FINISHED, task.status)
    }

    @Test
    fun aTaskRunsOnlyOnce() {
        val task = Task()
        task.execute("a")
        // A second execute throws both while the task is running and after it has finished, and
        // steps show only one run.
        assertThrows(IllegalStateException::class.java) { task.execute("a") }
        idleUntil { task.status == Status.FINISHED }
        assertThrows(IllegalStateException::class.java) { task.execute("a") }
        assertEquals(listOf("pre", "background", "post a"), steps)
    }

    @Test
    fun aFailingBackgroundSkipsPostExecuteAndStaysRunning() {
        val uncaught = mutableListOf<Throwable>()
        // The background exception is expected to surface on the main thread as an uncaught
        // exception, which is captured here instead of ending the test.
        main.setUncaughtExceptionHandler { _, e -> uncaught += e }
        try {
            val task = Task(RuntimeException("boom"))
            task.execute("a")
            idleUntil { uncaught.isNotEmpty() }
            assertEquals("boom", uncaught.first().message)
            assertEquals(listOf("pre", "background"), steps)
            // onPostExecute never ran, so the status never advanced to FINISHED.
            assertEquals(Status.RUNNING, task.status)
        } finally {
            // Clears the handler so that later tests see the default behaviour.
            main.uncaughtExceptionHandler = null
        }
    }
}
