// Stand-in for the Flutter embedding's MethodChannel (not served by any registry here): a named
// channel on a BinaryMessenger, whose handler answers the Dart side's calls.
package io.flutter.plugin.common;

public class MethodChannel {
    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.setHandler(name, handler);
    }

    /** Sends a call to the Dart side of this channel. */
    public void invokeMethod(String method, Object arguments) {
        // Hands the call object straight to the messenger; Flutter first encodes it with the
        // channel's codec.
        messenger.received(name, new MethodCall(method, arguments));
    }
}
