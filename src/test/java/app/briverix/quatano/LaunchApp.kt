/*
 * setup() runs MainActivity's onCreate, which builds the engine and passes it to
 * configureFlutterEngine; the test then lists the channel names the messenger holds and calls one
 * handler, asserting nothing.
 */
package app.briverix.quatano

import android.content.Intent
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The app's start here: launches MainActivity under Robolectric as the launcher would, prints the
 * channels it registered and its reply to getStorageInfo. Run: see README.
 */
@RunWith(RobolectricTestRunner::class)
class LaunchApp {
    @Test
    fun launch() {
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClassName("app.briverix.quatano", MainActivity::class.java.name)
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        val messenger = activity.flutterEngine.dartExecutor
        println("Channels registered:")
        messenger.channels().forEach { println("  $it") }
        // deliver returns when the handler returns, so value is null if the answer comes later, is
        // an error, or no handler is registered.
        val reply = messenger.deliver("app.briverix.quatano/service", "getStorageInfo", null)
        println("getStorageInfo -> ${reply.value}")
    }
}
