/*
 * Keeps one set of SIP login settings in encrypted shared preferences, stored under the fixed key
 * names in the companion object. save writes every field in one edit. load rebuilds a Credentials
 * only when the user, password and domain keys are all present, and fills the other fields with
 * defaults. hasCredentials and clear are built on load and on the same editor. Every instance
 * opens the same preferences file, so values saved through one instance are visible to any other.
 */
package com.wellezo.softphone

import android.content.Context
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

/**
 * Almacena las credenciales del operador de forma cifrada.
 *
 * Usa una MasterKey AES256-GCM + EncryptedSharedPreferences para
 * que la contraseña SIP no quede en texto plano en disco.
 */
class AuthRepository(context: Context) {

    data class Credentials(
        val username: String,
        val password: String,
        val domain: String,
        val port: Int,
        val transport: String,
        val poolId: Int = 1,
        val providerId: String = ""
    )

    /**
     * Declared before prefs because property initializers run in declaration order and the
     * encrypted file needs this key.
     */
    private val masterKey = MasterKey.Builder(context)
        .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
        .build()

    private val prefs = EncryptedSharedPreferences.create(
        context,
        "softphone_secure_prefs",
        masterKey,
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
    )

    /**
     * apply() updates the in-memory values at once and writes to disk in the background, so a load
     * right after save already sees the new values.
     */
    fun save(creds: Credentials) {
        prefs.edit().apply {
            putString(KEY_USER, creds.username)
            putString(KEY_PASS, creds.password)
            putString(KEY_DOMAIN, creds.domain)
            putInt(KEY_PORT, creds.port)
            putString(KEY_TRANSPORT, creds.transport)
            putInt(KEY_POOL, creds.poolId)
            putString(KEY_PROVIDER, creds.providerId)
            apply()
        }
    }

    /**
     * Returns null as soon as one required key is missing. After clear(), for example, the first
     * getString yields null and nothing else is read. Missing port, transport, pool and provider
     * fall back to 5060, "UDP", 1 and "".
     */
    fun load(): Credentials? {
        val user = prefs.getString(KEY_USER, null) ?: return null
        val pass = prefs.getString(KEY_PASS, null) ?: return null
        val domain = prefs.getString(KEY_DOMAIN, null) ?: return null
        return Credentials(
            username = user,
            password = pass,
            domain = domain,
            port = prefs.getInt(KEY_PORT, 5060),
            transport = prefs.getString(KEY_TRANSPORT, "UDP") ?: "UDP",
            poolId = prefs.getInt(KEY_POOL, 1),
            providerId = prefs.getString(KEY_PROVIDER, "") ?: ""
        )
    }

    /**
     * Decrypts every stored field just to test presence.
     */
    fun hasCredentials(): Boolean = load() != null

    fun clear() {
        prefs.edit().clear().apply()
    }

    companion object {
        private const val KEY_USER = "sip_username"
        private const val KEY_PASS = "sip_password"
        private const val KEY_DOMAIN = "sip_domain"
        private const val KEY_PORT = "sip_port"
        private const val KEY_TRANSPORT = "sip_transport"
        private const val KEY_POOL = "team_pool_id"
        private const val KEY_PROVIDER = "provider_id"
    }
}
