/*
 * Callbacks that a BiddingManager's owner implements: per-unit answers, the best CPM, the round's
 * end and the won content's load outcome, plus the context and size for requests.
 */
package com.cleversolutions.internal.mediation

import android.content.Context
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.mediation.MediationUnit

/**
 * The owner of a BiddingManager, handed in by its caller: hears each unit's answer and the
 * outcome of the round and of the winner's content.
 */
interface BiddingHost {
    val context: Context?
    val adSize: AdSize
    val logName: String

    fun reportUnit(unit: MediationUnit, status: Int)

    fun reportCpm(cpm: Double)

    fun requestFinished()

    fun onBiddingLoaded()

    fun onBiddingFailed()
}
