/*
 * Tracks one load of a won ad through statusCode and error and forwards its outcome to
 * loadListener; manager receives only log lines.
 */
package com.cleversolutions.ads.mediation

import com.cleversolutions.internal.mediation.MediationCallback
import com.cleversolutions.internal.mediation.MediationListener

/**
 * An ad network's loader of a won ad. [statusCode]: 0 none, 1 loaded, 2 loading, 3 failed,
 * 4 its time limit passed while loading. The network fills [requestAd] and answers with
 * [onAdLoaded] or [onAdFailedToLoad], which reach [loadListener].
 */
abstract class MediationAgent(override val network: String) : MediationUnit {
    var loadListener: MediationListener? = null
    var manager: MediationCallback? = null
    var statusCode = 0
    var error: String? = null

    open val isAdCached: Boolean
        get() = statusCode == 1

    open val isShowWithoutNetwork: Boolean
        get() = false

    /**
     * Starts the load; a throw from the network fails it.
     */
    fun loadAd() {
        // Status 2 is set before requestAd, so an answer given inside requestAd is not
        // overwritten.
        statusCode = 2
        error = null
        try {
            requestAd()
        } catch (e: Throwable) {
            // A throw becomes status 3 and onFailedToLoad, just like a reported failure.
            onAdFailedToLoad(e.toString())
        }
    }

    protected abstract fun requestAd()

    protected open fun disposeAd() {
    }

    fun onAdLoaded() {
        statusCode = 1
        // The status is set first, so the listener sees 1.
        loadListener?.onLoaded(this)
    }

    fun onAdFailedToLoad(message: String) {
        statusCode = 3
        error = message
        loadListener?.onFailedToLoad(this)
    }

    fun log(message: String) {
        manager?.logMessage(message, this, false)
    }

    fun safeDisposeAd() {
        try {
            disposeAd()
        } catch (e: Throwable) {
            log("Dispose failed: $e")
        }
        // Reset to 0 even when disposeAd throws.
        statusCode = 0
    }
}
