/*
 * Reads size and type facts about a media file at a path and answers a Flutter MethodChannel call
 * with them. Kind 0 treats the path as an image and reports width, height and mimeType. Any other
 * kind opens the file with MediaMetadataRetriever and reports duration, width and height. The
 * reading runs on whatever thread calls run, and every reply, success or error, is posted to the
 * UI thread through runOnUiThread, wrapped in ResultSuccessRunnable or ResultExceptionRunnable.
 */
package app.channel;

import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;

import app.briverix.quatano.MainActivity;

import io.flutter.plugin.common.MethodChannel;

import java.util.Map;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.text.StringsKt;

public final class MediaInfoRunnable implements Runnable {
    public final MainActivity activity;
    public final int kind;
    public final MethodChannel.Result result;
    public final String path;

    public MediaInfoRunnable(String path, MainActivity mainActivity, MethodChannel.Result result, int kind) {
        this.kind = kind;
        this.path = path;
        this.activity = mainActivity;
        this.result = result;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                try {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // inJustDecodeBounds makes decodeFile read only the header, so no pixel memory
                    // is allocated and the sizes land in options. A file that cannot be decoded
                    // leaves width and height at -1 and mimeType null rather than throwing, so it
                    // is reported as such instead of as an error.
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(path, options);
                    // For example, a 1920 by 1080 JPEG gives width 1920, height 1080 and mimeType
                    // image/jpeg. A null mimeType is sent as the text unknown.
                    Map map = MapsKt.mapOf(new Pair("width", Integer.valueOf(options.outWidth)), new Pair("height", Integer.valueOf(options.outHeight)), new Pair("mimeType", options.outMimeType != null ? options.outMimeType : "unknown"));
                    // Kind 1 here and kind 0 in the video branch both select a branch of
                    // ResultSuccessRunnable that calls success with the map.
                    activity.runOnUiThread(new ResultSuccessRunnable(result, map, 1));
                    return;
                } catch (Exception e) {
                    activity.runOnUiThread(new ResultExceptionRunnable(result, e, 4));
                    return;
                }
            }
            default: {
                MediaMetadataRetriever mediaMetadataRetriever = null;
                try {
                    mediaMetadataRetriever = new MediaMetadataRetriever();
                    // A path the retriever cannot open makes setDataSource throw. The catch below
                    // then turns that into the error reply.
                    mediaMetadataRetriever.setDataSource(path);
                    // The duration is in milliseconds. Each key returns null when absent.
                    String durationText = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    // Missing or non-numeric text leaves 0. For example, the text 12345 gives
                    // 12345 ms, while abc or a null key gives 0.
                    long duration = 0;
                    if (durationText != null) {
                        Long parsed = StringsKt.toLongOrNull(durationText);
                        if (parsed != null) {
                            duration = parsed;
                        }
                    }
                    // A file with no video track usually lacks the width and height keys, so both
                    // values fall back to 0.
                    String widthText = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                    int width = 0;
                    if (widthText != null) {
                        Integer parsed = StringsKt.toIntOrNull(widthText);
                        if (parsed != null) {
                            width = parsed;
                        }
                    }
                    String heightText = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                    int height = 0;
                    if (heightText != null) {
                        Integer parsed = StringsKt.toIntOrNull(heightText);
                        if (parsed != null) {
                            height = parsed;
                        }
                    }
                    // Released before replying so the retriever's native resources are freed on
                    // the success path. The catch below covers release on failure.
                    mediaMetadataRetriever.release();
                    // duration is boxed as a Long and the sizes as Integers, so the Dart side
                    // receives all three as integers. A missing value arrives as 0, not null.
                    Map map = MapsKt.mapOf(new Pair("duration", Long.valueOf(duration)), new Pair("width", Integer.valueOf(width)), new Pair("height", Integer.valueOf(height)));
                    activity.runOnUiThread(new ResultSuccessRunnable(result, map, 0));
                    return;
                } catch (Exception e) {
                    // A retriever whose file could not be read is released here. The error reply
                    // below goes out even if releasing fails.
                    if (mediaMetadataRetriever != null) {
                        try {
                            mediaMetadataRetriever.release();
                        } catch (Exception ignored) {
                        }
                    }
                    activity.runOnUiThread(new ResultExceptionRunnable(result, e, 1));
                    return;
                }
            }
        }
    }
}
