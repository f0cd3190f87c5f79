/*
 * Runs the bidding rounds for one ad type over a fixed array of bidding units and reports the
 * results to a BiddingHost. startRequest posts a BidRequestTask, which reports back through
 * onBidSuccess, onBidFailed and onTaskFinished. notifyWin works out a clearing price, sends the
 * win notice and then loads the winner's content. The agent's onLoaded or onFailedToLoad callback
 * finishes that load by cancelling requestTracker and informing the controller. pendingTask and
 * requestTracker together decide isIdle, and reset clears both and detaches every agent.
 */
package com.cleversolutions.internal.bidding

import android.content.Context
import android.util.Log
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.bidding.AuctionNotice
import com.cleversolutions.ads.bidding.BiddingError
import com.cleversolutions.ads.bidding.BiddingResponseListener
import com.cleversolutions.ads.bidding.BiddingUnit
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationUnit
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.internal.AppContextHolder
import com.cleversolutions.internal.PriceFormatter
import com.cleversolutions.internal.mediation.BiddingHost
import com.cleversolutions.internal.mediation.DebugConfig
import com.cleversolutions.internal.mediation.MediationCallback
import com.cleversolutions.internal.mediation.MediationListener
import com.cleversolutions.internal.mediation.RequestTracker
import org.json.JSONObject

