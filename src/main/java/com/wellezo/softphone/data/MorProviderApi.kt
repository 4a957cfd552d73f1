/*
 * Resolves a provider id from an explicit value or a SIP username, signs it with a SHA-1 hex hash
 * over the id plus a fixed suffix, and posts a form-encoded update to the billing endpoint on the
 * given domain. setProviderActive runs the whole path and turns every outcome into a Result,
 * logging failures to ErrorCenter only when a Context is passed. The object keeps no mutable state
 * beyond the compiled username pattern, and the call blocks the calling thread on network I/O.
 */
package com.wellezo.softphone.data

import android.content.Context
import android.util.Log
import com.wellezo.softphone.ErrorCenter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.security.MessageDigest

/**
 * Controla la activación/desactivación de un provider en MOR SIP.
 *
 * URL: POST http://{domain}/billing/api/provider_update
 * Body (x-www-form-urlencoded):
 *   u           = "admin"
 *   provider_id = <id>
 *   active      = 0 | 1
 *   hash        = sha1(<id> + secret)
 *
 * La `provider_id` se saca de la `username` mediante el mapeo
 * OP-NNNN-TB → provider_id = NNNN + 901.
 */
object MorProviderApi {
    private const val TAG = "MorProviderApi"

    data class Result(val ok: Boolean, val message: String)

    /**
     * The 0* absorbs leading zeros, and find matches anywhere in the string, so "x-op-0099-tb"
     * yields "99".
     */
    private val USERNAME_RE = Regex("""OP-0*(\d+)-TB""", RegexOption.IGNORE_CASE)

    /** Mapea el username del SIP al provider_id de iWanna. Devuelve null si no aplica. */
    fun providerIdFor(username: String): String? {
        val m = USERNAME_RE.find(username) ?: return null
        /**
         * toIntOrNull returns null for digit runs too long for Int, so such usernames map to null
         * instead of throwing; "99" becomes "1000".
         */
        val n = m.groupValues.getOrNull(1)?.toIntOrNull() ?: return null
        return (n + 901).toString()
    }

    /**
     * Activa o desactiva el provider correspondiente al username del SIP en iWanna.
     */
    fun setProviderActive(
        domain: String,
        username: String,
        active: Boolean,
        explicitProviderId: String? = null,
        /** Si se pasa, registra el error en el ErrorCenter si la llamada falla. */
        ctx: Context? = null,
    ): Result {
        // A blank explicit id falls back to the username mapping; if both fail, the method returns
        // before any network call.
        val providerId = explicitProviderId?.takeIf { it.isNotBlank() }
            ?: providerIdFor(username)
            ?: return Result(false, "username '$username' no mapea a un provider_id")

        // The hash covers the final id, so explicit and mapped ids are signed the same way.
        val hash = sha1(providerId + "API_SECRET_PLACEHOLDER")
        val params = buildString {
            append("u=").append(enc("admin"))
            append("&provider_id=").append(enc(providerId))
            append("&active=").append(if (active) "1" else "0")
            append("&hash=").append(enc(hash))
        }
        val url = "http://$domain/billing/api/provider_update"

        return try {
            val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = 8000
                readTimeout = 8000
                doOutput = true
                setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                setRequestProperty("User-Agent", "iWanna/1.0")
            }
            // The body is written before responseCode is read, which is what completes the
            // request.
            conn.outputStream.use { it.write(params.toByteArray()) }

            val code = conn.responseCode
            // errorStream can be null, in which case body becomes an empty string.
            val body = (if (code in 200..299) conn.inputStream else conn.errorStream)
                ?.bufferedReader()?.use { it.readText().trim() } ?: ""
            conn.disconnect()

            // A 2xx status alone is not enough: HTTP 200 with a body lacking "<success>" still
            // counts as failure.
            val ok = code in 200..299 && body.contains("<success>", ignoreCase = true)
            Log.i(TAG, "provider_update id=$providerId active=$active → HTTP $code, ok=$ok, body=${body.take(160)}")

            if (ok) Result(true, "Provider ${if (active) "activado" else "desactivado"} en iWanna")
            else {
                // The non-greedy match takes the text of the first error element; without one, the
                // HTTP code becomes the message.
                val errMsg = Regex("""<error>(.*?)</error>""", RegexOption.IGNORE_CASE)
                    .find(body)?.groupValues?.getOrNull(1)
                if (ctx != null) {
                    val (cause, action) = ErrorCenter.explainHttp(code, body)
                    ErrorCenter.record(ctx, "red",
                        "No se pudo ${if (active) "activar" else "desactivar"} el provider",
                        cause, action, technical = "HTTP $code: ${body.take(80)}")
                }
                Result(false, errMsg ?: "iWanna respondió HTTP $code")
            }
        } catch (t: Throwable) {
            Log.e(TAG, "provider_update falló: $t")
            if (ctx != null) {
                // Code 0 with no body tells explainHttp that no HTTP response arrived, since URL,
                // connect and 8-second timeout failures all land here.
                val (cause, action) = ErrorCenter.explainHttp(0, null)
                ErrorCenter.record(ctx, "red",
                    "Error de red al cambiar estado del provider",
                    cause, action, technical = "${t.javaClass.simpleName}: ${t.message}")
            }
            Result(false, t.message ?: t.javaClass.simpleName)
        }
    }

    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    private fun sha1(input: String): String {
        val hash = MessageDigest.getInstance("SHA-1").digest(input.toByteArray())
        // Each byte becomes two lowercase hex digits, giving a 40-character string.
        return hash.joinToString("") { "%02x".format(it) }
    }
}
