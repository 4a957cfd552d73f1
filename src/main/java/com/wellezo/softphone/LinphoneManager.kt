package com.wellezo.softphone

import android.content.Context
import android.util.Log
import com.wellezo.softphone.data.SettingsRepository
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicBoolean
import org.linphone.core.AVPFMode
import org.linphone.core.Account
import org.linphone.core.AudioDevice
import org.linphone.core.Call
import org.linphone.core.Core
import org.linphone.core.CoreListenerStub
import org.linphone.core.Factory
import org.linphone.core.LogLevel
import org.linphone.core.LoggingServiceListener
import org.linphone.core.Reason
import org.linphone.core.RegistrationState
import org.linphone.core.StreamType
import org.linphone.core.TransportType

/**
 * Singleton que envuelve el Core de Linphone: lifecycle, registro, llamadas y ruta de audio.
 * Codecs de audio: el preferido en Ajustes, luego G729, PCMU y PCMA; si ninguno está
 * disponible se habilitan todos.
 */
class LinphoneManager private constructor(private val appContext: Context) {

    companion object {
        private const val TAG = "LinphoneManager"

        @Volatile private var INSTANCE: LinphoneManager? = null

        /**
         * Double-checked locking: the volatile read skips the lock once set, and the second check
         * inside the lock stops two threads each creating an instance. Only the application
         * context is kept, so no Activity is held past its lifetime.
         */
        fun getInstance(context: Context): LinphoneManager =
            INSTANCE ?: synchronized(this) {
                INSTANCE ?: LinphoneManager(context.applicationContext).also { INSTANCE = it }
            }
    }

    @Volatile var core: Core? = null
        private set

    @Volatile private var currentAccount: Account? = null
    @Volatile var lastRegistrationState: RegistrationState? = null
        private set

    interface RegistrationCallback {
        fun onRegistrationStateChanged(state: RegistrationState, message: String)
    }

    interface CallStateListener {
        fun onCallStateChanged(call: Call, state: Call.State, message: String)
    }

    // Set once a public-IP lookup has been started; reset if every endpoint fails or the core stops.
    private val publicIpFetched = AtomicBoolean(false)
    private val callbacks = mutableSetOf<RegistrationCallback>()
    private val callListeners = mutableSetOf<CallStateListener>()
    // Speaker preference. Reset at the start of each new call and re-applied on
    // Connected/StreamsRunning and whenever the device list changes.
    @Volatile private var speakerWanted = false

    fun addRegistrationCallback(cb: RegistrationCallback) {
        synchronized(callbacks) { callbacks.add(cb) }
    }
    fun removeRegistrationCallback(cb: RegistrationCallback) {
        synchronized(callbacks) { callbacks.remove(cb) }
    }
    fun addCallStateListener(l: CallStateListener) {
        synchronized(callListeners) { callListeners.add(l) }
    }
    fun removeCallStateListener(l: CallStateListener) {
        synchronized(callListeners) { callListeners.remove(l) }
    }

