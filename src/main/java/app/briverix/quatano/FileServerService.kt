/*
 * Runs as a foreground service while file sharing is active. It shows an ongoing notification with
 * the server URL and holds a partial wake lock. It also publishes a process-wide running flag in
 * isServerRunning. onCreate creates the notification channel before any START_SERVER command can
 * use it. START_SERVER acquires a 10-minute wake lock, builds a notification with open, copy-link,
 * share and stop actions, and calls startForeground. Every stop path (STOP_SERVER, task removal,
 * destruction) releases the lock and clears the flag. The URL is only displayed and passed on to
 * the actions.
 */
package app.briverix.quatano

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.os.PowerManager
import android.util.Log

class FileServerService : Service() {

    @JvmField
    var wakeLock: PowerManager.WakeLock? = null

    override fun onCreate() {
        super.onCreate()
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // The system keeps a channel's importance and sound once it exists, so changes here
            // reach only devices where this channel ID is not yet created.
            val server = android.app.NotificationChannel(
                "quatano_server_channel_v2",
                "QuataNo File Sharing",
                android.app.NotificationManager.IMPORTANCE_DEFAULT
            ).apply {
                description = "Shows notifications when accepting incoming files"
                enableLights(true)
                enableVibration(true)
                setSound(null, null)
                setShowBadge(false)
                lockscreenVisibility = android.app.Notification.VISIBILITY_PUBLIC
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                    setAllowBubbles(false)
                }
            }
            val manager = getSystemService(android.app.NotificationManager::class.java)
            manager.createNotificationChannel(server)
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A sticky restart delivers a null intent, which matches neither branch, so nothing is
        // started or stopped.
        when (intent?.action) {
            "START_SERVER" -> {
                // "Unknown" is shown in the text and passed to both actions when the caller gives
                // no URL.
                val serverUrl = intent.getStringExtra("server_url") ?: "Unknown"
                // Acquire WakeLock to keep the CPU active in background
                try {
                    val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
                    val tag = "QuataNo:ServerWakeLock"
                    val wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, tag)
                    // 10 × 60 × 1000 = 600000 ms, so the lock releases itself after ten minutes
                    // even if releaseWakeLock is never called.
                    wl.acquire(10 * 60 * 1000L)
                    wakeLock = wl
                } catch (e: Exception) {
                    Log.e("QuataNo", "Failed to acquire WakeLock: ${e.message}")
                }

                val intent = android.content.Intent(this, MainActivity::class.java)
                intent.flags =
                    android.content.Intent.FLAG_ACTIVITY_NEW_TASK or android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP
                val pendingIntent = android.app.PendingIntent.getActivity(
                    this,
                    0,
                    intent,
                    android.app.PendingIntent.FLAG_UPDATE_CURRENT or android.app.PendingIntent.FLAG_IMMUTABLE
                )

                val copyIntent =
                    android.content.Intent(this, NotificationActionReceiver::class.java)
                copyIntent.action = "app.briverix.quatano.COPY_IP"
                copyIntent.putExtra("server_url", serverUrl)
                // Each PendingIntent has its own fixed request code, so FLAG_UPDATE_CURRENT
                // refreshes its server_url extra on every START_SERVER instead of creating a new
                // one.
                val copyPendingIntent = android.app.PendingIntent.getBroadcast(
                    this,
                    1487732048,
                    copyIntent,
                    android.app.PendingIntent.FLAG_UPDATE_CURRENT or android.app.PendingIntent.FLAG_IMMUTABLE
                )
                val copyAction = androidx.core.app.NotificationCompat.Action.Builder(
                    0, "Copy Link", copyPendingIntent
                ).build()

                val shareIntent = Intent(this, ShareActivity::class.java)
                shareIntent.putExtra("server_url", serverUrl)
                shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                val sharePendingIntent = android.app.PendingIntent.getActivity(
                    this,
                    -797351274,
                    shareIntent,
                    android.app.PendingIntent.FLAG_UPDATE_CURRENT or android.app.PendingIntent.FLAG_IMMUTABLE
                )

                val shareAction = androidx.core.app.NotificationCompat.Action.Builder(
                    0,
                    "Share",
                    sharePendingIntent
                ).build()

                // Add "Stop File Sharing" button
                val stopIntent = android.content.Intent(this, MainActivity::class.java)
                // Stopping goes through MainActivity with this action rather than straight to the
                // service.
                stopIntent.action = "STOP_SERVER_FROM_NOTIFICATION"
                stopIntent.flags =
                    android.content.Intent.FLAG_ACTIVITY_NEW_TASK or android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP
                val stopPendingIntent = android.app.PendingIntent.getActivity(
                    this,
                    -308946635,
                    stopIntent,
                    android.app.PendingIntent.FLAG_UPDATE_CURRENT or android.app.PendingIntent.FLAG_IMMUTABLE
                )
                val stopAction = androidx.core.app.NotificationCompat.Action.Builder(
                    0, "Stop File Sharing", stopPendingIntent
                ).build()

                val notification =
                    androidx.core.app.NotificationCompat.Builder(this, "quatano_server_channel_v2")
                        .setContentTitle("🦉 QuataNo File Sharing Active")
                        .setContentText("Sharing at: $serverUrl")
                        .setSmallIcon(R.drawable.ic_notification)
                        .setContentIntent(pendingIntent)
                        .setOngoing(true)
                        .setAutoCancel(false)
                        .setSilent(true)
                        .setCategory(androidx.core.app.NotificationCompat.CATEGORY_SERVICE)
                        .setPriority(androidx.core.app.NotificationCompat.PRIORITY_HIGH)
                        .setShowWhen(false)
                        .setVisibility(androidx.core.app.NotificationCompat.VISIBILITY_PUBLIC)
                        .setDeleteIntent(null)
                        .setOnlyAlertOnce(true)
                        .setForegroundServiceBehavior(androidx.core.app.NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
                        .addAction(copyAction)
                        .addAction(shareAction)
                        .addAction(stopAction)
                        .build()

                // Plain assignment replaces every flag the builder set, so the notification
                // carries exactly these three.
                notification.flags = android.app.Notification.FLAG_ONGOING_EVENT or
                        android.app.Notification.FLAG_NO_CLEAR or
                        android.app.Notification.FLAG_FOREGROUND_SERVICE

                // The fixed ID 1002 means a repeated START_SERVER updates the same notification
                // rather than adding one.
                startForeground(1002, notification)
                // The flag is set only after startForeground returns without throwing.
                isServerRunning = true
            }

            "STOP_SERVER" -> {
                // Release WakeLock when stopping
                releaseWakeLock()
                isServerRunning = false
                // stopSelf leads to onDestroy, which calls releaseWakeLock again. The second call
                // does nothing because the field is already null.
                stopSelf()
            }
        }
        return START_STICKY
    }

    /**
     * Checks isHeld before releasing, since releasing a lock that has already timed out would
     * throw. Nulling the field makes repeat calls harmless, and exceptions are only logged.
     */
    fun releaseWakeLock() {
        try {
            val wl = wakeLock
            if (wl != null && wl.isHeld) {
                wl.release()
            }
            wakeLock = null
        } catch (e: Exception) {
            Log.e("QuataNo", "Failed to release WakeLock: ${e.message}")
        }
    }


    /**
     * Returning null means the service can only be started, never bound.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Called when the user swipes the app away; the lock and flag are cleared here too, so no
     * stale state is left once the task is gone.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        super.onTaskRemoved(rootIntent)
        // Release WakeLock to prevent leaks if the app is swiped away
        releaseWakeLock()
        isServerRunning = false
        // Stop server service even if main activity is killed
        stopSelf()
    }

    /**
     * Clears the lock and flag a final time however the service ends.
     */
    override fun onDestroy() {
        super.onDestroy()
        releaseWakeLock()
        isServerRunning = false
    }

    companion object {
        /**
         * Static and in memory only, so it also reads false in a new process, even if the service
         * was restarted there.
         */
        @JvmField
        var isServerRunning = false
    }
}
