package com.cleversolutions.ads.bidding

/**
 * An auction result sent to a bidder: [code] 102 when another unit won, 103 when another network
 * won, at the clearing [price].
 */
class AuctionNotice(val code: Int, val price: Double, val network: String)
