/*
 * Static helpers that build and configure Android NotificationChannel objects for upload progress,
 * upload completion and background work. It also holds thin wrappers for storage totals through
 * StorageStatsManager and for autofill settings on a ViewStructure and a FlutterView. Each method
 * makes exactly one platform call. The create methods return channels that are not yet registered,
 * and the describe, badge and vibration helpers set properties on such an object.
 */
package app.channel;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.usage.StorageStatsManager;
import android.os.storage.StorageManager;
import android.view.View;
import android.view.ViewStructure;

import io.flutter.embedding.android.FlutterView;

import java.io.IOException;

/**
 * Abstract and made only of static methods, so it is used without ever being instantiated.
 */
public abstract class NotificationChannels {
    /**
     * Lets launcher badges count notifications posted to this channel.
     */
    public static void enableBadge(NotificationChannel channel) {
        channel.setShowBadge(true);
    }

    public static void describeCompletedChannel(NotificationChannel channel) {
        channel.setDescription("Shows notifications for completed file uploads with quick actions");
    }

    public static void enableVibration(NotificationChannel channel) {
        channel.enableVibration(true);
    }

    public static void describeBackgroundChannel(NotificationChannel channel) {
        channel.setDescription("Executing process in background");
    }

    /**
     * UUID_DEFAULT selects the primary shared storage volume. getTotalBytes throws IOException
     * when the stats for that volume cannot be read, and this method passes it on to the caller.
     */
    public static long getTotalStorageBytes(StorageStatsManager storageStatsManager) throws IOException {
        return storageStatsManager.getTotalBytes(StorageManager.UUID_DEFAULT);
    }

    public static NotificationChannel createUploadChannel() {
        // Android keeps user channel settings by id, so changing the id creates a separate channel.
        return new NotificationChannel("quatano_upload_channel", "File Uploads", NotificationManager.IMPORTANCE_HIGH);
    }

    public static NotificationChannel createBackgroundChannel(String channelId) {
        // IMPORTANCE_LOW, so these notifications make no sound.
        return new NotificationChannel(channelId, "Background Service", NotificationManager.IMPORTANCE_LOW);
    }

    public static void describeUploadChannel(NotificationChannel channel) {
        channel.setDescription("Shows progress of file uploads from web interface");
    }

    /**
     * Declares the structure's autofill value to be text.
     */
    public static void configureAutofill(ViewStructure structure) { structure.setAutofillType(View.AUTOFILL_TYPE_TEXT); }
    /**
     * Makes the Flutter view a candidate for the system autofill service.
     */
    public static void enableAutofillImportance(FlutterView flutterView) {
        flutterView.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_YES);
    }

    /**
     * Reads free bytes on the same default volume as getTotalStorageBytes, so the two can be
     * subtracted. For example, 128000000000 total minus 40000000000 free gives 88000000000 bytes
     * in use.
     */
    public static long getFreeStorageBytes(StorageStatsManager storageStatsManager) throws IOException {
        return storageStatsManager.getFreeBytes(StorageManager.UUID_DEFAULT);
    }

    public static NotificationChannel createCompletedChannel() {
        // An id separate from the progress channel.
        return new NotificationChannel("quatano_upload_completed", "Upload Completed", NotificationManager.IMPORTANCE_HIGH);
    }
}
