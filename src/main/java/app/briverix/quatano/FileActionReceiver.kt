/*
 * Handles broadcasts that ask for an action on a file named by its path. Install requests are
 * checked for a missing file and for the install-unknown-apps permission. They then either post a
 * tap-to-install notification or stream the APK into a PackageInstaller session. The session's
 * result goes to ApkInstallReceiver. Other action strings are mapped to FileActionActivity
 * actions, which are launched directly when the app is in the foreground and otherwise offered
 * through a notification. All notifications share the "file_actions" channel and fixed IDs
 * 2001–2004, so a new notification of one kind replaces the previous one of that kind.
 */
package app.briverix.quatano

import android.app.ActivityManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log
import androidx.core.app.NotificationCompat
import java.io.File
import java.io.FileInputStream

/**
 * Every action this receiver accepts needs a "file_path" string extra; without it the broadcast is
 * logged and dropped before the action is even looked at.
 */
class FileActionReceiver : BroadcastReceiver() {

    /**
     * These helpers need only a Context, so they can be called without a receiver instance.
     */
    companion object {
        /**
         * Installs an APK using the PackageInstaller Session API
         */
        fun installApkViaSession(context: Context, file: File, showUIImmediately: Boolean) {
            // Declared outside the try so the catch can abandon it; it stays null if createSession
            // or openSession throws, in which case there is nothing to abandon.
            var session: PackageInstaller.Session? = null
            try {
                val packageInstaller = context.packageManager.packageInstaller
                // A full install replaces the whole package rather than adding splits to an
                // installed one.
                val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
                
                // The session ID is also reused as the PendingIntent request code, so two sessions
                // in flight get separate PendingIntents and their results are not merged.
                val sessionId = packageInstaller.createSession(params)
                session = packageInstaller.openSession(sessionId)
                
                // The APK is written as one entry named "package" from offset 0; -1 tells the
                // installer the total length is not known in advance.
                session.openWrite("package", 0, -1).use { outputStream ->
                    FileInputStream(file).use { inputStream ->
                        val buffer = ByteArray(8192)
                        var bytesRead: Int
                        
                        // read returns -1 only at end of file, so the copy runs in 8 KB chunks; a
                        // 20000-byte APK is written as 8192, 8192 and 3616 bytes, and then the
                        // loop ends.
                        while (inputStream.read(buffer).also { bytesRead = it } >= 0) {
                            outputStream.write(buffer, 0, bytesRead)
                        }
                        
                        // Flushing to storage must happen while the stream is still open and
                        // before commit, so the installer sees every byte that was written.
                        session.fsync(outputStream)
                    }
                }
                
                // Install result is delivered to ApkInstallReceiver
                val intent = Intent(context, ApkInstallReceiver::class.java).apply {
                    // The explicit component alone routes the broadcast; the action and the
                    // foreground extra travel along with the status extras the installer adds.
                    action = "app.briverix.quatano.APK_INSTALL_COMPLETE"
                    putExtra("isAppInForeground", showUIImmediately)
                }
                
                // FLAG_MUTABLE is required because the system writes the install status into this
                // intent when it fires. FLAG_UPDATE_CURRENT refreshes the extras if the same
                // request code is reused.
                val pendingIntent = PendingIntent.getBroadcast(
                    context,
                    sessionId,
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
                )
                
                // Commit returns at once; success or failure arrives later at ApkInstallReceiver,
                // and this method does not wait for it.
                session.commit(pendingIntent.intentSender)
                
            } catch (e: Exception) {
                Log.e("FileActionReceiver", "❌ Error in PackageInstaller session: ${e.message}", e)
                // An install session that was not committed is given up, so it is not left open.
                session?.abandon()
                // Any failure while opening, writing or committing ends up as the single error
                // notification with ID 2004.
                showInstallError(context, "Installation failed: ${e.message}")
            }
        }

        /**
         * Checks if the app is currently in the foreground
         */
        fun isAppInForeground(context: Context): Boolean {
            // Returns true only when a process whose name equals the package name exactly is at
            // foreground importance. A null process list counts as background.
            val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val appProcesses = activityManager.runningAppProcesses ?: return false
            val packageName = context.packageName
            
            for (appProcess in appProcesses) {
                if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND 
                    && appProcess.processName == packageName) {
                    return true
                }
            }
            return false
        }

