/*
 * Requests today's call statistics from MOR and parses the five figures into Stats. It returns
 * null rather than partial data whenever the status, an <error> element or any single figure is
 * wrong.
 */
package com.wellezo.softphone.data

import android.util.Log

/**
 * Estadísticas del día en MOR: POST http://{domain}/billing/api/stats_today
 *   u = "admin", username, provider_id (opcional), hash = sha1(provider_id o username + secret)
 * Respuesta XML: <total>, <answered>, <acd> (segundos), <asr> (%), <billsec>.
 */
object MorStatsApi {
    private const val TAG = "MorStatsApi"

    data class Stats(val total: Int, val answered: Int, val acdSec: Int, val asrPct: Double, val billedSec: Int)

    /** Las cifras de hoy del operador, o del provider si se da; null si la llamada o la respuesta fallan. */
    fun fetchToday(domain: String, username: String, providerId: String?): Stats? {
        /**
         * A blank provider id counts as none, so no provider_id field is sent.
         */
        val pid = providerId?.takeIf { it.isNotBlank() }
        val fields = linkedMapOf("u" to "admin", "username" to username)
        if (pid != null) fields["provider_id"] = pid
        /**
         * The hash signs the provider id when present and the username otherwise. With provider
         * "1001" it is hash("1001"); with none it is hash(username).
         */
        fields["hash"] = MorHttp.hash(pid ?: username)
        return try {
            val (code, body) = MorHttp.post(domain, "stats_today", fields)
            Log.i(TAG, "stats_today user=$username provider=$pid → HTTP $code body=${body.take(160)}")
            // An <error> element fails the call even on HTTP 200.
            if (code !in 200..299 || MorHttp.tag(body, "error") != null) return null
            // Each "?: return null" exits fetchToday itself, so one missing or non-numeric figure,
            // such as <asr>n/a</asr>, makes the whole result null.
            Stats(
                total = MorHttp.tag(body, "total")?.toIntOrNull() ?: return null,
                answered = MorHttp.tag(body, "answered")?.toIntOrNull() ?: return null,
                acdSec = MorHttp.tag(body, "acd")?.toIntOrNull() ?: return null,
                asrPct = MorHttp.tag(body, "asr")?.toDoubleOrNull() ?: return null,
                billedSec = MorHttp.tag(body, "billsec")?.toIntOrNull() ?: return null,
            )
        } catch (t: Throwable) {
            Log.e(TAG, "stats_today falló: $t")
            // Network errors and timeouts also yield null, which callers cannot tell apart from a
            // bad reply.
            null
        }
    }
}
