/*
 * Keeps references to the child views that native ad assets go into (headline, icon, media, rating
 * and so on) and passes itself, with the ad content and size, to AdRenderer for drawing.
 */
package com.cleversolutions.ads.nativead

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.cleversolutions.ads.AdSize
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.internal.AdRenderer

class CASNativeView(context: Context) : FrameLayout(context) {

    var mainView: ViewGroup? = null

    var headlineView: TextView? = null
    var callToActionView: TextView? = null
    var iconView: ImageView? = null
    var mediaView: View? = null
    var bodyView: TextView? = null
    var advertiserView: TextView? = null
    var storeView: TextView? = null
    var priceView: TextView? = null
    var starRatingView: View? = null

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Marks the whole layout selected through CASHandler.main with 2000L; a ViewGroup passes
        // its selected state to its children, which TextViews need for marquee scrolling.
        CASHandler.main(2000L) {
            isSelected = true
        }
    }

    fun renderAd(ad: NativeAdContent, size: AdSize) {
        AdRenderer.render(this, ad, size)
    }
}
