/*
 * Runs the screen for the call in progress. It takes the current call from LinphoneManager's core,
 * shows the classified destination and reports it to the MoR blacklist service. It then starts a
 * duration clock and builds a DTMF keypad at runtime. The mute, speaker, hold and hang-up buttons
 * forward to the manager, and a CallStateListener closes the screen when the call ends and keeps
 * the hold toggle in step with pause and resume states. The listener and the shared Handler are
 * released in onDestroy.
 */
package com.wellezo.softphone.ui.incall

import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.wellezo.softphone.AuthRepository
import com.wellezo.softphone.LinphoneManager
import com.wellezo.softphone.R
import com.wellezo.softphone.data.MorBlacklistApi
import com.wellezo.softphone.databinding.ActivityInCallBinding
import com.wellezo.softphone.util.PhoneFormat
import org.linphone.core.Call

/**
 * Active-call screen. All call controls proxy to the shared
 * [LinphoneManager] singleton.
 */
class InCallActivity : AppCompatActivity() {

    private lateinit var binding: ActivityInCallBinding
    private val manager by lazy { LinphoneManager.getInstance(this) }

    /**
     * Callbacks are wrapped in runOnUiThread so that finish() and the binding changes always run
     * on the main thread; End, Released and Error all close the screen, and only Paused, Pausing
     * and Resuming touch the hold toggle.
     */
    private val callListener = object : LinphoneManager.CallStateListener {
        override fun onCallStateChanged(call: Call, state: Call.State, message: String) {
            runOnUiThread {
                when (state) {
                    Call.State.End, Call.State.Released, Call.State.Error -> finish()
                    Call.State.Paused, Call.State.Pausing -> binding.btnHold.isChecked = true
                    Call.State.Resuming -> binding.btnHold.isChecked = false
                    else -> {}
                }
            }
        }
    }

    private val handler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityInCallBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Prefers the core's current call and falls back to the first call in its list; with no
        // core or no call the screen closes before any button, timer or listener is set up.
        val call = manager.core?.currentCall ?: manager.core?.calls?.firstOrNull()
        if (call == null) {
            finish()
            return
        }

        // Caller identity + MoR destination classification.
        val toAddr = runCatching { call.toAddress }.getOrNull()
        // The number comes from the first usable source: the to-address username if it is not
        // blank, then the remote username, then the whole remote URI.
        val rawNumber = toAddr?.username?.takeIf { it.isNotBlank() }
            ?: call.remoteAddress.username
            ?: call.remoteAddress.asStringUriOnly()
        val dest = PhoneFormat.classify(rawNumber)
        // If classification yields a blank number, the raw value is shown and reported instead.
        binding.txtCaller.text = dest.number.ifBlank { rawNumber }
        binding.txtCountry.text = "${dest.flag} ${dest.country}"

        // Add this destination to the MoR blacklist.
        addDestinationToBlacklist(dest.number.ifBlank { rawNumber })

        // Live call duration HH:MM:SS.
        startDurationTimer()

        // Dial keypad for sending DTMF.
        buildDialpad(call)

        binding.btnMute.addOnCheckedChangeListener { _, isChecked ->
            manager.setMicMuted(isChecked)
            binding.btnMute.setIconResource(
                if (isChecked) R.drawable.ic_mic_off else R.drawable.ic_mic
            )
            binding.txtMuteLabel.setText(
                if (isChecked) R.string.in_call_muted else R.string.in_call_mute
            )
        }
        binding.btnSpeaker.addOnCheckedChangeListener { _, isChecked ->
            manager.setSpeakerOn(isChecked)
        }
        binding.btnHold.addOnCheckedChangeListener { _, isChecked ->
            if (isChecked) manager.pauseCall(call) else manager.resumeCall(call)
        }
        binding.btnHangup.setOnClickListener { manager.hangup() }

