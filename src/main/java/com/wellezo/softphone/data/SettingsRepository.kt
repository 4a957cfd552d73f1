/*
 * Keeps three settings in a private SharedPreferences file and exposes two of them as Flows. Each
 * property reads and writes its own key directly and falls back to a default when the key is
 * unset. observeKey wraps a change listener in a callbackFlow that emits the current value at once
 * and again when that key changes.
 */
package com.wellezo.softphone.data

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * Repository for app-wide settings persisted in SharedPreferences and exposed
 * as Flows so callers can react to changes.
 */
class SettingsRepository(context: Context) {

    private val prefs: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    // -------- providerActive --------
    var providerActive: Boolean
        get() = prefs.getBoolean(KEY_PROVIDER_ACTIVE, true)
        set(value) { prefs.edit { putBoolean(KEY_PROVIDER_ACTIVE, value) } }
    /**
     * The default is true, so a collector first receives true if nothing was ever written.
     */
    fun observeProviderActive(): Flow<Boolean> = observeKey(KEY_PROVIDER_ACTIVE) { providerActive }

    // -------- ratePerMinute --------
    var ratePerMinute: Double
        get() = prefs.getFloat(KEY_RATE_PER_MIN, DEFAULT_RATE_PER_MIN).toDouble()
        set(value) { prefs.edit { putFloat(KEY_RATE_PER_MIN, value.toFloat()) } }
    /**
     * The value is stored as a Float, so a Double such as 0.1 reads back rounded to float
     * precision.
     */
    fun observeRatePerMinute(): Flow<Double> = observeKey(KEY_RATE_PER_MIN) { ratePerMinute }

    // -------- preferredCodec --------
    var preferredCodec: String
        get() = prefs.getString(KEY_CODEC, DEFAULT_CODEC) ?: DEFAULT_CODEC
        set(value) { prefs.edit { putString(KEY_CODEC, value) } }

    private fun <T> observeKey(key: String, read: () -> T): Flow<T> = callbackFlow {
        // The listener filters by key, so writes to other keys emit nothing.
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, k ->
            if (k == key) trySend(read())
        }
        prefs.registerOnSharedPreferenceChangeListener(listener)
        // Emits the current value immediately so collectors need not wait for a write.
        // distinctUntilChanged then drops a repeated value.
        trySend(read())
        // Removes the listener when the collector cancels.
        awaitClose { prefs.unregisterOnSharedPreferenceChangeListener(listener) }
    }.distinctUntilChanged()

    companion object {
        private const val PREFS = "softphone_settings"
        private const val KEY_PROVIDER_ACTIVE = "provider_active"
        private const val KEY_RATE_PER_MIN = "rate_per_min"
        private const val KEY_CODEC = "preferred_codec"
        private const val DEFAULT_RATE_PER_MIN = 90f
        const val DEFAULT_CODEC = "G729"
    }
}
