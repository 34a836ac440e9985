/*
 * Holds a deferred call as an opcode plus two untyped values, and runs the matching branch when
 * invoked. Each branch casts first and second to the types it expects, so a pairing that does not
 * fit throws ClassCastException at invoke time, not at construction. Branches that only cause
 * effects return Unit. The others return whatever they build or whatever the forwarded call
 * returns.
 */
package com.valtavo.lib.feature.paywall

import android.app.Activity
import android.content.Context
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.inmobi.ads.InMobiBanner
import com.inmobi.media.Gp
import com.inmobi.media.Hp
import com.inmobi.media.Nq
import com.inmobi.media.Oq
import com.inmobi.media.T5
import com.valtavo.lib.troubleshooting.EmergencyMode
import kotlin.jvm.internal.Ref
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.internal.EnumDescriptor
import kotlinx.serialization.internal.EnumSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNames
import okhttp3.internal.http2.Http2Connection
import okhttp3.internal.http2.Http2Stream
import okhttp3.internal.ws.RealWebSocket

/** Deferred action chosen by [opcode] and run on the two captured values. */
internal class PaywallDispatcher(
    @JvmField val opcode: Int,
    @JvmField val first: Any?,
    @JvmField val second: Any?,
) : Function0<Any?> {
    /**
     * Opcodes 0 to 12 have their own branches; every other value, negatives included, falls to the
     * last one.
     */
    override operator fun invoke(): Any? = when (opcode) {
        0 -> {
            val helper = first as PaywallBillingHelper
            val billing = second as PaywallPrices
            val listener = helper.listener
            // The loading flag is set to true before the prices reach the listener.
            listener.setLoading(true)
            listener.onPricesLoaded(billing)
            Unit
        }

        1 -> {
            val mode = first as EmergencyMode
            val activity = second as AppCompatActivity
            // reset runs before restart; opcodes 1 and 2 differ only in the activity type they
            // accept.
            mode.reset()
            mode.restart(activity)
            Unit
        }

        2 -> {
            val mode = first as EmergencyMode
            val activity = second as Activity
            mode.reset()
            mode.restart(activity)
            Unit
        }

        3 -> {
            val regex = first as Regex
            val input = second as CharSequence
            regex.b(input)
        }

        4 -> {
            val serializer = first as EnumSerializer<*>
            val name = second as String
            // Produces one descriptor element per enum constant, named after the constant, in the
            // order of serializer.values and sized to match, with every element marked as not
            // optional.
            EnumDescriptor(name, serializer.values.size).apply {
                for (value in serializer.values) {
                    addElement(value.name, false)
                }
            }
        }

        5 -> {
            val descriptor = first as SerialDescriptor
            val json = second as Json
            val result = mutableMapOf<String, Int>()
            kotlinx.serialization.json.internal.e(descriptor, json)
            for (index in 0 until descriptor.elementsCount) {
                val baseName = descriptor.getElementAnnotations(index)
                    .filterIsInstance<JsonNames>()
                    .singleOrNull()
                baseName?.names?.forEach { result[it] = index }
            }
            // When the map has no entries, the result is emptyMap() and not the mutable map.
            result.ifEmpty { emptyMap() }
        }

        // Opcodes 6 to 12 and the fallback only cast the pair and pass it to a library static
        // helper, returning its result.
        6 -> Http2Connection.ReaderRunnable.d(first as Http2Connection, second as Http2Stream)
        7 -> Http2Connection.ReaderRunnable.a(first as Http2Connection, second as Ref.ObjectRef<*>)
        8 -> RealWebSocket.d(first as Ref.ObjectRef<*>, second as Ref.ObjectRef<*>)
        9 -> InMobiBanner.a(first as InMobiBanner, second as ByteArray)
        10 -> Hp.a(first as View, second as Gp)
        11 -> Oq.a(first as View, second as Nq)
        12 -> com.inmobi.media.c_2.a(first as com.inmobi.media.c_2, second as T5)
        else -> com.inmobi.media.r.a(first as Context, second as com.inmobi.media.l)
    }
}