class BiddingManager(
    override val adType: AdType,
    private val biddingUnits: Array<BiddingUnit>,
    val controller: BiddingHost
) : MediationListener, MediationCallback {

    override val context: Context?
        get() = controller.context

    /**
     * The bid round in progress; it is null between rounds and is cleared only by onTaskFinished
     * for the same task, or by reset.
     */
    private var pendingTask: BidRequestTask? = null
    /**
     * Tracks the winner's content load; onLoaded, onFailedToLoad, a failed loadContent and reset
     * all cancel it.
     */
    private var requestTracker = RequestTracker()

    override val adSize: AdSize
        get() = controller.adSize

    /**
     * After this, isIdle returns true and every unit has no agent and no bid, so the next
     * startRequest begins a fresh round.
     */
    fun reset() {
        requestTracker.cancel()
        pendingTask?.let {
            it.stop()
            pendingTask = null
        }

        for (unit in biddingUnits) {
            unit.agent?.let {
                it.safeDisposeAd()
                it.loadListener = null
                it.manager = null
                unit.agent = null
            }
            unit.resetBid()
        }
    }

    /**
     * Picks the highest-cpm unit whose agent also has an ad cached. On equal cpm the later unit
     * wins, because the test is !(best > unit): two units at 1.0 give the second. Offline, only
     * agents with isShowWithoutNetwork qualify, and any others are logged.
     */
    fun findReadyUnit(): BiddingUnit? {
        val hasInternet = CASHandler.isNetworkConnected()
        var bestUnit: BiddingUnit? = null
        for (unit in biddingUnits) {
            if (unit.isAdCached
                && (bestUnit == null || !(bestUnit.cpm > unit.cpm))
            ) {
                val agent = unit.agent
                if (agent != null && agent.isAdCached) {
                    if (hasInternet || agent.isShowWithoutNetwork) {
                        bestUnit = unit
                    } else {
                        agent.log("Ready but show are not allowed without network connection")
                    }
                }
            }
        }
        return bestUnit
    }

    /**
     * Uses the same ordering as findReadyUnit but skips the agent and network checks, so a unit
     * can be returned that is not ready to show.
     */
    fun findTopCachedUnit(): BiddingUnit? {
        var bestUnit: BiddingUnit? = null
        for (unit in biddingUnits) {
            if (unit.isAdCached
                && (bestUnit == null || !(bestUnit.cpm > unit.cpm))
            ) {
                bestUnit = unit
            }
        }
        return bestUnit
    }

    fun getUnits(): Array<BiddingUnit> {
        return biddingUnits
    }

    fun isIdle(): Boolean {
        return pendingTask == null && !requestTracker.isActive()
    }

    /**
     * The unit is reported to the controller before the failure is passed to the pending task, so
     * it is counted even when no task is running.
     */
    fun onBidFailed(unit: BiddingUnit, error: BiddingError) {
        log(
            unit.network, Log.VERBOSE, "Bid failed: " + error.message + " Code:" + error.code
                    + " [" + unit.lastResponseTime + " millis]"
        )
        onUnitFailed(unit)
        if (pendingTask != null) {
            pendingTask!!.onUnitFailed(unit)
        } else {
            logError("Request task is null", unit)
        }
    }

    fun onBidSuccess(unit: BiddingUnit) {
        controller.reportUnit(unit, 1)
        val message = "Bid success: " + PriceFormatter.format(unit.cpm) +
                " [" + unit.lastResponseTime + " millis]"
        log(
            unit.network, Log.DEBUG,
            if (unit.demandSource != unit.network) message + " from " + unit.demandSource else message
        )

        // Without a running task there is no round to collect bids, so the cpm is reported and the
        // request is closed here.
        if (pendingTask != null) {
            pendingTask!!.onUnitReady(unit)
        } else {
            controller.reportCpm(unit.cpm)
            controller.requestFinished()
        }
    }

    fun findUnitByAgent(agent: MediationAgent): BiddingUnit? {
        for (unit in biddingUnits) {
            if (unit.agent == agent) return unit
        }
        return null
    }

    /**
     * The controller parameter shadows the property. A new task is created only when idle;
     * otherwise the top cached cpm is reported. In both cases the pending task, if any, is posted.
     */
    fun startRequest(controller: BiddingHost) {
        if (pendingTask == null && !requestTracker.isActive()) {
            log("", Log.VERBOSE, "Begin request")
            pendingTask = BidRequestTask(
                this,
                controller.context ?: AppContextHolder.app.context
            )
        } else {
            // Report CPM if we have cache
            findTopCachedUnit()?.let {
                controller.reportCpm(it.cpm)
            }
        }
        pendingTask?.let { CASHandler.post(it) }
    }

    override fun onUnitFailed(unit: MediationUnit) {
        controller.reportUnit(unit, 1)
    }

    /**
     * Fires when the winner's content fails to load; the controller is told the bidding failed.
     */
    override fun onFailedToLoad(agent: MediationAgent) {
        log(
            agent.network, Log.DEBUG, "Winner content failed to load: "
                    + agent.error
        )
        requestTracker.cancel()
        agent.loadListener = null
        findUnitByAgent(agent)?.let {
            // Status 4 keeps the unit as the agent's listener and treats the failure as a timeout;
            // any other status marks the unit failed with the fixed arguments.
            if (agent.statusCode == 4) {
                agent.loadListener = it
                it.onRequestTimeout()
            } else {
                it.onRequestFailed(360000L, 3)
            }
            controller.reportUnit(it, 1)
        }
        controller.onBiddingFailed()
    }

    /**
     * Loss notices use code 102 and the winner's cpm, and go to every other cached unit before the
     * controller is told.
     */
    override fun onLoaded(agent: MediationAgent) {
        log(agent.network, Log.DEBUG, "Winner content loaded")
        requestTracker.cancel()
        agent.loadListener = null
        findUnitByAgent(agent)?.let {
            dispatchLossNotice(it, AuctionNotice(102, it.cpm, it.network))
        }
        controller.onBiddingLoaded()
    }

    fun onTaskFinished(task: BidRequestTask) {
        // A task that is no longer pending, for example one stopped by reset, cannot close the
        // current request.
        if (task == pendingTask) {
            pendingTask = null
            controller.requestFinished()
        } else {
            log("", Log.VERBOSE, "Request Task mismatch")
        }
    }

    /**
     * The clearing price is the highest cpm among the other units that is above price and strictly
     * below the winner's. With winner 2.0, others 1.5 and 2.5, and price 0, it is 1.5. If it stays
     * under 0.0001, it becomes winner.cpm * 0.8, which is 1.6 here. Content loads whether the win
     * notice succeeds or fails.
     */
    fun notifyWin(winner: BiddingUnit, price: Double) {
        var secondPrice = price
        for (unit in biddingUnits) {
            if (unit != winner && secondPrice < unit.cpm
                && unit.cpm < winner.cpm
            ) {
                secondPrice = unit.cpm
            }
        }

        // If we not found bidder - simulate second price
        if (secondPrice < 0.0001) {
            secondPrice = winner.cpm * 0.8
        }
        log(winner.network, Log.VERBOSE, "Send Win notice, clearing price: $secondPrice")

        winner.sendWinNotice(secondPrice, object : BiddingResponseListener {
            override fun onBidRequestFailed(error: BiddingError) {
                logError("Failed Win notice: " + error.message + " Code: " + error.code, winner)
                loadContent(winner)
            }

            override fun onBidResponse(response: JSONObject) {
                log(winner.network, Log.VERBOSE, "Response Win notice")
                loadContent(winner)
            }
        })
    }

    // Loads the winner's ad content, or reports the winner as failed if loading throws
    private fun loadContent(unit: BiddingUnit) {
        try {
            // Reuses the unit's agent, or creates one, and hands both the agent and this manager
            // to unit.initAgent.
            val agent = unit.agent ?: unit.initAgent()
            unit.initAgent(agent, this)
            // This is set before the status checks so that the later onLoaded or onFailedToLoad
            // callbacks reach this manager.
            agent.loadListener = this
            // Status 2 means only that the code waits for the agent's callback; a cached ad
            // completes at once through onLoaded.
            if (agent.statusCode == 2) {
                log(unit.network, Log.VERBOSE, "Wait of Ad content loaded")
            } else if (agent.isAdCached) {
                log(unit.network, Log.VERBOSE, "Ready to present Ad content")
                onLoaded(agent)
            } else {
                log(unit.network, Log.VERBOSE, "Begin load Ad content")
                requestTracker.start(agent)
            }
        } catch (e: Throwable) {
            logError("Load content failed: $e", unit)
            requestTracker.cancel()
            unit.onRequestFailed(360000L, 3)
            controller.reportUnit(unit, 1)
            controller.onBiddingFailed()
        }
    }

    /**
     * With no winner given, every cached unit receives the code 103 notice.
     */
    fun notifyLoss(price: Double, net: String) {
        dispatchLossNotice(null, AuctionNotice(
            103, price, net))
    }

    private fun dispatchLossNotice(winner: BiddingUnit?, lossNotice: AuctionNotice) {
        val builder = StringBuilder("Send Loss notice, clearing price ")
        builder.append(lossNotice.price).append(':')
        for (unit in biddingUnits) {
            // Each unit has its own catch, so one throwing sendLossNotice does not stop notices to
            // the rest.
            try {
                if (unit != winner && unit.isAdCached) {
                    builder.append(' ').append(unit.network)
                    unit.sendLossNotice(lossNotice)
                }
            } catch (e: Throwable) {
                logError("Send Loss notice failed: $e", unit)
            }
        }
        log("", Log.VERBOSE, builder.toString())
    }

    private fun log(network: String, priority: Int, message: String) {
        // Verbose and debug messages print only in debug mode, while logError always prints at
        // WARN.
        if (DebugConfig.isDebugMode) {
            Log.println(priority, "CAS", "$logTag [$network] $message")
        }
    }

    override fun logMessage(message: String, unit: MediationUnit, verbose: Boolean) {
        log(unit.network, if (verbose) Log.VERBOSE else Log.DEBUG, message)
    }

    override fun logError(message: String, unit: MediationUnit) {
        Log.println(Log.WARN, "CAS", "$logTag [${unit.network}] $message")
    }

    private val logTag: String
        get() = controller.logName + " Bidding"
}
