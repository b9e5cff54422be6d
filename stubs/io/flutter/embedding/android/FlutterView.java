// Stand-in for the Flutter embedding's FlutterView (not served by any registry here): the view
// Flutter renders into; nothing is rendered here.
package io.flutter.embedding.android;

import android.content.Context;
import android.view.View;

/**
 * Extends View here; Flutter's FlutterView extends FrameLayout.
 */
public class FlutterView extends View {
    public FlutterView(Context context) {
        super(context);
    }
}
