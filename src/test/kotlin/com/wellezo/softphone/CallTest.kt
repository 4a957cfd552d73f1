/*
 * Call-flow tests against a registered core and StubServers. They cover an incoming ring, answer
 * and in-call controls, decline, outgoing dialing with the destination blacklisted, the NAT
 * address after registration, codec priority and audio routing. Most steps call idle or waitUntil,
 * because state changes reach the screens through the main looper or background threads.
 */
package com.wellezo.softphone

import android.os.Looper
import android.view.ViewGroup
import android.widget.TextView
import com.google.android.material.button.MaterialButton
import com.wellezo.softphone.data.SettingsRepository
import com.wellezo.softphone.ui.incall.InCallActivity
import com.wellezo.softphone.ui.incall.IncomingCallActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.linphone.core.AudioDevice
import org.linphone.core.Call
import org.linphone.core.Reason
import org.linphone.core.RegistrationState
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

class CallTest : AppTest() {

    private fun registered(): LinphoneService {
        val service = restartSignedIn()
        // Registration is asynchronous, so the test waits for the account to reach Ok.
        waitUntil { core.defaultAccount?.state == RegistrationState.Ok }
        return service
    }

    private fun ring(): IncomingCallActivity {
        // A call from the Mexican number to the Colombian one. idle lets LinphoneService's
        // listener start IncomingCallActivity.
        core.receiveCall("sip:525512345678@127.0.0.1", "sip:573001234567@127.0.0.1")
        idle()
        return launched(IncomingCallActivity::class.java)
    }

    @Test
    fun incomingCallAnsweredIsControlledFromTheCallScreen() {
        registered()
        val incoming = ring()
        // "Códec: G729" is the incoming_codec string filled with the stored preferred codec.
        assertEquals(listOf("525512345678", "🇲🇽", "México", "Códec: G729"),
            listOf(R.id.txt_caller, R.id.txt_flag, R.id.txt_country, R.id.txt_codec_pending).map { incoming.text(it) })

        incoming.click(R.id.btn_answer)
        idle()
        // Answering reaches Connected, which makes the screen's listener finish it.
        assertTrue(incoming.isFinishing)
        // The in-call screen is built from the intent LinphoneService started on Connected.
        val controller = Robolectric.buildActivity(InCallActivity::class.java, startedActivities().last { it.component?.className == InCallActivity::class.java.name }).setup()
        val screen = controller.get()
        val call = core.currentCall!!
        assertEquals(Call.State.StreamsRunning, call.state)
        // The in-call screen shows the called number, +573001234567, as Colombia, not the caller.
        assertEquals(listOf("+573001234567", "🇨🇴 Colombia"), listOf(R.id.txt_caller, R.id.txt_country).map { screen.text(it) })
        // Waits until that number appears in the server's blacklist under key "3".
        waitUntil { servers.mor.blacklists["3"] == setOf("+573001234567") }
        // Setting checked fires the button's listener just as a tap would.
        screen.findViewById<MaterialButton>(R.id.btn_mute).isChecked = true
        assertFalse(core.isMicEnabled)
        assertEquals("Silenciado", screen.text(R.id.txt_mute_label))
        screen.findViewById<MaterialButton>(R.id.btn_speaker).isChecked = true
        assertEquals(AudioDevice.Type.Speaker, call.outputAudioDevice.type)
        // Hold pauses the call and unchecking resumes it; each change needs idle to take effect.
        screen.findViewById<MaterialButton>(R.id.btn_hold).isChecked = true
        idle()
        assertEquals(Call.State.Paused, call.state)
        screen.findViewById<MaterialButton>(R.id.btn_hold).isChecked = false
        idle()
        assertEquals(Call.State.StreamsRunning, call.state)

        val pad = screen.findViewById<ViewGroup>(R.id.dialpad)
        // The dialpad is rows of keys, each key a ViewGroup whose first child is its label.
        val keys = (0 until pad.childCount).flatMap { r -> (pad.getChildAt(r) as ViewGroup).let { row -> (0 until row.childCount).map { row.getChildAt(it) } } }
        assertEquals(12, keys.size)
        keys.first { ((it as ViewGroup).getChildAt(0) as TextView).text == "5" }.performClick()
        keys.first { ((it as ViewGroup).getChildAt(0) as TextView).text == "#" }.performClick()
        // Digits are sent as DTMF in tap order.
        assertEquals("5#", call.dtmfSent)

        screen.click(R.id.btn_hangup)
        idle()
        assertTrue(screen.isFinishing)
        assertEquals(0, core.calls.size)
        // After the screen is destroyed, the duration text must stay frozen over 3 seconds of
        // looper time, which shows its timer stopped.
        controller.pause().stop().destroy()
        val shown = screen.text(R.id.txt_duration)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals(shown, screen.text(R.id.txt_duration))
    }

