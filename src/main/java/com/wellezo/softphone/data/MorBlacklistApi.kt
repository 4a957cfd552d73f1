/*
 * Adds a number to a pool's blacklist in MOR through MorHttp and turns the outcome into a Result
 * with a message for the user. Request and parse failures come back as Result(false, …) rather
 * than as exceptions.
 */
package com.wellezo.softphone.data

import android.util.Log

/**
 * Lista negra del pool en MOR: POST http://{domain}/billing/api/blacklist_add
 *   u = "admin", pool_id, number, hash = sha1(number + secret)
 * Respuesta XML: <success>…</success> o <error>…</error>.
 */
object MorBlacklistApi {
    private const val TAG = "MorBlacklistApi"

    data class Result(val ok: Boolean, val message: String)

    /** Agrega [number] a la lista negra del pool [poolId]. Bloquea el hilo. */
    fun addNumber(domain: String, number: String, poolId: Int): Result {
        val fields = linkedMapOf(
            "u" to "admin",
            "pool_id" to poolId.toString(),
            "number" to number,
            "hash" to MorHttp.hash(number),
        )
        return try {
            val (code, body) = MorHttp.post(domain, "blacklist_add", fields)
            // Success needs both a 2xx status and a <success> element; a 2xx body without one
            // counts as a failure.
            val ok = code in 200..299 && body.contains("<success>", ignoreCase = true)
            Log.i(TAG, "blacklist_add pool=$poolId number=$number → HTTP $code, ok=$ok, body=${body.take(160)}")
            if (ok) Result(true, "Número agregado a la lista negra")
            else Result(false, MorHttp.tag(body, "error") ?: "iWanna respondió HTTP $code")
        } catch (t: Throwable) {
            Log.e(TAG, "blacklist_add falló: $t")
            // Exceptions such as timeouts become a failed Result with the exception message, or
            // its class name when the message is null.
            Result(false, t.message ?: t.javaClass.simpleName)
        }
    }
}
