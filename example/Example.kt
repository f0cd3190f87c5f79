/*
 * Shows the library's two uses under Robolectric. First, a CASNativeView with three text slots is
 * given ad content and a size. Then four StandInBidder units bid in one BiddingManager round,
 * which reports to an inline BiddingHost. Delayed work runs only when the test idles the main
 * looper by hand. The top cached unit is then declared the winner, and each bidder's notices and
 * the ready unit are printed.
 */
package example

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.widget.LinearLayout
import android.widget.TextView
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.bidding.BiddingError
import com.cleversolutions.ads.mediation.MediationUnit
import com.cleversolutions.ads.nativead.CASNativeView
import com.cleversolutions.ads.nativead.NativeAdContent
import com.cleversolutions.internal.AppContextHolder
import com.cleversolutions.internal.bidding.BiddingManager
import com.cleversolutions.internal.mediation.BiddingHost
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.StandInBidder
import java.time.Duration

/**
 * How to use the library, run under Robolectric by `mvn -q test -Dtest=Example`.
 */
@RunWith(RobolectricTestRunner::class)
class Example {

    @Test
    fun run() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // CASHandler.isNetworkConnected reads this lateinit context; reading it before it is set
        // throws UninitializedPropertyAccessException.
        AppContextHolder.app.context = activity.applicationContext

        // A native ad view: give it asset views, render an ad into it at a size in dp.
        val nativeView = CASNativeView(activity)
        val column = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        nativeView.headlineView = TextView(activity).also { column.addView(it) }
        nativeView.bodyView = TextView(activity).also { column.addView(it) }
        nativeView.callToActionView = TextView(activity).also { column.addView(it) }
        nativeView.addView(column)
        activity.setContentView(nativeView)
        // No iconView is set, so of the content's four assets only the three texts have a slot.
        nativeView.renderAd(
            NativeAdContent("Fresh coffee", "Roasted this morning", "Order", icon = ColorDrawable(Color.RED)),
            AdSize(320, 100)
        )
        println("Rendered: ${nativeView.headlineView!!.text} / ${nativeView.bodyView!!.text} / " +
                nativeView.callToActionView!!.text)
        // Moves the clock two seconds, so the selection that CASNativeViewTest expects 2000 ms
        // after attach has happened before isSelected is printed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        // The size is printed in pixels: 320 by 100 dp times the density, e.g. 480 by 150 at
        // density 1.5.
        println("View ${nativeView.width}x${nativeView.height} px, selected for marquee: ${nativeView.isSelected}")

        // A bid round over stand-in bidders, reported to a host of our own.
        val host = object : BiddingHost {
            override val context: Context = activity
            override val adSize = AdSize(320, 50)
            override val logName = "Example"
            override fun reportUnit(unit: MediationUnit, status: Int) = println("Answered: ${unit.network}")
            override fun reportCpm(cpm: Double) = println("Best cached CPM: $cpm")
            override fun requestFinished() = println("Round finished")
            override fun onBiddingLoaded() = println("Winner's content loaded")
            override fun onBiddingFailed() = println("Winner's content failed")
        }
        val bidders = arrayOf(
            StandInBidder("alpha", 1.5),
            StandInBidder("beta", 4.0),
            StandInBidder("gamma", 2.0),
            StandInBidder("delta", null, BiddingError(204, "No fill"))
        )
        // The spread copies bidders into a new array, so the manager does not hold this one; the
        // loops below still see the same unit objects.
        val manager = BiddingManager(AdType.Banner, arrayOf(*bidders), host)
        manager.startRequest(host)
        // Runs what is already queued without moving the clock, so BidRequestTask's 5000 ms limit
        // does not fire here.
        shadowOf(Looper.getMainLooper()).idle()
        // delta's error leaves it without a bid, since BiddingUnit.requestBid sets one only on
        // success.
        for (bidder in bidders) println("Bid ${bidder.network}: ${if (bidder.isAdCached) bidder.cpm else "none"}")

        val winner = manager.findTopCachedUnit()!!
        println("Winner: ${winner.network} at ${winner.cpm}")
        // With price 0.0, BiddingManagerTest expects beta to clear at the next cached CPM, gamma's
        // 2.0, and the other cached units to get code 102 at 4.0.
        manager.notifyWin(winner, 0.0)
        for (bidder in bidders) {
            println("${bidder.network}: win notice at ${bidder.winNotices}, loss notices " +
                    bidder.lossNotices.map { "${it.code} at ${it.price}" })
        }
        val ready = manager.findReadyUnit()
        println("Ready to show: ${ready?.network}, content cached: ${ready?.agent?.isAdCached}")
    }
}
