/*
 * Callback pair for the answer to a bid request or a win notice: JSON on success, a BiddingError
 * on failure.
 */
package com.cleversolutions.ads.bidding

import org.json.JSONObject

/**
 * Hears the answer to a bid request or a win notice.
 */
interface BiddingResponseListener {
    fun onBidResponse(response: JSONObject)

    fun onBidRequestFailed(error: BiddingError)
}
