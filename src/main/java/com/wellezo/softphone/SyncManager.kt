/*
 * Fetches the operator's per-minute rate and optional preferred codec from MOR on a background
 * thread and stores them in SettingsRepository. A non-2xx status, a missing rate or a network
 * exception is recorded in ErrorCenter and leaves the settings unchanged.
 */
package com.wellezo.softphone

import android.content.Context
import android.util.Log
import com.wellezo.softphone.data.MorHttp
import com.wellezo.softphone.data.SettingsRepository

/**
 * Sincroniza los ajustes del operador desde MOR: POST http://{domain}/billing/api/operator_settings
 *   u = "admin", username, hash = sha1(username + secret)
 * Respuesta XML: <rate> (tarifa por minuto) y, si viene, <codec>. Se escriben en
 * SettingsRepository, cuyos observadores (la tarifa del panel) se actualizan solos.
 */
object SyncManager {
    private const val TAG = "SyncManager"

    fun syncAsync(ctx: Context) {
        // The application context is kept because the thread can outlive the caller's activity.
        val app = ctx.applicationContext
        Thread {
            // Sin credenciales no hay a quién sincronizar.
            val creds = AuthRepository(app).load() ?: return@Thread
            // linkedMapOf keeps insertion order, so the fields are posted in this order.
            val fields = linkedMapOf(
                "u" to "admin",
                "username" to creds.username,
                "hash" to MorHttp.hash(creds.username),
            )
            try {
                val (code, body) = MorHttp.post(creds.domain, "operator_settings", fields)
                Log.i(TAG, "operator_settings user=${creds.username} → HTTP $code body=${body.take(160)}")
                // For example, "<rate>0.05</rate>" gives 0.05. A missing or non-numeric rate makes
                // the whole sync count as failed, even on HTTP 200.
                val rate = MorHttp.tag(body, "rate")?.toDoubleOrNull()
                if (code !in 200..299 || rate == null) {
                    val (cause, action) = ErrorCenter.explainHttp(code, body)
                    ErrorCenter.record(app, "sync", "No se pudieron sincronizar los ajustes",
                        cause, action, "HTTP $code: ${body.take(80)}")
                    return@Thread
                }
                val settings = SettingsRepository(app)
                settings.ratePerMinute = rate
                // The codec is replaced only when the response carries a non-blank one; otherwise
                // the stored codec stays.
                MorHttp.tag(body, "codec")?.takeIf { it.isNotBlank() }?.let { settings.preferredCodec = it }
            } catch (t: Throwable) {
                Log.e(TAG, "operator_settings falló: $t")
                // Code 0 with no body stands for a failure where no HTTP response arrived.
                val (cause, action) = ErrorCenter.explainHttp(0, null)
                ErrorCenter.record(app, "sync", "Error de red al sincronizar los ajustes",
                    cause, action, "${t.javaClass.simpleName}: ${t.message}")
            }
        }.start()
    }
}
