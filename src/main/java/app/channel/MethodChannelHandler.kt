/*
 * Serves Flutter method-channel calls for one native feature group, chosen by the constructor's
 * channelCase: 0 wallpaper, 1 image copy, 2 file view and share, 3 chunked upload tracking, 4
 * background server and device info, 5 media metadata and thumbnails, and every other value APK
 * handling. The wallpaper, copy, view, share and install actions are not performed here. They are
 * forwarded as package-scoped broadcasts carrying a file_path extra, and the reply only confirms
 * that the broadcast was sent. Upload calls share state held by activity.uploadNotifier:
 * startUpload must register a session before receiveChunk accepts chunks for that uploadId, and
 * chunk writes run on the notifier's coroutine scope. Media and APK icon work is handed to new
 * threads, which receive the reply object.
 */
package app.channel

import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Environment
import android.os.StatFs
import android.util.Log
import app.briverix.quatano.FileServerService
import app.briverix.quatano.MainActivity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.launch
import java.io.File
import java.io.FileOutputStream
import java.util.regex.Pattern

/**
 * One instance serves one channel, and channelCase is fixed for its life. A method name is
 * recognized only in the group matching that case; the same name on another channel gets
 * notImplemented.
 */
class MethodChannelHandler(
    val activity: MainActivity,
    val channelCase: Int,
) : MethodChannel.MethodCallHandler {
    /**
     * Most branches reply before returning. The group 5 branches and getApkIcon return at once and
     * pass result to the started thread. receiveChunk replies before its chunk is written.
     */
    override fun onMethodCall(
        call: MethodCall,
        result: MethodChannel.Result,
    ) {
        // Dispatch is first by channel group, then by call.method within it. Any value outside 0
        // to 5 falls to the APK branch.
        when (channelCase) {
            // region Category: Wallpaper
            0 -> {
                when (call.method) {
                    "setWallpaper" -> {
                        val filePath = call.argument<String>("filePath")
                        // A missing or null filePath is rejected with INVALID_ARGUMENT before any
                        // intent is built.
                        if (filePath != null) {
                            try {
                                // Send broadcast to main app
                                val intent = Intent("app.briverix.quatano.BROADCAST_SET_WALLPAPER")
                                intent.putExtra("file_path", filePath)
                                // setPackage restricts delivery to receivers in this app's own
                                // package. success(true) below means only that sendBroadcast
                                // returned, not that the wallpaper was applied.
                                intent.setPackage(activity.packageName)
                                activity.applicationContext.sendBroadcast(intent)
                                result.success(true)
                            } catch (e: Exception) {
                                // Broadcast delivery is asynchronous, so this catch covers
                                // failures while sending; a receiver's later failure does not
                                // reach this reply.
                                Log.e("QuataNo", "Error sending wallpaper broadcast", e)
                                result.error("WALLPAPER_ERROR", "Failed to launch wallpaper picker: ${e.message}", null)
                            }
                        } else {
                            result.error("INVALID_ARGUMENT", "File path is null", null)
                        }
                    }
                    else -> result.notImplemented()
                }
            }
            // endregion
            // region Category: Share
            1 -> {
                when (call.method) {
                    "copyImage" -> {
                        val filePath = call.argument<String>("filePath")
                        if (filePath != null) {
                            try {
                                // Send broadcast to main app
                                val intent = Intent("app.briverix.quatano.BROADCAST_COPY_IMAGE")
                                intent.putExtra("file_path", filePath)
                                // This uses the same package-scoped broadcast pattern as
                                // setWallpaper. The clipboard copy happens in whatever receiver
                                // handles this action, so true here only confirms dispatch.
                                intent.setPackage(activity.packageName)
                                activity.applicationContext.sendBroadcast(intent)
                                result.success(true)
                            } catch (e: Exception) {
                                Log.e("QuataNo", "Error sending copy broadcast", e)
                                result.error("CLIPBOARD_ERROR", "Failed to copy image: ${e.message}", null)
                            }
                        } else {
                            result.error("INVALID_ARGUMENT", "File path is null", null)
                        }
                    }
                    else -> result.notImplemented()
                }
            }
            // endregion
            // region Category: File Actions
            2 -> {
                // viewFile and shareFile differ only in the action string, log text and error
                // code; both require a non-null filePath.
                when (call.method) {
                    "viewFile" -> {
                        val filePath = call.argument<String>("filePath")
                        if (filePath != null) {
                            try {
                                // Send broadcast to main app
                                val intent = Intent("app.briverix.quatano.BROADCAST_VIEW_FILE")
                                intent.putExtra("file_path", filePath)
                                intent.setPackage(activity.packageName)
                                activity.applicationContext.sendBroadcast(intent)
                                result.success(true)
                            } catch (e: Exception) {
                                Log.e("QuataNo", "Error sending view broadcast", e)
                                result.error("VIEW_ERROR", "Failed to open file: ${e.message}", null)
                            }
                        } else {
                            result.error("INVALID_ARGUMENT", "File path is null", null)
                        }
                    }
                    "shareFile" -> {
                        val filePath = call.argument<String>("filePath")
                        if (filePath != null) {
                            try {
                                // Send broadcast to main app
                                val intent = Intent("app.briverix.quatano.BROADCAST_SHARE_FILE")
                                intent.putExtra("file_path", filePath)
                                // Package scoping keeps the share action inside this app before
                                // any chooser is shown.
                                intent.setPackage(activity.packageName)
                                activity.applicationContext.sendBroadcast(intent)
                                result.success(true)
                            } catch (e: Exception) {
                                Log.e("QuataNo", "Error sending share broadcast", e)
                                result.error("SHARE_ERROR", "Failed to share file: ${e.message}", null)
                            }
                        } else {
                            result.error("INVALID_ARGUMENT", "File path is null", null)
                        }
                    }
                    else -> result.notImplemented()
                }
            }
            // endregion
            // region Category: Upload Notifications
            3 -> {
                // State lives in the notifier's activeUploads map, keyed by uploadId, and its
                // notifiedIds collection. When activity.uploadNotifier is null these calls do
                // nothing; receiveChunk and isUploadComplete then reply false, and the rest reply
                // true.
                when (call.method) {
                    "startUpload" -> {
                        // Missing arguments fall back to defaults instead of raising an error, so
                        // a session is still created whenever the notifier exists.
                        val uploadId = call.argument<String>("uploadId") ?: ""
                        val fileName = call.argument<String>("fileName") ?: ""
                        val totalChunks = call.argument<Int>("totalChunks") ?: 0
                        val uploadPath = call.argument<String>("uploadPath") ?: ""
                        val relativePath = call.argument<String>("relativePath") ?: ""
                        // With no notifier, nothing is recorded but the caller still gets true,
                        // and later receiveChunk calls for this id reply false.
                        activity.uploadNotifier?.let { handler ->
                            // Clear any stale notifiedIds entry for this uploadId
                            handler.notifiedIds.remove(uploadId)
                            // An earlier session under this uploadId has its chunks removed
                            // before the new one replaces it.
                            handler.activeUploads[uploadId]?.let { handler.cleanupTempDir(it.tempDir) }
                            // Create a temporary directory to store chunks
                            val safeFileName =
                                Pattern.compile("[^\\w\\-.]").matcher(fileName).replaceAll("_")
                            // safeFileName turns every character other than ASCII word characters,
                            // hyphen and dot into an underscore, so "my file (1).jpg" becomes
                            // "my_file__1_.jpg". The millisecond suffix keeps repeated uploads of
                            // one name in separate hidden directories under uploadPath, such as
                            // .tmp_my_file__1_.jpg_upload_<millis>.
                            val tempDir =
                                File(
                                    uploadPath,
                                    ".tmp_${safeFileName}_upload_${System.currentTimeMillis()}",
                                )
                            // The directory has to exist before chunks arrive, because
                            // receiveChunk writes chunk_<index> files straight into it.
                            tempDir.mkdirs()
                            // The session holds the received-index set, the counters and the
                            // isCombining flag that receiveChunk updates.
                            val session = UploadSession(uploadId, fileName, totalChunks, uploadPath, relativePath, tempDir)
                            // This put replaces any earlier session under the same id; that
                            // session's temp directory was already removed above.
                            handler.activeUploads.put(uploadId, session)
                            // The shared progress notification is refreshed so that it includes
                            // the new session.
                            handler.updateProgressNotification()
                        }
                        result.success(true)
                    }
                    "receiveChunk" -> {
                        val uploadId = call.argument<String>("uploadId") ?: ""
                        // chunkIndex defaults to 0 and chunkData to an empty array when absent.
                        val chunkIndex = call.argument<Int>("chunkIndex") ?: 0
                        val chunkData = call.argument<ByteArray>("chunkData") ?: ByteArray(0)
                        // No-op fallback if notifier hasn't been created yet
                        val handled =
                            activity.uploadNotifier?.let { handler ->
                                val session = handler.activeUploads[uploadId]
                                // A chunk for an unknown or already cancelled uploadId is dropped,
                                // and the caller gets false.
                                if (session != null) {
                                    // The write runs on the notifier's scope, so the reply below
                                    // goes out before the chunk reaches disk. true means accepted,
                                    // not stored.
                                    handler.scope.launch {
                                        try {
                                            // Each chunk goes to its own file named by index, so a
                                            // resent index overwrites the earlier bytes instead of
                                            // appending to them.
                                            val chunkFile = File(session.tempDir, "chunk_$chunkIndex")
                                            FileOutputStream(chunkFile).use { it.write(chunkData) }
                                            // add returns false for an index already seen, so a
                                            // duplicate leaves completedChunks and bytesReceived
                                            // unchanged. For example, indices 0, 1, 1 with
                                            // 2000-byte chunks count 2 chunks and 4000 bytes.
                                            if (session.receivedChunks.add(chunkIndex)) {
                                                session.completedChunks.incrementAndGet()
                                                session.bytesReceived.addAndGet(chunkData.size.toLong())
                                            }
                                            handler.updateProgressNotification()
                                            // Combining starts once the number of distinct indices
                                            // reaches totalChunks. compareAndSet lets only the
                                            // first coroutine that sees this run ChunkCombiner,
                                            // even when several writes finish together. With
                                            // totalChunks 3, indices 2, 0, 1 trigger it on the
                                            // third distinct index.
                                            if (session.receivedChunks.size == session.totalChunks &&
                                                session.isCombining.compareAndSet(false, true)
                                            ) {
                                                ChunkCombiner.combine(session, handler)
                                            }
                                        } catch (e: java.io.IOException) {
                                            // ChunkCombiner.combine runs inside this try, so a
                                            // write or combine failure abandons the whole upload.
                                            // The temp directory is deleted and the session
                                            // dropped, so later chunks for this id reply false.
                                            Log.e(
                                                "UploadManager",
                                                "I/O error on chunk $chunkIndex for ${session.uploadId}",
                                                e,
                                            )
                                            handler.cleanupTempDir(session.tempDir)
                                            handler.activeUploads.remove(session.uploadId)
                                            handler.updateProgressNotification()
                                        } catch (e: Exception) {
                                            // Non-I/O errors get the same teardown as I/O errors;
                                            // only the log message differs.
                                            Log.e(
                                                "UploadManager",
                                                "Unexpected error on chunk $chunkIndex for ${session.uploadId}",
                                                e,
                                            )
                                            handler.cleanupTempDir(session.tempDir)
                                            handler.activeUploads.remove(session.uploadId)
                                            handler.updateProgressNotification()
                                        }
                                    }
                                    // This value is what let yields; the elvis below turns a
                                    // missing notifier into false.
                                    true
                                } else {
                                    Log.e("UploadManager", "Upload session not found: $uploadId")
                                    false
                                }
                            } ?: false
                        result.success(handled)
                    }
                    "cancelUpload" -> {
                        val uploadId = call.argument<String>("uploadId") ?: ""
                        activity.uploadNotifier?.let { handler ->
                            val session = handler.activeUploads[uploadId]
                            // An unknown id is ignored, and the call still replies true.
                            if (session != null) {
                                handler.cleanupTempDir(session.tempDir)
                                handler.activeUploads.remove(uploadId)
                                handler.updateProgressNotification()
                            }
                        }
                        result.success(true)
                    }
                    "cancelNotificationForFile" -> {
                        val filePath = call.argument<String>("filePath") ?: ""
                        // Cancel the native notification for this file
                        activity.uploadNotifier?.let { handler ->
                            try {
                                // The id depends only on the path: String.hashCode plus 2000 in
                                // Int arithmetic. The same filePath always maps to the same id,
                                // and a sum past Int.MAX_VALUE wraps around instead of throwing.
                                val notifId = filePath.hashCode() + 2000
                                handler.notificationManager.cancel(notifId)
                            } catch (e: Exception) {
                                Log.e("UploadManager", "Error cancelling notification", e)
                            }
                        }
                        result.success(true)
                    }
                    "cancelAll" -> {
                        // Teardown is delegated entirely to the notifier; with no notifier nothing
                        // happens, and true is still returned.
                        activity.uploadNotifier?.cancelAll()
                        result.success(true)
                    }
                    "isUploadComplete" -> {
                        val uploadId = call.argument<String>("uploadId") ?: ""
                        // Return true if already notified
                        val alreadyNotified = activity.uploadNotifier?.notifiedIds?.contains(uploadId) ?: false
                        result.success(alreadyNotified)
                    }
                    else -> result.notImplemented()
                }
            }
            // endregion
            // region Category: Background Service / System Info
            4 -> {
                when (call.method) {
                    "startBackgroundService" -> {
                        val serverUrl = call.argument<String>("serverUrl") ?: ""
                        // START_SERVER and STOP_SERVER target the same service class and differ
                        // only in the intent action.
                        val serviceIntent =
                            Intent(activity, FileServerService::class.java).apply {
                                action = "START_SERVER"
                                putExtra("server_url", serverUrl)
                            }
                        // Use startForegroundService directly
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            // From Android O onward, this path uses startForegroundService, and
                            // the started service then has to call startForeground soon after.
                            // Older releases use plain startService.
                            activity.startForegroundService(serviceIntent)
                        } else {
                            activity.startService(serviceIntent)
                        }
                        // The reply is sent as soon as the start is requested; it does not wait
                        // for the server to come up.
                        result.success("Background service started")
                    }
                    "stopBackgroundService" -> {
                        val serviceIntent =
                            Intent(activity, FileServerService::class.java).apply {
                                action = "STOP_SERVER"
                            }
                        // Stopping also goes through startService, so the STOP_SERVER request
                        // reaches the service through its normal start-command delivery rather
                        // than stopService.
                        activity.startService(serviceIntent)
                        result.success("Background service stopped")
                    }
                    "isBackgroundServiceRunning" -> {
                        // The answer comes from FileServerService.isServerRunning without
                        // contacting the service.
                        result.success(FileServerService.isServerRunning)
                    }
                    "getStorageInfo" -> {
                        val storageInfo =
                            try {
                                val totalBytes: Long
                                val freeBytes: Long
                                // On O and later, totals come from the NotificationChannels
                                // helpers given the StorageStatsManager. Earlier releases read
                                // StatFs on the external storage root.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    val storageStatsManager =
                                        activity.getSystemService(Context.STORAGE_STATS_SERVICE) as android.app.usage.StorageStatsManager
                                    val storageManager = activity.getSystemService(Context.STORAGE_SERVICE) as android.os.storage.StorageManager
                                    totalBytes = NotificationChannels.getTotalStorageBytes(storageStatsManager)
                                    freeBytes = NotificationChannels.getFreeStorageBytes(storageStatsManager)
                                } else {
                                    @Suppress("DEPRECATION")
                                    val storagePath = Environment.getExternalStorageDirectory().path
                                    @Suppress("DEPRECATION")
                                    val stat = StatFs(storagePath)
                                    totalBytes = stat.totalBytes
                                    freeBytes = stat.availableBytes
                                }
                                // usedBytes is derived, so 128,000,000,000 total and
                                // 48,000,000,000 free give 80,000,000,000 used.
                                val usedBytes = totalBytes - freeBytes

                                // Get device/market name
                                val manufacturer = Build.MANUFACTURER ?: ""
                                val model = Build.MODEL ?: ""
                                val deviceName =
                                    when {
                                        // With both values present, manufacturer "abc" and model
                                        // "M1" give "Abc M1". A model alone is used as is;
                                        // otherwise the name is "Unknown Device".
                                        manufacturer.isNotEmpty() &&
                                            model.isNotEmpty() ->
                                            "${manufacturer.capitalize()} $model"
                                        model.isNotEmpty() -> model
                                        else -> "Unknown Device"
                                    }

                                // Get battery percentage
                                val batteryManager =
                                    activity.getSystemService(Context.BATTERY_SERVICE) as android.os.BatteryManager
                                // BATTERY_PROPERTY_CAPACITY is the remaining charge as a whole
                                // percentage.
                                val batteryPercentage =
                                    batteryManager.getIntProperty(
                                        android.os.BatteryManager.BATTERY_PROPERTY_CAPACITY,
                                    )

                                // All three outcomes build a map with these same five keys, so the
                                // caller always sees one shape.
                                mapOf(
                                    "totalBytes" to totalBytes,
                                    "freeBytes" to freeBytes,
                                    "usedBytes" to usedBytes,
                                    "deviceName" to deviceName,
                                    "batteryPercentage" to batteryPercentage,
                                )
                            } catch (e: Exception) {
                                // Fallback to StatFs if StorageStatsManager fails
                                try {
                                    // Any exception in the primary path, including one from the
                                    // device-name or battery step, lands here, and everything is
                                    // recomputed from StatFs.
                                    @Suppress("DEPRECATION")
                                    val storagePath = Environment.getExternalStorageDirectory().path
                                    @Suppress("DEPRECATION")
                                    val stat = StatFs(storagePath)
                                    val totalBytes = stat.totalBytes
                                    val freeBytes = stat.availableBytes
                                    val usedBytes = totalBytes - freeBytes

                                    // Get device/market name for fallback too
                                    val manufacturer = Build.MANUFACTURER ?: ""
                                    val model = Build.MODEL ?: ""
                                    val deviceName =
                                        when {
                                            manufacturer.isNotEmpty() && model.isNotEmpty() -> {
                                                "${manufacturer.capitalize()} $model"
                                            }
                                            model.isNotEmpty() -> model
                                            else -> "Unknown Device"
                                        }

                                    // Get battery percentage for fallback too
                                    val batteryManager =
                                        activity.getSystemService(Context.BATTERY_SERVICE) as android.os.BatteryManager
                                    val batteryPercentage =
                                        batteryManager.getIntProperty(
                                            android.os.BatteryManager.BATTERY_PROPERTY_CAPACITY,
                                        )

                                    mapOf(
                                        "totalBytes" to totalBytes,
                                        "freeBytes" to freeBytes,
                                        "usedBytes" to usedBytes,
                                        "deviceName" to deviceName,
                                        "batteryPercentage" to batteryPercentage,
                                    )
                                } catch (fallbackError: Exception) {
                                    // If the fallback also throws, zeros and "Unknown Device" are
                                    // returned, so getStorageInfo never replies through
                                    // result.error.
                                    mapOf(
                                        "totalBytes" to 0L,
                                        "freeBytes" to 0L,
                                        "usedBytes" to 0L,
                                        "deviceName" to "Unknown Device",
                                        "batteryPercentage" to 0,
                                    )
                                }
                            }
                        result.success(storageInfo)
                    }
                    "updateQuickSettingsTile" -> {
                        // Request tile to update its state
                        android.service.quicksettings.TileService.requestListeningState(
                            activity,
                            android.content.ComponentName(
                                activity,
                                app.briverix.quatano.ServerTileService::class.java,
                            ),
                        )
                        // requestListeningState only asks the system to refresh the
                        // ServerTileService tile; this reply does not confirm that the tile
                        // changed.
                        result.success("Tile updated")
                    }
                    "getNetworkInfo" -> {
                        // The activity computes the value, and it is passed to the caller
                        // unchanged.
                        val networkInfo = activity.getNetworkInfo()
                        result.success(networkInfo)
                    }
                    "getInitialLink" -> {
                        // Get initial link from intent if app was launched via link
                        val fullLink = activity.intent?.data?.toString()

                        // This is the launch intent's data URI as a string, or null when the
                        // activity has no intent or no data.
                        result.success(fullLink)
                    }
                    else -> result.notImplemented()
                }
            }
            // endregion
            // region Category: Video/Image/Audio Processing
            5 -> {
                // Each branch starts a new thread and returns immediately, handing result to the
                // task for its reply.
                when (call.method) {
                    "getVideoMetadata" -> {
                        val videoPath = call.argument<String>("videoPath") ?: ""
                        // This branch passes 1, and getImageMetadata passes 0, to the same
                        // MediaInfoRunnable class.
                        Thread(MediaInfoRunnable(videoPath, activity, result, 1)).start()
                    }
                    "getImageMetadata" -> {
                        val imagePath = call.argument<String>("imagePath") ?: ""
                        Thread(MediaInfoRunnable(imagePath, activity, result, 0)).start()
                    }
                    "generateVideoThumbnail" -> {
                        val videoPath = call.argument<String>("videoPath") ?: ""
                        // Size and quality default to 300 by 300 at 75 when absent. ThumbnailTask
                        // gets 1 here, 0 for audio art and 2 for APK icons.
                        val maxWidth = call.argument<Int>("maxWidth") ?: 300
                        val maxHeight = call.argument<Int>("maxHeight") ?: 300
                        val quality = call.argument<Int>("quality") ?: 75
                        Thread(ThumbnailTask(videoPath, activity, maxWidth, maxHeight, quality, result, 1)).start()
                    }
                    "generateAudioAlbumArt" -> {
                        val audioPath = call.argument<String>("audioPath") ?: ""
                        val maxWidth = call.argument<Int>("maxWidth") ?: 300
                        val maxHeight = call.argument<Int>("maxHeight") ?: 300
                        val quality = call.argument<Int>("quality") ?: 75
                        Thread(ThumbnailTask(audioPath, activity, maxWidth, maxHeight, quality, result, 0)).start()
                    }
                    else -> result.notImplemented()
                }
            }
            // endregion
            // region Category: APK Handling
            else -> {
                // Install is forwarded by broadcast, and the icon is produced on a worker thread.
                when (call.method) {
                    "installApk" -> {
                        // Here the argument is named path rather than filePath, and a missing
                        // value is not rejected but replaced by the default before broadcasting.
                        val filePath = call.argument<String>("path") ?: ""
                        try {
                            // Send broadcast to main app
                            val intent = Intent("app.briverix.quatano.BROADCAST_INSTALL_APK")
                            intent.putExtra("file_path", filePath)
                            intent.setPackage(activity.packageName)
                            activity.applicationContext.sendBroadcast(intent)
                            // true confirms only that the install broadcast was sent.
                            result.success(true)
                        } catch (e: Exception) {
                            Log.e("QuataNo", "Error sending APK install broadcast", e)
                            result.error("INSTALL_ERROR", "Failed to launch APK installer: ${e.message}", null)
                        }
                    }
                    "getApkIcon" -> {
                        val filePath = call.argument<String>("path") ?: ""
                        // Icon defaults are 120 by 120 at quality 85, smaller than the thumbnail
                        // defaults.
                        val maxWidth = call.argument<Int>("maxWidth") ?: 120
                        val maxHeight = call.argument<Int>("maxHeight") ?: 120
                        val quality = call.argument<Int>("quality") ?: 85
                        Thread(ThumbnailTask(filePath, activity, maxWidth, maxHeight, quality, result, 2)).start()
                    }
                    else -> result.notImplemented()
                }
            }
            // endregion
        }
    }
}
