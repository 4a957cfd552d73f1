/*
 * Robolectric tests for the dashboard. Each test seeds the MOR stub with call records, operator
 * settings or a wrong API secret, opens the dashboard signed in, and waits for its background sync
 * and stats fetch to reach the views. The checks cover the identity and registration lines, the
 * stat tiles and earnings, the rate line after a settings sync, and sync failures recorded in
 * ErrorCenter. The retry timing of the stats loop is checked by advancing the main looper clock.
 */
package com.wellezo.softphone

import android.os.Looper
import android.view.View
import com.wellezo.softphone.data.SettingsRepository
import com.wellezo.softphone.data.StatsRepository
import com.wellezo.softphone.ui.dashboard.DashboardActivity
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import stubs.MorServer

class DashboardTest : AppTest() {

    /**
     * Reads a stat tile as its value text followed by its unit text, and the unit counts only
     * while visible. For example, "66.7" with a visible "%" unit reads "66.7%", while a hidden
     * unit adds nothing.
     */
    private fun DashboardActivity.tile(id: Int) = findViewById<View>(id).let {
        it.findViewById<android.widget.TextView>(R.id.stat_value).text.toString() +
            it.findViewById<android.widget.TextView>(R.id.stat_unit).let { u -> if (u.visibility == View.VISIBLE) u.text else "" }
    }

    @Test
    fun dashboardShowsIdentityRegistrationAndTodaysStats() {
        // Only the three OP-12-TB records belong to the signed-in operator, so the OP-99-TB record
        // must stay out of every figure below.
        servers.mor.calls += listOf(
            MorServer.CallRecord("OP-12-TB", "1001", 60, true),
            MorServer.CallRecord("OP-12-TB", "1001", 120, true),
            MorServer.CallRecord("OP-12-TB", "1001", 0, false),
            MorServer.CallRecord("OP-99-TB", "1099", 600, true),
        )
        val d = openDashboard()
        // Waits for both the stats fetch (tariff filled) and SIP registration, which finish on
        // separate paths in either order.
        waitUntil { d.text(R.id.txt_tariff).isNotEmpty() && d.text(R.id.txt_sip_status) == "🟢 Conectado" }

        assertEquals("OP-12-TB", d.text(R.id.txt_identity))
        assertEquals("127.0.0.1 · G.729", d.text(R.id.txt_subtitle))
        assertEquals("Registrado · G.729", d.text(R.id.txt_status))
        assertEquals("Proveedor inactivo", d.text(R.id.txt_provider_state))
        assertEquals("Sin recibir llamadas", d.text(R.id.txt_provider_substate))
        assertEquals("@ $ 90 /min", d.text(R.id.txt_rate))
        // Worked from the records: 3 calls and 2 answered; the average answered duration is (60 +
        // 120) / 2 = 90 s, shown as 1:30; and 2 of 3 answered gives 66.7%.
        assertEquals(listOf("3", "2", "1:30", "66.7%"),
            listOf(R.id.tile_total, R.id.tile_answered, R.id.tile_acd, R.id.tile_asr).map { d.tile(it) })
        // 180 billed seconds are 3 minutes at 90 per minute, which gives 270.00; the same 180 s
        // give "3 min hoy".
        assertEquals("$ 270.00", d.text(R.id.txt_tariff))
        assertEquals("3 min hoy", d.text(R.id.txt_today_minutes))
    }

    @Test
    fun settingsSyncMovesTheRateLine() {
        // The stub holds rate 120.0 and codec PCMU for this operator, and the sync must copy both
        // into local settings and the rate line.
        servers.mor.settings["OP-12-TB"] = MorServer.OperatorSettings(120.0, "PCMU")
        val d = openDashboard()
        waitUntil { d.text(R.id.txt_rate) == "@ $ 120 /min" }
        assertEquals("PCMU", SettingsRepository(app).preferredCodec)
    }

    @Test
    fun syncFailureIsRecorded() {
        // No operator settings are seeded, so the sync is refused and its failure is expected
        // under scope "sync".
        openDashboard()
        waitUntil { ErrorCenter.recent(app).any { it.scope == "sync" } }
        assertEquals("Operador desconocido", ErrorCenter.recent(app).first { it.scope == "sync" }.cause)
    }

    @Test
    fun statsLoopBacksOffOnFailureAndResetsOnSuccess() {
        servers.mor.secret = "another secret"
        val d = openDashboard()
        val looper = shadowOf(Looper.getMainLooper())
        /** Moves the clock, waits for the fetch it may start ([expected] requests at most) to be handled. */
        fun requestsAfter(seconds: Long, expected: Int): Int {
            // The stats loop is scheduled on the main looper, so moving that looper's clock
            // triggers a fetch, while the HTTP call itself runs off the main thread.
            looper.idleFor(Duration.ofSeconds(seconds))
            val end = System.currentTimeMillis() + 10_000
            // Polls the stub's request counter for up to 10 s until the expected count arrives.
            while (servers.mor.statsRequests.get() < expected && System.currentTimeMillis() < end) Thread.sleep(20)
            // An extra pause, so that a request beyond the expected count would also have arrived
            // and made the assertion fail.
            Thread.sleep(500)
            // Runs the callbacks posted by the finished fetch, which schedule the next attempt.
            idle()
            return servers.mor.statsRequests.get()
        }
        // Timeline: the fetch at 0 s fails and the wait doubles to 120 s; the fetch at 120 s fails
        // and the wait becomes 240 s; the fetch at 360 s succeeds with the restored secret, so the
        // next one comes 60 s later.
        assertEquals(1, requestsAfter(0, 1))
        assertEquals(1, requestsAfter(60, 1))   // failed: next try after 120 s
        assertEquals(2, requestsAfter(60, 2))
        assertEquals(2, requestsAfter(239, 2))  // failed again: 240 s
        servers.mor.secret = MorServer.API_SECRET
        assertEquals(3, requestsAfter(1, 3))
        // Waiting for the tariff makes sure the reset interval is in place before the clock moves
        // again.
        waitUntil { d.text(R.id.txt_tariff).isNotEmpty() }
        assertEquals(4, requestsAfter(60, 4))   // success: back to 60 s
    }

    @Test
    fun earningsFollowBilledSecondsAndFailuresGiveNull() {
        servers.mor.calls += MorServer.CallRecord("OP-1-TB", "", 90, true)
        // 90 billed seconds at 90 per minute are 1.5 minutes × 90 = 135.0.
        assertEquals(135.0, StatsRepository().fetchTodayStats("127.0.0.1", "OP-1-TB", 90.0)!!.billing, 1e-9)
        servers.mor.secret = "another secret"
        // With a wrong secret the fetch gives null rather than zero stats.
        assertNull(StatsRepository().fetchTodayStats("127.0.0.1", "OP-1-TB", 90.0))
    }
}
