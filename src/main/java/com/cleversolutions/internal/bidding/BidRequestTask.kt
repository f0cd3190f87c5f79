/*
 * Runs one bid round on the main thread. The first run starts a 5000 ms limit, and each run asks
 * the units not yet asked that hold no bid and may bid. Answers shrink the waiting set. finish
 * tells the manager once, when waiting empties or the limit fires, and stop mutes every later run
 * and answer.
 */
package com.cleversolutions.internal.bidding

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.cleversolutions.ads.bidding.BiddingUnit

/**
 * One bid round: asks each unit that has no bid and may bid, and tells the manager once when
 * all have answered or the time limit passes. Run again, it asks no unit twice.
 */
class BidRequestTask(
    private val manager: BiddingManager,
    private val context: Context
) : Runnable {
    private val handler = Handler(Looper.getMainLooper())
    private val asked = HashSet<BiddingUnit>()
    private val waiting = HashSet<BiddingUnit>()
    private var started = false
    private var active = true

    override fun run() {
        if (!active) return
        if (!started) {
            started = true
            handler.postDelayed(::finish, TIME_LIMIT_MS)
        }
        val units = manager.getUnits().filter { it !in asked && !it.isAdCached && it.canBid }
        asked.addAll(units)
        // Every unit is marked waiting before any is asked, so an answer given inside requestBid
        // cannot empty the set early.
        waiting.addAll(units)
        for (unit in units) {
            unit.requestBid(context, manager)
        }
        // Finishes at once when nothing is outstanding, e.g. when every unit already holds a bid;
        // a second call is ignored through active.
        if (waiting.isEmpty()) finish()
    }

    fun onUnitReady(unit: BiddingUnit) {
        // remove returns false for a unit that is not waiting, so repeat or late answers are
        // ignored.
        if (waiting.remove(unit) && waiting.isEmpty()) finish()
    }

    fun onUnitFailed(unit: BiddingUnit) {
        onUnitReady(unit)
    }

    fun stop() {
        active = false
        // Also removes the pending time-limit callback.
        handler.removeCallbacksAndMessages(null)
    }

    private fun finish() {
        if (active) {
            stop()
            manager.onTaskFinished(this)
        }
    }

    companion object {
        const val TIME_LIMIT_MS = 5000L
    }
}
