/*
 * Sign-in screen for SIP credentials. With credentials already stored it forwards to the dashboard
 * without showing a form. Otherwise onLogin validates the fields, stores them, starts
 * LinphoneService (which reads them when it is created) and opens the dashboard.
 */
package com.wellezo.softphone.ui

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.wellezo.softphone.AuthRepository
import com.wellezo.softphone.LinphoneService
import com.wellezo.softphone.R
import com.wellezo.softphone.databinding.ActivityLoginBinding
import com.wellezo.softphone.ui.dashboard.DashboardActivity

/**
 * Acceso con datos SIP propios: usuario, contraseña, dominio, puerto y transporte. Guarda las
 * credenciales, arranca LinphoneService y abre el panel. Con sesión guardada va directo al panel.
 */
class LoginActivity : AppCompatActivity() {

    private lateinit var binding: ActivityLoginBinding
    private lateinit var auth: AuthRepository
    private val transports = arrayOf("UDP", "TCP", "TLS")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        auth = AuthRepository(this)
        // The return matters: binding is never set on this path, so the rest of onCreate must not
        // run.
        if (auth.load() != null) {
            startActivity(Intent(this, DashboardActivity::class.java))
            finish()
            return
        }

        binding = ActivityLoginBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.spinnerTransport.adapter = ArrayAdapter(this,
            android.R.layout.simple_spinner_dropdown_item, transports)
        // Pre-fills the standard SIP port.
        binding.inputPort.setText("5060")
        binding.btnLogin.setOnClickListener { onLogin() }
    }

    private fun onLogin() {
        val username = binding.inputUsername.text.toString().trim()
        // Not trimmed, since spaces may be part of a password.
        val password = binding.inputPassword.text.toString()
        val domain = binding.inputDomain.text.toString().trim()
        // Non-numeric text gives null, which the check below rejects.
        val port = binding.inputPort.text.toString().trim().toIntOrNull()

        if (username.isEmpty() || password.isEmpty() || domain.isEmpty()) {
            toast(getString(R.string.sip_err_missing)); return
        }
        // For example, "0", "70000" and an empty field all fail here.
        if (port == null || port !in 1..65535) { toast(getString(R.string.sip_err_port)); return }

        // Saved before the service starts, because LinphoneService loads the credentials in its
        // onCreate.
        auth.save(AuthRepository.Credentials(username, password, domain, port,
            binding.spinnerTransport.selectedItem.toString()))

        val svc = Intent(this, LinphoneService::class.java)
        // From O on, the foreground variant obliges the service to call startForeground, which
        // LinphoneService does first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(svc) else startService(svc)
        startActivity(Intent(this, DashboardActivity::class.java))
        // Finishing keeps Back from returning to the login form.
        finish()
    }

    private fun toast(m: String) = Toast.makeText(this, m, Toast.LENGTH_SHORT).show()
}
