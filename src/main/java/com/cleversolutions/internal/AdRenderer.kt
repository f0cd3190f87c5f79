/*
 * Binds each of a native ad's nine assets to its matching slot on the view through bind. It then
 * sets the view's layout size, converting dp to pixels with the screen density.
 */
package com.cleversolutions.internal

import android.view.View
import android.view.ViewGroup
import android.widget.RatingBar
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.nativead.CASNativeView
import com.cleversolutions.ads.nativead.NativeAdContent
import kotlin.math.roundToInt

/**
 * Fills a CASNativeView's asset views from an ad and sizes the view.
 */
object AdRenderer {

    /**
     * Each asset view that the view holds shows the ad's matching asset, or is hidden when the
     * ad lacks it. The view takes the size in dp.
     */
    fun render(view: CASNativeView, ad: NativeAdContent, size: AdSize) {
        bind(view.headlineView, ad.headline) { it, text -> it.text = text }
        bind(view.bodyView, ad.body) { it, text -> it.text = text }
        bind(view.callToActionView, ad.callToAction) { it, text -> it.text = text }
        bind(view.advertiserView, ad.advertiser) { it, text -> it.text = text }
        bind(view.storeView, ad.store) { it, text -> it.text = text }
        bind(view.priceView, ad.price) { it, text -> it.text = text }
        bind(view.iconView, ad.icon) { it, icon -> it.setImageDrawable(icon) }
        bind(view.mediaView, ad.media) { it, media -> it.background = media }
        // A star rating slot that is not a RatingBar is made visible but gets no value.
        bind(view.starRatingView, ad.starRating) { it, rating ->
            (it as? RatingBar)?.rating = rating.toFloat()
        }

        val density = view.resources.displayMetrics.density
        // A view with no layout params yet gets new ones; both sizes are overwritten next.
        val params = view.layoutParams ?: ViewGroup.LayoutParams(0, 0)
        // Rounds to the nearest pixel, e.g. 100 dp at density 2.625 is 262.5 and becomes 263.
        params.width = (size.width * density).roundToInt()
        params.height = (size.height * density).roundToInt()
        view.layoutParams = params
    }

    private inline fun <V : View, T : Any> bind(view: V?, asset: T?, set: (V, T) -> Unit) {
        // An unset slot is left alone; a missing asset hides its slot, so an earlier ad's value
        // never stays on show.
        if (view == null) return
        if (asset == null) {
            view.visibility = View.GONE
        } else {
            set(view, asset)
            view.visibility = View.VISIBLE
        }
    }
}
