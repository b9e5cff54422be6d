// Stand-in for CameraX's ImageCapture (CameraX is served by no registry here): e folds the results
// of a list of finished capture requests into one, which carries no value.
package androidx.camera.core;

import java.util.List;

/**
 * CameraX's ImageCapture is a UseCase; this one isn't.
 */
public final class ImageCapture {
    public static Void e(List<?> results) {
        return null;
    }
}
