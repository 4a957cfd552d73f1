/*
 * Foreground service that owns the Linphone core's lifetime. onCreate shows the ongoing
 * notification, creates the core through the shared LinphoneManager, subscribes to call state
 * changes and signs in with the stored credentials. onDestroy undoes the subscription and stops
 * the core. Call states arrive through onCallStateChanged, which opens the ringing screen on every
 * incoming call and the in-call screen once per connected call.
 */
package com.wellezo.softphone

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import com.wellezo.softphone.ui.incall.InCallActivity
import com.wellezo.softphone.ui.incall.IncomingCallActivity
import org.linphone.core.Call

/**
 * Servicio en primer plano que mantiene vivo el Core: lo crea, registra las credenciales
 * guardadas y abre las pantallas de llamada (entrante al sonar, en curso al conectar).
 */
class LinphoneService : Service(), LinphoneManager.CallStateListener {

    /**
     * The shared LinphoneManager, resolved on first use, which is the ensureCore call in onCreate.
     */
    private val manager by lazy { LinphoneManager.getInstance(this) }
    // The call InCallActivity was last opened for, so a call opens it once.
    private var inCallShownFor: Call? = null

    override fun onCreate() {
        super.onCreate()
        // Runs first because a service launched with startForegroundService must call
        // startForeground promptly, or the system stops the app.
        startForeground(NOTIFICATION_ID, buildNotification())
        manager.ensureCore()
        manager.addCallStateListener(this)
        // Without stored credentials the core still runs but has no account, so nothing registers
        // or rings.
        AuthRepository(this).load()?.let { manager.loginAndRegister(it) }
            ?: Log.w(TAG, "Sin credenciales — el core queda sin cuenta")
    }

    /**
     * START_STICKY asks the system to recreate the service after it is killed, which brings the
     * core back through onCreate.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCallStateChanged(call: Call, state: Call.State, message: String) {
        when (state) {
            // Fires for each ringing call; IncomingCallActivity itself looks up which call is
            // ringing.
            Call.State.IncomingReceived -> open(IncomingCallActivity::class.java)
            // Identity check: a repeated Connected for the same call object does not open a second
            // InCallActivity.
            Call.State.Connected -> if (inCallShownFor !== call) {
                inCallShownFor = call
                open(InCallActivity::class.java)
            }
            else -> {}
        }
    }

    override fun onDestroy() {
        // Unsubscribes before stopping, so no callback reaches a service that is being torn down.
        manager.removeCallStateListener(this)
        manager.stop()
        super.onDestroy()
    }

    private fun open(screen: Class<*>) {
        // NEW_TASK is required because a Service context has no task to start an activity into.
        startActivity(Intent(this, screen).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    private fun buildNotification(): android.app.Notification {
        // Channels exist only from Android O on, and creating one with an existing id is harmless.
        // LOW importance keeps the notification silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager::class.java).createNotificationChannel(
                NotificationChannel(CHANNEL_ID, getString(R.string.service_channel), NotificationManager.IMPORTANCE_LOW)
            )
        }
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(getString(R.string.service_running))
            .setOngoing(true)
            .build()
    }

    companion object {
        private const val TAG = "LinphoneService"
        private const val CHANNEL_ID = "softphone_service"
        /**
         * startForeground needs a non-zero id.
         */
        private const val NOTIFICATION_ID = 1
    }
}
