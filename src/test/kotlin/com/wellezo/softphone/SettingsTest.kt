/*
 * Tests for the settings screen opened from the dashboard: prefilled fields, saving rate, codec,
 * payment and connection data, and the LinphoneService restart that re-registers with them. Other
 * cases cover the payment group shown for each method, refused input, the block while the provider
 * is active, and logout to operator sign-in.
 */
package com.wellezo.softphone

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.Spinner
import androidx.appcompat.app.AlertDialog
import com.wellezo.softphone.data.PaymentRepository
import com.wellezo.softphone.data.SettingsRepository
import com.wellezo.softphone.ui.CreateOperatorActivity
import com.wellezo.softphone.ui.settings.SettingsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.linphone.core.RegistrationState
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class SettingsTest : AppTest() {

    /** Settings as the dashboard's button opens them. */
    private fun openSettings(): SettingsActivity {
        val dashboard = openDashboard()
        dashboard.click(R.id.btn_settings)
        return launched(SettingsActivity::class.java)
    }

    private fun SettingsActivity.select(id: Int, position: Int) {
        findViewById<Spinner>(id).setSelection(position)
        // A spinner selection reaches its listener through the main looper, so the looper is idled
        // before the next step.
        idle()
    }

    private fun SettingsActivity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    @Test
    fun saveStoresSettingsCredentialsAndPaymentAndReregisters() {
        val s = openSettings()
        assertEquals("127.0.0.1", s.text(R.id.input_mor_ip))
        assertEquals("5060", s.text(R.id.input_port))
        assertEquals("90", s.text(R.id.input_rate))
        assertTrue(s.text(R.id.txt_version).startsWith("iWanna v2.0 (20) · actualizada "))
        // Waits for the first registration, then drains every service started so far, so the next
        // started service read after saving is the one the save caused.
        waitUntil { LinphoneManager.getInstance(app).lastRegistrationState == RegistrationState.Ok }
        generateSequence { shadowOf(app).nextStartedService }.toList()

        s.type(R.id.input_rate, "120.5")
        // Codec position 1 is PCMU and payment position 1 is Nequi, as the checks after saving
        // show.
        s.select(R.id.spinner_codec, 1)
        s.select(R.id.spinner_pay_method, 1)
        s.type(R.id.input_nequi, "3001112233")
        s.click(R.id.btn_save)

        // A successful save closes the screen.
        assertTrue(s.isFinishing)
        assertEquals("Ajustes guardados", ShadowToast.getTextOfLatestToast())
        val settings = SettingsRepository(app)
        assertEquals(120.5, settings.ratePerMinute, 1e-6)
        assertEquals("PCMU", settings.preferredCodec)
        assertEquals("Nequi · 3001112233", PaymentRepository(app).summary())
        // The preferred codec is enabled together with G729 and PCMA.
        assertEquals(setOf("PCMU", "G729", "PCMA"), core.audioPayloadTypes.filter { it.isEnabled }.map { it.mimeType }.toSet())
        assertEquals(LinphoneService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        // The restarted service registers again with the saved settings.
        waitUntil { core.defaultAccount.state == RegistrationState.Ok }
    }

    @Test
    fun paymentGroupsFollowTheMethod() {
        val s = openSettings()
        // Bre-B is the default method, so only its group shows; position 2 shows only the bank
        // group.
        assertEquals(listOf(true, false, false), listOf(R.id.group_breb, R.id.group_nequi, R.id.group_banco).map { s.shown(it) })
        s.select(R.id.spinner_pay_method, 2)
        assertEquals(listOf(false, false, true), listOf(R.id.group_breb, R.id.group_nequi, R.id.group_banco).map { s.shown(it) })
        s.click(R.id.btn_save)
        // Saved with empty bank fields, the account type falls back to Ahorros and the missing
        // number shows as a dash.
        assertEquals("Banco · Ahorros —", PaymentRepository(app).summary())
    }

    @Test
    fun invalidRatePortAndHostAreRefused() {
        val s = openSettings()
        // Each value breaks one field: a negative rate, a port above 65535, and a host with a
        // space and "!".
        for ((field, value, error) in listOf(
            Triple(R.id.input_rate, "-1", "Tarifa inválida"),
            Triple(R.id.input_port, "65536", "Puerto inválido"),
            Triple(R.id.input_mor_ip, "bad host!", "IP/dominio de iWanna inválido"),
        )) {
            val before = s.text(field)
            s.type(field, value)
            s.click(R.id.btn_save)
            assertEquals(error, ShadowToast.getTextOfLatestToast())
            // The field is restored so that the next case fails on its own field only.
            s.type(field, before)
        }
        // None of the refused saves stored anything, so the rate is still 90.
        assertEquals(90.0, SettingsRepository(app).ratePerMinute, 0.0)
        // A domain name passes the host check and becomes the domain of the stored credentials.
        s.type(R.id.input_mor_ip, "billing.example.com")
        s.click(R.id.btn_save)
        assertEquals("billing.example.com", AuthRepository(app).load()!!.domain)
    }

    @Test
    fun settingsStayClosedWhileTheProviderIsActive() {
        val dashboard = openDashboard()
        // Set directly rather than through the switch, so no MOR request is made.
        SettingsRepository(app).providerActive = true
        dashboard.click(R.id.btn_settings)
        assertEquals(app.getString(R.string.settings_blocked_provider_active), ShadowToast.getTextOfLatestToast())
        // Opening is refused with a toast, and no activity starts.
        assertTrue(startedActivities().isEmpty())
    }

    @Test
    fun logoutLeadsToOperatorSignIn() {
        val s = openSettings()
        s.click(R.id.btn_logout)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()

        assertNull(AuthRepository(app).load())
        assertEquals(LinphoneService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        // Logout ends at operator sign-in rather than SIP login, with the task cleared.
        val next = startedActivities().last()
        assertEquals(CreateOperatorActivity::class.java.name, next.component!!.className)
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK, next.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK)
        launched(CreateOperatorActivity::class.java, listOf(next))
    }
}
