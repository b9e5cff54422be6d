/*
 * Checks the car-app side: the service must accept any host, its manifest meta-data must point to
 * an XML that declares a uses element named template, and its session's first screen must be a
 * HomeScreen. checkHome clicks every row of a home screen through the TestScreenManager of a
 * TestCarContext, watching pushed and removed screens and the activity the last row starts; the
 * second test runs the same checks on QuataNoMainScreen.
 */
package app.channel

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import androidx.car.app.OnDoneCallback
import androidx.car.app.Screen
import androidx.car.app.model.ListTemplate
import androidx.car.app.model.MessageTemplate
import androidx.car.app.model.Row
import androidx.car.app.serialization.Bundleable
import androidx.car.app.testing.SessionController
import androidx.car.app.testing.TestCarContext
import androidx.car.app.testing.TestScreenManager
import androidx.car.app.validation.HostValidator
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import app.briverix.quatano.QuataNoCarAppService
import app.briverix.quatano.QuataNoMainScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.xmlpull.v1.XmlPullParser

@RunWith(RobolectricTestRunner::class)
class CarSessionTest {
    private val carContext = TestCarContext.createCarContext(ApplicationProvider.getApplicationContext())
    private val screens = carContext.getCarService(TestScreenManager::class.java)
    private val done = object : OnDoneCallback {
        override fun onSuccess(response: Bundleable?) {}
        override fun onFailure(response: Bundleable) {}
    }

    /**
     * Idles the main looper after the click so work it posted there has run before the next
     * assertion.
     */
    private fun click(sendClick: () -> Unit) {
        sendClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Rows 0-2 push a message screen with their text whose OK pops it; row 3 launches the app. */
    private fun checkHome(home: Screen) {
        // Sets RESUMED before the first push so both tests start from the same state, with or
        // without a SessionController.
        carContext.lifecycleOwner.registry.currentState = Lifecycle.State.RESUMED
        screens.push(home)
        val list = home.onGetTemplate() as ListTemplate
        assertEquals("QuataNo", list.title.toString())
        // singleList!! fails if the template has sectioned lists, and the cast fails on any item
        // that isn't a Row.
        val rows = list.singleList!!.items.map { it as Row }
        assertEquals(4, rows.size)
        val messages = listOf("File Server Starting...", "Receiver Starting...", "IP: 192.168.1.100:8080")
        for ((i, text) in messages.withIndex()) {
            click { rows[i].onClickDelegate!!.sendClick(done) }
            // The newest pushed screen is the message; its first action must remove exactly that
            // screen, e.g. row 1 shows Receiver Starting... and OK returns to home.
            val pushed = screens.screensPushed.last()
            val message = pushed.onGetTemplate() as MessageTemplate
            assertEquals(text, message.message.toString())
            click { message.actions[0].onClickDelegate!!.sendClick(done) }
            assertSame(pushed, screens.screensRemoved.last())
        }
        click { rows[3].onClickDelegate!!.sendClick(done) }
        // nextStartedActivity is null if row 3 started nothing, and reading its component then
        // fails.
        val launched = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).nextStartedActivity
        assertEquals("app.briverix.quatano.MainActivity", launched.component!!.className)
        // Starting an activity from a context that isn't an Activity requires
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue(launched.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }

    @Test
    fun carAppServiceSessionShowsHomeScreenAndItsRows() {
        val service = Robolectric.buildService(QuataNoCarAppService::class.java).create().get()
        assertSame(HostValidator.ALLOW_ALL_HOSTS_VALIDATOR, service.createHostValidator())
        // The meta-data value must be an XML resource id; a missing entry fails the test when it
        // is read.
        val app = service.packageManager.getApplicationInfo(service.packageName, PackageManager.GET_META_DATA)
        val desc = service.resources.getXml(app.metaData.getInt("com.google.android.gms.car.application"))
        // Skips parser events until the first start tag named uses; only that element's name
        // attribute is checked.
        while (desc.next() != XmlPullParser.START_TAG || desc.name != "uses") {}
        assertEquals("template", desc.getAttributeValue(null, "name"))
        val session = service.onCreateSession()
        SessionController(session, carContext, Intent()).moveToState(Lifecycle.State.RESUMED)
        val home = session.onCreateScreen(Intent())
        assertTrue(home is HomeScreen)
        checkHome(home)
    }

    @Test
    fun mainScreenDoesTheSameThroughStatusScreens() {
        checkHome(QuataNoMainScreen(carContext))
    }
}
