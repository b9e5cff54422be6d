/*
 * Replies with success and the stored map to a Flutter MethodChannel call when run. Kind 0 and
 * every other kind make the same call.
 */
package app.channel;

import io.flutter.plugin.common.MethodChannel;

import java.util.Map;

public final class ResultSuccessRunnable implements Runnable {
    public final MethodChannel.Result result;
    public final int kind;
    public final Object payload;

    /**
     * payload is typed Object, but this constructor only accepts a Map, so a Map is all that is
     * ever sent.
     */
    public ResultSuccessRunnable(MethodChannel.Result result, Map map, int kind) {
        this.kind = kind;
        this.result = result;
        this.payload = map;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                result.success(payload);
                return;
            }
            default: {
                result.success(payload);
                return;
            }
        }
    }
}
