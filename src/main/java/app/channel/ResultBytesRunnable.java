package app.channel;

import app.briverix.quatano.MainActivity;

import io.flutter.plugin.common.MethodChannel;

/**
 * Delivers bytes as the success value; every kind behaves alike. A null array is passed on as a
 * null result.
 */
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
        Object payload = this.bytes;
        MethodChannel.Result result = this.result;
        switch (this.kind) {
            case 0: {
                int default_code = MainActivity.DEFAULT_CODE;
                result.success(payload);
                return;
            }
            case 1: {
                int default_code = MainActivity.DEFAULT_CODE;
                result.success(payload);
                return;
            }
            default: {
                int default_code = MainActivity.DEFAULT_CODE;
                result.success(payload);
                return;
            }
        }
    }
}
