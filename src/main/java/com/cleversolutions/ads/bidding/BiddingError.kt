package com.cleversolutions.ads.bidding

/**
 * A failed bid or notice request.
 */
class BiddingError(val code: Int, val message: String)
