/*
 * Each test sends one call to the media or apk channel through the activity's messenger and polls
 * until its Reply is answered. Inputs are real files in the activity's cache dir or paths
 * registered with Robolectric's ShadowMediaMetadataRetriever, and native graphics mode makes
 * bitmap encoding and decoding real, so sizes are checked on the bytes that come back. CoverShadow
 * adds the embedded picture the retriever shadow lacks, only in the test whose @Config names it.
 */
package app.channel

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.MediaMetadataRetriever
import android.media.MediaMetadataRetriever.METADATA_KEY_DURATION
import android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT
import android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH
import android.os.Looper
import app.briverix.quatano.MainActivity
import io.flutter.plugin.common.BinaryMessenger.Reply
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource
import java.io.ByteArrayOutputStream
import java.io.File

/** Channel 5 (media) and channel 6 getApkIcon: work runs on a thread and answers on the UI thread. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MediaTest {
    private val media = "app.briverix.quatano/media"
    private val apk = "app.briverix.quatano/apk"
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * deliver returns before the answer, so each pass idles the main looper to run an answer
     * posted there, then sleeps 20 ms; after 5 s it fails naming the method.
     */
    private fun call(channel: String, method: String, args: Map<String, Any>): Reply {
        val reply = activity.flutterEngine.dartExecutor.deliver(channel, method, args)
        val deadline = System.currentTimeMillis() + 5000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (reply.answered) return reply
            check(System.currentTimeMillis() < deadline) { "$method: no reply" }
            Thread.sleep(20)
        }
    }

    /**
     * A solid red ARGB_8888 bitmap; only its size matters to the assertions.
     */
    private fun bitmap(w: Int, h: Int) =
        Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }

    /**
     * Requires bytes starting with 0xFF, as every JPEG does, and fails if BitmapFactory can't
     * decode them, since it then gives null.
     */
    private fun decode(reply: Reply): Bitmap {
        val bytes = reply.value as ByteArray
        assertEquals("JPEG", 0xFF.toByte(), bytes[0])
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size).also { assertNotNull("decodes", it) }
    }

    private fun file(name: String, bytes: ByteArray) =
        File(activity.cacheDir, name).apply { writeBytes(bytes) }.path

    @Test
    fun imageMetadata() {
        val png = ByteArrayOutputStream().also { bitmap(40, 30).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val reply = call(media, "getImageMetadata", mapOf("imagePath" to file("a.png", png.toByteArray())))
        assertEquals(mapOf("width" to 40, "height" to 30, "mimeType" to "image/png"), reply.value)
        // A text file is answered as success, not error: sizes -1 and mimeType unknown.
        val text = call(media, "getImageMetadata", mapOf("imagePath" to file("a.txt", "hello".toByteArray())))
        assertEquals(mapOf("width" to -1, "height" to -1, "mimeType" to "unknown"), text.value)
    }

    @Test
    fun videoMetadata() {
        // No height is registered for this path; the reply must carry 0 for it, and duration as a
        // Long but width as an Int.
        ShadowMediaMetadataRetriever.addMetadata("/v.mp4", METADATA_KEY_DURATION, "12500")
        ShadowMediaMetadataRetriever.addMetadata("/v.mp4", METADATA_KEY_VIDEO_WIDTH, "1920")
        val reply = call(media, "getVideoMetadata", mapOf("videoPath" to "/v.mp4"))
        assertEquals(mapOf<String, Any>("duration" to 12500L, "width" to 1920, "height" to 0), reply.value)
    }

    @Test
    fun videoThumbnail() {
        ShadowMediaMetadataRetriever.addFrame("/v.mp4", 1_000_000L, bitmap(400, 200))
        val reply = call(media, "generateVideoThumbnail",
            mapOf("videoPath" to "/v.mp4", "maxWidth" to 100, "maxHeight" to 100, "quality" to 80))
        val thumb = decode(reply)
        // The 400x200 frame fits the 100x100 bound keeping its ratio: scale 100/400 = 0.25 gives
        // 100x50.
        assertEquals(100 to 50, thumb.width to thumb.height)
    }

    @Test
    @Config(shadows = [CoverShadow::class])
    fun audioAlbumArt() {
        val jpeg = ByteArrayOutputStream().also { bitmap(600, 300).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        CoverShadow.cover = jpeg.toByteArray()
        val reply = call(media, "generateAudioAlbumArt",
            mapOf("audioPath" to "/a.mp3", "maxWidth" to 150, "maxHeight" to 150))
        val art = decode(reply)
        // 600x300 into 150x150: scale 150/600 = 0.25 gives 150x75.
        assertEquals(150 to 75, art.width to art.height)
    }

    @Test
    fun errors() {
        // No frame is registered for /noframe.mp4, so the thumbnail call must fail.
        val none = call(media, "generateVideoThumbnail", mapOf("videoPath" to "/noframe.mp4"))
        assertEquals("THUMBNAIL_GENERATION_FAILED", none.errorCode)
        // Robolectric's retriever has no embedded picture: the native getter answers null.
        assertEquals("NO_ALBUM_ART", call(media, "generateAudioAlbumArt", mapOf("audioPath" to "/a.mp3")).errorCode)
        // Robolectric throws this exception when setDataSource gets that path; its message becomes
        // the reply's errorMessage.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/bad.mp4"), IllegalArgumentException("bad"))
        val bad = call(media, "getVideoMetadata", mapOf("videoPath" to "/bad.mp4"))
        assertEquals("VIDEO_METADATA_ERROR" to "bad", bad.errorCode to bad.errorMessage)
        val missing = File(activity.cacheDir, "none.apk").path
        val lost = call(apk, "getApkIcon", mapOf("path" to missing))
        assertEquals("FILE_NOT_FOUND", lost.errorCode)
        assertTrue(lost.errorMessage, lost.errorMessage!!.contains(missing))
        // The file exists but is not a zip, so the code differs from the missing-file case above.
        val junk = call(apk, "getApkIcon", mapOf("path" to file("junk.apk", "not a zip".toByteArray())))
        assertEquals("INVALID_APK", junk.errorCode)
    }

    /** Adds the embedded picture that ShadowMediaMetadataRetriever does not model. */
    @Implements(MediaMetadataRetriever::class)
    class CoverShadow : ShadowMediaMetadataRetriever() {
        /**
         * Every retriever answers the same bytes, whatever source it was given.
         */
        @Implementation
        fun getEmbeddedPicture(): ByteArray? = cover

        companion object {
            @JvmStatic var cover: ByteArray? = null
        }
    }
}