    private val coreListener = object : CoreListenerStub() {
        override fun onAccountRegistrationStateChanged(
            core: Core,
            account: Account,
            state: RegistrationState,
            message: String
        ) {
            Log.i(TAG, "Registration state = $state, message = $message")
            lastRegistrationState = state
            // On successful registration, discover the public IP off the main thread.
            // The atomic flag prevents repeated fetches on re-registration.
            if (state == RegistrationState.Ok && publicIpFetched.compareAndSet(false, true)) {
                Thread { fetchAndApplyPublicIp(core) }.start()
            }
            if (state == RegistrationState.Failed) {
                // Takes the leading three-digit SIP status from the message, e.g. "403 Forbidden"
                // gives 403. A message without leading digits gives 0, which is still passed to
                // explainSip.
                val code = Regex("^\\d{3}").find(message.trim())?.value?.toIntOrNull() ?: 0
                val (cause, action) = ErrorCenter.explainSip(code, message)
                ErrorCenter.record(
                    appContext, "sip", "No se pudo registrar el teléfono",
                    cause, action, "state=$state msg=$message"
                )
            }
            // Callbacks run while holding the set's lock, so add/remove from other threads wait
            // until all callbacks return.
            synchronized(callbacks) {
                callbacks.forEach { it.onRegistrationStateChanged(state, message) }
            }
        }

        override fun onCallStateChanged(core: Core, call: Call, state: Call.State, message: String) {
            // Call audit log. Every getter is guarded so a failing one cannot break the listener.
            val remote = try { call.remoteAddress.asStringUriOnly() } catch (_: Throwable) { "?" }
            val dir = try { call.dir.name } catch (_: Throwable) { "?" }
            val reason = try { call.reason.name } catch (_: Throwable) { "?" }
            val codec = try { call.currentParams.usedAudioPayloadType?.mimeType } catch (_: Throwable) { null }
            val dur = try { call.duration } catch (_: Throwable) { -1 }
            Log.w(TAG, "[CALL-AUDIT] state=$state msg='$message' remote=$remote dir=$dir reason=$reason codec=$codec durSec=$dur")

            // When a call ends or fails, dump the ErrorInfo (protocol, code, phrase,
            // reason, warnings) and the audio stream stats.
            if (state == Call.State.End || state == Call.State.Released || state == Call.State.Error) {
                try {
                    val info = call.errorInfo
                    Log.w(TAG, "[CALL-AUDIT] END errInfo: protocol=${info.protocol} code=${info.protocolCode} " +
                        "phrase=${info.phrase} reason=${info.reason} warnings=${info.warnings}")
                } catch (t: Throwable) {
                    Log.e(TAG, "errInfo dump failed: $t")
                }
                try {
                    val stats = call.getStats(StreamType.Audio)
                    Log.w(TAG, "[CALL-AUDIT] audio stats: dl_bw=${stats?.downloadBandwidth} ul_bw=${stats?.uploadBandwidth} " +
                        "jitter=${stats?.senderInterarrivalJitter} rtt=${stats?.roundTripDelay} " +
                        "lateRate=${stats?.latePacketsCumulativeNumber} lossRate=${stats?.localLossRate}")
                } catch (t: Throwable) {
                    Log.e(TAG, "audio stats dump failed: $t")
                }
            }

            synchronized(callListeners) {
                callListeners.forEach {
                    // Each listener gets its own try, so one that throws does not stop the later
                    // ones or the routing below.
                    try { it.onCallStateChanged(call, state, message) }
                    catch (t: Throwable) { Log.e(TAG, "[CALL-AUDIT] listener ${it.javaClass.simpleName} THREW: $t", t) }
                }
            }
            // Drive audio routing from the call state.
            try {
                when (state) {
                    // The speaker choice from the previous call is cleared before this call's
                    // first routing.
                    Call.State.OutgoingInit, Call.State.IncomingReceived -> {
                        // Each new call starts without speaker until the user toggles it.
                        speakerWanted = false
                    }
                    Call.State.Connected, Call.State.StreamsRunning -> applyAudioRoute()
                    else -> {}
                }
            } catch (t: Throwable) {
                // Routing errors must not propagate out of the listener.
                Log.e(TAG, "[AUDIO-ROUTE] onCallStateChanged routing failed (no afecta la UI): $t")
            }
        }
        override fun onAudioDevicesListUpdated(core: Core) {
            // Re-apply the preferred route whenever the device list changes.
            Log.w(TAG, "[AUDIO-ROUTE] audio devices list updated → re-routing")
            // Fires when, for example, a Bluetooth device connects or disconnects mid-call, so the
            // route follows the new device list.
            applyAudioRoute()
        }
    }

    private val loggingListener = LoggingServiceListener { _, _, level, message ->
        when (level) {
            LogLevel.Error -> Log.e("LinphoneCore", message)
            LogLevel.Warning -> Log.w("LinphoneCore", message)
            LogLevel.Message -> Log.i("LinphoneCore", message)
            LogLevel.Debug -> Log.d("LinphoneCore", message)
            else -> Log.v("LinphoneCore", message)
        }
    }

