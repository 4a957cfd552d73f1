/*
 * Tests for OTP sign-in on CreateOperatorActivity. The operator code and WhatsApp number are
 * checked locally, a code is requested from the auth stub, and the code the stub sent is typed
 * back to finish sign-in. Cases cover the path to a registered dashboard, a wrong code, the input
 * rules, the default country, and the skip to the dashboard when credentials are already stored.
 */
package com.wellezo.softphone

import android.Manifest
import android.content.Context
import android.telephony.TelephonyManager
import android.view.View
import android.widget.Spinner
import com.wellezo.softphone.ui.CreateOperatorActivity
import com.wellezo.softphone.ui.dashboard.DashboardActivity
import com.wellezo.softphone.util.CountryData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class SignInTest : AppTest() {

    private fun openSignIn(): CreateOperatorActivity {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
        return Robolectric.buildActivity(CreateOperatorActivity::class.java).setup().get()
    }

    private fun CreateOperatorActivity.requestCode(operator: String, phone: String) {
        type(R.id.input_operator, operator)
        // Colombia is always chosen, so the numbers below take dial code 57.
        findViewById<Spinner>(R.id.spinner_country).setSelection(CountryData.indexOfIso("CO"))
        type(R.id.input_phone, phone)
        click(R.id.btn_request)
    }

    /**
     * The code entry group becomes visible only once a code has been sent.
     */
    private fun CreateOperatorActivity.otpShown() = findViewById<View>(R.id.group_otp).visibility == View.VISIBLE

    @Test
    fun otpSignInReachesRegisteredDashboard() {
        val screen = openSignIn()
        // Lower case and spaces or dashes in the phone are accepted: the code goes to
        // +573001234567, and the username is stored in upper case.
        screen.requestCode("op-12-tb", "300 123-4567")
        waitUntil { screen.otpShown() }
        // Reads the code the stub sent to that number.
        screen.type(R.id.input_code, servers.auth.codeSentTo("+573001234567"))
        screen.click(R.id.btn_verify)
        // A correct code finishes the screen and opens the dashboard.
        waitUntil { screen.isFinishing }

        assertEquals("OP-12-TB", AuthRepository(app).load()!!.username)
        val intents = startedActivities()
        startedService()
        val dashboard = launched(DashboardActivity::class.java, intents)
        waitUntil { dashboard.text(R.id.txt_status).startsWith("Registrado") }
        assertEquals("OP-12-TB", dashboard.text(R.id.txt_identity))
    }

    @Test
    fun wrongCodeIsRefusedAndRecordedAndBackReturns() {
        val screen = openSignIn()
        screen.requestCode("OP-7-AB", "3001234567")
        waitUntil { screen.otpShown() }
        val sent = servers.auth.codeSentTo("+573001234567")
        // Picks a six-digit code that is sure to differ from the one sent.
        screen.type(R.id.input_code, if (sent == "000000") "111111" else "000000")
        screen.click(R.id.btn_verify)
        waitUntil { ErrorCenter.recent(app).isNotEmpty() }

        assertEquals("Verificación OTP fallida", ErrorCenter.recent(app)[0].title)
        assertEquals("Código incorrecto o vencido", ShadowToast.getTextOfLatestToast())
        // No credentials are saved after a refused code.
        assertNull(AuthRepository(app).load())
        // Back returns from code entry to the operator and phone form.
        screen.click(R.id.btn_back)
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.group_login).visibility)
        assertEquals(View.GONE, screen.findViewById<View>(R.id.group_otp).visibility)
    }

    @Test
    fun operatorPhoneAndCodeAreChecked() {
        val screen = openSignIn()
        val cases = listOf(
            Triple("  ", "3001234567", R.string.login_err_operator_blank),
            Triple("OP-12345-TB", "3001234567", R.string.login_err_operator_format),
            Triple("OP-1-AB", "300-12", R.string.login_err_whatsapp_invalid),
        )
        // Covers a blank operator, an operator number with five digits and a phone that is too
        // short; for each, the toast shows the error and no code reaches the stub.
        for ((operator, phone, error) in cases) {
            screen.requestCode(operator, phone)
            assertEquals(app.getString(error), ShadowToast.getTextOfLatestToast())
            // Built the same way as a sent number: +57 plus the digits only.
            assertNull(servers.auth.codeSentTo("+57" + phone.filter { it.isDigit() }))
        }
        screen.requestCode("OP-1-AB", "3001234567")
        waitUntil { screen.otpShown() }
        // Five digits are refused at once, with no wait needed.
        screen.type(R.id.input_code, "12345")
        screen.click(R.id.btn_verify)
        assertEquals(app.getString(R.string.login_err_code_invalid), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun countryListOpensOnTheDeviceCountry() {
        // The network country is given in lower case and still matches MX in the list.
        shadowOf(app.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).setNetworkCountryIso("mx")
        val spinner = openSignIn().findViewById<Spinner>(R.id.spinner_country)
        assertEquals(CountryData.indexOfIso("MX"), spinner.selectedItemPosition)
        assertEquals("🇲🇽 +52 México", spinner.selectedItem)
    }

    @Test
    fun storedCredentialsGoStraightToTheDashboard() {
        signIn()
        val screen = Robolectric.buildActivity(CreateOperatorActivity::class.java).setup().get()
        // With stored credentials, the screen finishes at once and the dashboard opens.
        assertEquals(true, screen.isFinishing)
        launched(DashboardActivity::class.java)
    }
}
