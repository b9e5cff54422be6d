/*
 * Builds MainActivity and reads back the two upload channels its startup must have registered,
 * checking sound, vibration, badge and description, then calls two NotificationChannels helpers
 * directly.
 */
package app.channel

import android.app.NotificationManager
import android.view.View
import app.briverix.quatano.MainActivity
import io.flutter.embedding.android.FlutterView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NotificationChannelsTest {
    @Test
    fun uploadChannelsAndHelpersAreSetAsNamed() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val manager = activity.getSystemService(NotificationManager::class.java)
        // Progress is re-posted at every chunk: silent and still; completion alerts vibrate.
        val upload = manager.getNotificationChannel("quatano_upload_channel")
        // A channel's default sound is the system notification sound, so null means it was set to
        // none.
        assertNull(upload.sound)
        assertFalse(upload.shouldVibrate())
        assertTrue(upload.canShowBadge())
        val completed = manager.getNotificationChannel("quatano_upload_completed")
        assertTrue(completed.shouldVibrate())
        assertEquals("Shows notifications for completed file uploads with quick actions", completed.description)

        // Only the returned channel's importance is checked, not whether it was registered.
        val background = NotificationChannels.createBackgroundChannel("bg")
        assertEquals(NotificationManager.IMPORTANCE_LOW, background.importance)
        // A FlutterView needs no engine to be made here; the helper must set it important for
        // autofill.
        val view = FlutterView(activity)
        NotificationChannels.enableAutofillImportance(view)
        assertEquals(View.IMPORTANT_FOR_AUTOFILL_YES, view.importantForAutofill)
    }
}