    /**
     * Fetches this device's public IP from an HTTP endpoint and pushes it into the
     * Linphone Core via setNatAddress() and rtp.ipv4_sdp_address.
     *
     * Must run off the main thread (network IO). If every endpoint fails, the flag is
     * reset so the next successful registration retries.
     */
    private fun fetchAndApplyPublicIp(core: Core) {
        val endpoints = listOf(
            "https://api.ipify.org/",
            "https://icanhazip.com/",
            "https://ifconfig.me/ip"
        )
        for (url in endpoints) {
            var conn: HttpURLConnection? = null
            try {
                conn = URL(url).openConnection() as HttpURLConnection
                // 5 s to connect plus 5 s to read per endpoint. Three endpoints can take about 30
                // s before the flag is reset.
                conn.connectTimeout = 5000
                conn.readTimeout = 5000
                conn.requestMethod = "GET"
                conn.setRequestProperty("User-Agent", "iWanna-NatDiscover/1.0")
                val ip = BufferedReader(InputStreamReader(conn.inputStream, Charsets.UTF_8))
                    .use { it.readText().trim() }
                conn.disconnect()
                if (ip.matches(Regex("^\\d{1,3}(\\.\\d{1,3}){3}$"))) {
                    Log.w(TAG, "[NAT-FIX] Public IP discovered via $url: $ip")
                    core.setNatAddress(ip)
                    // rtp.ipv4_sdp_address hace que la línea c= del SDP use la IP pública.
                    try {
                        core.config.setString("rtp", "ipv4_sdp_address", ip)
                        Log.w(TAG, "[NAT-FIX] rtp.ipv4_sdp_address=$ip → c= per-media ahora usa pública")
                    } catch (t: Throwable) {
                        Log.e(TAG, "[NAT-FIX] Failed to set rtp.ipv4_sdp_address: $t")
                    }
                    // The first valid address wins, and the remaining endpoints are not contacted.
                    return
                }
                Log.w(TAG, "[NAT-FIX] $url returned non-IP: ${ip.take(40)}")
            } catch (t: Throwable) {
                conn?.disconnect()
                Log.w(TAG, "[NAT-FIX] $url failed: ${t.javaClass.simpleName}: ${t.message}")
            }
        }
        Log.e(TAG, "[NAT-FIX] ALL public IP endpoints failed — SDP will use local IP, audio won't work")
        // Reset the latch so the next registration state change retries.
        publicIpFetched.set(false)
    }

    /**
     * Crea el Core si no existe. Idempotente.
     */
    fun ensureCore() {
        // Returns at once while a core exists. stop() clears core, so the next call builds a fresh
        // one.
        if (core != null) return
        Log.i(TAG, "Creating Linphone Core")
        val factory = Factory.instance()

        // Habilita los logs del propio Core hacia logcat con el tag "LinphoneCore".
        factory.setDebugMode(true, "iWanna-audio-debug")
        factory.loggingService.setLogLevel(LogLevel.Debug)
        factory.loggingService.addListener(loggingListener)

        val c = factory.createCore(null, null, appContext)
        // With auto-iterate the core schedules its own iterate() loop, so no caller has to pump
        // it.
        c.isAutoIterateEnabled = true
        c.isKeepAliveEnabled = true
        c.setUserAgent("iWanna/1.0", "1.0.19-debug")

        // Disable Android's native audio backend.
        runCatching { c.config.setBool("sound", "android_native_audio_supported", false) }

        // IPv4 only.
        c.isIpv6Enabled = false

        runCatching { c.config.setBool("sip", "contact_use_via", true) }

        // Disable all NAT traversal methods (ICE, TURN, UPnP, STUN).
        c.natPolicy?.apply {
            isIceEnabled = false
            isTurnEnabled = false
            isUpnpEnabled = false
            isStunEnabled = false
            stunServer = ""
        }

        // RTP port range; falls back to a fixed audio port if the range can't be set.
        try {
            // 101 ports, 7078–7178. If the range call throws, a single fixed port is used instead.
            c.setAudioPortRange(7078, 7178)
        } catch (_: Throwable) {
            try { c.setAudioPort(7078) } catch (_: Throwable) { }
        }

        configureCodecPriority(c)
        c.addListener(coreListener)
        c.start()
        // Assigned only after start(), so any caller that sees a non-null core sees a started one.
        core = c

        Log.i(TAG, "Core started — stun=${c.stunServer}, natPolicy.ice=${c.natPolicy?.isIceEnabled} stun=${c.natPolicy?.isStunEnabled}")
    }

    private fun configureCodecPriority(c: Core) {
        val preferredFromSettings = runCatching {
            SettingsRepository(appContext).preferredCodec
        }.getOrDefault(SettingsRepository.DEFAULT_CODEC)
        // distinct() removes a repeat when the setting is already in the fallback list, e.g.
        // "PCMU" gives [PCMU, G729, PCMA].
        val preferred = (listOf(preferredFromSettings) + listOf("G729", "PCMU", "PCMA"))
            .distinct()
        val all = c.audioPayloadTypes.toList()
        // Disable everything first, then enable only what we want
        all.forEach { it.enable(false) }

        var enabledAny = false
        preferred.forEach { wantedMime ->
            val match = all.firstOrNull { it.mimeType.equals(wantedMime, ignoreCase = true) }
            if (match != null) {
                match.enable(true)
                enabledAny = true
                Log.i(TAG, "Codec habilitado: ${match.mimeType}/${match.clockRate}")
            }
        }
        // If no wanted codec exists in this build, everything is re-enabled so the core can still
        // negotiate some codec.
        if (!enabledAny) {
            // Fallback catastrófico: habilita todo
            Log.e(TAG, "Ninguno de los codecs preferidos está disponible — fallback default")
            all.forEach { it.enable(true) }
            return
        }

        // True when a G729 payload type exists in the core at all, whatever its place in the list.
        val g729Active = preferred.any { wanted ->
            val match = all.firstOrNull { it.mimeType.equals(wanted, ignoreCase = true) }
            match != null && wanted.equals("G729", ignoreCase = true)
        }
        if (!g729Active) {
            Log.w(TAG, "⚠️ G729 NO está disponible — el AAR fue compilado sin G.729 o el plugin libbcg729 no cargó")
        } else {
            Log.i(TAG, "✅ G729 disponible y prioritario")
        }
    }

