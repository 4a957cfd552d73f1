/*
 * Tests for turning the MOR provider on and off. The dashboard switch calls MorProviderApi, whose
 * result appears in a toast and in the substate line. Refusals are recorded in ErrorCenter, and
 * the provider id is worked out from the operator username.
 */
package com.wellezo.softphone

import com.google.android.material.materialswitch.MaterialSwitch
import com.wellezo.softphone.data.MorProviderApi
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.linphone.core.RegistrationState
import org.robolectric.shadows.ShadowToast

class ProviderTest : AppTest() {

    @Test
    fun switchTurnsTheProviderOnAndOffInMor() {
        val d = openDashboard()
        val switch = d.findViewById<MaterialSwitch>(R.id.switch_provider)

        switch.isChecked = true
        // The toast appears only after the stub has stored the change, so the test waits for both.
        waitUntil { servers.mor.providers["1001"] == true && ShadowToast.getTextOfLatestToast() != null }
        assertEquals("iWanna · Provider activado en iWanna", ShadowToast.getTextOfLatestToast())
        assertEquals("Listo para recibir llamadas", d.text(R.id.txt_provider_substate))

        switch.isChecked = false
        waitUntil { servers.mor.providers["1001"] == false }
        // Turning the provider off also ends the SIP registration, which reaches Cleared.
        waitUntil { LinphoneManager.getInstance(app).lastRegistrationState == RegistrationState.Cleared }
        assertEquals("Sin recibir llamadas", d.text(R.id.txt_provider_substate))
    }

    @Test
    fun refusedUpdateIsShownInTheToast() {
        servers.mor.secret = "another secret"
        // A wrong secret makes the MOR stub refuse the update with "Hash inválido".
        openDashboard().findViewById<MaterialSwitch>(R.id.switch_provider).isChecked = true
        waitUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("iWanna ✗ Hash inválido", ShadowToast.getTextOfLatestToast())
        // The update was refused, so the stub holds no state for provider 1001.
        assertNull(servers.mor.providers["1001"])
    }

    @Test
    fun failuresReachErrorCenter() {
        servers.mor.secret = "another secret"
        // Passing ctx lets the call record its failure in ErrorCenter.
        assertFalse(MorProviderApi.setProviderActive("127.0.0.1", "OP-5-TB", true, ctx = app).ok)
        assertEquals("No se pudo activar el provider", ErrorCenter.recent(app)[0].title)
        assertEquals("Hash inválido", ErrorCenter.recent(app)[0].cause)
    }

    @Test
    fun providerIdComesFromTheUsername() {
        // The expected ids are 901 plus the operator number with leading zeros dropped, and lower
        // case is accepted too.
        assertEquals("913", MorProviderApi.providerIdFor("OP-0012-TB"))
        assertEquals("906", MorProviderApi.providerIdFor("op-5-tb"))
        // An AB suffix maps to no provider id.
        assertNull(MorProviderApi.providerIdFor("OP-5-AB"))
        val result = MorProviderApi.setProviderActive("127.0.0.1", "OP-5-AB", true)
        // Without a provider id, the call returns a failed Result that names the username.
        assertEquals(MorProviderApi.Result(false, "username 'OP-5-AB' no mapea a un provider_id"), result)
    }
}
