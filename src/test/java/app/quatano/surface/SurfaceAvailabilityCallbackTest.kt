/*
 * Registers one SurfaceTarget under texture id 7 and fires SurfaceAvailabilityCallback for ids 8
 * and 7 with a producer that always hands out the same Surface; only the matching id may give the
 * target that surface.
 */
package app.quatano.surface

import android.graphics.SurfaceTexture
import android.view.Surface
import io.flutter.view.TextureRegistry
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import texture.SurfaceTarget

/** Also the README's example: plays the host's part for SurfaceAvailabilityCallback. */
@RunWith(RobolectricTestRunner::class)
class SurfaceAvailabilityCallbackTest {
    @Test
    fun newSurfaceIsAttachedOnlyToTheTargetOfItsTextureId() {
        val manager = TextureManager()
        val target = SurfaceTarget()
        manager.surfaces[7] = target
        val surface = Surface(SurfaceTexture(0))
        val producer = object : TextureRegistry.SurfaceProducer {
            override fun getSurface() = surface
        }
        // Id 8 has no entry, so the call must leave the target untouched without failing.
        SurfaceAvailabilityCallback(manager, 8, producer).onSurfaceAvailable()
        println("texture 8 (no target registered): target holds a surface: ${target.surface != null}")
        assertNull(target.surface)
        SurfaceAvailabilityCallback(manager, 7, producer).onSurfaceAvailable()
        println("texture 7: target holds the producer's surface: ${target.surface === surface}")
        assertSame(surface, target.surface)
    }
}
