package com.wellezo.softphone.data

import android.content.Context
import android.util.Log

import com.wellezo.softphone.AuthRepository
import com.wellezo.softphone.LinphoneManager

/**
 * Estado del rol proveedor: flag local, registro en LinphoneManager y
 * sincronización del flag en MOR.
 */
class ProviderRepository(context: Context) {

    private val settings = SettingsRepository(context)
    private val manager = LinphoneManager.getInstance(context)
    private val auth = AuthRepository(context)

    val isActive: Boolean get() = settings.providerActive

    /**
     * Toggle del proveedor. Cambia el flag local Y (best-effort) el flag
     * en MOR. El callback recibe el resultado de la llamada a MOR; el
     * cambio local ya quedó aplicado en cualquier caso.
     *
     * Retorna `false` si se activa sin credenciales guardadas.
     */
    fun setActive(
        active: Boolean,
        onApiResult: ((MorProviderApi.Result) -> Unit)? = null,
    ): Boolean {
        // The local flag is set before the credentials check, so it stays true even when this
        // returns false.
        settings.providerActive = active
        Log.i(TAG, "Provider active = $active")

        // Aplicar a la registración de LinphoneManager.
        val creds = auth.load()
        if (active) {
            if (creds == null) {
                Log.w(TAG, "No hay credenciales — el provider no puede registrarse")
                return false
            }
            // Asegurar Core inicializado antes de registrar.
            manager.ensureCore()
            manager.loginAndRegister(creds)
        } else {
            // Unregister runs even without saved credentials.
            manager.unregister()
        }

        // Persistir en MOR — async, fire-and-forget. Si falla, el toggle
        // local quedó aplicado.
        if (creds != null) {
            Thread {
                val res = MorProviderApi.setProviderActive(
                    domain = creds.domain,
                    username = creds.username,
                    active = active,
                    explicitProviderId = creds.providerId,
                )
                // Runs on the background thread, so callers must switch threads before touching
                // UI.
                onApiResult?.invoke(res)
            }.start()
        }
        // Also returned when deactivating without credentials.
        return true
    }

    companion object { private const val TAG = "ProviderRepository" }
}
