/*
 * Runs the sign-in flow for an operator: the user enters an operator name and a local phone
 * number, an OTP is requested and then verified, and the returned SIP credentials are stored.
 * Request and verify calls run on plain background threads, and each posts its result back with
 * runOnUiThread. The two private pending fields carry the checked name and full number from a
 * successful request to the later verify call. After credentials are saved, missing runtime
 * permissions are requested. The voice service is then started, a battery-optimization exemption
 * is asked for, and the screen hands off to the dashboard and finishes itself.
 */
package com.wellezo.softphone.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.telephony.TelephonyManager
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.wellezo.softphone.AuthRepository
import com.wellezo.softphone.ErrorCenter
import com.wellezo.softphone.LinphoneService
import com.wellezo.softphone.R
import com.wellezo.softphone.data.AuthApi
import com.wellezo.softphone.databinding.ActivityCreateOperatorBinding
import com.wellezo.softphone.ui.dashboard.DashboardActivity
import com.wellezo.softphone.util.CountryData
import java.util.Locale

/**
 * Entry screen: operator name (OP-#-XY) + country prefix + local phone -> number=prefix+phone,
 * 6-digit OTP. On verify the SIP credentials are saved in AuthRepository; then
 * permissions -> LinphoneService -> DashboardActivity. Logged-in users are sent straight on.
 */
class CreateOperatorActivity : AppCompatActivity() {

    private lateinit var binding: ActivityCreateOperatorBinding
    private lateinit var auth: AuthRepository
    /**
     * Set only when an OTP request succeeds, so verify sends the same name and number that
     * received the code; onBack leaves them unchanged.
     */
    private var pendingOperatorName: String = ""
    private var pendingWhatsapp: String = ""

    /**
     * Registered as a field initializer because result launchers must be registered before the
     * activity reaches STARTED; the callback ignores which permissions were granted and continues
     * either way.
     */
    private val permLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { startServiceAndGo() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        auth = AuthRepository(this)
        // Already logged in -> straight to Dashboard, never the login screen.
        if (auth.load() != null) {
            startActivity(Intent(this, DashboardActivity::class.java))
            finish()
            return
        }

        binding = ActivityCreateOperatorBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setupCountrySpinner()
        binding.btnRequest.setOnClickListener { onRequestOtp() }
        binding.btnVerify.setOnClickListener { onVerifyOtp() }
        binding.btnBack.setOnClickListener { onBack() }
    }

    private fun setupCountrySpinner() {
        // Spinner positions line up index for index with CountryData.ALL, which composeWhatsapp
        // relies on to map the selection back to a country.
        val rows = CountryData.ALL.map { CountryData.compact(it) }
        binding.spinnerCountry.adapter = ArrayAdapter(
            this, android.R.layout.simple_spinner_dropdown_item, rows
        )
        val idx = CountryData.indexOfIso(deviceCountryIso())
        // A negative index means the detected ISO code is not in the list, so the first entry is
        // selected.
        binding.spinnerCountry.setSelection(if (idx >= 0) idx else 0)
    }

    /** Best-effort ISO country from the device (network/SIM), then the OS locale, else "CO". */
    private fun deviceCountryIso(): String {
        val tm = getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
        // Sources are tried in order and the first non-blank one wins, e.g. network "", SIM "co"
        // gives "CO"; if all are blank or null the fallback applies.
        return listOf(tm?.networkCountryIso, tm?.simCountryIso, Locale.getDefault().country)
            .firstOrNull { !it.isNullOrBlank() }?.uppercase(Locale.ROOT) ?: "CO"
    }

    /**
     * Prefixes the selected country's dial value with "+", e.g. dial 57 and digits 3001234567 give
     * +573001234567.
     */
    private fun composeWhatsapp(localDigits: String): String {
        val country = CountryData.ALL[binding.spinnerCountry.selectedItemPosition]
        return "+${country.dial}$localDigits"
    }

    private fun onBack() {
        binding.groupOtp.visibility = View.GONE
        binding.groupLogin.visibility = View.VISIBLE
        binding.inputCode.text?.clear()
        binding.txtStatus.text = ""
    }

    private fun onRequestOtp() {
        // Trimming and uppercasing before validation lets " op-12-ab" pass as OP-12-AB.
        val operatorName = binding.inputOperator.text.toString().trim().uppercase(Locale.ROOT)
        // Keeps digits only, so "(300) 123-4567" becomes "3001234567" before the length check.
        val local = binding.inputPhone.text.toString().filter { it.isDigit() }

        if (operatorName.isBlank()) { toast(getString(R.string.login_err_operator_blank)); return }
        // Accepts OP-, then 1 to 4 digits, a dash and 1 to 3 letters; ${'$'} inserts a literal end
        // anchor because raw strings cannot escape the dollar sign.
        if (!Regex("""^OP-\d{1,4}-[A-Z]{1,3}${'$'}""").matches(operatorName)) {
            toast(getString(R.string.login_err_operator_format)); return
        }
        if (local.length < 6) { toast(getString(R.string.login_err_whatsapp_invalid)); return }

        val whatsapp = composeWhatsapp(local)
        setLoading(true)
        binding.txtStatus.text = getString(R.string.login_requesting)
        // The network call runs off the main thread, and all view updates are posted back through
        // runOnUiThread.
        Thread {
            val res = AuthApi.requestOtp(operatorName, whatsapp)
            runOnUiThread {
                setLoading(false)
                if (res.ok) {
                    // Pending values are stored only on success, then the OTP group replaces the
                    // login group and focus moves to the code field.
                    pendingOperatorName = operatorName
                    pendingWhatsapp = whatsapp
                    binding.groupLogin.visibility = View.GONE
                    binding.groupOtp.visibility = View.VISIBLE
                    binding.txtOtpDest.text = getString(R.string.login_code_sent, res.maskedNumber)
                    binding.txtStatus.text = ""
                    binding.inputCode.text?.clear()
                    binding.inputCode.requestFocus()
                } else {
                    // HTTP status 0 is passed with the error text; the returned cause and fix go
                    // into the error record together with the response code and message.
                    val (cause, fix) = ErrorCenter.explainHttp(0, res.error)
                    ErrorCenter.record(
                        this, "login",
                        "No se pudo enviar el código OTP",
                        cause, fix, "code=${res.code} message=${res.error}"
                    )
                    binding.txtStatus.text = res.error.ifBlank { getString(R.string.login_err_generic) }
                    toast(res.error.ifBlank { getString(R.string.login_err_generic) })
                }
            }
        }.start()
    }

