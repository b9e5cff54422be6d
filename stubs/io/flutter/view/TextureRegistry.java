// Stand-in for the Flutter embedding's TextureRegistry (not served by any registry here): a
// SurfaceProducer hands out the surface a texture draws into and tells its Callback when the
// engine recreated or dropped it.
package io.flutter.view;

import android.view.Surface;

public interface TextureRegistry {
    interface SurfaceProducer {
        Surface getSurface();

        interface Callback {
            void onSurfaceAvailable();

            void onSurfaceCleanup();
        }
    }
}
