/*
 * Runs a Looper on its own thread so other threads can queue Runnables on it; postToHandler blocks
 * until run has created the thread's handler, and removes any pending post of the same Runnable
 * before posting it again.
 */
package com.dratefen.ppglib

import android.os.Handler
import android.os.Looper
import java.util.concurrent.CountDownLatch

internal class WorkerThread: Thread() {
  private var looperHandler = Handler()

  private var readyLatch = CountDownLatch(1)

  private fun awaitHandler() : Handler {
    try {
      readyLatch.await()
    } catch (e: InterruptedException) { }
    return looperHandler
  }

  fun postToHandler(runnable: Runnable) {
    val handler = awaitHandler()
    handler.removeCallbacks(runnable)
    handler.post(runnable)
  }

  override fun run() {
    Looper.prepare()
    looperHandler = Handler()
    readyLatch.countDown()
    Looper.loop()
  }
}
