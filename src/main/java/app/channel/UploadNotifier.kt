/*
 * Posts Android notifications for file uploads: one ongoing progress notification under id 1001
 * that sums every session in activeUploads, and a per-file completion notification whose View and
 * Share actions open FileActionActivity. On Android O and later, init registers a silent progress
 * channel and a vibrating completion channel. The shared notificationBuilder is reused by each
 * progress update, so each update replaces the same notification. cancelAll deletes each session's
 * temporary directory, then clears the map and removes the progress notification.
 */
package app.channel

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationCompat
import app.briverix.quatano.FileActionActivity
import app.briverix.quatano.MainActivity
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.ln
import kotlin.math.pow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import transfer.TransferHandler

/**
 * Manages upload progress notifications and completion alerts.
 */
class UploadNotifier(
    val activity: MainActivity,
    val transferHandler: TransferHandler
) {
    val notificationManager = activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    /**
     * SupervisorJob keeps one failing child coroutine from cancelling the others in this scope.
     */
    val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * Sessions are read here for chunk counts, received bytes, file name and temporary directory.
     * The map is concurrent because other threads may add or remove sessions while progress is
     * computed.
     */
    val activeUploads = ConcurrentHashMap<String, UploadSession>()
    val notifiedIds = ConcurrentHashMap.newKeySet<String>()

    /**
     * The builder is created once in init and changed by every progress update, so the title, text
     * and progress from the last call stay on it until they are overwritten.
     */
    val notificationBuilder: NotificationCompat.Builder

    init {
        // Create notification channels (Android O+)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val uploadChannel = NotificationChannels.createUploadChannel()
            NotificationChannels.describeUploadChannel(uploadChannel)
            NotificationChannels.enableBadge(uploadChannel)
            // The progress channel has no sound and no vibration, so frequent progress updates
            // stay quiet.
            uploadChannel.setSound(null, null)
            uploadChannel.enableVibration(false)

            val completedChannel = NotificationChannels.createCompletedChannel()
            NotificationChannels.describeCompletedChannel(completedChannel)
            NotificationChannels.enableBadge(completedChannel)
            NotificationChannels.enableVibration(completedChannel)

            // Creating a channel whose id already exists does not reset the settings the user
            // changed, so running this on every construction is harmless.
            notificationManager.createNotificationChannel(uploadChannel)
            notificationManager.createNotificationChannel(completedChannel)
        }

        // On Android O and later a notification is shown only if a channel with this id exists.
        // setOnlyAlertOnce keeps later updates under the same id from alerting again.
        notificationBuilder = NotificationCompat.Builder(activity, "quatano_upload_channel")
            .setSmallIcon(android.R.drawable.stat_sys_upload)
            .setContentTitle("QuataNo Upload")
            .setContentText("Ready to receive files")
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setOngoing(true)
            .setOnlyAlertOnce(true)

        scope.launch {
        }
    }

    /**
     * Shows a notification with actions when an upload is completed.
     */
    fun showCompletionNotification(file: File) {
        try {
            val fileName = file.name
            // The same path always gives the same id, so a repeated completion for one file
            // replaces its earlier notification. Int addition wraps on overflow.
            val notificationId = file.absolutePath.hashCode() + 2000

            // View intent
            val viewIntent = android.content.Intent(activity, FileActionActivity::class.java).apply {
                action = "app.briverix.quatano.VIEW_FILE"
                putExtra("file_path", file.absolutePath)
                addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK or android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP)
            }

            // Share intent
            val shareIntent = android.content.Intent(activity, FileActionActivity::class.java).apply {
                action = "app.briverix.quatano.SHARE_FILE"
                putExtra("file_path", file.absolutePath)
                addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK or android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP)
            }

            // PendingIntent matching ignores extras, so the per-file request codes keep different
            // files' intents apart. FLAG_UPDATE_CURRENT refreshes the extras when the same code is
            // reused.
            val viewPendingIntent = PendingIntent.getActivity(
                activity, notificationId, viewIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            val sharePendingIntent = PendingIntent.getActivity(
                activity, notificationId + 1, shareIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            // Auto-cancel removes the notification when it is tapped, and tapping the body runs
            // the same intent as View.
            val notification = NotificationCompat.Builder(activity, "quatano_upload_completed")
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle("Upload Complete")
                .setContentText(fileName)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(viewPendingIntent)
                .addAction(android.R.drawable.ic_menu_view, "View", viewPendingIntent)
                .addAction(android.R.drawable.ic_menu_share, "Share", sharePendingIntent)
                .build()

            notificationManager.notify(notificationId, notification)

        } catch (e: Exception) {
            android.util.Log.e("UploadManager", "Error showing completion notification", e)
        }
    }

    /**
     * Safely cleans up a temporary directory.
     * 
     * @param tempDir The directory to clean up
     * @return true if cleanup was successful, false otherwise
     */
    fun cleanupTempDir(tempDir: File): Boolean {
        // A missing directory counts as success, so calling this twice is harmless. When
        // deleteRecursively returns false, it may already have removed part of the tree.
        return try {
            if (tempDir.exists()) {
                if (tempDir.deleteRecursively()) {
                    true
                } else {
                    android.util.Log.w("UploadManager", "Failed to cleanup temp directory: ${tempDir.absolutePath}")
                    false
                }
            } else {
                true
            }
        } catch (e: Exception) {
            android.util.Log.w("UploadManager", "Exception during temp directory cleanup: ${tempDir.absolutePath}", e)
            false
        }
    }

    /**
     * Cancels all active uploads and their associated resources.
     */
    fun cancelAll() {
        // Cleanup results are ignored, so sessions are dropped from the map even when their
        // directories could not be deleted.
        activeUploads.values.forEach { session ->
            cleanupTempDir(session.tempDir)
        }
        activeUploads.clear()
        // 1001 is the same id that updateProgressNotification posts under.
        notificationManager.cancel(1001)
    }

    /**
     * Updates Android notification with overall progress.
     */
    fun updateProgressNotification() {
        val activeCount = activeUploads.size

        // With no active uploads, the progress notification is removed rather than left showing
        // zero.
        if (activeCount == 0) {
            notificationManager.cancel(1001)
            return
        }

        // Calculate overall progress across all uploads
        var totalChunks = 0
        var completedChunks = 0
        // Bytes are summed as Long so totals above 2 GB do not overflow.
        var totalBytes = 0L

        activeUploads.values.forEach { session ->
            totalChunks += session.totalChunks
            completedChunks += session.completedChunks.get()
            totalBytes += session.bytesReceived.get()
        }

        // Integer division truncates. For example, 7 of 9 chunks gives 700 / 9 = 77 percent.
        val overallProgress = if (totalChunks > 0) (completedChunks * 100 / totalChunks) else 0

        val statusText = if (activeCount == 1) {
            val file = activeUploads.values.first()
            "${file.fileName} - $overallProgress%"
        } else {
            "$activeCount files uploading - $overallProgress%"
        }

        // Format total received size
        fun formatFileSize(bytes: Long): String {
            // Sizes under 1 KB are shown as whole bytes.
            if (bytes < 1024) return "$bytes B"
            val units = arrayOf("B", "KB", "MB", "GB")
            // digitGroups is the whole number of powers of 1024. For example, 5,242,880 bytes
            // gives about 2.23, truncated to 2, which prints 5.0 MB. The format uses the default
            // locale, so the decimal separator may be a comma.
            val digitGroups = (ln(bytes.toDouble()) / ln(1024.0)).toInt()
            return "%.1f %s".format(bytes / 1024.0.pow(digitGroups.toDouble()), units[digitGroups])
        }

        val totalSize = formatFileSize(totalBytes)

        // setProgress(100, p, false) draws a determinate bar out of 100.
        val notification = notificationBuilder
            .setContentTitle("Uploading $totalSize")
            .setContentText(statusText)
            .setProgress(100, overallProgress, false)
            .build()

        // Reusing id 1001 replaces the previous progress notification instead of adding another.
        notificationManager.notify(1001, notification)
    }
}
