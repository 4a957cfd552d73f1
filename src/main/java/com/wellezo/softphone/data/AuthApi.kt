/*
 * Runs a two-step OTP login against a fixed HTTP server: requestOtp asks the server to send a
 * code, then verifyOtp sends that code back and, on success, turns the reply into SIP credentials.
 * Both build a JSON body tagged with the same purpose value and send it through the blocking post
 * helper. Every outcome is reduced to a result object instead of an exception. Server rejections
 * carry the server's code and message, while network, parsing or missing-field failures come back
 * with code NETWORK.
 */
package com.wellezo.softphone.data

import android.util.Log
import org.json.JSONObject
import java.io.BufferedReader
import java.net.HttpURLConnection
import java.net.URL

/**
 * Cliente REST para el flujo de OTP/login.
 *
 * Las llamadas bloquean el thread; el caller debe usar un dispatcher de IO.
 */
object AuthApi {
    private const val TAG = "AuthApi"
    private const val BASE_URL = "https://auth-server.example"
    private const val PURPOSE = "apk_login"

    /**
     * ok is true only when the server's JSON has ok set to true; then maskedNumber is filled and
     * code and error are empty strings, otherwise the reverse.
     */
    data class RequestResult(val ok: Boolean, val maskedNumber: String, val code: String, val error: String)
    data class VerifyResult(val ok: Boolean, val creds: Creds?, val code: String, val error: String)
    data class Creds(
        val username: String,
        val password: String,
        val domain: String,
        val port: Int,
        val transport: String,
        val poolId: Int,
        val providerId: String,
    )

    /** Pide el envío del OTP por WhatsApp. /api/otp/request */
    fun requestOtp(operatorName: String, whatsapp: String): RequestResult {
        val body = JSONObject().apply {
            put("operatorName", operatorName)
            put("whatsapp", whatsapp)
            put("purpose", PURPOSE)
        }.toString()
        return try {
            val (httpCode, responseBody) = post("$BASE_URL/api/otp/request", body)
            Log.i(TAG, "otp/request HTTP $httpCode body=${responseBody.take(200)}")
            // A body that is not JSON, including the empty string post returns when there is no
            // stream, throws here and ends as a NETWORK result.
            val j = JSONObject(responseBody)
            // A missing or non-boolean ok counts as failure; optString then yields empty strings
            // for any absent code or message.
            if (j.optBoolean("ok", false)) {
                RequestResult(true, j.optString("maskedNumber"), "", "")
            } else {
                RequestResult(false, "", j.optString("code"), j.optString("message"))
            }
        } catch (e: Throwable) {
            Log.e(TAG, "otp/request falló: $e")
            RequestResult(false, "", "NETWORK", e.message ?: "Error de red")
        }
    }

    /**
     * Verifica el código OTP y, si es válido, devuelve las credenciales SIP.
     * /api/otp/verify
     */
    fun verifyOtp(operatorName: String, whatsapp: String, code: String): VerifyResult {
        val body = JSONObject().apply {
            put("operatorName", operatorName)
            put("whatsapp", whatsapp)
            put("code", code)
            put("purpose", PURPOSE)
        }.toString()
        return try {
            val (httpCode, responseBody) = post("$BASE_URL/api/otp/verify", body)
            // La respuesta trae credenciales; no se registra el cuerpo.
            Log.i(TAG, "otp/verify HTTP $httpCode")
            val j = JSONObject(responseBody)
            if (j.optBoolean("ok", false)) {
                // A missing credentials object or required field throws, turning an ok reply into
                // a NETWORK failure; poolId and providerId are optional, defaulting to 0 and an
                // empty string.
                val c = j.getJSONObject("credentials")
                val creds = Creds(
                    username = c.getString("username"),
                    password = c.getString("password"),
                    domain = c.getString("domain"),
                    port = c.getInt("port"),
                    transport = c.getString("transport"),
                    poolId = c.optInt("poolId", 0),
                    providerId = c.optString("providerId"),
                )
                VerifyResult(true, creds, "", "")
            } else {
                VerifyResult(false, null, j.optString("code"), j.optString("message"))
            }
        } catch (e: Throwable) {
            Log.e(TAG, "otp/verify falló: $e")
            VerifyResult(false, null, "NETWORK", e.message ?: "Error de red")
        }
    }

    private fun post(urlString: String, jsonBody: String): Pair<Int, String> {
        val conn = (URL(urlString).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 10_000
            readTimeout = 20_000
            doOutput = true
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            setRequestProperty("Accept", "application/json")
        }
        conn.outputStream.use { it.write(jsonBody.toByteArray(Charsets.UTF_8)) }
        // Reading responseCode sends the request and waits for the status, bounded by the 10 s
        // connect and 20 s read timeouts.
        val code = conn.responseCode
        // Non-2xx replies are read from errorStream so the server's JSON error body still reaches
        // the callers.
        val stream = if (code in 200..299) conn.inputStream else conn.errorStream
        val body = stream?.bufferedReader(Charsets.UTF_8)?.use(BufferedReader::readText) ?: ""
        conn.disconnect()
        return code to body
    }
}
