/*
 * Base class for Robolectric tests. Each test gets a fresh LinphoneManager and new StubServers,
 * signs in through AuthRepository, and builds the activities and services the app started from the
 * shadow application's queues. The helpers drain those queues, so each call sees only what started
 * since the previous one.
 */
package com.wellezo.softphone

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.wellezo.softphone.ui.dashboard.DashboardActivity
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.StubServers

/**
 * The host's part for the tests: the real SoftphoneApp (created by Robolectric before each test),
 * the server stand-ins, and the services and screens that the app starts built from its intents.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    /**
     * The application Robolectric built for the current test.
     */
    protected val app: Application get() = RuntimeEnvironment.getApplication()
    protected lateinit var servers: StubServers

    @Before
    fun startHost() {
        // A new process per test: no LinphoneManager left from an earlier test's application.
        LinphoneManager::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
        servers = StubServers.start()
    }

    @After
    fun stopHost() {
        // Stops the core so no registration or call carries on into the next test.
        LinphoneManager.getInstance(app).stop()
        servers.stop()
        // Removes the crash handler the app installed, so it cannot catch exceptions in later
        // tests.
        Thread.setDefaultUncaughtExceptionHandler(null)
    }

    /**
     * Runs every task now queued on the main looper.
     */
    protected fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until [done] holds, while the app's background threads work. */
    protected fun waitUntil(done: () -> Boolean) {
        // Gives up after 15 seconds, polling every 20 ms.
        val end = System.currentTimeMillis() + 15_000
        while (System.currentTimeMillis() < end) {
            idle()
            if (done()) return
            Thread.sleep(20)
        }
        fail("timed out")
    }

    /**
     * Stores and returns the credentials. The 3 is the key CallTest later expects in
     * servers.mor.blacklists.
     */
    protected fun signIn(username: String = "OP-12-TB", providerId: String = "1001"): AuthRepository.Credentials =
        AuthRepository.Credentials(username, "secret", "127.0.0.1", 5060, "UDP", 3, providerId)
            .also { AuthRepository(app).save(it) }

    /** The intents of the screens the app started since the last call, oldest first. */
    protected fun startedActivities(): List<Intent> =
        generateSequence { shadowOf(app).nextStartedActivity }.toList()

    /** Builds the screen of class [cls] from the intent the app started it with. */
    protected fun <T : Activity> launched(cls: Class<T>, intents: List<Intent> = startedActivities()): T {
        // Takes the latest intent for that class and fails, listing the started intents, when
        // there is none.
        val intent = intents.lastOrNull { it.component?.className == cls.name } ?: error("${cls.simpleName} not started: $intents")
        // setup drives the screen through create, start and resume.
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    /** The app started again on a device with stored credentials: SoftphoneApp starts the service. */
    protected fun restartSignedIn(password: String = "secret"): LinphoneService {
        // signIn() saves once, and the copy with the given password overwrites it.
        AuthRepository(app).save(signIn().copy(password = password))
        (app as SoftphoneApp).onCreate()
        // Restarting the app is expected to start LinphoneService, which is then built here.
        return startedService()
    }

    /** The dashboard of the app restarted with stored credentials, the screens it starts taken. */
    protected fun openDashboard(): DashboardActivity {
        restartSignedIn()
        // Drains the activity queue so the dashboard's own starts do not reach later checks.
        return Robolectric.buildActivity(DashboardActivity::class.java).setup().get().also { startedActivities() }
    }

    /**
     * Throws if no core exists yet.
     */
    protected val core get() = LinphoneManager.getInstance(app).core!!

    protected fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    protected fun Activity.type(id: Int, value: String) = findViewById<TextView>(id).setText(value)
    protected fun Activity.click(id: Int) = findViewById<View>(id).performClick()

    /** Builds LinphoneService from the intent the app started it with. */
    protected fun startedService(): LinphoneService {
        // Drains the service queue and keeps the last LinphoneService intent.
        val intent = generateSequence { shadowOf(app).nextStartedService }
            .lastOrNull { it.component?.className == LinphoneService::class.java.name } ?: error("LinphoneService not started")
        // Calls create, then one onStartCommand, as the system would.
        return Robolectric.buildService(LinphoneService::class.java, intent).create().startCommand(0, 1).get()
    }
}
