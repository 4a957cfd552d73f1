/*
 * Tests for the update check the dashboard runs when it opens with stored credentials. The update
 * stub offers a release, and each test follows one outcome: the APK is downloaded to the cache and
 * handed to the installer, the unknown-sources screen opens instead, a failed download is
 * recorded, or an equal version is left alone.
 */
package com.wellezo.softphone

import android.content.Intent
import android.provider.Settings
import com.wellezo.softphone.ui.dashboard.DashboardActivity
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class UpdateTest : AppTest() {

    /**
     * 4096 bytes of known content, compared later with the downloaded file.
     */
    private val apk = ByteArray(4096) { it.toByte() }

    /** The dashboard checks for updates when it opens with stored credentials. */
    private fun openDashboardWithoutService(): DashboardActivity {
        signIn()
        // The dashboard is built directly, so no service is started.
        return Robolectric.buildActivity(DashboardActivity::class.java).setup().get()
    }

    private fun nextScreen(): Intent {
        var found: Intent? = null
        // Only intents with an action count, which skips plain component launches.
        waitUntil { found = startedActivities().firstOrNull { it.action != null }; found != null }
        return found!!
    }

    @Test
    fun newerReleaseIsDownloadedAndHandedToTheInstaller() {
        // Release 21 with its APK; version code 21 counts as newer than the installed app here.
        servers.updates.setRelease(21, "2.1", apk)
        // Installs are allowed, so the installer is opened directly.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        val d = openDashboardWithoutService()

        val install = nextScreen()
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        // The APK is shared through the app's FileProvider rather than by file path.
        assertEquals("content://com.wellezo.softphone.fileprovider/updates/iWanna-update.apk", install.data.toString())
        assertTrue(apk.contentEquals(File(d.cacheDir, "iWanna-update.apk").readBytes()))
    }

    @Test
    fun installsNotAllowedOpenTheUnknownSourcesScreen() {
        // Without the install permission, the app opens the unknown-sources setting for its own
        // package.
        servers.updates.setRelease(21, "2.1", apk)
        openDashboardWithoutService()
        val screen = nextScreen()
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, screen.action)
        assertEquals("package:com.wellezo.softphone", screen.dataString)
    }

    @Test
    fun failedDownloadIsRecorded() {
        // No APK is served, so the download gets a 404 that must land in ErrorCenter under scope
        // "update".
        servers.updates.setRelease(21, "2.1", null)
        openDashboardWithoutService()
        waitUntil { ErrorCenter.recent(app).any { it.scope == "update" } }
        val issue = ErrorCenter.recent(app).first { it.scope == "update" }
        assertEquals("No se pudo descargar la actualización" to "HTTP 404 al descargar APK", issue.title to issue.technical)
    }

    @Test
    fun installedVersionDownloadsNothing() {
        // The installed version code equals the release, so no update is due.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).versionCode = 21
        servers.updates.setRelease(21, "2.1", apk)
        val d = openDashboardWithoutService()
        // There is no event to wait for, so the test sleeps and idles, then checks that nothing
        // happened.
        Thread.sleep(1500)
        idle()
        assertTrue(startedActivities().none { it.action != null })
        assertEquals(false, File(d.cacheDir, "iWanna-update.apk").exists())
    }
}
