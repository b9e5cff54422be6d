/*
 * Lets one class stand in for several single-method callback interfaces, with the integer kind
 * choosing the branch taken inside each kind-dependent method. Every method reads the same kind,
 * so an instance made for one kind still answers the other interfaces through their fallback
 * branches. The Flutter handler and the view visitor ignore kind. The Flutter handler answers one
 * query by scanning the kernel ARP table.
 */
package app.quatano.dispatch

import android.util.Log
import android.view.View
import androidx.arch.core.util.Function
import androidx.camera.camera2.internal.compat.workaround.RequestMonitor
import androidx.camera.core.DynamicRange
import androidx.camera.core.ImageCapture
import androidx.camera.core.impl.utils.RedirectableLiveData
import androidx.camera.core.processing.DefaultSurfaceProcessor
import androidx.car.app.HostCall
import androidx.car.app.IAppHost
import androidx.car.app.ICarHost
import androidx.car.app.constraints.IConstraintHost
import androidx.car.app.hardware.common.CarHardwareHostDispatcher
import androidx.car.app.navigation.INavigationHost
import app.briverix.quatano.MainActivity
import com.google.gson.internal.LinkedTreeMap
import com.google.gson.internal.ObjectConstructor
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.util.ViewUtils
import iofunction.IoCallback
import iofunction.IoHandler
import iofunction.IoVisitor
import iostream.StreamElement
import iostream.StreamResult
import java.io.File
import java.io.IOException
import java.util.ArrayDeque
import java.util.TreeMap
import java.util.TreeSet
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentSkipListMap
import java.util.regex.Pattern

// One object serving several single-method interfaces; kind selects the behaviour of each call.
class MultiTypeHandler(val kind: Int) : ViewUtils.ViewVisitor, Function<Any?, Any?>, HostCall<Any?, Any?>, ObjectConstructor<Any?>, MethodChannel.MethodCallHandler, IoCallback, IoHandler, IoVisitor {

    /**
     * Fixes kind at 20, which hits the else branch of each when below; for example, construct
     * returns a LinkedTreeMap and dispatch calls navigationEnded.
     */
    constructor(activity: MainActivity) : this(20)

    /**
     * Never returns normally: kind 22 raises IllegalArgumentException, while any other kind
     * rethrows the argument, so an argument that is not an IOException ends in ClassCastException
     * instead.
     */
    override fun accept(o: Any?) {
        when (kind) {
            22 -> {
                val element = o as StreamElement
                // %,d groups digits by the default locale, so under an English locale the message
                // reads 2,147,483,647.
                throw IllegalArgumentException(
                    String.format("Cannot read more than %,d into a byte array", Int.MAX_VALUE)
                )
            }
            else -> throw o as IOException
        }
    }

    /**
     * Kinds 1 and 2 expect a List and kind 3 takes any value; every other kind casts the argument
     * to DynamicRange and wraps it in a new DefaultSurfaceProcessor.
     */
    override fun apply(o: Any?): Any? {
        return when (kind) {
            1 -> RequestMonitor.b(o as List<*>)
            2 -> ImageCapture.e(o as List<*>)
            3 -> RedirectableLiveData.d(o)
            else -> DefaultSurfaceProcessor(o as DynamicRange)
        }
    }

    /**
     * Returns the same result for every element, whatever the kind.
     */
    override fun handle(element: StreamElement): Any? {
        return StreamResult.DEFAULT
    }

    /**
     * Returns a new empty container on each call: kinds 11 to 14 give collections, 15 to 18 give
     * maps, and any other kind gives a LinkedTreeMap.
     */
    override fun construct(): Any? {
        return when (kind) {
            11 -> TreeSet<Any?>()
            12 -> LinkedHashSet<Any?>()
            13 -> ArrayDeque<Any?>()
            14 -> ArrayList<Any?>()
            15 -> TreeMap<Any?, Any?>()
            16 -> ConcurrentSkipListMap<Any?, Any?>()
            17 -> ConcurrentHashMap<Any?, Any?>()
            18 -> LinkedHashMap<Any?, Any?>()
            else -> LinkedTreeMap<Any?, Any?>()
        }
    }

    /**
     * Kinds 5, 6, 9 and the fallback call a void host method and return null; kind 7 returns the
     * constraint host's flag and kind 8 the value from CarHardwareHostDispatcher.b.
     */
    override fun dispatch(o: Any?): Any? {
        return when (kind) {
            5 -> (o as IAppHost).invalidate().let { null }
            6 -> (o as ICarHost).finish().let { null }
            7 -> (o as IConstraintHost).isAppDrivenRefreshEnabled
            8 -> CarHardwareHostDispatcher.b(o as ICarHost)
            9 -> (o as INavigationHost).navigationStarted().let { null }
            else -> (o as INavigationHost).navigationEnded().let { null }
        }
    }

    /**
     * Methods other than hasHotspotClients get notImplemented; that one always replies with a
     * Boolean, which is false when the file is missing, holds no counted entries or cannot be
     * read.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        if (call.method == "hasHotspotClients") {
            var found = false
            try {
                // Counts ARP entries that have a resolved hardware address
                val f = File("/proc/net/arp")
                if (f.exists()) {
                    val lines = f.readLines()
                    var count = 0
                    // Starting at 1 skips the column header row.
                    for (i in 1 until lines.size) {
                        val line = lines[i].trim()
                        if (line.isNotEmpty()) {
                            val parts = line.split(Pattern.compile("\\s+"))
                            // [IP, HW type, Flags, MAC, Mask, Device]
                            if (parts.size >= 4) {
                                val ip = parts[0]
                                val mac = parts[3]
                                if (mac != "00:00:00:00:00:00" && ip != "0.0.0.0") {
                                    count++
                                }
                            }
                        }
                    }
                    // Only whether any entry matched is reported, not how many.
                    found = count > 0
                }
            } catch (e: Exception) {
                // The exception is logged and swallowed, so the reply below still goes out with
                // found as false.
                Log.e("QuataNo", "Error checking hotspot clients: ${e.message}")
            }
            result.success(found)
        } else {
            result.notImplemented()
        }
    }

    /**
     * Hands the view straight to ViewUtils.a; kind plays no part.
     */
    override fun run(view: View): Boolean {
        return ViewUtils.a(view)
    }
}
