// Stand-in for the Flutter embedding's ViewUtils (not served by any registry here): a visitor over
// views, and the check that tells a Flutter view.
package io.flutter.util;

import android.view.View;

import io.flutter.embedding.android.FlutterView;

public final class ViewUtils {
    public interface ViewVisitor {
        boolean run(View view);
    }

    /** True when view is a FlutterView. */
    public static boolean a(View view) {
        return view instanceof FlutterView;
    }
}
