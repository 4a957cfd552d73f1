/*
 * Stores a provider's payout details in an encrypted preferences file and reads them back. save
 * flattens a PaymentInfo into one string entry per field, and load rebuilds it with the same
 * defaults as the data class, so an empty store yields a Bre-B record with blank values. summary
 * calls load on every call and renders one line for whichever method is selected.
 */
package com.wellezo.softphone.data

import android.content.Context
import android.content.SharedPreferences

import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

/**
 * Guarda los datos de cobro del proveedor usando EncryptedSharedPreferences (AES-256).
 * Incluye: método de pago (Bre-B / Nequi / Banco) y datos bancarios del titular.
 */
class PaymentRepository(context: Context) {

    /**
     * Stored by its name, so renaming a constant makes load fall back to BREB for records saved
     * under the old name.
     */
    enum class Method { BREB, NEQUI, BANCO }

    /**
     * Fields for all three methods live side by side and are all persisted; only the ones for the
     * selected method appear in summary.
     */
    data class PaymentInfo(
        val method: Method = Method.BREB,
        val holderName: String = "",
        // Bre-B
        val brebKeyType: String = "Celular",
        val brebKeyValue: String = "",
        // Nequi
        val nequiPhone: String = "",
        // Bank account
        val bankName: String = "",
        val accountType: String = "Ahorros",
        val accountNumber: String = "",
        val docType: String = "CC",
        val docNumber: String = "",
    )

    private val masterKey: MasterKey = MasterKey.Builder(context)
        .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
        .build()

    /**
     * Key names use AES-SIV, which is deterministic, so the same key name always maps to the same
     * stored entry and lookups work; values use AES-GCM.
     */
    private val prefs: SharedPreferences = EncryptedSharedPreferences.create(
        context,
        PREF_FILE,
        masterKey,
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
    )

    fun save(info: PaymentInfo) {
        /**
         * All fields are written in one editor, so a saved record never mixes old and new fields.
         */
        prefs.edit().apply {
            putString(KEY_METHOD,      info.method.name)
            putString(KEY_HOLDER,      info.holderName)
            putString(KEY_BREB_TYPE,   info.brebKeyType)
            putString(KEY_BREB_VALUE,  info.brebKeyValue)
            putString(KEY_NEQUI,       info.nequiPhone)
            putString(KEY_BANK,        info.bankName)
            putString(KEY_ACC_TYPE,    info.accountType)
            putString(KEY_ACC_NUM,     info.accountNumber)
            putString(KEY_DOC_TYPE,    info.docType)
            putString(KEY_DOC_NUM,     info.docNumber)
            // apply updates the in-memory map at once and writes to disk in the background, so a
            // following load already sees the new values.
            apply()
        }
    }

    /**
     * A missing, null or unknown method name makes valueOf or the null check throw, which
     * runCatching turns into BREB; for example, a stored "PSE" gives BREB.
     */
    fun load(): PaymentInfo = PaymentInfo(
        method        = runCatching { Method.valueOf(prefs.getString(KEY_METHOD, Method.BREB.name)!!) }
                            .getOrDefault(Method.BREB),
        holderName    = prefs.getString(KEY_HOLDER,    "") ?: "",
        brebKeyType   = prefs.getString(KEY_BREB_TYPE, "Celular") ?: "",
        brebKeyValue  = prefs.getString(KEY_BREB_VALUE, "") ?: "",
        nequiPhone    = prefs.getString(KEY_NEQUI,     "") ?: "",
        bankName      = prefs.getString(KEY_BANK,      "") ?: "",
        accountType   = prefs.getString(KEY_ACC_TYPE,  "Ahorros") ?: "",
        accountNumber = prefs.getString(KEY_ACC_NUM,   "") ?: "",
        docType       = prefs.getString(KEY_DOC_TYPE,  "CC") ?: "",
        docNumber     = prefs.getString(KEY_DOC_NUM,   "") ?: "",
    )

    /** Resumen corto para mostrar en la UI */
    fun summary(): String {
        val i = load()
        return when (i.method) {
            Method.BREB  -> "Bre-B · ${i.brebKeyType}: ${i.brebKeyValue.ifBlank { "—" }}"
            Method.NEQUI -> "Nequi · ${i.nequiPhone.ifBlank { "—" }}"
            // Example: a blank bank name, "Ahorros" and "123" give "Banco · Ahorros 123".
            Method.BANCO -> "${i.bankName.ifBlank { "Banco" }} · ${i.accountType} ${i.accountNumber.ifBlank { "—" }}"
        }
    }

    companion object {
        /**
         * Renaming this file name or any key below leaves earlier saved data unread, and load then
         * returns the defaults.
         */
        private const val PREF_FILE   = "softphone_payment_prefs"
        private const val KEY_METHOD  = "pay_method"
        private const val KEY_HOLDER  = "pay_holder"
        private const val KEY_BREB_TYPE  = "pay_breb_type"
        private const val KEY_BREB_VALUE = "pay_breb_value"
        private const val KEY_NEQUI   = "pay_nequi"
        private const val KEY_BANK    = "pay_bank"
        private const val KEY_ACC_TYPE= "pay_acc_type"
        private const val KEY_ACC_NUM = "pay_acc_num"
        private const val KEY_DOC_TYPE= "pay_doc_type"
        private const val KEY_DOC_NUM = "pay_doc_num"
    }
}
