package com.ralmeza.studybuddy.kirti.voice

import android.util.Log
import kotlin.concurrent.thread

object DebugStress {
    @Volatile
    private var started = 0

    /** Spin `threads` busy loops once; later calls do nothing and the loops
     *  never stop. */
    fun cpu(threads: Int) {
        // A count of zero or less does nothing, and any call after the first successful one
        // returns here.
        if (threads <= 0 || started > 0) return
        started = threads
        repeat(threads) { i ->
            thread(isDaemon = true, name = "debug-stress-$i") {
                var x = 0.0
                while (true) {
                    for (k in 0 until 1_000_000) x += Math.sqrt(k.toDouble())
                    if (x < 0) Log.i("DebugStress", x.toString()) // keeps the work from being optimized away
                }
            }
        }
        Log.i(TAG, "debug cpu stress: $threads busy threads")
    }

    private const val TAG = "KirtiVosk"
}
