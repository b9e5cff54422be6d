/*
 * Delivers a byte array as the success reply of a Flutter MethodChannel call when run. Kind 0,
 * kind 1 and every other value make the same success(bytes) call, so kind does not change the
 * reply.
 */
package app.channel;

import io.flutter.plugin.common.MethodChannel;

public final class ResultBytesRunnable implements Runnable {
    public final MethodChannel.Result result;
    public final byte[] bytes;
    public final int kind;

    public ResultBytesRunnable(MethodChannel.Result result, byte[] bytes, int kind) {
        this.kind = kind;
        this.result = result;
        this.bytes = bytes;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                result.success(bytes);
                return;
            }
            case 1: {
                result.success(bytes);
                return;
            }
            default: {
                result.success(bytes);
                return;
            }
        }
    }
}
