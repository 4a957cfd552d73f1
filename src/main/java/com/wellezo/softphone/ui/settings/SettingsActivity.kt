/*
 * Shows and saves the softphone's settings: the per-minute rate, the preferred codec, the server
 * details from the stored credentials (read-only), and the payout details. onCreate fills every
 * field from SettingsRepository, AuthRepository and PaymentRepository, and setupPayment wires the
 * payout method spinner that switches between three field groups. onSave validates the input
 * before writing anything. It then stores all three repositories, reapplies the result through
 * LinphoneManager, starts LinphoneService and closes. Logout clears the credentials only after a
 * confirmation dialog.
 */
package com.wellezo.softphone.ui.settings

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Patterns
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.wellezo.softphone.AuthRepository
import com.wellezo.softphone.LinphoneManager
import com.wellezo.softphone.LinphoneService
import com.wellezo.softphone.R
import com.wellezo.softphone.data.PaymentRepository
import com.wellezo.softphone.data.SettingsRepository
import com.wellezo.softphone.databinding.ActivitySettingsBinding
import com.wellezo.softphone.ui.CreateOperatorActivity
import com.wellezo.softphone.ui.DiagnosticoActivity
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class SettingsActivity : AppCompatActivity() {

    private lateinit var binding: ActivitySettingsBinding
    private lateinit var auth: AuthRepository
    private lateinit var settings: SettingsRepository
    private lateinit var payment: PaymentRepository
    private lateinit var manager: LinphoneManager
    /**
     * Each spinner position maps to an index in these arrays. When a stored value is found through
     * indexOf, a miss (-1) is coerced to 0, so an unknown stored value shows the first entry.
     */
    private val codecs = arrayOf("G729", "PCMU", "PCMA")
    private val transports = arrayOf("UDP", "TCP", "TLS")
    /**
     * Positions 0, 1 and 2 stand for BREB, NEQUI and BANCO in setupPayment, updatePayGroups and
     * onSave, so reordering this array means changing all three places.
     */
    private val payMethods = arrayOf("Bre-B", "Nequi", "Cuenta bancaria")
    private val brebKeyTypes = arrayOf("Celular", "Documento", "Correo", "Alfanumérica")
    private val accTypes = arrayOf("Ahorros", "Corriente")
    private val docTypes = arrayOf("CC", "CE", "NIT", "Pasaporte")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySettingsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        auth = AuthRepository(this)
        settings = SettingsRepository(this)
        payment = PaymentRepository(this)
        manager = LinphoneManager.getInstance(this)

        binding.spinnerCodec.adapter = ArrayAdapter(this,
            android.R.layout.simple_spinner_dropdown_item, codecs)
        binding.spinnerTransport.adapter = ArrayAdapter(this,
            android.R.layout.simple_spinner_dropdown_item, transports)

        val r = settings.ratePerMinute
        binding.inputRate.setText(if (r % 1.0 == 0.0) r.toLong().toString()
            else String.format(Locale.US, "%.3f", r))
        binding.spinnerCodec.setSelection(codecs.indexOf(settings.preferredCodec).coerceAtLeast(0))

        // Datos tecnicos iWanna: solo lectura en Ajustes.
        val creds = auth.load()
        // With no stored credentials, the domain is empty and the port defaults to 5060.
        binding.inputMorIp.setText(creds?.domain ?: "")
        binding.inputPort.setText((creds?.port ?: 5060).toString())
        binding.spinnerTransport.setSelection(
            transports.indexOf(creds?.transport ?: "UDP").coerceAtLeast(0)
        )
        // Although these fields are disabled, onSave still reads them and writes their values back
        // into the credentials.
        binding.inputMorIp.isEnabled = false
        binding.spinnerTransport.isEnabled = false
        binding.inputPort.isEnabled = false

        // Version instalada.
        try {
            val pi = packageManager.getPackageInfo(packageName, 0)
            // longVersionCode exists from API 28. Older devices use the deprecated int
            // versionCode.
            val code = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pi.longVersionCode
            else @Suppress("DEPRECATION") pi.versionCode.toLong()
            val fecha = SimpleDateFormat("d MMM yyyy", Locale("es"))
                .format(Date(pi.lastUpdateTime))
            binding.txtVersion.text = "iWanna v${pi.versionName} ($code) · actualizada $fecha"
        } catch (_: Throwable) {}

        setupPayment()

        binding.btnSave.setOnClickListener { onSave() }
        binding.btnLogout.setOnClickListener { confirmLogout() }
        binding.btnDiagnostico.setOnClickListener {
            startActivity(Intent(this, DiagnosticoActivity::class.java))
        }
    }

    private fun setupPayment() {
        binding.spinnerPayMethod.adapter =
            ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, payMethods)
        binding.spinnerBrebKeytype.adapter =
            ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, brebKeyTypes)
        binding.spinnerAccType.adapter =
            ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, accTypes)
        binding.spinnerDocType.adapter =
            ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, docTypes)

        // Stored values are selected before the listener is attached below.
        val p = payment.load()
        binding.inputPayHolder.setText(p.holderName)
        binding.spinnerBrebKeytype.setSelection(brebKeyTypes.indexOf(p.brebKeyType).coerceAtLeast(0))
        binding.inputBrebValue.setText(p.brebKeyValue)
        binding.inputNequi.setText(p.nequiPhone)
        binding.inputBank.setText(p.bankName)
        binding.spinnerAccType.setSelection(accTypes.indexOf(p.accountType).coerceAtLeast(0))
        binding.inputAccNum.setText(p.accountNumber)
        binding.spinnerDocType.setSelection(docTypes.indexOf(p.docType).coerceAtLeast(0))
        binding.inputDocNum.setText(p.docNumber)
        // This maps the enum to the same positions that onSave maps back.
        binding.spinnerPayMethod.setSelection(when (p.method) {
            PaymentRepository.Method.BREB -> 0
            PaymentRepository.Method.NEQUI -> 1
            PaymentRepository.Method.BANCO -> 2
        })

        // Selecting a method shows only that method's group of fields.
        binding.spinnerPayMethod.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, pos: Int, id: Long) {
                updatePayGroups(pos)
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
        // This applies the groups right away for the stored method, so the right group is visible
        // before any selection event arrives.
        updatePayGroups(binding.spinnerPayMethod.selectedItemPosition)
    }

    /**
     * Any index outside 0..2 hides all three groups.
     */
    private fun updatePayGroups(methodIndex: Int) {
        binding.groupBreb.visibility = if (methodIndex == 0) View.VISIBLE else View.GONE
        binding.groupNequi.visibility = if (methodIndex == 1) View.VISIBLE else View.GONE
        binding.groupBanco.visibility = if (methodIndex == 2) View.VISIBLE else View.GONE
    }

    private fun onSave() {
        // The rate must parse as a Kotlin double. For example, "1,5" gives null and is rejected
        // just below.
        val rate = binding.inputRate.text.toString().trim().toDoubleOrNull()
        val ip = binding.inputMorIp.text.toString().trim()
        val port = binding.inputPort.text.toString().trim().toIntOrNull()
        val codec = binding.spinnerCodec.selectedItem.toString()
        val transport = binding.spinnerTransport.selectedItem.toString()

        // Each check returns before any write, so invalid input leaves all stored data unchanged.
        if (rate == null || rate < 0) { toast("Tarifa inválida"); return }
        if (port == null || port !in 1..65535) { toast("Puerto inválido"); return }
        if (!isValidHost(ip)) { toast("IP/dominio de iWanna inválido"); return }

        // Saving requires existing credentials. copy keeps every field except domain, port and
        // transport.
        val current = auth.load() ?: run { toast("No hay credenciales"); return }

        settings.ratePerMinute = rate
        settings.preferredCodec = codec
        val newCreds = current.copy(domain = ip, port = port, transport = transport)
        auth.save(newCreds)

        // Fields of all three methods are saved, including those in hidden groups, so switching
        // methods does not lose data.
        val info = PaymentRepository.PaymentInfo(
            method = when (binding.spinnerPayMethod.selectedItemPosition) {
                1 -> PaymentRepository.Method.NEQUI
                2 -> PaymentRepository.Method.BANCO
                else -> PaymentRepository.Method.BREB
            },
            holderName = binding.inputPayHolder.text.toString().trim(),
            brebKeyType = binding.spinnerBrebKeytype.selectedItem.toString(),
            brebKeyValue = binding.inputBrebValue.text.toString().trim(),
            nequiPhone = binding.inputNequi.text.toString().trim(),
            bankName = binding.inputBank.text.toString().trim(),
            accountType = binding.spinnerAccType.selectedItem.toString(),
            accountNumber = binding.inputAccNum.text.toString().trim(),
            docType = binding.spinnerDocType.selectedItem.toString(),
            docNumber = binding.inputDocNum.text.toString().trim()
        )
        payment.save(info)

        // The core is ensured first, then the codec preference is applied, then registration runs
        // with the credentials just saved.
        manager.ensureCore()
        manager.applyCodecPreference()
        manager.loginAndRegister(newCreds)

        try {
            val svc = Intent(this, LinphoneService::class.java)
            // From API 26 the service is started as a foreground service. If starting fails, the
            // error is swallowed and the settings stay saved.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(svc) else startService(svc)
        } catch (_: Throwable) {}

        Toast.makeText(this, R.string.settings_saved, Toast.LENGTH_SHORT).show()
        // The activity closes only after a successful save. Validation failures keep it open with
        // a toast.
        finish()
    }

    private fun isValidHost(s: String): Boolean {
        if (s.isEmpty()) return false
        return Patterns.IP_ADDRESS.matcher(s).matches() || Patterns.DOMAIN_NAME.matcher(s).matches()
    }

    private fun confirmLogout() {
        AlertDialog.Builder(this)
            .setTitle("Cerrar sesión")
            .setMessage("¿Borrar credenciales y volver a crear operador?")
            .setPositiveButton("Sí") { _, _ ->
                auth.clear()
                manager.unregister()
                stopService(Intent(this, LinphoneService::class.java))
                // CLEAR_TASK with NEW_TASK removes the existing back stack, so Back cannot return
                // to the logged-in screens.
                startActivity(Intent(this, CreateOperatorActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
                finish()
            }
            .setNegativeButton("Cancelar", null)
            .show()
    }

    /**
     * A short toast for validation messages, while the save confirmation uses a string resource.
     */
    private fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
}
