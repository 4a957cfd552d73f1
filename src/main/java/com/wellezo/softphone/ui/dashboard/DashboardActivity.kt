/*
 * Drives the dashboard screen. On creation it reads the stored credentials, shows the identity,
 * starts the Linphone service, triggers an update check and a settings sync, fills placeholder
 * stat tiles and wires the provider switch and the settings button. onStart subscribes to
 * registration events and, once per activity instance, starts lifecycle-bound collectors for the
 * provider flag and the rate, plus a stats polling loop with backoff. Registration events and the
 * provider flag both feed refreshProviderSubstate through the shared lastRegState. A long press on
 * settings starts a logout that tears everything down and returns to login.
 */
package com.wellezo.softphone.ui.dashboard

import android.content.Intent
import android.content.res.ColorStateList
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle

import com.wellezo.softphone.AuthRepository
import com.wellezo.softphone.ErrorCenter
import com.wellezo.softphone.LinphoneManager
import com.wellezo.softphone.LinphoneService
import com.wellezo.softphone.R
import com.wellezo.softphone.SyncManager
import com.wellezo.softphone.UpdateManager
import com.wellezo.softphone.data.ProviderRepository
import com.wellezo.softphone.data.SettingsRepository
import com.wellezo.softphone.data.StatsRepository
import com.wellezo.softphone.databinding.ActivityDashboardBinding
import com.wellezo.softphone.ui.LoginActivity
import com.wellezo.softphone.ui.settings.SettingsActivity

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

import java.util.Locale

import org.linphone.core.RegistrationState

/**
 * The manager pushes registration changes through onRegistrationStateChanged. That method posts
 * its work to the UI thread, so it can be invoked from any thread.
 */
class DashboardActivity : AppCompatActivity(), LinphoneManager.RegistrationCallback {

    private lateinit var binding: ActivityDashboardBinding
    private lateinit var authRepo: AuthRepository
    private lateinit var settingsRepo: SettingsRepository
    private lateinit var providerRepo: ProviderRepository
    private lateinit var manager: LinphoneManager
    private val statsRepo = StatsRepository()
    /**
     * Holds the latest registration state and stays null until the first event. The provider-flag
     * collector reads it so the substate text reflects both the provider flag and the
     * registration.
     */
    private var lastRegState: RegistrationState? = null
    /**
     * Stays true while a flow update sets the switch in code. Without it, the change listener
     * would call providerRepo.setActive again for a value that came from the repository itself.
     */
    private var settingSwitchProgrammatically = false
    /**
     * repeatOnLifecycle already relaunches its block on every STARTED transition. This flag stops
     * a second onStart from stacking another repeatOnLifecycle and a duplicate polling loop.
     */
    private var statsLoopStarted = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityDashboardBinding.inflate(layoutInflater)
        setContentView(binding.root)

        settingsRepo = SettingsRepository(this)
        providerRepo = ProviderRepository(this)
        authRepo = AuthRepository(this)
        manager = LinphoneManager.getInstance(this)

        // Bootstrap: identidad + arrancar servicio.
        authRepo.load()?.let { creds ->
            binding.txtIdentity.text = creds.username
            binding.txtSubtitle.text = "${creds.domain} · ${getString(R.string.status_codec_g729)}"
            val svc = Intent(this, LinphoneService::class.java)
            // From Android O the service has to be started with startForegroundService when the
            // app may be in the background. Older versions use plain startService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(svc) else startService(svc)

            // Comprobación de actualizaciones contra el dominio de la cuenta.
            UpdateManager.checkAndUpdate(this, creds.domain)

            // Sincronización de settings en segundo plano.
            SyncManager.syncAsync(this)
        }

        // Tiles iniciales — placeholder hasta que el endpoint responda.
        setStatTile(binding.root.findViewById(R.id.tile_total),    R.string.stat_total,    "0", null)
        // These placeholders stay on screen until the polling loop renders a successful fetch.
        // That never happens when no credentials are stored.
        setStatTile(binding.root.findViewById(R.id.tile_answered), R.string.stat_answered, "0", null)
        setStatTile(binding.root.findViewById(R.id.tile_acd),      R.string.stat_acd,      "0:00", null)
        setStatTile(binding.root.findViewById(R.id.tile_asr),      R.string.stat_asr,      "0.0", "%")

        // Toggle del proveedor.
        binding.switchProvider.setOnCheckedChangeListener { _, isChecked ->
            if (settingSwitchProgrammatically) return@setOnCheckedChangeListener
            // The result callback is wrapped in runOnUiThread before showing the toast. The switch
            // keeps the user's position whatever the result, and any later repository emission
            // resets it.
            providerRepo.setActive(isChecked) { res ->
                runOnUiThread {
                    val prefix = if (res.ok) "iWanna · " else "iWanna ✗ "
                    Toast.makeText(this, prefix + res.message,
                        Toast.LENGTH_SHORT).show()
                }
            }
        }

