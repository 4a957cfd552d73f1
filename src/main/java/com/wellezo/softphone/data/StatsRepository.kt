package com.wellezo.softphone.data

/**
 * Builds today's call stats and billing from the stats API.
 *
 * Billing = billedSec / 60 * ratePerMinute  (sub-minute fractional)
 */
class StatsRepository {

    /** Gets today's aggregate stats; null when they can't be fetched. */
    fun fetchTodayStats(domain: String, username: String, ratePerMinute: Double, providerId: String? = null): TodayStats? {
        // A failed fetch yields null rather than zero stats.
        val s = MorStatsApi.fetchToday(domain, username, providerId) ?: return null
        // Billing is not rounded to whole minutes: 90 billed seconds at 90 per minute gives 1.5 ×
        // 90 = 135.0.
        return TodayStats(
            total = s.total,
            answered = s.answered,
            acdSec = s.acdSec,
            asrPct = s.asrPct,
            billedSec = s.billedSec,
            billing = (s.billedSec / 60.0) * ratePerMinute
        )
    }

    data class TodayStats(
        val total: Int,
        val answered: Int,
        val acdSec: Int,
        val asrPct: Double,
        val billedSec: Int,
        val billing: Double
    ) {
        companion object {
            val EMPTY = TodayStats(0, 0, 0, 0.0, 0, 0.0)
        }
    }

}
