/*
 * Names the network behind bidding units and loading agents alike.
 */
package com.cleversolutions.ads.mediation

/**
 * Base of the units that an ad network serves through.
 */
interface MediationUnit {
    val network: String
}
