/*
 * Checks rendering a native ad into a CASNativeView. Each asset must reach its slot, and missing
 * assets are hidden and later shown again. The view must take its size in dp converted to pixels.
 * The view and its children must become selected exactly two seconds after being attached.
 */
package com.cleversolutions.ads.nativead

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RatingBar
import android.widget.TextView
import com.cleversolutions.ads.AdSize
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class CASNativeViewTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    /**
     * Six slots are set; store, price and media stay unset.
     */
    private val view = CASNativeView(activity).apply {
        val column = LinearLayout(activity)
        headlineView = TextView(activity).also { column.addView(it) }
        bodyView = TextView(activity).also { column.addView(it) }
        callToActionView = TextView(activity).also { column.addView(it) }
        advertiserView = TextView(activity).also { column.addView(it) }
        iconView = ImageView(activity).also { column.addView(it) }
        starRatingView = RatingBar(activity).also { column.addView(it) }
        addView(column)
    }
    /**
     * One instance, so the icon check can compare by identity.
     */
    private val icon = ColorDrawable(Color.BLUE)

    @Test
    fun renderAdShowsEachAssetAndHidesMissingOnes() {
        activity.setContentView(view)
        // The first content fills all six slots.
        view.renderAd(
            NativeAdContent("Headline", "Body", "Install", "Maker", icon = icon, starRating = 4.5),
            AdSize(320, 100)
        )
        assertEquals("Headline", view.headlineView!!.text.toString())
        assertEquals("Body", view.bodyView!!.text.toString())
        assertEquals("Install", view.callToActionView!!.text.toString())
        assertEquals("Maker", view.advertiserView!!.text.toString())
        assertSame(icon, view.iconView!!.drawable)
        assertEquals(4.5f, (view.starRatingView as RatingBar).rating, 0.01f)

        // Body, icon and advertiser are absent here, so their slots must become GONE.
        view.renderAd(NativeAdContent("Second", callToAction = "Open", starRating = 3.0), AdSize(320, 100))
        assertEquals(View.GONE, view.bodyView!!.visibility)
        assertEquals(View.GONE, view.iconView!!.visibility)
        assertEquals(View.GONE, view.advertiserView!!.visibility)
        assertEquals("Second", view.headlineView!!.text.toString())
        assertEquals("Open", view.callToActionView!!.text.toString())

        // Body returns, so its slot must become VISIBLE again with the new text.
        view.renderAd(NativeAdContent("Third", "Back"), AdSize(320, 100))
        assertEquals(View.VISIBLE, view.bodyView!!.visibility)
        assertEquals("Back", view.bodyView!!.text.toString())
    }

    @Test
    fun renderAdSizesTheViewInDp() {
        activity.setContentView(view)
        view.renderAd(NativeAdContent("Headline"), AdSize(300, 250))
        // Runs the layout pass so width and height reflect the new layout params.
        shadowOf(Looper.getMainLooper()).idle()
        val density = activity.resources.displayMetrics.density
        // At density 2, for example, this expects 600 by 500 px.
        assertEquals((300 * density).toInt(), view.width)
        assertEquals((250 * density).toInt(), view.height)
    }

    @Test
    fun viewAndChildrenAreSelectedTwoSecondsAfterAttach() {
        activity.setContentView(view)
        // 1999 ms after attach, the view is not yet selected.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1999))
        assertFalse(view.isSelected)
        // One more millisecond reaches 2000 ms, when the view must be selected.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
        assertTrue(view.isSelected)
        // Selection reaches the child asset views too.
        assertTrue(view.headlineView!!.isSelected)
    }
}
