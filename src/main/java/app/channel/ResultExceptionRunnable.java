/*
 * Packages a MethodChannel result with an exception so the error answer can be sent later when the
 * Runnable runs; kind only picks the error code.
 */
package app.channel;

import io.flutter.plugin.common.MethodChannel;

/**
 * Answers result with the exception's message under the error code of the operation that kind
 * names: 1 video metadata, 2 APK icon, 3 album art, 4 image metadata, any other a video thumbnail.
 */
public final class ResultExceptionRunnable implements Runnable {
    public final MethodChannel.Result result;
    public final Exception exception;
    public final int kind;

    public ResultExceptionRunnable(MethodChannel.Result result, Exception exception, int kind) {
        this.result = result;
        this.exception = exception;
        this.kind = kind;
    }

    @Override
    public final void run() {
        String code;
        // Every kind outside 1 to 4, including 0 or negatives, gives THUMBNAIL_ERROR.
        switch (kind) {
            case 1: code = "VIDEO_METADATA_ERROR"; break;
            case 2: code = "APK_ICON_ERROR"; break;
            case 3: code = "ALBUM_ART_ERROR"; break;
            case 4: code = "IMAGE_METADATA_ERROR"; break;
            default: code = "THUMBNAIL_ERROR"; break;
        }
        // The message is the exception's own and may be null; details are always null.
        result.error(code, exception.getMessage(), null);
    }
}
