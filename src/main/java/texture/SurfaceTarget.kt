/*
 * Mutable holder for one Surface, null until TextureManager.attachSurface sets it.
 */
package texture

import android.view.Surface

/** What a texture's surface is attached to. */
class SurfaceTarget {
    var surface: Surface? = null
}
