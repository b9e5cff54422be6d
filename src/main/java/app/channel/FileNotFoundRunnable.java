/*
 * Wraps a MethodChannel result and a path so the FILE_NOT_FOUND error can be answered later by
 * whoever runs it.
 */
package app.channel;

import io.flutter.plugin.common.MethodChannel;

/** Answers result with the error for a file that does not exist. */
public final class FileNotFoundRunnable implements Runnable {
    public final MethodChannel.Result result;
    public final String path;

    public FileNotFoundRunnable(MethodChannel.Result result, String path) {
        this.result = result;
        this.path = path;
    }

    @Override
    public final void run() {
        // The message embeds the path as given; details are null.
        result.error("FILE_NOT_FOUND", "File does not exist: " + path, null);
    }
}
