package app.quatano.surface

import io.flutter.view.TextureRegistry
import texture.SurfaceTarget

class SurfaceAvailabilityCallback(
    val plugin: TextureManager,
    val textureId: Int,
    val producer: TextureRegistry.SurfaceProducer
) : TextureRegistry.SurfaceProducer.Callback {
    // Hands the new surface to the entry registered for this texture, if any.
    override fun onSurfaceAvailable() {
        val manager = plugin
        // If no target is registered for this texture id, the new surface is not attached
        // anywhere.
        val target = manager.surfaces[textureId] as SurfaceTarget?
        if (target != null) {
            val surface = producer.surface
            manager.attachSurface(surface, target, null)
        }
    }

    override fun onSurfaceCleanup() {
    }
}
