/*
 * Guards one agent load at a time with a 30000 ms main-thread timer; start cancels any earlier
 * timer before posting a new one.
 */
package com.cleversolutions.internal.mediation

import android.os.Handler
import android.os.Looper
import com.cleversolutions.ads.mediation.MediationAgent

/**
 * Starts an agent's load with a time limit. When the limit passes with the agent still loading
 * (status 2), its status becomes 4 and its listener hears onFailedToLoad.
 */
class RequestTracker {
    private val handler = Handler(Looper.getMainLooper())
    private var agent: MediationAgent? = null
    private val timeout = Runnable {
        val tracked = agent
        // Cleared before the check, so isActive is false once the timer has run.
        agent = null
        // An agent that already answered is left as it is.
        if (tracked != null && tracked.statusCode == 2) {
            tracked.statusCode = 4
            tracked.error = "Time limit of $TIME_LIMIT_MS ms passed"
            tracked.loadListener?.onFailedToLoad(tracked)
        }
    }

    fun start(agent: MediationAgent) {
        cancel()
        this.agent = agent
        // Posted before loadAd; if the agent answers at once, the timer later finds a status other
        // than 2 and does nothing.
        handler.postDelayed(timeout, TIME_LIMIT_MS)
        agent.loadAd()
    }

    fun cancel() {
        handler.removeCallbacks(timeout)
        agent = null
    }

    /**
     * Stays true after the agent answers, until cancel is called or the timer runs.
     */
    fun isActive(): Boolean = agent != null

    companion object {
        const val TIME_LIMIT_MS = 30000L
    }
}