    @Test
    fun declineEndsTheCall() {
        registered()
        val incoming = ring()
        val call = core.currentCall!!
        incoming.click(R.id.btn_decline)
        idle()
        assertTrue(incoming.isFinishing)
        // Decline ends the call with reason Declined, and no in-call screen may follow.
        assertEquals(Reason.Declined, call.reason)
        assertEquals(Call.State.Released, call.state)
        assertTrue(startedActivities().none { it.component?.className == InCallActivity::class.java.name })
    }

    @Test
    fun outgoingCallGoesToTheAccountDomainAndItsDestinationIsBlacklisted() {
        registered()
        // call returns true when the call is placed; the bare number is addressed to the account's
        // domain.
        assertTrue(LinphoneManager.getInstance(app).call("573001234567"))
        idle()
        assertEquals("sip:573001234567@127.0.0.1", core.currentCall!!.toAddress.asStringUriOnly())
        val screen = launched(InCallActivity::class.java)
        assertEquals("+573001234567", screen.text(R.id.txt_caller))
        assertEquals("🇨🇴 Colombia", screen.text(R.id.txt_country))
        // Outgoing destinations are blacklisted as well.
        waitUntil { servers.mor.blacklists["3"]?.contains("+573001234567") == true }
    }

    @Test
    fun publicIpIsAppliedAfterRegistrationAlsoOnANewCore() {
        val service = registered()
        waitUntil { core.natAddress == "127.0.0.1" }
        // The NAT address is also written to the rtp section as the SDP address.
        assertEquals("127.0.0.1", core.config.getString("rtp", "ipv4_sdp_address", null))

        // Destroying the service stops the core, so the second registration must apply the address
        // again on the new core.
        service.onDestroy()
        assertEquals(null, LinphoneManager.getInstance(app).core)
        registered()
        waitUntil { core.natAddress == "127.0.0.1" }
    }

    @Test
    fun codecPriorityComesFromSettings() {
        SettingsRepository(app).preferredCodec = "opus"
        LinphoneManager.getInstance(app).ensureCore()
        // With opus preferred, four payload types stay enabled, even before any registration.
        assertEquals(4, core.audioPayloadTypes.count { it.isEnabled })
        SettingsRepository(app).preferredCodec = "PCMA"
        LinphoneManager.getInstance(app).applyCodecPreference()
        // With PCMA preferred, only PCMA, G729 and PCMU stay enabled after applyCodecPreference.
        assertEquals(setOf("PCMA", "G729", "PCMU"), core.audioPayloadTypes.filter { it.isEnabled }.map { it.mimeType }.toSet())
    }

    @Test
    fun audioRoutePrefersBluetoothUnlessSpeakerIsWanted() {
        registered()
        val manager = LinphoneManager.getInstance(app)
        // Speaker chosen before any call sets the core's output device.
        manager.setSpeakerOn(true)
        assertEquals(AudioDevice.Type.Speaker, core.outputAudioDevice.type)
        manager.call("1001")
        idle()
        val call = core.currentCall!!
        // A new call starts without speaker: Bluetooth for both ways.
        assertEquals(AudioDevice.Type.Bluetooth, call.outputAudioDevice.type)
        assertEquals(AudioDevice.Type.Bluetooth, call.inputAudioDevice.type)
        // Turning the speaker on during a call moves only the output; the input stays on
        // Bluetooth.
        manager.setSpeakerOn(true)
        assertEquals(AudioDevice.Type.Speaker, call.outputAudioDevice.type)
        assertEquals(AudioDevice.Type.Bluetooth, call.inputAudioDevice.type)
    }
}