        // Settings: si proveedor está activo, se bloquea (UX claro).
        binding.btnSettings.setOnClickListener {
            // Reads the current provider flag on each click, so the block takes effect as soon as
            // the provider turns active.
            if (settingsRepo.providerActive) {
                Toast.makeText(this, getString(R.string.settings_blocked_provider_active),
                    Toast.LENGTH_LONG).show()
                return@setOnClickListener
            }
            startActivity(Intent(this, SettingsActivity::class.java))
        }
        // Returning true consumes the long press, so the normal click handler does not also fire.
        binding.btnSettings.setOnLongClickListener { confirmLogout(); true }
    }

    override fun onStart() {
        super.onStart()
        // Paired with the removal in onStop, so callbacks reach this activity only while it is
        // visible.
        manager.addRegistrationCallback(this)
        // Pintar el estado actual del servicio sin esperar al próximo evento.
        manager.currentRegistrationState()?.let { onRegistrationStateChanged(it, "") }

        if (statsLoopStarted) return // refresco ya armado
        statsLoopStarted = true

        lifecycleScope.launch {
            // The inner block runs in a scope that is cancelled on stop and recreated on start.
            // All three child jobs below therefore pause and resume with the screen.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                // 1) Toggle + estado del proveedor.
                settingsRepo.observeProviderActive().onEach { active ->
                    settingSwitchProgrammatically = true
                    binding.switchProvider.isChecked = active
                    settingSwitchProgrammatically = false

                    binding.txtProviderState.text = getString(
                        if (active) R.string.provider_active else R.string.provider_inactive)
                    // Combines the new flag with the last registration state seen, which may still
                    // be null.
                    refreshProviderSubstate(active, lastRegState)

                    binding.dotProvider.setBackgroundResource(R.drawable.bg_status_dot)
                    binding.dotProvider.backgroundTintList = ColorStateList
                        .valueOf(getColor(if (active) R.color.status_ok else R.color.status_off))
                }.launchIn(this)

                // 2) Tarifa por minuto reactiva.
                settingsRepo.observeRatePerMinute().onEach { rate ->
                    binding.txtRate.text = String.format(Locale.US, "@ $ %,.0f /min", rate)
                }.launchIn(this)

                // 3) Stats refresh LoopBackOff: arranca a 1 min, duplica hasta 5 min si falla.
                launch {
                    var backoffMs = 60_000L
                    // Credentials are loaded once per STARTED run. If they are null, the loop only
                    // sleeps 60 s per turn and never fetches.
                    val creds = authRepo.load()
                    while (true) {
                        if (creds != null) {
                            // The rate is read on every iteration, so a changed tariff applies
                            // from the next fetch.
                            val rate = settingsRepo.ratePerMinute
                            val stats = withContext(Dispatchers.IO) {
                                statsRepo.fetchTodayStats(
                                    domain = creds.domain,
                                    username = creds.username,
                                    ratePerMinute = rate,
                                    providerId = creds.providerId,
                                )
                            }
                            if (stats != null) {
                                renderStats(stats)
                                // A failed fetch is signalled by a null result. Any success sets
                                // the wait back to 1 min.
                                backoffMs = 60_000L  // éxito → reset
                            } else {
                                // Fallo → duplicar hasta techo de 5 min (300000ms)
                                backoffMs = (backoffMs * 2).coerceAtMost(300_000L)
                            }
                        }
                        // The wait comes after the fetch, so every return to STARTED fetches
                        // immediately. Consecutive failures wait 120 s, 240 s, then 300 s, which
                        // is the cap.
                        delay(backoffMs)
                    }
                }
            }
        }
    }

    override fun onStop() {
        manager.removeRegistrationCallback(this)
        super.onStop()
    }

    /**
     * Overwrites all four tiles plus the billing and minutes texts, using Locale.US formats so the
     * separators stay fixed.
     */
    private fun renderStats(s: StatsRepository.TodayStats) {
        setStatTile(binding.root.findViewById(R.id.tile_total),    R.string.stat_total,    s.total.toString(), null)
        setStatTile(binding.root.findViewById(R.id.tile_answered), R.string.stat_answered, s.answered.toString(), null)
        setStatTile(binding.root.findViewById(R.id.tile_acd),      R.string.stat_acd,      formatAcd(s.acdSec), null)
        setStatTile(binding.root.findViewById(R.id.tile_asr),      R.string.stat_asr,
            String.format(Locale.US, "%.1f", s.asrPct), "%")
        binding.txtTariff.text = String.format(Locale.US, "$ %,.2f", s.billing)
        binding.txtTodayMinutes.text = getString(R.string.today_minutes,
            String.format(Locale.US, "%,d", s.billedSec / 60))
    }

    /**
     * Each tile is a view containing stat_label, stat_value and stat_unit children. A null or
     * empty unit hides the unit view instead of leaving blank space.
     */
    private fun setStatTile(tile: View, labelRes: Int, value: String, unit: String?) {
        tile.findViewById<TextView>(R.id.stat_label).setText(labelRes)
        tile.findViewById<TextView>(R.id.stat_value).text = value
        val unitView = tile.findViewById<TextView>(R.id.stat_unit)
        if (unit.isNullOrEmpty()) unitView.visibility = View.GONE
        else { unitView.visibility = View.VISIBLE; unitView.text = unit }
    }

    /**
     * Splits seconds into minutes and zero-padded seconds, so 125 gives "2:05". Zero and negative
     * values give "0:00".
     */
    private fun formatAcd(sec: Int): String {
        if (sec <= 0) return "0:00"
        return String.format(Locale.US, "%d:%02d", sec / 60, sec % 60)
    }

    // ---- Linphone registration callback ----
    override fun onRegistrationStateChanged(state: RegistrationState, message: String) {
        // All view updates run on the UI thread, and lastRegState is written there too, where the
        // flow collector also reads it.
        runOnUiThread {
            lastRegState = state
            refreshProviderSubstate(settingsRepo.providerActive, state)

            val color = when (state) {
                RegistrationState.Ok -> R.color.status_ok
                RegistrationState.Progress -> R.color.status_warn
                else -> R.color.status_err
            }
            binding.dotStatus.backgroundTintList =
                ColorStateList.valueOf(getColor(color))
            binding.txtStatus.text = when (state) {
                RegistrationState.Ok -> getString(R.string.status_registered) + " · " + getString(R.string.status_codec_g729)
                RegistrationState.Progress -> "Conectando…"
                RegistrationState.Failed -> "Falló registro: $message"
                else -> getString(R.string.status_unregistered)
            }

            // Mapeo mensaje+código SIP a razón legible.
            // Verde cuando Ok; rojo con razón cuando Failed; ámbar cuando en progreso.
            val sipCode = Regex("^\\d{3}").find(message.trim())?.value?.toIntOrNull() ?: 0
            binding.txtSipStatus.text = when (state) {
                RegistrationState.Ok -> "🟢 Conectado"
                RegistrationState.Progress -> "🟡 Conectando…"
                RegistrationState.Failed -> {
                    // Only the readable reason from the returned pair is shown. The second element
                    // is discarded.
                    val (razon, _) = ErrorCenter.explainSip(sipCode, message)
                    "🔴 Sin registrar — $razon"
                }
                else -> "🔴 Sin registrar"
            }
            binding.txtSipStatus.setTextColor(getColor(
                when (state) {
                    RegistrationState.Ok -> R.color.status_ok
                    RegistrationState.Progress -> R.color.status_warn
                    else -> R.color.status_err
                }))
        }
    }

    /**
     * An inactive provider always wins. With an active provider, a null registration state and any
     * state other than Ok, Progress or Failed show the connecting text.
     */
    private fun refreshProviderSubstate(active: Boolean, regState: RegistrationState?) {
        binding.txtProviderSubstate.text = when {
            !active -> getString(R.string.provider_substate_unregistered)
            regState == RegistrationState.Ok -> getString(R.string.provider_substate_ringing)
            regState == RegistrationState.Progress -> getString(R.string.provider_substate_connecting)
            regState == RegistrationState.Failed -> getString(R.string.provider_substate_failed)
            else -> getString(R.string.provider_substate_connecting)
        }
    }

    /**
     * Runs only after confirmation. Credentials are cleared, the account is unregistered and the
     * service is stopped. Login then opens in a fresh task that clears the back stack, and this
     * activity finishes.
     */
    private fun confirmLogout() {
        AlertDialog.Builder(this)
            .setTitle("Cerrar sesión")
            .setMessage("¿Borrar credenciales y detener servicio?")
            .setPositiveButton("Sí") { _, _ ->
                authRepo.clear()
                manager.unregister()
                stopService(Intent(this, LinphoneService::class.java))
                startActivity(Intent(this, LoginActivity::class.java).addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
                finish()
            }
            .setNegativeButton("Cancelar", null)
            .show()
    }
}
