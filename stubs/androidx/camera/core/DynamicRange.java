// Stand-in for CameraX's DynamicRange (CameraX is served by no registry here): the dynamic range
// a processor renders in.
package androidx.camera.core;

/**
 * Empty here; CameraX's holds an encoding and a bit depth.
 */
public final class DynamicRange {
}
