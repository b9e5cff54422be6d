// Stand-in for CameraX's RedirectableLiveData (CameraX is served by no registry here): d maps a
// value from the source it redirects to onto itself.
package androidx.camera.core.impl.utils;

public final class RedirectableLiveData {
    public static Object d(Object value) {
        return value;
    }
}
