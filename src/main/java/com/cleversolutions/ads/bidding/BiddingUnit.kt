/*
 * Holds one network's bid and the agent that loads the won ad. requestBid hands the network a
 * listener that times the answer, stores the bid and tells the BiddingManager. The unit also
 * listens to its agent after the time limit has passed. A late load then keeps the bid, while a
 * late failure spends it and blocks bidding for six minutes through noBidsUntil, which canBid
 * checks.
 */
package com.cleversolutions.ads.bidding

import android.content.Context
import android.os.SystemClock
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationUnit
import com.cleversolutions.internal.bidding.BiddingManager
import com.cleversolutions.internal.mediation.MediationCallback
import com.cleversolutions.internal.mediation.MediationListener
import org.json.JSONObject

/**
 * An ad network's bidder. The network fills [bid], [sendWinNotice], [sendLossNotice] and
 * [initAgent]; this base keeps the current bid and the agent that loads the won ad.
 */
abstract class BiddingUnit(override val network: String) : MediationUnit, MediationListener {
    var bid: BidResponse? = null
    var agent: MediationAgent? = null
    var lastResponseTime = 0L
    /**
     * An elapsedRealtime deadline in ms; 0 lets the unit bid from the start.
     */
    private var noBidsUntil = 0L

    val cpm: Double
        get() = bid?.cpm ?: 0.0

    val demandSource: String
        get() = bid?.seat ?: network

    val isAdCached: Boolean
        get() = bid != null

    /**
     * False while the unit waits out the delay of [onRequestFailed].
     */
    val canBid: Boolean
        get() = SystemClock.elapsedRealtime() >= noBidsUntil

    /**
     * Asks the network for a bid; the answer reaches the manager's onBidSuccess or onBidFailed.
     */
    fun requestBid(context: Context, manager: BiddingManager) {
        val start = SystemClock.elapsedRealtime()
        bid(context, object : BiddingResponseListener {
            override fun onBidResponse(response: JSONObject) {
                // Set before the manager is called, on success and failure alike, so the manager
                // can read it.
                lastResponseTime = SystemClock.elapsedRealtime() - start
                bid = BidResponse(response)
                manager.onBidSuccess(this@BiddingUnit)
            }

            override fun onBidRequestFailed(error: BiddingError) {
                lastResponseTime = SystemClock.elapsedRealtime() - start
                // A failure leaves any bid already held in place.
                manager.onBidFailed(this@BiddingUnit, error)
            }
        })
    }

    protected abstract fun bid(context: Context, listener: BiddingResponseListener)

    abstract fun sendWinNotice(price: Double, listener: BiddingResponseListener)

    abstract fun sendLossNotice(notice: AuctionNotice)

    abstract fun initAgent(): MediationAgent

    /**
     * Binds an agent made by initAgent(): stores it and points the agent's manager callback at the
     * given one.
     */
    fun initAgent(agent: MediationAgent, manager: MediationCallback) {
        this.agent = agent
        agent.manager = manager
    }

    fun resetBid() {
        bid = null
    }

    /**
     * The won content did not load: the bid is spent and no new one is asked for [delay] ms.
     */
    fun onRequestFailed(delay: Long, status: Int) {
        resetBid()
        // Example: a delay of 360000 at elapsedRealtime 1000 keeps canBid false until 361000.
        noBidsUntil = SystemClock.elapsedRealtime() + delay
        agent?.log("No bids for $delay ms, status $status")
    }

    /**
     * The won content passed its time limit; this unit hears the agent's late answer.
     */
    fun onRequestTimeout() {
        agent?.log("Ad content timed out, waiting for a late answer")
    }

    override fun onLoaded(agent: MediationAgent) {
        // Drops the listener so the agent's later answers no longer reach this unit; the bid is
        // kept.
        agent.loadListener = null
        agent.log("Ad content loaded after its time limit")
    }

    override fun onFailedToLoad(agent: MediationAgent) {
        agent.loadListener = null
        onRequestFailed(360000L, 3)
    }
}
