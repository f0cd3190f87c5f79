/*
 * Receives an agent's load outcome; BiddingUnit implements it to hear late answers.
 */
package com.cleversolutions.internal.mediation

import com.cleversolutions.ads.mediation.MediationAgent

/**
 * Hears whether an agent's ad content loaded.
 */
interface MediationListener {
    fun onLoaded(agent: MediationAgent)

    fun onFailedToLoad(agent: MediationAgent)
}
