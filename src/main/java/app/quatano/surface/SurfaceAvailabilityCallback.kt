package app.quatano.surface

import io.flutter.view.TextureRegistry

class SurfaceAvailabilityCallback(
    val plugin: TextureManager,
    val textureId: Int,
    val producer: TextureRegistry.SurfaceProducer
) : TextureRegistry.SurfaceProducer.Callback {
    // Hands the new surface to the entry registered for this texture, if any.
    override fun onSurfaceAvailable() {
        // If no target is registered for this texture id, the new surface is not attached
        // anywhere.
        val target = plugin.surfaces[textureId]
        if (target != null) {
            val surface = producer.surface
            plugin.attachSurface(surface, target, null)
        }
    }

    override fun onSurfaceCleanup() {
    }
}
