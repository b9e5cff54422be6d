/*
 * Builds a thumbnail for a file and answers a Flutter MethodChannel result on the activity's UI
 * thread. Mode 0 takes the cover art embedded in a media file, mode 1 takes a video frame one
 * second in, and any other mode takes an APK's icon. Each image is scaled with
 * MainActivity.scaleBitmap and compressed, as JPEG for the media modes and PNG for the icon. Each
 * path posts one Runnable carrying the bytes, an error code or the caught exception, so the result
 * is answered once per run.
 */
package app.channel

import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import app.briverix.quatano.MainActivity
import io.flutter.plugin.common.MethodChannel
import java.io.File

internal class ThumbnailTask(
    private val filePath: String,
    private val activity: MainActivity,
    private val width: Int,
    private val height: Int,
    private val quality: Int,
    private val result: MethodChannel.Result,
    private val mode: Int,
) : Runnable {
    override fun run() {

        // Codes passed along: bytes use 1 for cover art, 2 for a video frame and 0 for an icon.
        // Errors use 3 for no embedded picture, 2 for an undecodable picture, 4 for no frame, 0
        // for an unreadable package and 1 for no icon. Exceptions use 3, 5 and 2 for mode 0, mode
        // 1 and the rest.
        when (mode) {
            0 -> {
                try {
                    val retriever = android.media.MediaMetadataRetriever()
                    // The retriever is released as soon as the picture bytes are read, or the read
                    // fails, so it is not held during decoding and scaling.
                    val embeddedPicture = try {
                        // setDataSource throws on a missing or unreadable file, which the outer
                        // catch reports with exception code 3.
                        retriever.setDataSource(filePath)
                        retriever.embeddedPicture
                    } finally {
                        retriever.release()
                    }

                    // embeddedPicture is null when the file carries no artwork; decodeByteArray
                    // below returns null when the bytes are not an image format Android can
                    // decode.
                    if (embeddedPicture != null) {
                        val bitmap = android.graphics.BitmapFactory.decodeByteArray(
                            embeddedPicture,
                            0,
                            embeddedPicture.size,
                        )

                        if (bitmap != null) {
                            val scaledBitmap = MainActivity.scaleBitmap(bitmap, width, height)

                            val outputStream = java.io.ByteArrayOutputStream()
                            scaledBitmap.compress(
                                android.graphics.Bitmap.CompressFormat.JPEG,
                                quality,
                                outputStream,
                            )
                            val imageData = outputStream.toByteArray()

                            // Both bitmaps are recycled only after their bytes are copied into
                            // imageData, which stays usable on the UI thread.
                            bitmap.recycle()
                            scaledBitmap.recycle()
                            outputStream.close()

                            activity.runOnUiThread(
                                ResultBytesRunnable(
                                    result,
                                    imageData,
                                    1,
                                ),
                            )
                        } else {
                            activity.runOnUiThread(
                                ResultErrorRunnable(
                                    result,
                                    2,
                                ),
                            )
                        }
                    } else {
                        activity.runOnUiThread(
                            ResultErrorRunnable(
                                result,
                                3,
                            ),
                        )
                    }
                } catch (e: Exception) {
                    activity.runOnUiThread(
                        ResultExceptionRunnable(
                            result,
                            e,
                            3,
                        ),
                    )
                }
            }

            1 -> {
                try {
                    val retriever = android.media.MediaMetadataRetriever()

                    // 1000000 microseconds is one second in. OPTION_CLOSEST_SYNC takes the nearest
                    // sync frame, which is faster than an exact frame. The retriever is released
                    // whether or not a frame is read.
                    val bitmap = try {
                        retriever.setDataSource(filePath)
                        retriever.getFrameAtTime(
                            1000000,
                            android.media.MediaMetadataRetriever.OPTION_CLOSEST_SYNC,
                        )
                    } finally {
                        retriever.release()
                    }

                    // getFrameAtTime returns null when no frame can be extracted, for example from
                    // a file with no video track.
                    if (bitmap != null) {
                        val scaledBitmap = MainActivity.scaleBitmap(bitmap, width, height)

                        val outputStream = java.io.ByteArrayOutputStream()

                        scaledBitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, quality, outputStream)
                        val imageData = outputStream.toByteArray()

                        bitmap.recycle()
                        scaledBitmap.recycle()
                        outputStream.close()

                        activity.runOnUiThread(
                            ResultBytesRunnable(result, imageData, 2),
                        )
                    } else {
                        activity.runOnUiThread(
                            ResultErrorRunnable(
                                result,
                                4,
                            ),
                        )
                    }
                } catch (e: Exception) {
                    activity.runOnUiThread(
                        ResultExceptionRunnable(
                            result,
                            e,
                            5,
                        ),
                    )
                }
            }

            else -> {
                try {
                    // file does not exist
                    if (!File(filePath).exists()) {
                        activity.runOnUiThread(FileNotFoundRunnable(result, filePath))
                        return
                    }
                    val pm: PackageManager = activity.packageManager
                    val packageInfo: PackageInfo? = pm.getPackageArchiveInfo(
                        filePath,
                        PackageManager.GET_META_DATA,
                    )
                    //invalid package info
                    if (packageInfo == null) {
                        activity.runOnUiThread(ResultErrorRunnable(result, 0))
                        return
                    }

                    // Pointing both source paths at the archive lets loadIcon read the icon from
                    // this file's resources rather than from an installed package.
                    val appInfo = packageInfo.applicationInfo
                    if (appInfo != null) {
                        appInfo.sourceDir = filePath
                    }
                    if (appInfo != null) {
                        appInfo.publicSourceDir = filePath
                    }
                    var iconDrawable: Drawable? = null
                    if (appInfo != null) {
                        iconDrawable = appInfo.loadIcon(pm)
                    }
                    if (iconDrawable == null) {
                        activity.runOnUiThread(ResultErrorRunnable(result, 1))
                        return
                    }

                    // The bitmap takes the drawable's intrinsic size; a drawable reporting -1 or 0
                    // there makes createBitmap throw, which is answered with exception code 2.
                    val bitmap = android.graphics.Bitmap.createBitmap(
                        iconDrawable.intrinsicWidth,
                        iconDrawable.intrinsicHeight,
                        android.graphics.Bitmap.Config.ARGB_8888,
                    )
                    val canvas = android.graphics.Canvas(bitmap)
                    iconDrawable.setBounds(0, 0, canvas.width, canvas.height)
                    iconDrawable.draw(canvas)

                    val scaledBitmap = MainActivity.scaleBitmap(bitmap, width, height)

                    val outputStream = java.io.ByteArrayOutputStream()
                    // PNG is lossless, so quality has no effect on the output here.
                    scaledBitmap.compress(
                        android.graphics.Bitmap.CompressFormat.PNG,
                        quality, outputStream,
                    )
                    val imageData = outputStream.toByteArray()

                    bitmap.recycle()
                    scaledBitmap.recycle()
                    outputStream.close()

                    activity.runOnUiThread(ResultBytesRunnable(result, imageData, 0))
                } catch (e: Exception) {
                    activity.runOnUiThread(
                        ResultExceptionRunnable(
                            result,
                            e,
                            2,
                        ),
                    )
                }
            }
        }
    }
}
