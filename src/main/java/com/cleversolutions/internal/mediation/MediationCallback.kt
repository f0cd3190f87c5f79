/*
 * The manager side that an agent calls back into: ad type, context and size for loading, a unit's
 * failure, and log lines routed by unit.
 */
package com.cleversolutions.internal.mediation

import android.content.Context
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.mediation.MediationUnit

/**
 * What an agent calls on the manager that it is bound to.
 */
interface MediationCallback {
    val adType: AdType
    val context: Context?
    val adSize: AdSize

    fun onUnitFailed(unit: MediationUnit)

    fun logMessage(message: String, unit: MediationUnit, verbose: Boolean)

    fun logError(message: String, unit: MediationUnit)
}
