package app.quatano.surface

import android.graphics.SurfaceTexture
import android.view.Surface
import io.flutter.view.TextureRegistry
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import texture.SurfaceTarget

/**
 * Example: plays the host's part for SurfaceAvailabilityCallback under Robolectric. Run: see README.
 */
@RunWith(RobolectricTestRunner::class)
class TextureExample {
    @Test
    fun run() {
        val manager = TextureManager()
        val target = SurfaceTarget()
        manager.surfaces[1] = target
        val surface = Surface(SurfaceTexture(1))
        val producer = object : TextureRegistry.SurfaceProducer {
            override fun getSurface() = surface
        }
        SurfaceAvailabilityCallback(manager, 1, producer).onSurfaceAvailable()
        println("texture 1: target holds the producer's surface: ${target.surface === surface}")
        SurfaceAvailabilityCallback(manager, 2, producer).onSurfaceAvailable()
        println("texture 2: no target registered, nothing attached")
    }
}
