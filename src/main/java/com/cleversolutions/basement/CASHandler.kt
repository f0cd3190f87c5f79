/*
 * Main-thread scheduling helpers plus an online check that reads AppContextHolder's context.
 */
package com.cleversolutions.basement

import android.content.Context
import android.net.ConnectivityManager
import android.os.Handler
import android.os.Looper
import com.cleversolutions.internal.AppContextHolder

/**
 * Runs work on the main thread and tells whether the device is online.
 */
object CASHandler {
    /**
     * Each access builds a new Handler on the main looper.
     */
    private val handler: Handler
        get() = Handler(Looper.getMainLooper())

    fun main(delayMs: Long, action: () -> Unit) {
        // delayMs counts from now on the main looper's clock.
        handler.postDelayed({ action() }, delayMs)
    }

    fun post(task: Runnable) {
        handler.post(task)
    }

    @Suppress("DEPRECATION")
    fun isNetworkConnected(): Boolean {
        val manager = AppContextHolder.app.context
            .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // No active network reads as offline.
        return manager.activeNetworkInfo?.isConnected == true
    }
}
