/*
 * Checks that hotspot channel's hasHotspotClients agrees with the arp table of the machine running
 * the test and that getNetworkInfo is not implemented. MultiTypeHandler's behavior is chosen by
 * its number: 22 rejects any element, 11 to 19 construct new empty collections of the listed
 * types, and 5, 6, 8, 9 and 10 each call one method on a host proxy that records it.
 */
package app.quatano.dispatch

import androidx.car.app.CarContext
import androidx.car.app.IAppHost
import androidx.car.app.ICarHost
import androidx.car.app.navigation.INavigationHost
import app.briverix.quatano.MainActivity
import com.google.gson.internal.LinkedTreeMap
import iostream.StreamElement
import java.io.File
import java.lang.reflect.Proxy
import java.util.ArrayDeque
import java.util.TreeMap
import java.util.TreeSet
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentSkipListMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MultiTypeHandlerTest {
    @Test
    fun hotspotChannelAnswersFromTheArpTable() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val messenger = activity.flutterEngine.dartExecutor
        val arp = File("/proc/net/arp")
        val expected = arp.exists() && arp.readLines().drop(1).map { it.trim().split(Regex("\\s+")) }
            .any { it.size >= 4 && it[3] != "00:00:00:00:00:00" && it[0] != "0.0.0.0" }
        assertEquals(expected, messenger.deliver("app.briverix.quatano/hotspot", "hasHotspotClients", null).value)
        assertTrue(messenger.deliver("app.briverix.quatano/hotspot", "getNetworkInfo", null).notImplemented)
    }

    /** A host of type T that records the methods called on it and their arguments. */
    private inline fun <reified T> host(calls: MutableList<String>): T =
        Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, method, args ->
            calls.add(method.name + (args?.joinToString(",", "(", ")") ?: ""))
            null
        } as T

    @Test
    fun callbacksDoWhatTheirKindNames() {
        try {
            // 22 must throw this exact message for any element, even one with no members.
            MultiTypeHandler(22).accept(object : StreamElement {})
            fail()
        } catch (e: IllegalArgumentException) {
            assertEquals("Cannot read more than 2,147,483,647 into a byte array", e.message)
        }
        val types = listOf(
            TreeSet::class, LinkedHashSet::class, ArrayDeque::class, ArrayList::class, TreeMap::class,
            ConcurrentSkipListMap::class, ConcurrentHashMap::class, LinkedHashMap::class, LinkedTreeMap::class,
        )
        // Handler 11 + i builds types[i]: 11 gives TreeSet and 19 gives LinkedTreeMap; two calls
        // must give two instances.
        for ((i, type) in types.withIndex()) {
            val handler = MultiTypeHandler(11 + i)
            val made = handler.construct()!!
            assertEquals(type, made::class)
            assertTrue(if (made is Map<*, *>) made.isEmpty() else (made as Collection<*>).isEmpty())
            assertNotSame(made, handler.construct())
        }
        val calls = mutableListOf<String>()
        // All five record into one list, so the expected list below is also the call order.
        assertNull(MultiTypeHandler(5).dispatch(host<IAppHost>(calls)))
        assertNull(MultiTypeHandler(6).dispatch(host<ICarHost>(calls)))
        MultiTypeHandler(8).dispatch(host<ICarHost>(calls))
        assertNull(MultiTypeHandler(9).dispatch(host<INavigationHost>(calls)))
        assertNull(MultiTypeHandler(10).dispatch(host<INavigationHost>(calls)))
        assertEquals(
            listOf("invalidate", "finish", "getHost(${CarContext.HARDWARE_SERVICE})", "navigationStarted", "navigationEnded"),
            calls,
        )
    }
}
