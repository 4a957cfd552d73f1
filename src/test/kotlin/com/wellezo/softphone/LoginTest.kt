/*
 * Tests for SIP sign-in on LoginActivity and its links with the dashboard. They cover logout
 * through a long press on the settings button, validation of the form, credentials stored with the
 * chosen transport, and the jump to the dashboard when credentials already exist.
 */
package com.wellezo.softphone

import android.content.DialogInterface
import android.widget.Spinner
import androidx.appcompat.app.AlertDialog
import com.wellezo.softphone.ui.LoginActivity
import com.wellezo.softphone.ui.dashboard.DashboardActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class LoginTest : AppTest() {

    @Test
    fun dashboardLogoutThenSipSignInReachesRegisteredDashboard() {
        val dashboard = openDashboard()
        // A long press on the settings button asks to log out, and the positive button confirms.
        dashboard.findViewById<android.view.View>(R.id.btn_settings).performLongClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        // Logout clears the stored credentials and stops LinphoneService.
        assertNull(AuthRepository(app).load())
        assertEquals(LinphoneService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)

        val login = launched(LoginActivity::class.java)
        assertEquals("5060", login.text(R.id.input_port))
        login.type(R.id.input_username, "1001")
        login.type(R.id.input_domain, "127.0.0.1")
        login.click(R.id.btn_login)
        // The password is still empty, so the form is refused and nothing is saved.
        assertEquals(app.getString(R.string.sip_err_missing), ShadowToast.getTextOfLatestToast())
        assertNull(AuthRepository(app).load())

        login.type(R.id.input_password, "pw")
        // Position 1 of the transport spinner is TCP, as the stored credentials below show.
        login.findViewById<Spinner>(R.id.spinner_transport).setSelection(1)
        login.click(R.id.btn_login)

        // The port keeps its default 5060 because the field was never edited.
        assertEquals(AuthRepository.Credentials("1001", "pw", "127.0.0.1", 5060, "TCP"), AuthRepository(app).load())
        val intents = startedActivities()
        startedService()
        val next = launched(DashboardActivity::class.java, intents)
        waitUntil { next.text(R.id.txt_status) == "Registrado · G.729" }
    }

    @Test
    fun portMustBeInRange() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.type(R.id.input_username, "1001")
        login.type(R.id.input_password, "pw")
        login.type(R.id.input_domain, "127.0.0.1")
        // 70000 is above the highest port number, 65535.
        login.type(R.id.input_port, "70000")
        login.click(R.id.btn_login)
        assertEquals(app.getString(R.string.sip_err_port), ShadowToast.getTextOfLatestToast())
        assertNull(AuthRepository(app).load())
    }

    @Test
    fun storedCredentialsGoStraightToTheDashboard() {
        signIn()
        // With credentials stored, LoginActivity finishes at once and the dashboard opens instead.
        assertEquals(true, Robolectric.buildActivity(LoginActivity::class.java).setup().get().isFinishing)
        launched(DashboardActivity::class.java)
    }
}
