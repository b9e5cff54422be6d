// Stand-in for an R8-merged runnable that sits in an outside library's package and is served by no
// registry: kind 24 answers result with the error for a file that does not exist.
package androidx.browser.trusted;

import io.flutter.plugin.common.MethodChannel;

public final class c implements Runnable {
    private final int kind;
    private final MethodChannel.Result result;
    private final String path;

    public c(int kind, MethodChannel.Result result, String path) {
        this.kind = kind;
        this.result = result;
        this.path = path;
    }

    @Override
    public void run() {
        if (kind == 24) {
            result.error("FILE_NOT_FOUND", "File does not exist: " + path, null);
        }
    }
}
