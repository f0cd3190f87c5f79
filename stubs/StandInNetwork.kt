/*
 * Stand-in for an outside ad network (not the real service): its bidder answers each bid with
 * the CPM or the error that it is given, or not at all, and keeps the notices it receives; its
 * agent loads, fails or stays silent as it is told. Used by the tests and the example only.
 */
package stubs

import android.content.Context
import com.cleversolutions.ads.bidding.AuctionNotice
import com.cleversolutions.ads.bidding.BiddingError
import com.cleversolutions.ads.bidding.BiddingResponseListener
import com.cleversolutions.ads.bidding.BiddingUnit
import com.cleversolutions.ads.mediation.MediationAgent
import org.json.JSONObject

/**
 * Bids [price], or fails with [error], or stays silent when both are null.
 * [loads]: the agent's answer, true loaded, false failed, null none.
 */
open class StandInBidder(
    network: String,
    var price: Double?,
    var error: BiddingError? = null,
    var loads: Boolean? = true,
    var showWithoutNetwork: Boolean = false
) : BiddingUnit(network) {
    val winNotices = ArrayList<Double>()
    val lossNotices = ArrayList<AuctionNotice>()
    var bidRequests = 0

    /**
     * Unlike a real network's bidder, which asks a remote server, this answers at once on the
     * calling thread from its fields, and never answers when both are null.
     */
    override fun bid(context: Context, listener: BiddingResponseListener) {
        bidRequests++
        val failure = error
        val cpm = price
        if (failure != null) {
            listener.onBidRequestFailed(failure)
        } else if (cpm != null) {
            listener.onBidResponse(JSONObject().put("price", cpm))
        }
    }

    override fun sendWinNotice(price: Double, listener: BiddingResponseListener) {
        winNotices.add(price)
        listener.onBidResponse(JSONObject())
    }

    override fun sendLossNotice(notice: AuctionNotice) {
        lossNotices.add(notice)
    }

    override fun initAgent(): MediationAgent = StandInAgent(this)
}

class StandInAgent(private val bidder: StandInBidder) : MediationAgent(bidder.network) {
    override val isShowWithoutNetwork: Boolean
        get() = bidder.showWithoutNetwork

    override fun requestAd() {
        when (bidder.loads) {
            true -> onAdLoaded()
            false -> onAdFailedToLoad("No fill")
            null -> {}
        }
    }
}
