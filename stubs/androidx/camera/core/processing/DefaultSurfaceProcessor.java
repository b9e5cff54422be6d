// Stand-in for CameraX's DefaultSurfaceProcessor, a GL renderer (CameraX is served by no registry
// here): it only keeps the dynamic range it was made for; nothing is rendered.
package androidx.camera.core.processing;

import androidx.camera.core.DynamicRange;

public final class DefaultSurfaceProcessor {
    public final DynamicRange dynamicRange;

    public DefaultSurfaceProcessor(DynamicRange dynamicRange) {
        this.dynamicRange = dynamicRange;
    }
}
