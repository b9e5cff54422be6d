// Stand-in for CameraX's RequestMonitor (CameraX is served by no registry here): b folds the
// results of a list of finished capture requests into one, which carries no value.
package androidx.camera.camera2.internal.compat.workaround;

import java.util.List;

public final class RequestMonitor {
    public static Void b(List<?> results) {
        return null;
    }
}