        // Registered only after a call has been found, so the early return above never leaves a
        // listener behind.
        manager.addCallStateListener(callListener)
    }

    override fun onDestroy() {
        manager.removeCallStateListener(callListener)
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    /** Adds the destination to the server-side MoR blacklist on a
     *  background thread, using the stored credentials. */
    private fun addDestinationToBlacklist(number: String?) {
        // A null or blank number, or no stored credentials, skips the report without any message.
        val n = number?.takeIf { it.isNotBlank() } ?: return
        val creds = AuthRepository(this).load() ?: return
        // The request runs on a plain background thread and its result is never read, so failures
        // do not reach the screen.
        Thread { MorBlacklistApi.addNumber(creds.domain, n, creds.poolId) }.start()
    }

    private fun startDurationTimer() {
        val tv = binding.txtDuration
        // The clock counts from when this screen was created, not from when the call began, and
        // starts again at zero if the activity is recreated.
        val base = SystemClock.elapsedRealtime()
        val tick = object : Runnable {
            override fun run() {
                // Whole seconds are split into hours, minutes and seconds; for example, 3725 s
                // gives h=1, m=125/60=2, s=5, which shows as "01:02:05".
                val elapsed = (SystemClock.elapsedRealtime() - base) / 1000
                val h = elapsed / 3600
                val m = (elapsed % 3600) / 60
                val s = elapsed % 60
                tv.text = String.format("%02d:%02d:%02d", h, m, s)
                // Reschedules itself every second on the main looper until onDestroy.
                handler.postDelayed(this, 1000)
            }
        }
        handler.post(tick)
    }

    /** Build a 3x4 dial pad that fills the given container. Key sizes
     *  scale to the available width/height. */
    private fun buildDialpad(call: Call) {
        val keys = listOf(
            listOf(KeyDef("1", ""), KeyDef("2", "ABC"), KeyDef("3", "DEF")),
            listOf(KeyDef("4", "GHI"), KeyDef("5", "JKL"), KeyDef("6", "MNO")),
            listOf(KeyDef("7", "PQRS"), KeyDef("8", "TUV"), KeyDef("9", "WXYZ")),
            listOf(KeyDef("*", ""), KeyDef("0", "+"), KeyDef("#", ""))
        )
        // Measure on the next frame so the layout has real width/height.
        val container = binding.dialpad
        // Posting runs the build after layout, when the container's width and height are real, and
        // removeAllViews clears any keys from an earlier build.
        container.post {
            container.removeAllViews()
            val spacingPx = (6 * resources.displayMetrics.density).toInt()
            val availW = container.width / 3
            val availH = container.height / 4
            // Each key is the smaller cell side minus both margins, kept between 38 and 78 dp. At
            // density 2 in a 600×800 px pad, both cells are 200 px, 200−24=176 px, and the result
            // is capped at 156 px.
            val keySize = (minOf(availW, availH) - spacingPx * 2)
                .coerceIn((38 * resources.displayMetrics.density).toInt(),
                          (78 * resources.displayMetrics.density).toInt())
            for (row in keys) {
                val rowLayout = LinearLayout(this).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER
                    layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    )
                }
                for (k in row) {
                    // Each digit label is a single character, so its first char is the DTMF tone
                    // that is sent.
                    val btn = makeKey(k, keySize) { sendDtmf(call, k.digit[0]) }
                    // These LinearLayout params replace the FrameLayout params that makeKey set,
                    // because the key sits inside a horizontal row.
                    btn.layoutParams = LinearLayout.LayoutParams(keySize, keySize).apply {
                        setMargins(spacingPx, spacingPx, spacingPx, spacingPx)
                    }
                    rowLayout.addView(btn)
                }
                container.addView(rowLayout)
            }
        }
    }

    private fun makeKey(kd: KeyDef, sizePx: Int, onTap: () -> Unit): View {
        // Digit font scales with key size.
        val digitSp = (sizePx / resources.displayMetrics.density * 0.40f).coerceIn(18f, 28f)
        // Clickable vertical container holding the digit and, if present,
        // the letters below it; one tap handler covers the whole key.
        val key = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            background = ContextCompat.getDrawable(this@InCallActivity, R.drawable.bg_dialpad_key)
            isClickable = true
            isFocusable = true
            layoutParams = FrameLayout.LayoutParams(sizePx, sizePx).apply {
                gravity = Gravity.CENTER
            }
        }
        val dig = TextView(this).apply {
            text = kd.digit
            setTextColor(getColor(R.color.text_primary))
            textSize = digitSp
            includeFontPadding = false
            typeface = Typeface.create("sans-serif", Typeface.NORMAL)
            gravity = Gravity.CENTER
        }
        key.addView(dig)
        // Keys with an empty sub, such as 1, * and #, show only the digit.
        if (kd.sub.isNotEmpty()) {
            val sub = TextView(this).apply {
                text = kd.sub
                setTextColor(getColor(R.color.text_muted))
                textSize = 8f
                includeFontPadding = false
                letterSpacing = 0.12f
                gravity = Gravity.CENTER
            }
            key.addView(sub)
        }
        key.setOnClickListener { onTap() }
        return key
    }

    /** Send DTMF via the core. */
    private fun sendDtmf(call: Call, digit: Char) {
        manager.sendDtmf(call, digit)
    }

    private data class KeyDef(val digit: String, val sub: String)
}
