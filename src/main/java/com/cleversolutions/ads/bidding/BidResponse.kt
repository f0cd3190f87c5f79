/*
 * Reads a bid's CPM and optional seat from its JSON answer.
 */
package com.cleversolutions.ads.bidding

import org.json.JSONObject

/**
 * A bid: its JSON [obj] holds the CPM as "price" and, where another demand source bids through
 * the network, its name as "seat".
 */
class BidResponse(obj: JSONObject) {
    /**
     * A missing price reads as 0.0.
     */
    val cpm: Double = obj.optDouble("price", 0.0)
    /**
     * An empty or missing seat becomes null, so demandSource falls back to the network.
     */
    val seat: String? = obj.optString("seat").ifEmpty { null }
}
