package com.cleversolutions.ads.nativead

import android.graphics.drawable.Drawable

/**
 * A native ad's assets, one for each slot of [CASNativeView]. A missing asset is null.
 */
class NativeAdContent(
    val headline: String? = null,
    val body: String? = null,
    val callToAction: String? = null,
    val advertiser: String? = null,
    val store: String? = null,
    val price: String? = null,
    val icon: Drawable? = null,
    val media: Drawable? = null,
    val starRating: Double? = null
)
