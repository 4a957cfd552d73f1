/*
 * Registers an operator on a PBX billing server by posting a form to its operator_create endpoint
 * and turning the XML-like reply into a Result. create builds URL-encoded parameters, including a
 * SHA-1 hex digest derived from the name, and sends them over HTTPS. It reads the body from the
 * input stream or the error stream depending on the status. The reply is scanned with tag for
 * error, operator_name, password, pool_id and provider_id. Every failure path returns ok=false
 * with empty credentials and, when a Context is given, records an entry through ErrorCenter.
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
 * Alta de operador MOR directa desde la app. operator_create crea el usuario y
 * devuelve el operator_name (username) y el password inicial.
 */
object MorOperatorApi {

    private const val TAG = "MorOperatorApi"

    /**
     * Outcome of create. On failure, ok is false, the strings are empty, poolId is 0, and error
     * holds the server text or a fallback message.
     */
    data class Result(
        val ok: Boolean,
        val operatorName: String,
        val password: String,
        val poolId: Int,
        val providerId: String,
        val error: String
    )

    /**
     * @param domain Host base del PBX
     * @param codigo Código del operador = MOR username
     * @param nombre Nombre del operador
     * @param apellido Apellido del operador
     * @param whatsapp WhatsApp del operador
     */
    fun create(
        domain: String,
        codigo: String,
        nombre: String,
        apellido: String,
        whatsapp: String,
        ctx: Context? = null
    ): Result {
        /**
         * Only nombre feeds the digest; the other fields are sent but not hashed.
         */
        val hash = sha1(nombre + "<HASH_SALT>")
        /**
         * Every value passes through enc so spaces and symbols survive form encoding, e.g. "Ana
         * María" becomes "Ana+Mar%C3%ADa".
         */
        val params = buildString {
            append("u=").append(enc("admin"))
            append("&codigo=").append(enc(codigo))
            append("&nombre=").append(enc(nombre))
            append("&apellido=").append(enc(apellido))
            append("&whatsapp=").append(enc(whatsapp))
            append("&hash=").append(enc(hash))
        }

        /**
         * Any exception from connecting, writing or reading, including timeouts, lands in the
         * catch below.
         */
        return try {
            val conn = URL("https://$domain/billing/api/operator_create").openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.connectTimeout = 10_000
            conn.readTimeout = 20_000
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            conn.setRequestProperty("User-Agent", "iWanna/1.0")
            conn.outputStream.use { it.write(params.toByteArray(Charsets.UTF_8)) }

            // Reading responseCode sends the request. Non-2xx bodies come from errorStream, which
            // may be null, giving an empty string.
            val code = conn.responseCode
            val body = if (code in 200..299) conn.inputStream.bufferedReader().use { it.readText() }
                       else conn.errorStream?.bufferedReader()?.use { it.readText() } ?: ""
            conn.disconnect()
            // El cuerpo trae el password generado; no se registra en el log
            Log.i(TAG, "operator_create HTTP $code body_len=${body.length}")

            // An error element wins even when other fields are present, and the HTTP code itself
            // is not checked here.
            val err = tag(body, "error")
            if (err != null) {
                if (ctx != null) {
                    val (cause, action) = ErrorCenter.explainHttp(code, body)
                    ErrorCenter.record(ctx, "red", "Error al crear operador", cause, action,
                        "server error: $err HTTP $code")
                }
                return Result(false, "", "", 0, "", err)
            }
            val operatorName = tag(body, "operator_name")
            val password = tag(body, "password")
            // A missing or non-numeric pool_id yields 0 and a missing provider_id yields an empty
            // string; neither fails the call.
            val poolId = tag(body, "pool_id")?.toIntOrNull() ?: 0
            val providerId = tag(body, "provider_id") ?: ""

            // Success requires both credentials to be non-blank.
            if (operatorName.isNullOrBlank() || password.isNullOrBlank()) {
                if (ctx != null) ErrorCenter.record(ctx, "red", "Error al crear operador",
                    "Respuesta inválida del servidor", "Reporta a soporte",
                    "HTTP $code body=${body.take(100)}")
                return Result(false, "", "", 0, "", "Respuesta inválida del servidor")
            }
            Result(true, operatorName, password, poolId, providerId, "")
        } catch (e: Throwable) {
            // Throwable is caught, so errors as well as exceptions turn into a failed Result.
            Log.e(TAG, "operator_create falló: $e")
            if (ctx != null) {
                val (cause, action) = ErrorCenter.explainHttp(0, null)
                ErrorCenter.record(ctx, "red", "Error de red al crear operador", cause, action,
                    "${e::class.java.simpleName}: ${e.message}")
            }
            Result(false, "", "", 0, "", e.message ?: "Error de red")
        }
    }

    /**
     * Returns the trimmed text of the first case-insensitive match, e.g. "<Password> ab1
     * </password>" gives "ab1". Since dot does not match newlines, an element spanning lines
     * returns null.
     */
    private fun tag(xml: String, name: String): String? {
        val m = Regex("<$name>(.*?)</$name>", RegexOption.IGNORE_CASE).find(xml) ?: return null
        return m.groupValues.getOrNull(1)?.trim()
    }
    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    /**
     * Formats each byte as two lowercase hex digits, so the result is always 40 characters.
     */
    private fun sha1(input: String): String {
        val d = MessageDigest.getInstance("SHA-1")
        return d.digest(input.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
    }
}
