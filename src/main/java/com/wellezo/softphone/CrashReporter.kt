/*
 * Turns uncaught exceptions into plain-text reports, keeps them as files and posts them to a
 * server derived from the saved credentials. install wraps whatever default handler existed
 * before, so the crash still reaches it after the report is handled. flushPending walks the same
 * folder later and uses the same upload path. A file is deleted only after upload returns true, so
 * the folder always holds the reports not yet accepted. The operator line and the upload host both
 * come from a fresh AuthRepository read each time.
 */
package com.wellezo.softphone

import android.content.Context
import android.os.Build
import android.util.Log
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.net.HttpURLConnection
import java.net.URL

/**
 * Captura crashes (excepciones sin atrapar) y los reporta sin intervención
 * del operador.
 *
 * FLUJO:
 *  1. Uncaught exception → se arma un reporte con stacktrace + versión de
 *     la app + fabricante, marca, modelo y dispositivo + versión de Android
 *     + ABIs + hilo + operador.
 *  2. Se escribe como .txt en filesDir/crashes/ (siempre, por si no hay red).
 *  3. Se intenta subir con POST al endpoint crash.php del servidor.
 *  4. Si responde 2xx, se borra el archivo local. Si falla, queda para
 *     un próximo flushPending().
 */
object CrashReporter {
    private const val TAG = "iWanna-CRASH"
    private const val DIR = "crashes"

    /**
     * Instala el handler global; al terminar delega en el handler previo.
     */
    fun install(ctx: Context) {
        val app = ctx.applicationContext
        // Captured before replacing it so that the last step of the new handler can still pass the
        // crash on, otherwise any earlier handler would never run.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, ex ->
            try {
                val report = buildReport(app, thread, ex)
                Log.e(TAG, report)
                val file = writeLocal(app, report)
                // Intento de envío best-effort. El proceso está a punto de
                // morir, así que no esperamos más de unos segundos.
                if (file != null) {
                    // Network work goes on its own thread, and join caps the wait at four seconds.
                    // If the upload is still running after that, the handler moves on and the file
                    // stays for flushPending.
                    val t = Thread { if (upload(app, file.readTextSafe())) file.delete() }
                    t.start()
                    t.join(4_000)
                }
            } catch (t: Throwable) {
                Log.e(TAG, "fallo guardando/enviando crash", t)
            }
            // Reached even when saving or sending failed, because the catch above swallows every
            // Throwable.
            previous?.uncaughtException(thread, ex)
        }
    }

    /**
     * Reintenta subir en segundo plano todos los archivos pendientes en
     * filesDir/crashes/.
     */
    fun flushPending(ctx: Context) {
        val app = ctx.applicationContext
        Thread {
            try {
                val dir = File(app.filesDir, DIR)
                // listFiles returns null when the folder does not exist yet, so nothing happens
                // before the first report is written. Empty or unreadable files are skipped and
                // left on disk.
                dir.listFiles()?.forEach { f ->
                    val text = runCatching { f.readText() }.getOrDefault("")
                    if (text.isNotEmpty() && upload(app, text)) f.delete()
                }
            } catch (t: Throwable) {
                Log.w(TAG, "flushPending falló: $t")
            }
        }.start()
    }

    private fun File.readTextSafe(): String =
        try { readText() } catch (_: Throwable) { "" }

    private fun buildReport(ctx: Context, thread: Thread, ex: Throwable): String {
        val sw = StringWriter()
        ex.printStackTrace(PrintWriter(sw))
        val sb = StringBuilder()
        val pkg = try {
            val info = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
            // longVersionCode exists only from API 28. Older releases widen the int versionCode,
            // giving a string such as "1.2 (12)".
            val code = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                info.longVersionCode else @Suppress("DEPRECATION") info.versionCode.toLong()
            "${info.versionName} (${code})"
        } catch (_: Throwable) { "?" }
        // Operador cifrado — leer puede fallar si el keystore aún no está
        // inicializado (crash muy temprano). Tolerante a eso.
        val operator = try {
            AuthRepository(ctx).load()?.let {
                "${it.username} / provider=${it.providerId.ifEmpty { "?" }} @ ${it.domain}"
            } ?: "(sin credenciales)"
        } catch (e: Throwable) { "(no se pudo leer: ${e.javaClass.simpleName})" }

        sb.appendLine("app_version:    $pkg")
        sb.appendLine("package:        ${ctx.packageName}")
        sb.appendLine("manufacturer:   ${Build.MANUFACTURER}")
        sb.appendLine("brand:          ${Build.BRAND}")
        sb.appendLine("model:          ${Build.MODEL}")
        sb.appendLine("device:         ${Build.DEVICE}")
        sb.appendLine("android:        ${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT})")
        sb.appendLine("supported_abis: ${Build.SUPPORTED_ABIS.joinToString(",")}")
        sb.appendLine("thread:         ${thread.name}")
        sb.appendLine("operator:       $operator")
        sb.appendLine("----- stacktrace -----")
        sb.append(sw.toString())
        return sb.toString()
    }

    private fun writeLocal(ctx: Context, report: String): File? {
        return try {
            val dir = File(ctx.filesDir, DIR).apply { mkdirs() }
            // Adding nanoTime to the millisecond timestamp keeps names distinct when two reports
            // land in the same millisecond.
            val f = File(dir, "crash_${System.currentTimeMillis()}_${System.nanoTime()}.txt")
            f.writeText(report)
            f
        } catch (t: Throwable) {
            Log.e(TAG, "no se pudo escribir el crash local", t)
            null
        }
    }

    /**
     * Every character other than letters, digits, dot, underscore and hyphen becomes an
     * underscore, and the result is cut to 48 characters. For example, "Google-Pixel 7-arm64-v8a"
     * becomes "Google-Pixel_7-arm64-v8a".
     */
    private fun deviceHeader(): String =
        "${Build.MANUFACTURER}-${Build.MODEL}-${Build.SUPPORTED_ABIS.firstOrNull() ?: "?"}"
            .replace(Regex("[^A-Za-z0-9._-]"), "_").take(48)

    /**
     * A missing or blank saved domain, or any failure opening the encrypted store, selects the
     * fixed fallback address instead.
     */
    private fun uploadDomain(ctx: Context): String {
        return try {
            AuthRepository(ctx).load()?.domain?.takeIf { it.isNotBlank() }
                ?: "203.0.113.10"
        } catch (_: Throwable) { "203.0.113.10" }
    }

    private fun upload(ctx: Context, body: String): Boolean {
        // readTextSafe yields "" on a read error, so such a file gets false here and is not
        // deleted.
        if (body.isBlank()) return false
        val urlStr = "https://${uploadDomain(ctx)}/billing/crash.php"
        var conn: HttpURLConnection? = null
        return try {
            conn = (URL(urlStr).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = 5_000
                readTimeout = 5_000
                doOutput = true
                setRequestProperty("Content-Type", "text/plain; charset=utf-8")
                setRequestProperty("X-Device", deviceHeader())
                setRequestProperty("User-Agent", "iWanna/1.0")
            }
            conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            // Reading responseCode waits for the reply, bounded by the 5 s readTimeout. Redirects
            // and error statuses count as failure, so the caller keeps the file.
            conn.responseCode in 200..299
        } catch (t: Throwable) {
            Log.w(TAG, "upload falló: ${t.message}")
            false
        } finally {
            // Runs on every path, including after an exception, so the connection is released.
            try { conn?.disconnect() } catch (_: Throwable) {}
        }
    }
}
