package com.wellezo.softphone

import android.content.Context
import android.util.Log
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * Centro ÚNICO de errores de la app. Transformá cualquier error técnico en un
 * AVISO humano + una causa clara + qué podés hacer, y lo guarda para mostrarlo
 * en la app.
 */
object ErrorCenter {

    private const val TAG = "ErrorCenter"
    private const val FILE_NAME = "issues.json"     // persistencia best-effort
    private const val MAX_ISSUES = 50            // límite anti-crecimiento ilimitado

    data class AppIssue(
        val ts: Long,
        val scope: String,
        val title: String,
        val cause: String,
        val action: String,
        val technical: String
    )

    /**
     * Registra un error ya traducido. `scope` indica el MÓDULO/PANTALLA donde
     * ocurrió (p.ej. "DialFragment", "CallsFragment", "LoginActivity") para que,
     * al mostrar un aviso, el usuario sepa DE DÓNDE viene.
     *
     * Ultra tolerante: NUNCA lanza (cualquier fallo de E/S se traga y deja log).
     *
     * ATÓMICO: todo el read-modify-write va dentro de synchronized(ErrorCenter),
     * igual que clear(). Así un clear() concurrente nunca "resucita" avisos
     * borrados ni se pierden escrituras.
     */
    fun record(ctx: Context,
               scope: String,
               title: String,
               cause: String,
               action: String,
               technical: String = "") {
        // Logged before taking the lock, so the issue reaches logcat even when persisting fails.
        Log.w(TAG, "[$scope] $title | causa=$cause | técnico=$technical")
        synchronized(ErrorCenter) {
            try {
                val cur = loadFromFile(ctx).toMutableList()
                cur.add(0, AppIssue(System.currentTimeMillis(), scope, title, cause, action, technical))
                // Newest issues sit at index 0, so cutting the tail drops the oldest. With 51
                // entries, index 50 goes and 50 remain.
                if (cur.size > MAX_ISSUES) cur.subList(MAX_ISSUES, cur.size).clear()
                saveToFile(ctx, cur)
            } catch (t: Throwable) {
                Log.e(TAG, "record falló al persistir: $t")
            }
        }
    }

    fun recent(ctx: Context): List<AppIssue> =
        synchronized(ErrorCenter) { try { loadFromFile(ctx) } catch (t: Throwable) { Log.e(TAG, "recent falló: $t"); emptyList() } }

    fun clear(ctx: Context) {
        synchronized(ErrorCenter) { try { issueFile(ctx).delete() } catch (t: Throwable) { Log.e(TAG, "clear falló: $t") } }
    }

    // ---------- Traducciones a lenguaje humano ----------

    /** Convierte un (código HTTP, cuerpo) en (causa, qué-hacer). */
    fun explainHttp(code: Int, body: String?): Pair<String, String> = when {
        // 0 and -1 are both read as no connection, not as HTTP statuses.
        code == 0 || code == -1 -> "Sin conexión con el servidor" to "Revisa tu internet"
        code == 401 || code == 403 -> "Credenciales inválidas" to "Vuelve a iniciar sesión"
        code == 404 -> "Recurso no encontrado" to "Reporta a soporte"
        code in 500..599 -> "Error del servidor" to "Intenta más tarde"
        else -> tryParseErrorBody(body) ?: ("Error inesperado (HTTP $code)" to "Intenta más tarde o reporta a soporte")
    }

    /** Convierte un (statusCode SIP, mensaje) en (causa, qué-hacer). */
    fun explainSip(statusCode: Int, message: String?): Pair<String, String> {
        val m = message?.lowercase().orEmpty()
        return when {
            // Credential checks come first, so a 403 whose message also says "timeout" is reported
            // as bad credentials, not as a connection problem.
            statusCode == 401 || statusCode == 403 || "forbidden" in m || "unauthorized" in m || "authentication" in m ->
                "Usuario o contraseña SIP inválidos" to "Vuelve a iniciar sesión"
            statusCode == 408 || statusCode == 503 || "timeout" in m || "no response" in m || "unreachable" in m || "not reached" in m ->
                "No hay conexión con el servidor SIP" to "Revisa tu internet o intenta más tarde"
            else -> "No se pudo registrar" to "Reintenta; si persiste, reporta a soporte"
        }
    }

    // ---------- Internos ----------

    private fun issueFile(ctx: Context) = File(ctx.applicationContext.filesDir, FILE_NAME)

    private fun loadFromFile(ctx: Context): List<AppIssue> {
        val f = issueFile(ctx)
        if (!f.exists()) return emptyList()
        val text = try { f.readText() } catch (t: Throwable) { return emptyList() }
        if (text.isBlank()) return emptyList()
        // An unreadable or non-array file counts as empty. The next record() then overwrites it
        // with a single-entry list, so the old content is lost.
        val arr = try { JSONArray(text) } catch (t: Throwable) { return emptyList() }
        val out = ArrayList<AppIssue>()
        for (i in 0 until arr.length()) {
            // Non-object entries are skipped, and missing fields take empty or zero defaults.
            val o = arr.optJSONObject(i) ?: continue
            out.add(AppIssue(
                ts = o.optLong("ts", 0L),
                scope = o.optString("scope", ""),
                title = o.optString("title", ""),
                cause = o.optString("cause", ""),
                action = o.optString("action", ""),
                technical = o.optString("technical", "")
            ))
        }
        return out
    }

    private fun saveToFile(ctx: Context, list: List<AppIssue>) {
        val arr = JSONArray()
        list.forEach { i ->
            arr.put(JSONObject().apply {
                put("ts", i.ts)
                put("scope", i.scope)
                put("title", i.title)
                put("cause", i.cause)
                put("action", i.action)
                put("technical", i.technical)
            })
        }
        // The whole file is rewritten on every call.
        issueFile(ctx).writeText(arr.toString())
    }

    /** Intenta extraer un mensaje legible del cuerpo de error del backend (JSON o XML). */
    private fun tryParseErrorBody(body: String?): Pair<String, String>? {
        if (body.isNullOrBlank()) return null
        // Formato XML típico: <error>...</error>
        Regex("<error>(.*?)</error>", RegexOption.IGNORE_CASE).find(body)?.let {
            val inner = it.groupValues.getOrNull(1)?.trim()
            if (!inner.isNullOrBlank()) return inner to "Reporta este error a soporte"
        }
        // JSON típico: {"message": "..."} o {"error": "..."}
        return try {
            val j = JSONObject(body)
            // optString gives "" for a missing key, so an absent or blank "message" falls back to
            // "error".
            val msg = j.optString("message").ifBlank { j.optString("error") }
            msg.takeIf { it.isNotBlank() }?.let { it to "Reporta este error a soporte" }
        } catch (t: Throwable) { null }
    }
}
