/*
 * Ringing-call screen. onCreate picks the core's ringing call, shows its caller, country and
 * codec, and wires answer and decline. A call listener, registered last, closes the screen once
 * that call is answered or ends; the in-call screen is opened by LinphoneService, not here.
 */
package com.wellezo.softphone.ui.incall

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.wellezo.softphone.LinphoneManager
import com.wellezo.softphone.R
import com.wellezo.softphone.data.SettingsRepository
import com.wellezo.softphone.databinding.ActivityIncomingCallBinding
import com.wellezo.softphone.util.PhoneFormat
import org.linphone.core.Call

/**
 * Llamada entrante: quién llama, su país y el códec preferido. Contestar deja paso a
 * [InCallActivity] (la abre LinphoneService al conectar); rechazar cierra.
 */
class IncomingCallActivity : AppCompatActivity() {

    private lateinit var binding: ActivityIncomingCallBinding
    private val manager by lazy { LinphoneManager.getInstance(this) }
    /**
     * The call this screen shows; the listener ignores every other call.
     */
    private var call: Call? = null

    private val callListener = object : LinphoneManager.CallStateListener {
        override fun onCallStateChanged(call: Call, state: Call.State, message: String) {
            if (call !== this@IncomingCallActivity.call) return
            // State callbacks are moved to the UI thread before finish is called.
            runOnUiThread {
                when (state) {
                    // Connected and StreamsRunning mean the call was answered; End, Released and
                    // Error mean it is over.
                    Call.State.Connected, Call.State.StreamsRunning,
                    Call.State.End, Call.State.Released, Call.State.Error -> finish()
                    else -> {}
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityIncomingCallBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // If the call stopped ringing before the screen opened, there is nothing to show.
        val ringing = manager.core?.calls?.firstOrNull { it.state == Call.State.IncomingReceived }
        if (ringing == null) {
            finish()
            return
        }
        call = ringing

        val caller = ringing.remoteAddress.username?.takeIf { it.isNotBlank() }
            ?: ringing.remoteAddress.asStringUriOnly()
        val dest = PhoneFormat.classify(caller)
        binding.txtCaller.text = caller
        binding.txtFlag.text = dest.flag
        binding.txtCountry.text = dest.country
        binding.txtCodecPending.text = getString(R.string.incoming_codec, SettingsRepository(this).preferredCodec)

        // Does not finish here; the listener does that when the call reaches Connected.
        binding.btnAnswer.setOnClickListener { manager.acceptCall(ringing) }
        binding.btnDecline.setOnClickListener {
            manager.declineCall(ringing)
            finish()
        }
        // Registered after call is set, so the identity check always has a call to compare with.
        manager.addCallStateListener(callListener)
    }

    override fun onDestroy() {
        manager.removeCallStateListener(callListener)
        super.onDestroy()
    }
}
