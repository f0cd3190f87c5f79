/*
 * Lists the four ad formats a BiddingManager can be created for.
 */
package com.cleversolutions.ads

/**
 * The ad formats.
 */
enum class AdType {
    Banner,
    Interstitial,
    Rewarded,
    Native
}
