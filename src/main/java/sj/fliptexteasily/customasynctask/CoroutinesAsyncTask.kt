/*
 * Runs one-shot background tasks with coroutines, following a PENDING, RUNNING, FINISHED
 * lifecycle. execute starts onPreExecute on the main thread, then doInBackground on Default, then
 * onPostExecute on the main thread with the result. The job and deferred fields hold the running
 * steps, and the outer coroutine waits on them before finishing.
 */
package sj.fliptexteasily.customasynctask

import android.util.Log
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

enum class Status {
    PENDING,
    RUNNING,
    FINISHED
}

abstract class CoroutinesAsyncTask<in Params, Progress, Result>(val taskName: String) {

    companion object

    var status: Status = Status.PENDING
    var job: Job? = null
    var deferred: Deferred<Result>? = null
    protected var isCancelled: Boolean = false
        private set
    /**
     * Always the base class name, whatever the subclass.
     */
    val tag by lazy { CoroutinesAsyncTask::class.java.simpleName }

    open fun onPreExecute() {}
    abstract fun doInBackground(vararg params: Params?): Result
    open fun onPostExecute(result: Result) {}

    fun execute(vararg params: Params?) {
        executeOn(Dispatchers.Default, *params)
    }

    // doInBackground runs on the given dispatcher, the other steps on the main thread.
    private fun executeOn(dispatcher: CoroutineDispatcher, vararg params: Params?) {

        // Only PENDING passes, so a second call throws.
        when (status) {
            Status.RUNNING -> throw IllegalStateException("Cannot execute task:" +
                    " the task is already running.")
            Status.FINISHED -> throw IllegalStateException("Cannot execute task:" +
                    " the task has already been executed " +
                    "(a task can be executed only once)")
            else -> {}
        }

        // Set before launching, so an immediate second call already sees RUNNING.
        status = Status.RUNNING
        GlobalScope.launch(Dispatchers.Main) {
            job = launch(Dispatchers.Main) {
                logDebug(taskName + " onPreExecute started")
                onPreExecute()
                logDebug(taskName + " onPreExecute finished")

                // The async is a child of job, so job only completes after doInBackground has
                // finished.
                deferred = async(dispatcher) {
                    logDebug(taskName + " doInBackground started")
                    doInBackground(*params)
                }
            }
            // Waits for both onPreExecute and the background child, so deferred is set and already
            // complete here.
            job!!.join()
            if (!isCancelled) {
                withContext(Dispatchers.Main) {
                    onPostExecute(deferred!!.await())
                    logDebug(taskName + " doInBackground finished")
                    // FINISHED is reached only when the task was not cancelled.
                    status = Status.FINISHED
                }
            }
        }
    }

    private fun logDebug(s: String) {
        Log.d(tag, s)
    }
}