    /**
     * Registra una cuenta SIP con las credenciales dadas.
     */
    fun loginAndRegister(creds: AuthRepository.Credentials) {
        // A missing core is created here, so after this block c is never null.
        val c = core ?: run {
            Log.e(TAG, "Core no inicializado — llamando ensureCore() primero")
            ensureCore()
            core!!
        }

        // Drop the previous account and all stored auth info before adding the new one.
        currentAccount?.let { c.removeAccount(it) }
        c.clearAccounts()
        c.clearAllAuthInfo()

        // Any unrecognised value maps to UDP. This value is only logged; the server URI below uses
        // creds.transport as given, lowercased.
        val transport = when (creds.transport.uppercase()) {
            "UDP" -> TransportType.Udp
            "TCP" -> TransportType.Tcp
            "TLS" -> TransportType.Tls
            else -> TransportType.Udp
        }

        val authInfo = Factory.instance().createAuthInfo(
            creds.username,
            null, // userid
            creds.password,
            null, // ha1
            null, // realm
            creds.domain
        )
        c.addAuthInfo(authInfo)

        val params = c.createAccountParams()
        // identity: "sip:extension@domain"
        val identity = Factory.instance().createAddress("sip:${creds.username}@${creds.domain}")
        params.identityAddress = identity
        // server address con transport y puerto explícitos
        val serverUri = "sip:${creds.domain}:${creds.port};transport=${creds.transport.lowercase()}"
        params.serverAddress = Factory.instance().createAddress(serverUri)
        params.isRegisterEnabled = true
        // Registration is refreshed within 300 s.
        params.expires = 300  // 5 min
        // Requests are routed through serverAddress as outbound proxy.
        params.isOutboundProxyEnabled = true

        // Keep SDP on RTP/AVP instead of RTP/AVPF.
        params.avpfMode = AVPFMode.Disabled

        // Inherit NAT policy from Core (which already disables ICE/STUN/TURN after Core creation).
        c.natPolicy?.let { params.natPolicy = it }

        val account = c.createAccount(params)
        c.addAccount(account)
        c.defaultAccount = account
        currentAccount = account

        Log.i(TAG, "Account registrado: identity=${params.identityAddress?.asString()} server=$serverUri transport=$transport")
    }

    /** Re-aplica la preferencia de codec (de Ajustes) al core activo. */
    fun applyCodecPreference() {
        core?.let { configureCodecPriority(it) }
    }

    /** Estado último reportado de registro. null si el core no arrancó o no hubo callback todavía. */
    fun currentRegistrationState(): RegistrationState? {
        // Before the first registration callback, this falls back to the default account's own
        // state. It is null with no core or no default account.
        return lastRegistrationState ?: core?.defaultAccount?.state
    }

    fun unregister() {
        val c = core ?: return
        currentAccount?.let { acc ->
            val p = acc.params.clone()
            p.isRegisterEnabled = false
            acc.params = p
        }
        c.refreshRegisters()
    }

    fun stop() {
        Log.i(TAG, "Stopping Linphone Core")
        core?.let { c ->
            c.removeListener(coreListener)
            c.stop()
        }
        // A core created later looks up the public IP again on its first registration.
        publicIpFetched.set(false)
        lastRegistrationState = null
        core = null
        currentAccount = null
    }

    /** Inicia una llamada saliente. */
    fun call(number: String): Boolean {
        val c = core ?: return false
        val acc = c.defaultAccount ?: return false
        val domain = acc.params.identityAddress?.domain ?: return false
        // The dialled number is put into the default account's domain, e.g. "1001" becomes
        // sip:1001@<identity domain>. Returns false when there is no core, account, domain or
        // parsable address.
        val target = c.interpretUrl("sip:$number@$domain", true) ?: return false
        c.inviteAddress(target)
        return true
    }

    /** Cuelga la llamada actual. */
    fun hangup() {
        val c = core ?: return
        c.currentCall?.terminate()
    }

