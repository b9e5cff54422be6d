/*
 * Hosts the Flutter UI and wires it to native code: one MethodChannel per CHANNELS name, an upload
 * notifier and a default-network callback. channels keeps CHANNELS order, so index 3 is the upload
 * channel that announces finished uploads and index 4 is the service channel that carries network
 * and server-stop events to Dart. A stop action in the launch or a new intent stops the file
 * server, and each resume retries an APK install that was saved for later.
 */
package app.briverix.quatano

import android.content.Intent
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Bundle
import app.channel.MethodChannelHandler
import app.channel.NetworkCallbackListener
import app.channel.UploadNotifier
import app.quatano.dispatch.MultiTypeHandler
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import java.net.Inet4Address

class MainActivity : FlutterActivity() {
    var uploadNotifier: UploadNotifier? = null
    private val channels = ArrayList<MethodChannel>()
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        val messenger = flutterEngine.dartExecutor
        // MethodChannelHandler(this, n) serves CHANNELS[n]; the last name is MultiTypeHandler's.
        for ((n, name) in CHANNELS.withIndex()) {
            val channel = MethodChannel(messenger, name)
            channel.setMethodCallHandler(if (n < CHANNELS.size - 1) MethodChannelHandler(this, n) else MultiTypeHandler(this))
            channels.add(channel)
        }
        // The notifier assembles uploads on a background thread; Dart is told on the UI thread.
        uploadNotifier = UploadNotifier(this) { uploadId ->
            runOnUiThread { channels[3].invokeMethod("onUploadComplete", uploadId) }
        }
        val connectivityManager = getSystemService(ConnectivityManager::class.java)
        // Registered here and unregistered in onDestroy; the field keeps the instance needed for
        // that.
        networkCallback = NetworkCallbackListener(this).also { connectivityManager.registerDefaultNetworkCallback(it) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // channels must already be filled when handleIntent reads channels[4]; FlutterActivity's
        // super.onCreate is what runs configureFlutterEngine.
        handleIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent keeps getIntent in step with the latest intent.
        setIntent(intent)
        handleIntent(intent)
    }

    private fun handleIntent(intent: Intent?) {
        if (intent?.action == "STOP_SERVER_FROM_NOTIFICATION") {
            startService(Intent(this, FileServerService::class.java).setAction("STOP_SERVER"))
            // Dart hears onServerStopped with no arguments as soon as the stop is requested; the
            // service's own stopping is not awaited.
            channels[4].invokeMethod("onServerStopped", null)
        }
    }

    override fun onResume() {
        super.onResume()
        // FileActionReceiver saved the path when installs were not allowed yet.
        val prefs = getSharedPreferences("quatano_apk_install", MODE_PRIVATE)
        val pendingPath = prefs.getString("pending_apk_path", null) ?: return
        // Below Android O canRequestPackageInstalls does not exist, so the path stays saved there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && packageManager.canRequestPackageInstalls()) {
            // Removed before the broadcast, so a later resume cannot send the same path twice.
            prefs.edit().remove("pending_apk_path").apply()
            val intent = Intent("app.briverix.quatano.BROADCAST_INSTALL_APK")
            intent.putExtra("file_path", pendingPath)
            intent.setPackage(packageName)
            sendBroadcast(intent)
        }
    }

    override fun onDestroy() {
        // The null check and reset avoid unregistering a callback twice or one never registered.
        networkCallback?.let { getSystemService(ConnectivityManager::class.java).unregisterNetworkCallback(it) }
        networkCallback = null
        super.onDestroy()
    }

    /** Whether a network is up, whether it is Wi-Fi, and its IPv4 address (null without one). */
    fun getNetworkInfo(): Map<String, Any?> {
        val connectivityManager = getSystemService(ConnectivityManager::class.java)
        val network = connectivityManager.activeNetwork
        // No active network, or no capabilities for it, makes isConnected false.
        val capabilities = network?.let { connectivityManager.getNetworkCapabilities(it) }
        val ipAddress = network?.let { connectivityManager.getLinkProperties(it) }
            ?.linkAddresses?.map { it.address }?.firstOrNull { it is Inet4Address }?.hostAddress
        return mapOf(
            "isConnected" to (capabilities != null),
            "isWifi" to (capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true),
            "ipAddress" to ipAddress,
        )
    }

    @Suppress("UNUSED_PARAMETER")
    fun sendWifiInfo(code: Int) {
        // code is ignored; every call sends the current getNetworkInfo map as onNetworkChanged on
        // the service channel.
        channels[4].invokeMethod("onNetworkChanged", getNetworkInfo())
    }

    companion object {
        /** The channels' names: index n is MethodChannelHandler(activity, n), the last MultiTypeHandler. */
        @JvmField
        val CHANNELS = listOf(
            "app.briverix.quatano/wallpaper",
            "app.briverix.quatano/share",
            "app.briverix.quatano/file_actions",
            "app.briverix.quatano/upload",
            "app.briverix.quatano/service",
            "app.briverix.quatano/media",
            "app.briverix.quatano/apk",
            "app.briverix.quatano/hotspot",
        )

        /** Scales bitmap down to fit maxWidth x maxHeight, keeping its aspect ratio; always a new bitmap. */
        @JvmStatic
        fun scaleBitmap(bitmap: Bitmap, maxWidth: Int, maxHeight: Int): Bitmap {
            // Example: 400x200 into 100x100 gives min(0.25, 0.5, 1) = 0.25, so 100x50. The 1f cap
            // means a smaller bitmap is never enlarged.
            val scale = minOf(maxWidth.toFloat() / bitmap.width, maxHeight.toFloat() / bitmap.height, 1f)
            // A null config falls back to ARGB_8888 for the copy.
            if (scale >= 1f) return bitmap.copy(bitmap.config ?: Bitmap.Config.ARGB_8888, false)
            // maxOf(1, ...) keeps a side from reaching zero: 1000x1 into 100x100 scales to 100x1,
            // not 100x0.
            val width = maxOf(1, (bitmap.width * scale).toInt())
            val height = maxOf(1, (bitmap.height * scale).toInt())
            return Bitmap.createScaledBitmap(bitmap, width, height, true)
        }
    }
}
