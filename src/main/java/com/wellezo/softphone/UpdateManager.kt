/*
 * Flow runs checkAndUpdate, fetchVersion, a version comparison, download and finally
 * launchInstall. Only the install step goes back to the UI thread. A failed version fetch ends
 * quietly with just a log line. Download and unexpected failures are also written to ErrorCenter
 * under the "update" category with a cause and action. No state is kept between calls; each check
 * fetches and downloads again.
 */
package com.wellezo.softphone

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log
import androidx.core.content.FileProvider
import androidx.core.content.pm.PackageInfoCompat
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Auto-actualización in-app del APK. Consulta el version.json del servidor; si hay
 * versión nueva descarga el APK con HttpURLConnection y dispara el instalador del
 * sistema vía FileProvider. Todo corre en un hilo y sólo toca UI al instalar.
 */
object UpdateManager {
    private const val TAG = "UpdateManager"

    /**
     * Only versionCode is required; a missing versionName becomes empty, and a missing url falls
     * back to the default APK address.
     */
    private data class Remote(val versionCode: Int, val versionName: String, val url: String)

    fun checkAndUpdate(activity: Activity, domain: String) {
        Thread {
            try {
                // Null means the version file could not be read or parsed, and the thread ends
                // without recording an error.
                val remote = fetchVersion(domain) ?: return@Thread
                // Código de versión instalado.
                val installed = PackageInfoCompat.getLongVersionCode(
                    activity.packageManager.getPackageInfo(activity.packageName, 0))
                Log.i(TAG, "instalado=$installed remoto=${remote.versionCode}")
                // Only a strictly higher remote code continues: remote 12 against installed 12
                // stops here, 13 proceeds.
                if (remote.versionCode <= installed) return@Thread

                Log.w(TAG, "Hay versión nueva (${remote.versionName}) — descargando…")
                val apk = download(activity, remote.url) ?: return@Thread
                // The install intent is started from the UI thread, after the APK has been fully
                // written.
                activity.runOnUiThread { launchInstall(activity, apk) }
            } catch (t: Throwable) {
                Log.e(TAG, "checkAndUpdate falló: $t")
                // Code 0 is passed because no HTTP status exists for a thrown exception.
                val (cause, action) = ErrorCenter.explainHttp(0, null)
                ErrorCenter.record(activity, "update", "No se pudo verificar actualización",
                    cause, action, "${t.javaClass.simpleName}: ${t.message}")
            }
        }.start()
    }

    private fun fetchVersion(domain: String): Remote? {
        return try {
            val conn = URL("https://updates.example/download/version.json").openConnection() as HttpURLConnection
            conn.connectTimeout = 6000; conn.readTimeout = 6000
            conn.setRequestProperty("User-Agent", "iWanna/1.0")
            // An error status makes inputStream throw, which the catch turns into null.
            val body = conn.inputStream.bufferedReader().use { it.readText() }
            conn.disconnect()
            val j = JSONObject(body)
            // getInt throws when versionCode is missing or not a number, so such a file also
            // yields null.
            Remote(j.getInt("versionCode"), j.optString("versionName", ""),
                j.optString("url", "https://updates.example/download/app.apk"))
        } catch (t: Throwable) {
            Log.w(TAG, "fetchVersion falló (sin update o sin red): ${t.message}")
            null
        }
    }

    private fun download(activity: Activity, url: String): File? {
        return try {
            val conn = URL(url).openConnection() as HttpURLConnection
            conn.connectTimeout = 10000; conn.readTimeout = 30000
            conn.setRequestProperty("User-Agent", "iWanna/1.0")
            val code = conn.responseCode
            // A 404, for example, is recorded through explainHttp(404) and nothing is written to
            // disk.
            if (code !in 200..299) {
                conn.disconnect()
                val (cause, action) = ErrorCenter.explainHttp(code, null)
                ErrorCenter.record(activity, "update", "No se pudo descargar la actualización",
                    cause, action, "HTTP $code al descargar APK")
                return null
            }
            // The fixed name means each download overwrites the previous APK in the cache.
            val out = File(activity.cacheDir, "iWanna-update.apk")
            // Both streams are closed by use, even if the copy fails partway.
            conn.inputStream.use { input -> FileOutputStream(out).use { output -> input.copyTo(output, 65536) } }
            conn.disconnect()
            Log.i(TAG, "APK descargado: ${out.length()} bytes")
            out
        } catch (t: Throwable) {
            Log.e(TAG, "download falló: $t")
            val (cause, action) = ErrorCenter.explainHttp(0, null)
            ErrorCenter.record(activity, "update", "No se pudo descargar la actualización",
                cause, action, "${t.javaClass.simpleName}: ${t.message}")
            null
        }
    }

    private fun launchInstall(activity: Activity, apk: File) {
        // Android 8+: pedir permiso de "instalar apps desconocidas" para esta app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            !activity.packageManager.canRequestPackageInstalls()) {
            try {
                activity.startActivity(
                    Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${activity.packageName}"))
                )
            } catch (_: Throwable) {}
            return
        }
        // The authority has to match a FileProvider registered as packageName plus
        // ".fileprovider", otherwise getUriForFile throws.
        val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.fileprovider", apk)
        val intent = Intent(Intent.ACTION_VIEW)
        intent.setDataAndType(uri, "application/vnd.android.package-archive")
        // The read grant lets the system installer open the content URI, and NEW_TASK starts it in
        // its own task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        activity.startActivity(intent)
    }
}
