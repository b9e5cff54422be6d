/*
 * Turns an action string and a file path extra into one system screen: a view or share chooser,
 * the crop-and-set-wallpaper picker, a clipboard copy of an image, or an APK install handed to
 * FileActionReceiver.installApkViaSession. Files leave the app as content uris from this app's
 * FileProvider, with read permission granted to the receiving app. The activity finishes right
 * after starting the screen. Only the image copy returns early and leaves its background thread to
 * post the last step.
 */
package app.briverix.quatano

import android.app.Activity
import android.app.WallpaperManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import app.channel.FileActionRunnable
import java.io.File

/** Carries out the file actions that FileActionReceiver and the notifications send, then finishes. */
class FileActionActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing file_path gives File(""); whatever an action throws is logged below and the
        // activity still finishes.
        val file = File(intent.getStringExtra("file_path") ?: "")
        try {
            // An action not listed here does nothing before finish().
            when (intent.action) {
                "app.briverix.quatano.VIEW_FILE" -> {
                    val view = Intent(Intent.ACTION_VIEW).setDataAndType(contentUri(file), mimeType(file))
                    view.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    startActivity(Intent.createChooser(view, "Open with"))
                }
                "app.briverix.quatano.SHARE_FILE" -> {
                    val send = Intent(Intent.ACTION_SEND).setType(mimeType(file))
                    send.putExtra(Intent.EXTRA_STREAM, contentUri(file))
                    send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    startActivity(Intent.createChooser(send, "Share file"))
                }
                "app.briverix.quatano.COPY_IMAGE" -> {
                    copyImage(file)
                    // Returns before finish(): the copy's thread posts FileActionRunnable(this, 0)
                    // after its other steps.
                    return
                }
                "app.briverix.quatano.SET_WALLPAPER" -> {
                    val picker = WallpaperManager.getInstance(this).getCropAndSetWallpaperIntent(contentUri(file))
                    picker.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    startActivity(picker)
                }
                "INSTALL_APK_ACTION" ->
                    FileActionReceiver.installApkViaSession(this, File(intent.getStringExtra("apk_path") ?: ""), true)
            }
        } catch (e: Exception) {
            Log.e("FileActionActivity", "Error handling ${intent.action}", e)
        }
        // Runs after both success and a caught exception.
        finish()
    }

    /** Decodes off the main thread, then puts the image's content uri on the clipboard. */
    private fun copyImage(file: File) {
        Thread {
            // Decoding only checks that the file is an image; the bitmap is recycled unused.
            val bitmap = BitmapFactory.decodeFile(file.path)
            if (bitmap == null) {
                runOnUiThread(FileActionRunnable(this, 1))
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                bitmap.recycle()
                runOnUiThread(FileActionRunnable(this, 2))
            } else {
                bitmap.recycle()
                runOnUiThread {
                    try {
                        val clip = ClipData.newUri(contentResolver, file.name, contentUri(file))
                        getSystemService(ClipboardManager::class.java).setPrimaryClip(clip)
                    } catch (e: Exception) {
                        Log.e("FileActionActivity", "Error copying image", e)
                        FileActionRunnable(this, 3).run()
                    }
                }
            }
            // Posted after whichever branch ran, so it reaches the UI queue behind that branch's
            // runnable.
            runOnUiThread(FileActionRunnable(this, 0))
        }.start()
    }

    /**
     * The authority is the package name plus ".fileprovider"; getUriForFile throws for a file
     * outside the provider's configured paths.
     */
    private fun contentUri(file: File): Uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", file)

    private fun mimeType(file: File): String =
        MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension.lowercase()) ?: "*/*"
}
