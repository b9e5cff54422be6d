// Stand-in for an R8-merged runnable that sits in an outside plug-in's package and is served by no
// registry: answers result on the UI thread with the error of the operation that kind names.
package dev.steenbakker.mobile_scanner;

import io.flutter.plugin.common.MethodChannel;

public final class g implements Runnable {
    private final MethodChannel.Result result;
    private final Exception exception;
    private final int kind;

    public g(MethodChannel.Result result, Exception exception, int kind) {
        this.result = result;
        this.exception = exception;
        this.kind = kind;
    }

    @Override
    public void run() {
        String code;
        switch (kind) {
            case 1: code = "VIDEO_METADATA_ERROR"; break;
            case 2: code = "APK_ICON_ERROR"; break;
            case 3: code = "ALBUM_ART_ERROR"; break;
            case 4: code = "IMAGE_METADATA_ERROR"; break;
            default: code = "THUMBNAIL_ERROR"; break;
        }
        result.error(code, exception.getMessage(), null);
    }
}
