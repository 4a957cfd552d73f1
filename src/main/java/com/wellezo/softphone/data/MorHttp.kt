/*
 * Shared HTTP helper for the MOR calls. post sends a URL-encoded form and returns the status and
 * body, hash builds the signature field each caller adds, and tag pulls one element's text out of
 * the XML reply.
 */
package com.wellezo.softphone.data

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.security.MessageDigest

/**
 * Form POST to the MOR API at http://{domain}/billing/api/{endpoint}, shared by the stats,
 * blacklist and settings calls. Blocks the calling thread.
 */
internal object MorHttp {

    /** Returns the HTTP status and the body (the error body for non-2xx). Network errors throw. */
    fun post(domain: String, endpoint: String, fields: Map<String, String>): Pair<Int, String> {
        // Only values are URL-encoded; keys go as written. For example, "+57 300" becomes
        // "%2B57+300".
        val params = fields.entries.joinToString("&") { "${it.key}=${enc(it.value)}" }
        val conn = (URL("http://$domain/billing/api/$endpoint").openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 8000
            readTimeout = 8000
            doOutput = true
            setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
            setRequestProperty("User-Agent", "iWanna/1.0")
        }
        try {
            conn.outputStream.use { it.write(params.toByteArray()) }
            val code = conn.responseCode
            // Non-2xx responses are read from the error stream; when that stream is null the body
            // is "".
            val body = (if (code in 200..299) conn.inputStream else conn.errorStream)
                ?.bufferedReader()?.use { it.readText().trim() } ?: ""
            return code to body
        } finally {
            // Runs even when writing or reading throws, so the connection is always released.
            conn.disconnect()
        }
    }

    /** hash = sha1(value + secret), as provider_update takes it. */
    fun hash(value: String): String =
        MessageDigest.getInstance("SHA-1").digest((value + "API_SECRET_PLACEHOLDER").toByteArray())
            .joinToString("") { "%02x".format(it) }

    /**
     * Returns the first <name>…</name> content, trimmed, matching the tag case-insensitively, or
     * null when it is absent. Content spanning a line break is not matched, because "." excludes
     * newlines. For example, tag("<Rate> 0.05 </Rate>", "rate") is "0.05".
     */
    fun tag(xml: String, name: String): String? =
        Regex("<$name>(.*?)</$name>", RegexOption.IGNORE_CASE).find(xml)?.groupValues?.getOrNull(1)?.trim()

    /**
     * Form encoding: spaces become "+" and "+" becomes "%2B".
     */
    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")
}