        /**
         * Tapping the notification opens FileActionActivity with the APK path. The request code
         * comes from the path's hash, so different files get separate PendingIntents, but the
         * fixed ID 2001 means only the newest install notification is shown.
         */
        fun showInstallNotification(context: Context, filePath: String, fileName: String) {
            ensureNotificationChannel(context)
            
            val intent = Intent(context, FileActionActivity::class.java).apply {
                action = "INSTALL_APK_ACTION"
                putExtra("apk_path", filePath)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            }
            
            val pendingIntent = PendingIntent.getActivity(
                context,
                filePath.hashCode(),
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            
            val notification = NotificationCompat.Builder(context, "file_actions")
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle("Install APK")
                .setContentText("Tap to install: $fileName")
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .build()
            
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.notify(2001, notification)
        }
        
        /**
         * Stores the same pending path that onReceive stores, then posts a notification that is
         * not auto-cancelled. It stays until a later install broadcast finds the permission
         * granted and cancels ID 2003.
         */
        fun showPermissionNotification(context: Context, fileName: String, filePath: String) {
            ensureNotificationChannel(context)
            
            // Save APK path for later installation after permission granted
            val prefs = context.getSharedPreferences("quatano_apk_install", Context.MODE_PRIVATE)
            prefs.edit().putString("pending_apk_path", filePath).apply()
            
            // Intent to open Settings when notification is tapped
            val settingsIntent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).apply {
                // The "package:" URI opens the unknown-sources toggle for this app only, not the
                // list of all apps.
                data = Uri.parse("package:${context.packageName}")
                flags = Intent.FLAG_ACTIVITY_NEW_TASK
            }
            
            val settingsPendingIntent = PendingIntent.getActivity(
                context,
                filePath.hashCode(),
                settingsIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            
            val notification = NotificationCompat.Builder(context, "file_actions")
                .setSmallIcon(android.R.drawable.stat_notify_error)
                .setContentTitle("Permission Required")
                .setContentText("Tap to grant permission to install $fileName")
                .setStyle(NotificationCompat.BigTextStyle()
                    .bigText("QuataNo needs permission to install APKs. Tap to open Settings and grant permission. Installation will resume automatically."))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(false)
                .setContentIntent(settingsPendingIntent)
                .addAction(
                    android.R.drawable.ic_menu_preferences,
                    "Open Settings",
                    settingsPendingIntent
                )
                .build()
            
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.notify(2003, notification) // ID for permission notification
        }
        
        /**
         * This notification has no content intent, so tapping it only dismisses it. Reusing ID
         * 2004 keeps just the latest error visible.
         */
        fun showInstallError(context: Context, errorMessage: String) {
            ensureNotificationChannel(context)
            
            val notification = NotificationCompat.Builder(context, "file_actions")
                .setSmallIcon(android.R.drawable.stat_notify_error)
                .setContentTitle("Installation Error")
                .setContentText(errorMessage)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .build()
            
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.notify(2004, notification)
        }
        
        /**
         * Called before every notify so the channel exists first. Creating a channel that already
         * exists updates only its name and description. Below Android 8.0 there are no channels,
         * and the builder ignores the channel ID.
         */
        fun ensureNotificationChannel(context: Context) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val channel = NotificationChannel(
                    "file_actions",
                    "File Actions",
                    NotificationManager.IMPORTANCE_HIGH
                ).apply {
                    description = "Notifications for file actions like install APK"
                }
                
                val notificationManager = context.getSystemService(NotificationManager::class.java)
                notificationManager.createNotificationChannel(channel)
            }
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        val filePath = intent.getStringExtra("file_path")
        if (filePath == null) {
            Log.e("FileActionReceiver", "No file path in broadcast intent")
            return
        }
        
