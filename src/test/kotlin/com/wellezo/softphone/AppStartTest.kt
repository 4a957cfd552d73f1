/*
 * Start-up tests. One checks that SoftphoneApp.onCreate clears the provider flag, starts
 * LinphoneService, and uploads then deletes a crash file left from before. The other checks that
 * an uncaught exception on any thread becomes a crash report carrying thread and operator details.
 */
package com.wellezo.softphone

import com.wellezo.softphone.data.SettingsRepository
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class AppStartTest : AppTest() {

    private val crashDir get() = File(app.filesDir, "crashes")

    @Test
    fun startSendsPendingCrashesClearsProviderAndStartsService() {
        signIn()
        SettingsRepository(app).providerActive = true
        // A crash file written as if by an earlier run.
        File(crashDir.apply { mkdirs() }, "crash_1.txt").writeText("earlier crash")

        (app as SoftphoneApp).onCreate()

        assertFalse(SettingsRepository(app).providerActive)
        startedService()
        // The upload happens in the background, so the test waits for the directory to empty.
        waitUntil { crashDir.listFiles()!!.isEmpty() }
        assertEquals("earlier crash", servers.mor.crashes.single().body)
    }

    @Test
    fun uncaughtExceptionIsReportedAndItsFileRemoved() {
        signIn()
        // join ensures the thread has died, and its exception has been handled, before waiting.
        Thread({ throw IllegalStateException("boom") }, "worker").apply { start(); join() }

        waitUntil { servers.mor.crashes.isNotEmpty() && crashDir.listFiles()!!.isEmpty() }
        val report = servers.mor.crashes.single()
        assertTrue(report.body.contains("thread:         worker"))
        // Matches the signIn defaults: username, provider id and domain.
        assertTrue(report.body.contains("operator:       OP-12-TB / provider=1001 @ 127.0.0.1"))
        assertTrue(report.body.contains("IllegalStateException: boom"))
        assertTrue(report.device.isNotBlank())
        // The report must not have reached that path over plain HTTP.
        assertTrue("/billing/crash.php" !in servers.mor.plainHttp)
    }
}
