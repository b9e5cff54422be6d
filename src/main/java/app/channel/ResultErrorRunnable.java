/*
 * Sends a fixed error reply to a Flutter MethodChannel call, with the code choosing the error code
 * and message. Code 0 is an unreadable APK and 1 an APK without an icon. Code 2 is album art that
 * failed to decode and 3 an audio file with no album art. Any other value reports a failed video
 * frame extraction, and the details argument is null in every case.
 */
package app.channel;

import io.flutter.plugin.common.MethodChannel;

public final class ResultErrorRunnable implements Runnable {
    public final int code;
    public final MethodChannel.Result result;

    public ResultErrorRunnable(MethodChannel.Result result, int code) {
        this.code = code;
        this.result = result;
    }

    @Override
    public final void run() {
        switch (this.code) {
            case 0: {
                result.error("INVALID_APK", "Failed to read APK file", null);
                return;
            }
            case 1: {
                result.error("NO_ICON", "APK has no icon", null);
                return;
            }
            case 2: {
                result.error("ALBUM_ART_DECODE_FAILED", "Failed to decode album artwork", null);
                return;
            }
            case 3: {
                result.error("NO_ALBUM_ART", "No album artwork found in audio file", null);
                return;
            }
            // Any code outside 0 to 3, negative values included, falls through to the thumbnail
            // error.
            default: {
                result.error("THUMBNAIL_GENERATION_FAILED", "Failed to extract frame from video", null);
                return;
            }
        }
    }
}
