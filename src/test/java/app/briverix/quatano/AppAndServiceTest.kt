/*
 * Robolectric tests that drive MainActivity and the sharing service through the service channel
 * and system shadows. They cover launch links and storage figures, network callbacks forwarded to
 * Dart, stopping from the notification, the postponed APK install on resume, the foreground
 * notification's three actions, the quick settings tile and the car media service. Dart calls go
 * in through deliver, and outgoing ones are read with sentTo on the engine's DartExecutor.
 * FileServerService.isServerRunning is reset after each test because it is shared static state.
 */
package app.briverix.quatano

import android.app.Application
import android.app.Notification
import android.app.Service
import android.content.ClipboardManager
import android.content.Intent
import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import android.service.quicksettings.Tile
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class AppAndServiceTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * CHANNELS[4], the channel for service calls and events.
     */
    private val service = "app.briverix.quatano/service"

    @After
    fun resetStatic() {
        FileServerService.isServerRunning = false
    }

    /**
     * setClassName aims any given intent at MainActivity; setup runs create, start and resume, so
     * onCreate and onResume both see it.
     */
    private fun launch(intent: Intent = Intent(Intent.ACTION_MAIN)): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java, intent.setClassName(app, MainActivity::class.java.name)).setup()

    private fun MainActivity.call(method: String, args: Any? = null) = flutterEngine.dartExecutor.deliver(service, method, args)

    /**
     * Runs main-looper work posted by runOnUiThread or callbacks before asserting.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun serviceChannelAnswersInitialLinkAndStorage() {
        val activity = launch(Intent(Intent.ACTION_VIEW, Uri.parse("quatano://open?id=7"))).get()
        // getInitialLink answers the data uri of the launching intent.
        assertEquals("quatano://open?id=7", activity.call("getInitialLink").value)

        @Suppress("UNCHECKED_CAST")
        val info = activity.call("getStorageInfo").value as Map<String, Any>
        assertEquals(setOf("totalBytes", "freeBytes", "usedBytes", "deviceName", "batteryPercentage"), info.keys)
        assertTrue(info["totalBytes"] as Long > 0)
        // usedBytes must equal totalBytes minus freeBytes exactly.
        assertEquals(info["totalBytes"] as Long - info["freeBytes"] as Long, info["usedBytes"])
    }

    @Test
    fun networkCallbacksSendNetworkInfoToDart() {
        val controller = launch()
        val activity = controller.get()
        val cm = activity.getSystemService(ConnectivityManager::class.java)
        val net = cm.activeNetwork!!
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        // Gives the default network Wi-Fi capabilities, so isWifi is true.
        shadowOf(cm).setNetworkCapabilities(net, caps)
        // The IPv6 address comes first: the IPv4 one must still be picked.
        val link = LinkProperties()
        link.addLinkAddress(LinkAddress("fe80::1/64"))
        link.addLinkAddress(LinkAddress("192.168.1.23/24"))
        shadowOf(cm).setLinkProperties(net, link)
        // single() also checks that MainActivity registered exactly one callback.
        val callback = shadowOf(cm).networkCallbacks.single()

        callback.onAvailable(net)
        idle()
        val expected = mapOf("isConnected" to true, "isWifi" to true, "ipAddress" to "192.168.1.23")
        val sent = activity.flutterEngine.dartExecutor.sentTo(service)
        assertEquals("onNetworkChanged", sent.last().method)
        assertEquals(expected, sent.last().arguments)
        // getNetworkInfo over the channel must match what the callback pushed.
        assertEquals(expected, activity.call("getNetworkInfo").value)

        // Network gone: Dart is told it is disconnected.
        shadowOf(cm).setDefaultNetworkActive(false)
        shadowOf(cm).setActiveNetworkInfo(null)
        // With no capabilities left, all three values fall back: false, false and null.
        callback.onLost(net)
        idle()
        val lost = activity.flutterEngine.dartExecutor.sentTo(service).last()
        assertEquals(mapOf("isConnected" to false, "isWifi" to false, "ipAddress" to null), lost.arguments)

        controller.pause().stop().destroy()
        // onDestroy must have unregistered the callback.
        assertTrue(shadowOf(cm).networkCallbacks.isEmpty())
    }

    @Test
    fun stopFromNotificationStopsServiceAndTellsDart() {
        val stop = Intent("STOP_SERVER_FROM_NOTIFICATION")
        // launch sets the class name on its argument, so a copy keeps stop unchanged for the
        // newIntent below.
        val controller = launch(Intent(stop))
        val started = shadowOf(app).nextStartedService
        assertEquals("STOP_SERVER", started.action)
        assertEquals(FileServerService::class.java.name, started.component!!.className)

        // onNewIntent handles the same action again, so the service is started a second time and
        // Dart hears onServerStopped twice.
        controller.newIntent(Intent(stop))
        assertEquals("STOP_SERVER", shadowOf(app).nextStartedService.action)
        val calls = controller.get().flutterEngine.dartExecutor.sentTo(service).map { it.method }
        assertEquals(listOf("onServerStopped", "onServerStopped"), calls)
    }

    @Test
    fun pendingApkIsInstalledOnResumeOnlyWhenAllowed() {
        val prefs = app.getSharedPreferences("quatano_apk_install", 0)
        // commit writes synchronously, so the path is saved before the activity resumes.
        prefs.edit().putString("pending_apk_path", "/sdcard/a.apk").commit()
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        val controller = launch()
        // Installs not allowed: no broadcast, and the path stays saved.
        assertTrue(shadowOf(app).broadcastIntents.none { it.action == "app.briverix.quatano.BROADCAST_INSTALL_APK" })
        assertEquals("/sdcard/a.apk", prefs.getString("pending_apk_path", null))

        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // Pausing and resuming reruns onResume, which now sends the pending path.
        controller.pause().resume()
        val sent = shadowOf(app).broadcastIntents.single { it.action == "app.briverix.quatano.BROADCAST_INSTALL_APK" }
        assertEquals("/sdcard/a.apk", sent.getStringExtra("file_path"))
        // The broadcast is addressed to this app's package.
        assertEquals(app.packageName, sent.`package`)
        assertNull(prefs.getString("pending_apk_path", null))
    }

    @Test
    fun sharingServiceRunsWithNotificationActionsAndStops() {
        val url = "http://127.0.0.1:8080"
        val activity = launch().get()
        activity.call("startBackgroundService", mapOf("serverUrl" to url))
        val start = shadowOf(app).nextStartedService
        // The service is built from the intent the channel started, with flags 0 and start id 1.
        val controller = Robolectric.buildService(FileServerService::class.java, start).create().startCommand(0, 1)
        val svc = shadowOf(controller.get())
        // The foreground notification uses id 1002.
        assertEquals(1002, svc.lastForegroundNotificationId)
        val n = svc.lastForegroundNotification
        assertEquals("Sharing at: $url", n.extras.getString(Notification.EXTRA_TEXT))
        // Order matters: actions[0], [1] and [2] are used below by index.
        assertEquals(listOf("Copy Link", "Share", "Stop File Sharing"), n.actions.map { it.title.toString() })
        assertEquals(true, activity.call("isBackgroundServiceRunning").value)

        // Copy Link is a broadcast; idle lets the receiver run before the clipboard is read.
        n.actions[0].actionIntent.send()
        idle()
        assertEquals(url, app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)

        // Share's saved intent launches ShareActivity directly, which must start a chooser and
        // finish.
        val share = Robolectric.buildActivity(ShareActivity::class.java, shadowOf(n.actions[1].actionIntent).savedIntent).create().get()
        val chooser = shadowOf(share).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals(url, send.getStringExtra(Intent.EXTRA_TEXT))
        assertTrue(share.isFinishing)
        // Stop File Sharing carries the action that MainActivity.handleIntent turns into a stop.
        assertEquals("STOP_SERVER_FROM_NOTIFICATION", shadowOf(n.actions[2].actionIntent).savedIntent.action)

        activity.call("stopBackgroundService")
        val stop = shadowOf(app).nextStartedService
        assertEquals("STOP_SERVER", stop.action)
        // Feeding STOP_SERVER to the running service must make it stop itself and clear the
        // running flag.
        controller.withIntent(stop).startCommand(0, 2)
        assertTrue(svc.isStoppedBySelf)
        assertEquals(false, activity.call("isBackgroundServiceRunning").value)
    }

    @Test
    fun tileIsActiveOnlyWhileServerRuns() {
        val tile = Robolectric.setupService(ServerTileService::class.java)
        FileServerService.isServerRunning = true
        // onStartListening is called directly to re-read the static flag after each change.
        tile.onStartListening()
        assertEquals(Tile.STATE_ACTIVE, tile.qsTile.state)
        FileServerService.isServerRunning = false
        tile.onStartListening()
        assertEquals(Tile.STATE_INACTIVE, tile.qsTile.state)
    }

    @Test
    fun carMediaServiceIsStickyAndUnbindable() {
        val car = Robolectric.setupService(CarMediaService::class.java)
        // A null intent is accepted and START_STICKY returned; onBind gives null, so the service
        // cannot be bound.
        assertEquals(Service.START_STICKY, car.onStartCommand(null, 0, 1))
        assertNull(car.onBind(Intent()))
    }
}
