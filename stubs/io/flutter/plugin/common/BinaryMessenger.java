// Stand-in for the Flutter engine's messenger (not served by any registry here). It plays the Dart
// side: deliver() hands a MethodCall to the handler registered under a channel name, with a Reply
// that records the answer, and sentTo() lists what native code sent to Dart with invokeMethod.
package io.flutter.plugin.common;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A class here; Flutter's BinaryMessenger is an interface whose messages are encoded ByteBuffers,
 * not MethodCall objects.
 */
public class BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new LinkedHashMap<>();
    private final Map<String, List<MethodCall>> sent = new LinkedHashMap<>();

    void setHandler(String channel, MethodChannel.MethodCallHandler handler) {
        handlers.put(channel, handler);
    }

    synchronized void received(String channel, MethodCall call) {
        sent.computeIfAbsent(channel, k -> new ArrayList<>()).add(call);
    }

    public List<String> channels() {
        return new ArrayList<>(handlers.keySet());
    }

    /** Delivers a call from Dart to the channel's handler; the reply arrives in the returned Reply. */
    public Reply deliver(String channel, String method, Object arguments) {
        Reply reply = new Reply();
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            reply.notImplemented();
        } else {
            handler.onMethodCall(new MethodCall(method, arguments), reply);
        }
        return reply;
    }

    public synchronized List<MethodCall> sentTo(String channel) {
        return new ArrayList<>(sent.getOrDefault(channel, new ArrayList<>()));
    }

    /** What the Dart side got back for one call. */
    public static final class Reply implements MethodChannel.Result {
        public volatile boolean answered;
        public volatile Object value;
        public volatile String errorCode;
        public volatile String errorMessage;
        public volatile boolean notImplemented;

        /**
         * A second answer overwrites the first here; Flutter throws IllegalStateException when a
         * reply is submitted twice.
         */
        @Override
        public void success(Object result) {
            value = result;
            answered = true;
        }

        @Override
        public void error(String code, String message, Object details) {
            errorCode = code;
            errorMessage = message;
            answered = true;
        }

        @Override
        public void notImplemented() {
            notImplemented = true;
            answered = true;
        }
    }
}
