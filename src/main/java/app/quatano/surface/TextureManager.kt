/*
 * Keeps SurfaceTarget objects by texture id and attaches a Surface to a target before running an
 * optional callback.
 */
package app.quatano.surface

import android.view.Surface
import texture.SurfaceTarget

/** The targets registered by texture id, and the attaching of surfaces to them. */
class TextureManager {
    val surfaces = HashMap<Int, SurfaceTarget>()

    /** Attaches surface to target, then runs onAttached when given. */
    fun attachSurface(surface: Surface, target: SurfaceTarget, onAttached: Runnable?) {
        target.surface = surface
        // Runs after the surface is set, so the callback sees it.
        onAttached?.run()
    }
}
