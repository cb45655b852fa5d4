package com.dratefen.ppglib

/**
 * Posted to the view on a retry: the measurement restarts from scratch, so the progress display
 * goes back to 0 (ResetProgressTask).
 */
internal class RetryViewTask : Runnable by ResetProgressTask {
    companion object {
        val instance = RetryViewTask()
    }
}