    /** Acepta una llamada entrante. */
    fun acceptCall(call: Call) {
        try {
            call.accept()
        } catch (t: Throwable) {
            Log.e(TAG, "accept failed: $t")
        }
    }

    /** Rechaza una llamada entrante. */
    fun declineCall(call: Call) {
        try {
            call.decline(Reason.Declined)
        } catch (t: Throwable) {
            Log.e(TAG, "decline failed: $t")
        }
    }

    /** Pone una llamada activa en espera. */
    fun pauseCall(call: Call) {
        try { call.pause() } catch (t: Throwable) { Log.e(TAG, "pause failed: $t") }
    }

    /** Reanuda una llamada en espera. */
    fun resumeCall(call: Call) {
        try { call.resume() } catch (t: Throwable) { Log.e(TAG, "resume failed: $t") }
    }

    /** Envía un dígito DTMF. */
    fun sendDtmf(call: Call, digit: Char) {
        try {
            call.sendDtmf(digit)
            Log.d(TAG, "DTMF sent: $digit")
        } catch (t: Throwable) {
            Log.e(TAG, "DTMF failed: $t")
        }
    }

    /** Mute/Unmute del micrófono. */
    fun setMicMuted(muted: Boolean) {
        // Works on the core, so it affects every call. With no core it does nothing.
        core?.isMicEnabled = !muted
    }

    /**
     * Altavoz on/off. Guarda la preferencia y re-aplica la ruta de audio.
     */
    fun setSpeakerOn(on: Boolean) {
        speakerWanted = on
        applyAudioRoute()
    }

    /**
     * If the user wants speaker, pick the built-in speaker output; otherwise pick the
     * best available output in the order BT > BT A2DP > headset > headphones > earpiece.
     */
    private fun pickOutputDevice(): AudioDevice? {
        val c = core ?: return null
        val outs = c.audioDevices.filter { it.hasCapability(AudioDevice.Capabilities.CapabilityPlay) }
        if (outs.isEmpty()) return null
        if (speakerWanted) {
            // If no built-in speaker exists, the first playable device is used instead.
            return outs.firstOrNull { it.type == AudioDevice.Type.Speaker } ?: outs.firstOrNull()
        }
        val priority = listOf(
            AudioDevice.Type.Bluetooth,
            AudioDevice.Type.BluetoothA2DP,
            AudioDevice.Type.Headset,
            AudioDevice.Type.Headphones,
            AudioDevice.Type.Earpiece,
        )
        for (t in priority) {
            val hit = outs.firstOrNull { it.type == t }
            if (hit != null) return hit
        }
        return outs.firstOrNull()
    }

    private fun pickInputDevice(out: AudioDevice?): AudioDevice? {
        val c = core ?: return null
        val ins = c.audioDevices.filter { it.hasCapability(AudioDevice.Capabilities.CapabilityRecord) }
        if (ins.isEmpty()) return null
        // Only a Bluetooth or Headset output asks for a matching input. Every other output gets a
        // microphone, or failing that the first recording device.
        val desired = if (out?.type == AudioDevice.Type.Bluetooth) AudioDevice.Type.Bluetooth
                      else if (out?.type == AudioDevice.Type.Headset) AudioDevice.Type.Headset
                      else null
        if (desired != null) {
            ins.firstOrNull { it.type == desired }?.let { return it }
        }
        return ins.firstOrNull { it.type == AudioDevice.Type.Microphone } ?: ins.firstOrNull()
    }

    /** Re-applies the preferred audio route to the active call, or to the core if there is none. */
    fun applyAudioRoute() {
        try {
            val c = core ?: return
            // With no playable device, neither the call nor the core route is touched.
            val out = pickOutputDevice() ?: return
            // Prefers the current call, then any call (e.g. one on hold). With no call, the core
            // defaults are set for the next call.
            val call = c.currentCall ?: c.calls.firstOrNull()
            // Input is chosen only for Bluetooth output. In every other case the input device
            // already in use is left as it is.
            val inp = if (out.type == AudioDevice.Type.Bluetooth) pickInputDevice(out) else null
            if (call != null) {
                call.outputAudioDevice = out
                if (inp != null) call.inputAudioDevice = inp
            } else {
                c.outputAudioDevice = out
                if (inp != null) c.inputAudioDevice = inp
            }
            Log.w(TAG, "[AUDIO-ROUTE] speaker=$speakerWanted out=${out.type}/${out.deviceName} in=${inp?.type ?: "(mic por defecto)"}")
        } catch (t: Throwable) { Log.e(TAG, "[AUDIO-ROUTE] failed: $t") }
    }
}