    private fun onVerifyOtp() {
        val code = binding.inputCode.text.toString().trim()
        // Only the length is checked here, so any six characters reach the verify call.
        if (code.length != 6) { toast(getString(R.string.login_err_code_invalid)); return }

        setLoading(true)
        binding.txtStatus.text = getString(R.string.login_verifying)
        Thread {
            val res = AuthApi.verifyOtp(pendingOperatorName, pendingWhatsapp, code)
            runOnUiThread {
                // Success needs both the ok flag and non-null credentials; ok with null
                // credentials goes to the error branch.
                if (res.ok && res.creds != null) {
                    val c = res.creds
                    // The credentials are saved before permissions or the service are touched, so
                    // a later launch of this screen goes straight to the dashboard.
                    auth.save(
                        AuthRepository.Credentials(
                            c.username, c.password, c.domain, c.port, c.transport, c.poolId,
                            c.providerId
                        )
                    )
                    binding.txtStatus.text = getString(R.string.login_ok)
                    // Controls stay disabled on this path because the activity finishes after the
                    // permission step.
                    ensurePermissionsAndStart()
                } else {
                    setLoading(false)
                    val (cause, fix) = ErrorCenter.explainHttp(0, res.error)
                    ErrorCenter.record(
                        this, "login",
                        "Verificación OTP fallida",
                        cause, fix, "code=${res.code} message=${res.error}"
                    )
                    binding.txtStatus.text = res.error.ifBlank { getString(R.string.login_err_generic) }
                    toast(res.error.ifBlank { getString(R.string.login_err_generic) })
                }
            }
        }.start()
    }

    private fun ensurePermissionsAndStart() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so it is requested only
        // there.
        val needed = buildList {
            add(Manifest.permission.RECORD_AUDIO)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                add(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
        val missing = needed.filter { perm ->
            ContextCompat.checkSelfPermission(this, perm) != PackageManager.PERMISSION_GRANTED
        }
        // With nothing missing no dialog is shown and the flow continues directly; otherwise
        // permLauncher's callback continues it.
        if (missing.isEmpty()) {
            startServiceAndGo()
        } else {
            permLauncher.launch(missing.toTypedArray())
        }
    }

    private fun startServiceAndGo() {
        val svc = Intent(this, LinphoneService::class.java)
        // From API 26 a background-started service must be started as a foreground service, and
        // the platform expects it to call startForeground soon after.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(svc)
        } else {
            startService(svc)
        }
        // Ask to exempt us from battery optimizations so the OS doesn't freeze the process /
        // drop the VoIP socket. User can decline safely.
        requestIgnoreBatteryOptimizations()
        // finish() removes this screen, so Back from the dashboard does not return to the login
        // form.
        startActivity(Intent(this, DashboardActivity::class.java))
        finish()
    }

    /**
     * Suppresses the lint warning tied to the direct exemption-request intent.
     */
    @android.annotation.SuppressLint("BatteryLife")
    private fun requestIgnoreBatteryOptimizations() {
        val pm = getSystemService(Context.POWER_SERVICE) as? PowerManager ?: return
        // Already exempt, so no settings screen is opened.
        if (pm.isIgnoringBatteryOptimizations(packageName)) return
        // Each launch is wrapped in a catch so that a device with no matching settings activity
        // cannot break the hand-off to the dashboard.
        try {
            startActivity(
                Intent(
                    android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    Uri.parse("package:$packageName")
                )
            )
        } catch (_: Throwable) {
            // Direct intent failed; fall back to the system settings list.
            try {
                startActivity(Intent(android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
            } catch (_: Throwable) {
                /* non-fatal */
            }
        }
    }

    /**
     * Disables every input and button together so a second request or verify cannot start while
     * one is in flight.
     */
    private fun setLoading(loading: Boolean) {
        binding.inputOperator.isEnabled = !loading
        binding.spinnerCountry.isEnabled = !loading
        binding.inputPhone.isEnabled = !loading
        binding.btnRequest.isEnabled = !loading
        binding.inputCode.isEnabled = !loading
        binding.btnVerify.isEnabled = !loading
        binding.btnBack.isEnabled = !loading
    }

    private fun toast(m: String) = Toast.makeText(this, m, Toast.LENGTH_SHORT).show()
}