        if (intent.action == "app.briverix.quatano.BROADCAST_INSTALL_APK") {
            // Caller may force the background install mode
            val initiatedFromForeground = intent.getBooleanExtra("force_background_mode", false)
            val isAppInForeground = isAppInForeground(context)
            
            try {
                val file = File(filePath)
                // The file is checked before the permission, so a missing APK never sends the user
                // to Settings.
                if (!file.exists()) {
                    Log.e("FileActionReceiver", "APK file not found: $filePath")
                    showInstallError(context, "APK file not found")
                    return
                }
                
                // Critical: Check install permission on Android 8.0+
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    val canInstall = context.packageManager.canRequestPackageInstalls()
                    if (!canInstall) {
                        // Save APK path for later installation after permission granted
                        val prefs = context.getSharedPreferences("quatano_apk_install", Context.MODE_PRIVATE)
                        prefs.edit().putString("pending_apk_path", filePath).apply()
                        
                        // Open Settings immediately
                        val settingsIntent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).apply {
                            data = Uri.parse("package:${context.packageName}")
                            flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        }
                        // Starting an activity from a receiver needs FLAG_ACTIVITY_NEW_TASK, which
                        // was set above.
                        context.startActivity(settingsIntent)
                        
                        showPermissionNotification(context, file.name, filePath)
                        return
                    } else {
                        // Permission granted - cancel any pending permission notification
                        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                        // Clears the "Permission Required" notification, ID 2003, left by an
                        // earlier attempt that lacked the permission.
                        notificationManager.cancel(2003)
                    }
                }
                
                // Permission granted - decide installation method
                if (!isAppInForeground && !initiatedFromForeground) {
                    // True background - show notification for user to tap
                    showInstallNotification(context, filePath, file.name)
                    // The cases work out as follows. Background and not forced gives a
                    // notification. Foreground and not forced installs with showUIImmediately
                    // true. Forced installs with false whether the app is in the foreground or
                    // not.
                    return
                }
                
                // App is open or background mode is forced - use PackageInstaller session
                installApkViaSession(context, file, showUIImmediately = isAppInForeground && !initiatedFromForeground)
                
            } catch (e: Exception) {
                Log.e("FileActionReceiver", "Error installing APK", e)
                showInstallError(context, "Failed to install APK: ${e.message}")
            }
            // Install broadcasts always stop here, so they never reach the action mapping below.
            return
        }
        
        // Map broadcast actions to activity actions for other file types
        val activityAction = when (intent.action) {
            "app.briverix.quatano.BROADCAST_SHARE_FILE" -> "app.briverix.quatano.SHARE_FILE"
            "app.briverix.quatano.BROADCAST_COPY_IMAGE" -> "app.briverix.quatano.COPY_IMAGE"
            "app.briverix.quatano.BROADCAST_VIEW_FILE" -> "app.briverix.quatano.VIEW_FILE"
            "app.briverix.quatano.BROADCAST_SET_WALLPAPER" -> "app.briverix.quatano.SET_WALLPAPER"
            else -> null
        }
        
        if (activityAction != null) {
            // Intent for FileActionActivity with the mapped action
            val activityIntent = Intent(context, FileActionActivity::class.java).apply {
                action = activityAction
                putExtra("file_path", filePath)
                // CLEAR_TOP reuses an existing FileActionActivity in the task instead of stacking
                // a second one.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            }
            
            // Check if app is in foreground
            val isAppInForeground = isAppInForeground(context)
            
            if (isAppInForeground) {
                // App is visible - try direct launch
                context.startActivity(activityIntent)
            } else {
                // App is in background - show notification as fallback
                ensureNotificationChannel(context)
                
                val fileName = File(filePath).name
                // The request code is per action, not per file. With FLAG_UPDATE_CURRENT, a second
                // broadcast of the same action rewrites the file_path in an earlier, untapped
                // notification. ID 2002 also means only one such notification is shown.
                val pendingIntent = PendingIntent.getActivity(
                    context,
                    activityAction.hashCode(),
                    activityIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                
                // For example, COPY_IMAGE produces the title "Copy File" and the text "Tap to
                // Copy: <name>".
                val actionText = when(activityAction) {
                    "app.briverix.quatano.COPY_IMAGE" -> "Copy"
                    "app.briverix.quatano.VIEW_FILE" -> "View"
                    "app.briverix.quatano.SET_WALLPAPER" -> "Set Wallpaper"
                    "app.briverix.quatano.SHARE_FILE" -> "Share"
                    else -> "Open"
                }
                
                val notification = NotificationCompat.Builder(context, "file_actions")
                    .setSmallIcon(android.R.drawable.stat_sys_download_done)
                    .setContentTitle("$actionText File")
                    .setContentText("Tap to $actionText: $fileName")
                    .setAutoCancel(true)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setContentIntent(pendingIntent)
                    .build()
                
                val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                notificationManager.notify(2002, notification)
            }
        } else {
            // Reached for any action outside the install action and the four mapped ones.
            Log.e("FileActionReceiver", "Unknown broadcast action: ${intent.action}")
        }
    }
}
