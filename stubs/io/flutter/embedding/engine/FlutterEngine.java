// Stand-in for the Flutter engine (not served by any registry here): no Dart VM runs; its messenger
// plays the Dart side.
package io.flutter.embedding.engine;

import io.flutter.plugin.common.BinaryMessenger;

public class FlutterEngine {
    private final BinaryMessenger dartExecutor = new BinaryMessenger();

    /**
     * Returns the BinaryMessenger class here; Flutter's returns a DartExecutor.
     */
    public BinaryMessenger getDartExecutor() {
        return dartExecutor;
    }
}
