/*
 * Runs once when the process starts: it installs crash capture and sends pending reports, clears
 * the stored provider flag, then starts LinphoneService only when AuthRepository reports saved
 * credentials.
 */
package com.wellezo.softphone

import android.app.Application
import android.content.Intent
import android.os.Build
import android.util.Log
import com.wellezo.softphone.data.SettingsRepository

class SoftphoneApp : Application() {
    override fun onCreate() {
        super.onCreate()

        // Captura errores/caídas y envía los pendientes.
        CrashReporter.install(this)
        CrashReporter.flushPending(this)

        Log.i(TAG, "SoftphoneApp.onCreate()")
        val auth = AuthRepository(this)
        val settings = SettingsRepository(this)
        // El arranque siempre es Linphone: el service se inicia solo si hay credenciales,
        // y una posible bandera vieja de proveedor queda apagada.
        settings.providerActive = false

        // With no credentials, no service is started here and login is left to LoginActivity.
        if (auth.hasCredentials()) {
            Log.i(TAG, "Credenciales presentes → arrancando LinphoneService")
            val svc = Intent(this, LinphoneService::class.java)
            try {
                // From Android 8 on, a background start must use startForegroundService, and the
                // service then has to promote itself to the foreground within the system's time
                // limit.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    startForegroundService(svc) else startService(svc)
            } catch (t: Throwable) {
                Log.w(TAG, "No se pudo iniciar LinphoneService: $t")
            }
        } else {
            Log.i(TAG, "Sin credenciales — esperando LoginActivity")
        }
    }

    companion object {
        const val TAG = "SoftphoneApp"
    }
}
