package com.cleversolutions.ads.bidding

import org.json.JSONObject

/**
 * A failed bid or notice request, with the network's answer when there was one.
 */
class BiddingError(val code: Int, val message: String, val response: JSONObject? = null)
