/*
 * Runs submitted tasks one at a time on a single worker thread and shuts that worker down once it
 * has stayed idle for idleTimeout. Each task is wrapped so that, after it finishes, it schedules
 * an idle check on a separate scheduler thread, and each new check cancels the one still pending.
 * The check shuts the worker down only when its queue is empty and no thread is active; otherwise
 * it schedules itself again. The next submitTask creates a fresh worker if the old one is shut
 * down.
 */
package com.sybenex.android.mop

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

class AutoShutdownSingleThreadPool(private val idleTimeout: Long, private val timeUnit: TimeUnit) {
    private val scheduler: ScheduledExecutorService =
        Executors.newSingleThreadScheduledExecutor()
    private var executor: ExecutorService? = null
    private var scheduledFuture: ScheduledFuture<*>? = null
    private var isShutdown = false

    init {
        startExecutor()
    }

    @Synchronized
    private fun startExecutor() {
        if (executor == null || executor!!.isShutdown) {
            executor = Executors.newFixedThreadPool(1)
            isShutdown = false
        }
    }

    @Synchronized
    fun submitTask(task: Runnable) {
        if (executor == null || executor!!.isShutdown) {
            startExecutor()
        }
        val wrappedTask = Runnable {
            try {
                task.run()
            } finally {
                scheduleIdleCheck()
            }
        }
        executor?.submit(wrappedTask)
    }

    private fun scheduleIdleCheck() {
        if (scheduledFuture != null) {
            // Passing false lets a check that is already running finish, and stops one that has
            // not started yet.
            scheduledFuture!!.cancel(false)
        }
        scheduledFuture = scheduler.schedule(
            { checkAndShutdown() },
            idleTimeout,
            timeUnit
        )
    }

    // Shuts the executor down once it is idle; otherwise checks again after the timeout.
    private fun checkAndShutdown() {
        if (isShutdown) return

        // newFixedThreadPool returns a ThreadPoolExecutor, so this cast succeeds; if executor is
        // null, the check is scheduled again.
        val executor = executor as? ThreadPoolExecutor
        if (executor != null && executor.queue.isEmpty() && executor.activeCount == 0) {
            shutdownExecutor()
        } else {
            scheduleIdleCheck()
        }
    }

    @Synchronized
    private fun shutdownExecutor() {
        if (executor != null && !executor!!.isShutdown) {
            executor!!.shutdown()
            isShutdown = true
        }
    }
}
