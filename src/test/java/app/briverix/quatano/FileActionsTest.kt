package app.briverix.quatano

import android.app.ActivityManager
import android.app.ActivityManager.RunningAppProcessInfo
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.WallpaperManager
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInstaller
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Lets the real WallpaperManager run: Robolectric 4.18.1's own shadow needs a class that SDK 35 lacks. */
@Implements(WallpaperManager::class)
class PlainWallpaperManager

/** Channels 0, 1, 2, 6 → broadcast → FileActionReceiver → FileActionActivity / notifications. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FileActionsTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val pkg = "app.briverix.quatano"
    private val fileAction = ComponentName(pkg, FileActionActivity::class.java.name)
    private lateinit var main: MainActivity

    @Before fun launch() { main = Robolectric.buildActivity(MainActivity::class.java).setup().get() }
    /**
     * Installs are denied again after every test so the next one starts denied.
     */
    @After fun denyInstalls() = allowInstalls(false) // ShadowPackageManager.reset() leaves it set (4.18.1)

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun call(channel: String, method: String, key: String, path: String?) =
        main.flutterEngine.dartExecutor.deliver("$pkg/$channel", method, mapOf(key to path)).also { idle() }
    private fun installApk(f: File) = call("apk", "installApk", "path", f.path)
    /**
     * Three bytes: neither a decodable image nor a valid APK, which the error tests rely on.
     */
    private fun file(name: String) = File(app.cacheDir, name).apply { writeBytes(byteArrayOf(1, 2, 3)) }
    private fun uri(f: File) = Uri.parse("content://$pkg.fileprovider/root${f.canonicalPath}")
    private fun notification(id: Int): Notification? =
        shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(id)
    private fun shown(id: Int) =
        notification(id)?.extras?.run { "${getString(Notification.EXTRA_TITLE)}: ${getCharSequence(Notification.EXTRA_TEXT)}" }
    private fun tapIntent(id: Int) = shadowOf(notification(id)!!.contentIntent).savedIntent
    private fun allowInstalls(allowed: Boolean) = shadowOf(app.packageManager).setCanRequestPackageInstalls(allowed)
    /**
     * Reports this app's only process with IMPORTANCE_CACHED, which sends actions to notifications
     * instead of activities.
     */
    private fun background() = shadowOf(app.getSystemService(ActivityManager::class.java)).setProcesses(listOf(
        RunningAppProcessInfo().apply { processName = pkg; importance = RunningAppProcessInfo.IMPORTANCE_CACHED }))
    private fun sessions() = app.packageManager.packageInstaller.allSessions
    private fun clip() = app.getSystemService(ClipboardManager::class.java)!!.primaryClip
    private fun awaitFinish(a: FileActionActivity) { // copyImage decodes on a plain Thread
        // Polls up to 200 times, 10 ms apart, about two seconds, idling each time so the thread's
        // posted runnables run.
        for (i in 0 until 200) { if (a.isFinishing) break; Thread.sleep(10); idle() }
        assertTrue(a.isFinishing)
    }

    /** Channel call → FileActionReceiver starts FileActionActivity with [action]; runs that intent. */
    private fun runAction(channel: String, method: String, f: File, action: String): FileActionActivity {
        // The channel answers true once the action is dispatched.
        assertEquals(true, call(channel, method, "filePath", f.path).value)
        val started = shadowOf(app).nextStartedActivity
        assertEquals(listOf(fileAction, "$pkg.$action"), listOf(started.component, started.action))
        // setup runs onCreate with the started intent, which performs the action.
        return Robolectric.buildActivity(FileActionActivity::class.java, started).setup().get()
    }

    private fun chooserTarget(a: FileActionActivity) = shadowOf(a).nextStartedActivity.let {
        assertTrue(it.action == Intent.ACTION_CHOOSER && a.isFinishing)
        // Returns the intent wrapped in the chooser's EXTRA_INTENT.
        it.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
    }

    @Test @Config(shadows = [PlainWallpaperManager::class])
    fun setWallpaperStartsCropAndSetWallpaper() {
        // No HOME app, so WallpaperManager asks config_wallpaperCropperPackage for the action.
        val cropper = ComponentName("com.android.wallpapercropper", "com.android.wallpapercropper.Crop")
        // Registers a cropper activity with a content-scheme filter so the crop intent resolves to
        // it.
        shadowOf(app.packageManager).addActivityIfNotPresent(cropper)
        val filter = IntentFilter(WallpaperManager.ACTION_CROP_AND_SET_WALLPAPER)
        shadowOf(app.packageManager).addIntentFilterForActivity(cropper,
            filter.apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("content") })
        val png = file("w.png")
        val activity = runAction("wallpaper", "setWallpaper", png, "SET_WALLPAPER")
        val crop = shadowOf(activity).nextStartedActivity
        assertEquals(listOf(WallpaperManager.ACTION_CROP_AND_SET_WALLPAPER, uri(png), cropper.packageName),
            listOf(crop.action, crop.data, crop.`package`))
        // The picker must carry read permission for the content uri, and the activity must finish.
        assertTrue(crop.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0 && activity.isFinishing)
    }

    @Test fun copyImagePutsContentUriOnClipboard() {
        val png = File(app.cacheDir, "c.png")
        // A real 4x4 PNG, so decodeFile succeeds and the copy branch runs.
        val bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        awaitFinish(runAction("share", "copyImage", png, "COPY_IMAGE"))
        // The clip holds the FileProvider uri, not the path.
        assertEquals(uri(png), clip()!!.getItemAt(0).uri)
    }

    @Test fun viewFileOpensViewChooserWithMimeType() {
        val pdf = file("doc.pdf")
        val view = chooserTarget(runAction("file_actions", "viewFile", pdf, "VIEW_FILE"))
        // doc.pdf's extension yields application/pdf for the view intent.
        assertEquals(listOf(Intent.ACTION_VIEW, uri(pdf), "application/pdf"), listOf(view.action, view.data, view.type))
    }

    @Test fun shareFileOpensSendChooserWithStream() {
        val pdf = file("doc.pdf")
        val send = chooserTarget(runAction("file_actions", "shareFile", pdf, "SHARE_FILE"))
        assertEquals(listOf(Intent.ACTION_SEND, uri(pdf), "application/pdf"),
            listOf(send.action, send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java), send.type))
    }

    @Test fun installApkInForegroundCommitsSessionAndReceiverGetsStatus() {
        allowInstalls(true)
        // With installs allowed and the app in the foreground, one session is created.
        assertEquals(true, installApk(file("a.apk")).value)
        val id = sessions().single().sessionId
        // Robolectric's commit answers at once, without EXTRA_STATUS. The system's answers go through
        // the status PendingIntent the app committed.
        val status = PendingIntent.getBroadcast(app, id, Intent(app, ApkInstallReceiver::class.java)
            .setAction("$pkg.APK_INSTALL_COMPLETE"), PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE)!!
        // status is non-null only if the app had created this PendingIntent, since FLAG_NO_CREATE
        // never makes one. answer sends through it with EXTRA_STATUS and the extras filled in,
        // then idles so ApkInstallReceiver runs.
        fun answer(code: Int, extras: Intent.() -> Unit) {
            status.send(app, 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, code).apply(extras)); idle()
        }
        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
        answer(PackageInstaller.STATUS_PENDING_USER_ACTION) { putExtra(Intent.EXTRA_INTENT, confirm) }
        val started = shadowOf(app).nextStartedActivity
        // The confirmation intent is started as given, with NEW_TASK added.
        assertTrue(started.action == confirm.action && started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        answer(PackageInstaller.STATUS_FAILURE) {
            putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "INSTALL_FAILED_INVALID_APK")
        }
        // showInstallError posts notification 2004 titled Installation Error with the message
        // built by ApkInstallReceiver.
        assertEquals("Installation Error: Installation failed: INSTALL_FAILED_INVALID_APK", shown(2004))
    }

    // ---- error and fallback branches ----

    @Test fun nullFilePathIsInvalidArgument() {
        // A null filePath is rejected before any broadcast is sent.
        assertEquals("INVALID_ARGUMENT", call("wallpaper", "setWallpaper", "filePath", null).errorCode)
        assertTrue(shadowOf(app).broadcastIntents.isEmpty())
    }

    @Test fun undecodableImageToasts() {
        awaitFinish(runAction("share", "copyImage", file("bad.png"), "COPY_IMAGE"))
        // The three-byte file fails to decode, so a toast is shown and nothing is copied.
        assertEquals("❌ Failed to decode image", ShadowToast.getTextOfLatestToast())
        assertNull(clip())
    }

    @Test fun fileActionInBackgroundBecomesNotification() {
        background()
        val pdf = file("doc.pdf")
        call("file_actions", "viewFile", "filePath", pdf.path)
        // In the background no activity starts; notification 2002 carries the same action instead.
        assertNull(shadowOf(app).nextStartedActivity)
        assertEquals("View File: Tap to View: doc.pdf", shown(2002))
        val tap = tapIntent(2002)
        // Tapping must reopen FileActionActivity with VIEW_FILE and the original path.
        assertEquals(listOf(fileAction, "$pkg.VIEW_FILE", pdf.path),
            listOf(tap.component, tap.action, tap.getStringExtra("file_path")))
    }

    @Test fun missingApkShowsInstallError() {
        installApk(File(app.cacheDir, "gone.apk"))
        // A path with no file ends at notification 2004.
        assertEquals("Installation Error: APK file not found", shown(2004))
    }

    @Test fun apkWithoutPermissionOpensSettingsAndSavesPath() {
        val apk = file("a.apk")
        installApk(apk)
        // Installs are not allowed here, so the unknown-sources settings page opens for this
        // package.
        val settings = shadowOf(app).nextStartedActivity
        assertEquals(listOf(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:$pkg")),
            listOf(settings.action, settings.data))
        assertEquals("Permission Required: Tap to grant permission to install a.apk", shown(2003))
        // The path is saved for MainActivity.onResume to retry, and no session is created.
        assertEquals(apk.path, app.getSharedPreferences("quatano_apk_install", 0).getString("pending_apk_path", null))
        assertTrue(sessions().isEmpty())
    }

    @Test fun apkInBackgroundNotifiesAndTapInstalls() {
        allowInstalls(true); background()
        installApk(file("a.apk"))
        // Allowed but in the background: a 2001 notification, and no session yet.
        assertEquals("Install APK: Tap to install: a.apk", shown(2001))
        assertTrue(sessions().isEmpty())
        val tap = tapIntent(2001)
        assertEquals("INSTALL_APK_ACTION", tap.action)
        // Running the tap intent through FileActionActivity creates the session.
        Robolectric.buildActivity(FileActionActivity::class.java, tap).setup()
        assertEquals(1, sessions().size)
    }
}
