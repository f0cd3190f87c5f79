/*
 * Drives BiddingManager through StandInBidder units and a counting Host on Robolectric's main
 * looper, whose clock each test advances by hand. The tests cover one round's reporting and
 * finish, the 5000 ms bid limit, requests while a round runs, ranking ties and offline readiness,
 * reset, and log levels. They also cover win and loss pricing and notices, and the won content's
 * load, failure, throw and 30000 ms time-out.
 */
package com.cleversolutions.internal.bidding

import android.content.Context
import android.net.ConnectivityManager
import android.os.Looper
import android.util.Log
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.bidding.AuctionNotice
import com.cleversolutions.ads.bidding.BiddingError
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.ads.mediation.MediationUnit
import com.cleversolutions.internal.AppContextHolder
import com.cleversolutions.internal.mediation.BiddingHost
import com.cleversolutions.internal.mediation.DebugConfig
import com.cleversolutions.internal.mediation.RequestTracker
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import stubs.StandInBidder
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class BiddingManagerTest {

    /**
     * Records each host callback so tests can count them; context is null here.
     */
    private class Host : BiddingHost {
        override val context: Context? = null
        override val adSize = AdSize(320, 50)
        override val logName = "Host"
        val reported = ArrayList<MediationUnit>()
        val cpms = ArrayList<Double>()
        var finished = 0
        var loaded = 0
        var failed = 0

        override fun reportUnit(unit: MediationUnit, status: Int) {
            reported.add(unit)
        }

        override fun reportCpm(cpm: Double) {
            cpms.add(cpm)
        }

        override fun requestFinished() {
            finished++
        }

        override fun onBiddingLoaded() {
            loaded++
        }

        override fun onBiddingFailed() {
            failed++
        }
    }

    private val host = Host()

    @Before
    fun setUp() {
        // CASHandler.isNetworkConnected reads this context.
        AppContextHolder.app.context = RuntimeEnvironment.getApplication()
    }

    @After
    fun tearDown() {
        // DebugConfig is global, so one test's debug mode must not reach the next.
        DebugConfig.isDebugMode = false
    }

    /**
     * Builds a Banner manager over the given units and the shared host.
     */
    private fun manager(vararg units: StandInBidder) = BiddingManager(AdType.Banner, arrayOf(*units), host)

    private fun idle(millis: Long = 0) {
        // Moves the looper clock by millis and runs every task due by then; 0 runs only what is
        // due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
    }

    private fun round(manager: BiddingManager) {
        manager.startRequest(host)
        idle()
    }

    /**
     * All four answers are reported in unit order, the failed one included; the round finishes
     * once, and the 4.0 bid ranks top.
     */
    @Test
    fun bidRoundReportsEveryAnswerAndFinishesOnce() {
        val low = StandInBidder("low", 1.5)
        val top = StandInBidder("top", 4.0)
        val mid = StandInBidder("mid", 2.0)
        val broken = StandInBidder("broken", null, BiddingError(2, "No bid"))
        val manager = manager(low, top, mid, broken)

        round(manager)

        assertEquals(listOf(low, top, mid, broken), host.reported)
        assertEquals(1, host.finished)
        assertSame(top, manager.findTopCachedUnit())
        assertTrue(manager.isIdle())
    }

    @Test
    fun silentBidderIsCutOffByTheTimeLimit() {
        // silent never answers, so the round stays open until the 5000 ms limit runs and finishes
        // it.
        val manager = manager(StandInBidder("fast", 1.0), StandInBidder("silent", null))
        round(manager)
        assertFalse(manager.isIdle())
        assertEquals(0, host.finished)

        idle(BidRequestTask.TIME_LIMIT_MS)
        assertEquals(1, host.finished)
        assertTrue(manager.isIdle())
    }

    @Test
    fun requestWhileBusyReportsBestCpmAndAsksNoUnitTwice() {
        val fast = StandInBidder("fast", 3.0)
        val silent = StandInBidder("silent", null)
        val manager = manager(fast, silent)
        round(manager)

        // A second request while the first round waits on silent reports the best cached CPM, 3.0,
        // and asks neither unit again.
        round(manager)
        assertEquals(listOf(3.0), host.cpms)
        assertEquals(1, fast.bidRequests)
        assertEquals(1, silent.bidRequests)

        // A unit that still holds its bid is not asked in the next round.
        idle(BidRequestTask.TIME_LIMIT_MS)
        round(manager)
        assertEquals(1, fast.bidRequests)
        assertEquals(2, silent.bidRequests)
    }

    @Test
    fun equalCpmGoesToTheLaterUnitAndReadyNeedsAnAgentAllowedOffline() {
        val first = StandInBidder("first", 2.0)
        val second = StandInBidder("second", 2.0)
        val manager = manager(first, second)
        round(manager)
        // Equal 2.0 bids rank the later unit, second, on top; without agents, no unit is ready.
        assertSame(second, manager.findTopCachedUnit())
        assertNull(manager.findReadyUnit())

        for (unit in manager.getUnits()) {
            // Makes each unit's agent and binds it to the manager before loading; the next
            // assertion expects second ready at once, so its load has already completed.
            unit.initAgent(unit.initAgent(), manager)
            unit.agent!!.loadAd()
        }
        assertSame(second, manager.findReadyUnit())

        val connectivity = RuntimeEnvironment.getApplication()
            .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // No active network makes isNetworkConnected false, so second, whose agent may not show
        // offline, is no longer ready.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        assertNull(manager.findReadyUnit())
        // An agent allowed to show offline makes first ready despite ranking below second.
        first.showWithoutNetwork = true
        assertSame(first, manager.findReadyUnit())
    }

    @Test
    fun resetStopsTheRoundAndDetachesAgents() {
        val winner = StandInBidder("winner", 5.0, loads = null)
        val silent = StandInBidder("silent", null)
        val manager = manager(winner, silent)
        round(manager)
        manager.notifyWin(winner, 0.0)
        val agent = winner.agent!!

        // reset must end the round, drop the bids and unbind agents both ways.
        manager.reset()
        assertTrue(manager.isIdle())
        assertNull(manager.findTopCachedUnit())
        assertNull(winner.agent)
        assertNull(agent.manager)

        // A late load and the passing of the 30000 ms limit after reset must not reach the host at
        // all.
        agent.onAdLoaded()
        idle(RequestTracker.TIME_LIMIT_MS)
        assertEquals(0, host.loaded + host.failed)
        assertEquals(0, host.finished)
    }

    @Test
    fun debugLinesNeedDebugModeAndWarningsAlwaysShow() {
        val manager = manager(StandInBidder("net", 1.0))
        round(manager)
        // A bid failure after the round finished has no task to go to and logs a warning, shown
        // even without debug mode.
        manager.onBidFailed(manager.getUnits()[0], BiddingError(1, "late"))
        assertEquals(listOf(Log.WARN), ShadowLog.getLogsForTag("CAS").map { it.type })
        // A line reads: logName, Bidding, the network in brackets, then the message.
        assertEquals("Host Bidding [net] Request task is null", ShadowLog.getLogsForTag("CAS")[0].msg)

        DebugConfig.isDebugMode = true
        manager.reset()
        round(manager)
        assertTrue(ShadowLog.getLogsForTag("CAS").any {
            // In debug mode, a debug line gives the bid as 1.0000, the four decimals that
            // PriceFormatter writes.
            it.type == Log.DEBUG && it.msg.startsWith("Host Bidding [net] Bid success: 1.0000")
        })
    }

    @Test
    fun winnerClearsAtTheNextCpmLoadsAndOthersGetLossNotices() {
        val winner = StandInBidder("winner", 5.0)
        val low = StandInBidder("low", 3.0)
        val next = StandInBidder("next", 4.0)
        val manager = manager(winner, low, next)
        round(manager)

        // With price 0.0, the winner clears at the next cached CPM, 4.0, loads at once and gets no
        // loss notice; the others get code 102 at its 5.0.
        manager.notifyWin(winner, 0.0)

        assertEquals(listOf(4.0), winner.winNotices)
        assertEquals(1, host.loaded)
        assertSame(winner, manager.findReadyUnit())
        assertTrue(winner.lossNotices.isEmpty())
        for (unit in listOf(low, next)) {
            assertEquals(listOf(102 to 5.0), unit.lossNotices.map { it.code to it.price })
        }
    }

    @Test
    fun loneWinnerClearsAtFourFifthsAndAPriceAboveOthersKeepsIt() {
        val lone = StandInBidder("lone", 5.0)
        val single = manager(lone)
        round(single)
        // A lone winner with price 0.0 clears at four fifths of its bid: 5.0 times 0.8 is 4.0.
        single.notifyWin(lone, 0.0)
        assertEquals(4.0, lone.winNotices[0], 1e-9)

        val winner = StandInBidder("winner", 5.0)
        val other = StandInBidder("other", 3.0)
        val manager = manager(winner, other)
        round(manager)
        // A price of 3.5, above the other bid of 3.0, is itself the clearing price.
        manager.notifyWin(winner, 3.5)
        assertEquals(3.5, winner.winNotices[0], 1e-9)
    }

    @Test
    fun failedContentMakesTheWinnerSkipTheNextRound() {
        val winner = StandInBidder("winner", 5.0, loads = false)
        val manager = manager(winner)
        round(manager)
        host.reported.clear()

        // A failed load must tell the host once, report the winner again and drop its bid.
        manager.notifyWin(winner, 0.0)
        assertEquals(1, host.failed)
        assertEquals(listOf(winner), host.reported)
        assertNull(manager.findTopCachedUnit())

        // The failure blocks new bids for a delay, so the next round does not ask the winner.
        round(manager)
        assertEquals(1, winner.bidRequests)
    }

    @Test
    fun throwWhileLoadingTakesTheFailurePath() {
        // initAgent throws, which must take the same path as a failed load and leave the manager
        // idle with no cached unit.
        val winner = object : StandInBidder("winner", 5.0) {
            override fun initAgent(): MediationAgent = throw IllegalStateException("no agent")
        }
        val manager = manager(winner)
        round(manager)

        manager.notifyWin(winner, 0.0)
        assertEquals(1, host.failed)
        assertTrue(manager.isIdle())
        assertNull(manager.findTopCachedUnit())
    }

    @Test
    fun silentContentTimesOutAndItsLateLoadReachesTheUnit() {
        val winner = StandInBidder("winner", 5.0, loads = null)
        val manager = manager(winner)
        round(manager)

        manager.notifyWin(winner, 0.0)
        assertFalse(manager.isIdle())
        // After 30000 ms, RequestTracker sets status 4 and the host hears one failure, while the
        // winner stays the agent's load listener.
        idle(RequestTracker.TIME_LIMIT_MS)
        val agent = winner.agent!!
        assertEquals(4, agent.statusCode)
        assertEquals(1, host.failed)
        assertSame(winner, agent.loadListener)

        // The late load reaches BiddingUnit.onLoaded, which drops the listener and keeps the bid,
        // so the host hears nothing, yet the winner is ready.
        agent.onAdLoaded()
        assertNull(agent.loadListener)
        assertEquals(0, host.loaded)
        assertSame(winner, manager.findReadyUnit())

        // A won unit whose agent is already cached is loaded at once.
        manager.notifyWin(winner, 0.0)
        assertEquals(1, host.loaded)
    }

    @Test
    fun lossNoticeReachesEveryCachedUnitDespiteAThrow() {
        // This unit throws from sendLossNotice; the others must still get their notices.
        val throwing = object : StandInBidder("throwing", 1.0) {
            override fun sendLossNotice(notice: AuctionNotice) = throw IllegalStateException("down")
        }
        val first = StandInBidder("first", 2.0)
        val second = StandInBidder("second", 3.0)
        val uncached = StandInBidder("uncached", null)
        val manager = manager(throwing, first, second, uncached)
        round(manager)

        // Code 103 at 2.5 with network x must reach each unit holding a bid; uncached gets none.
        manager.notifyLoss(2.5, "x")

        for (unit in listOf(first, second)) {
            assertEquals(listOf(Triple(103, 2.5, "x")), unit.lossNotices.map { Triple(it.code, it.price, it.network) })
        }
        assertTrue(uncached.lossNotices.isEmpty())
    }
}
