/*
 * Tests for the diagnostics screen and for ErrorCenter, which keeps app issues in a file and turns
 * HTTP and SIP failures into a message paired with an advice line. One test produces two real
 * issues through sign-in and SIP registration, then opens the screen from settings to check
 * ordering, copy, share and clear. The other tests call ErrorCenter directly for its explanations,
 * its cap of fifty entries and its recovery from a corrupt file.
 */
package com.wellezo.softphone

import android.content.ClipboardManager
import android.content.Intent
import android.widget.LinearLayout
import android.widget.TextView
import com.wellezo.softphone.ui.DiagnosticoActivity
import com.wellezo.softphone.ui.settings.SettingsActivity
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

class DiagnosticoTest : AppTest() {

    /**
     * Text of every block in the issue list, top to bottom; each child of the container is
     * expected to be a TextView.
     */
    private fun DiagnosticoActivity.blocks() =
        findViewById<LinearLayout>(R.id.container_issues).let { c -> (0 until c.childCount).map { (c.getChildAt(it) as TextView).text.toString() } }

    @Test
    fun listsRecordedIssuesNewestFirstAndClearsCopiesShares() {
        // A refused OTP request (the server takes at most 15 digits), then a refused registration.
        val signIn = Robolectric.buildActivity(com.wellezo.softphone.ui.CreateOperatorActivity::class.java).setup().get()
        signIn.type(R.id.input_operator, "OP-1-AB")
        // 17 digits is over the 15-digit limit, so the OTP request fails and records a "login"
        // issue.
        signIn.type(R.id.input_phone, "30012345678901234")
        signIn.click(R.id.btn_request)
        waitUntil { ErrorCenter.recent(app).isNotEmpty() }
        // An empty SIP password makes registration end in 401, which records the second issue
        // under scope "sip".
        restartSignedIn(password = "")
        waitUntil { ErrorCenter.recent(app).size == 2 }

        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        // The result is dropped; the call clears the activities started so far, so that the
        // chooser is the single one found after sharing.
        startedActivities()
        settings.click(R.id.btn_diagnostico)
        val d = launched(DiagnosticoActivity::class.java)
        assertEquals("2 avisos registrados", d.text(R.id.txt_diag_header))
        // Blocks are listed newest first, so the SIP issue comes before the login one.
        val (newest, oldest) = d.blocks()
        assertTrue(newest, newest.contains(" · sip\nNo se pudo registrar el teléfono\nCausa: Usuario o contraseña SIP inválidos\n"))
        assertTrue(newest.endsWith("Detalle: state=Failed msg=401 Unauthorized"))
        assertTrue(oldest, oldest.contains(" · login\nNo se pudo enviar el código OTP\n"))

        d.click(R.id.btn_copy)
        val copied = app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString()
        // The copied text is the header and each block, joined by blank lines.
        assertEquals("2 avisos registrados\n\n$newest\n\n$oldest", copied)
        d.click(R.id.btn_share)
        val chooser = startedActivities().single()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        assertEquals(copied, (chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT))!!.getStringExtra(Intent.EXTRA_TEXT))

        d.click(R.id.btn_clear)
        assertEquals("0 avisos registrados", d.text(R.id.txt_diag_header))
        // After clearing, the list holds one placeholder block instead of being empty.
        assertEquals(listOf("No hay avisos registrados"), d.blocks())
    }

    @Test
    fun explainHttpCoversStatusesAndServerBodies() {
        // Status 0 means no response at all, whatever the body says.
        assertEquals("Sin conexión con el servidor", ErrorCenter.explainHttp(0, "x").first)
        assertEquals("Credenciales inválidas", ErrorCenter.explainHttp(403, null).first)
        assertEquals("Recurso no encontrado", ErrorCenter.explainHttp(404, null).first)
        // Any 5xx status gives the server error text, even when the body carries an error tag.
        assertEquals("Error del servidor", ErrorCenter.explainHttp(503, "<error>x</error>").first)
        // A 200 whose body has an ERROR tag still counts as a failure; the tag's text is trimmed
        // and paired with advice to report it to support.
        assertEquals("Cupo agotado" to "Reporta este error a soporte", ErrorCenter.explainHttp(200, "<ERROR> Cupo agotado </ERROR>"))
        // In a JSON body, a blank "message" is skipped and the "error" field is used instead.
        assertEquals("Sin saldo", ErrorCenter.explainHttp(400, """{"message":" ","error":"Sin saldo"}""").first)
        assertEquals("Error inesperado (HTTP 418)", ErrorCenter.explainHttp(418, "not json").first)
    }

    @Test
    fun explainSipPutsCredentialsBeforeConnection() {
        // 403 wins over a "timeout" reason, because credential failures are checked before
        // connection ones.
        assertEquals("Usuario o contraseña SIP inválidos", ErrorCenter.explainSip(403, "timeout").first)
        assertEquals("No hay conexión con el servidor SIP", ErrorCenter.explainSip(503, null).first)
        // Codes without a specific meaning, such as 486, fall back to a generic text.
        assertEquals("No se pudo registrar", ErrorCenter.explainSip(486, "Busy").first)
    }

    @Test
    fun keepsTheNewestFiftyAndSurvivesABrokenFile() {
        // 51 records against a limit of 50: the oldest, "issue 0", is dropped, and the list runs
        // from "issue 50" down to "issue 1".
        repeat(51) { ErrorCenter.record(app, "t", "issue $it", "c", "a") }
        val kept = ErrorCenter.recent(app)
        assertEquals(50, kept.size)
        assertEquals(listOf("issue 50", "issue 1"), listOf(kept.first().title, kept.last().title))

        File(app.filesDir, "issues.json").writeText("{broken")
        // An unreadable file reads as no issues rather than throwing.
        assertEquals(emptyList<ErrorCenter.AppIssue>(), ErrorCenter.recent(app))
        // Recording after the corruption starts a fresh list that holds only the new entry.
        ErrorCenter.record(app, "t", "after", "c", "a", technical = "d")
        assertEquals(listOf("after"), ErrorCenter.recent(app).map { it.title })
    }
}
