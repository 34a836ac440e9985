/*
 * Maps one argument to a result chosen by kind. The jobs are building a launch PendingIntent,
 * reading plugin, resolve-info and product values, rendering a type projection, narrowing
 * coroutine context elements to dispatchers, and looking up serializers for a KClass. Each kind
 * casts its argument to the one type it expects, so a value of the wrong type throws
 * ClassCastException. Kinds 0 to 13 have their own branches, and any other value reads a product
 * ID.
 */
package app.plugin.functions

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.ResolveInfo
import com.android.billingclient.api.UnfetchedProduct
import com.github.shadowsocks.plugin.Plugin
import com.github.shadowsocks.plugin.PluginOptions
import com.valtavo.lib.feature.naviagation.NavigationActivity
import kotlin.collections.ArraysKt
import kotlin.coroutines.CoroutineContext
import kotlin.jvm.internal.TypeReference
import kotlin.reflect.KClass
import kotlin.reflect.KTypeProjection
import kotlin.sequences.Sequence
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.serialization.KSerializer
import kotlinx.serialization.PolymorphicSerializer
import kotlinx.serialization.SerializersKt
import kotlinx.serialization.builtins.BuiltinSerializersKt
import kotlinx.serialization.descriptors.ClassSerialDescriptorBuilder
import kotlinx.serialization.internal.PlatformKt

class DispatchFunction1(val kind: Int) : (Any?) -> Any? {
    // The reference itself is not kept; it always selects the type projection case.
    constructor(reference: TypeReference) : this(4)

    @Suppress("UNCHECKED_CAST")
    override fun invoke(value: Any?): Any? {
        when (kind) {
            0 -> {
                val context = value as Context
                // Request code 0 with FLAG_UPDATE_CURRENT makes repeated calls reuse and update
                // one PendingIntent. REORDER_TO_FRONT brings an existing NavigationActivity
                // forward instead of stacking a new one.
                return PendingIntent.getActivity(
                    context,
                    0,
                    Intent(context, NavigationActivity::class.java).setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
            }
            1 -> return (value as PluginOptions).b(false)
            2 -> return (value as Plugin).d()
            // Only a ResolveInfo from a content-provider query has providerInfo set. For any other
            // ResolveInfo the packageName access throws NullPointerException.
            3 -> return (value as ResolveInfo).providerInfo.packageName
            4 -> {
                // A star projection renders as "*", any other as its variance and type ("out T").
                return (value as KTypeProjection).toString()
            }
            // Each call returns a new iterator. A sequence that can be iterated only once fails on
            // the second call.
            5 -> return (value as Sequence<*>).iterator()
            6 -> return value
            // Returns true only for null.
            7 -> return value == null
            8 -> {
                // always fails
                ArraysKt.j(null, value)
                throw NullPointerException()
            }
            // The first cast accepts null, and the safe cast turns any element that is not a
            // CoroutineDispatcher into null instead of throwing.
            9 -> return (value as CoroutineContext.Element?) as? CoroutineDispatcher
            10 -> return (value as CoroutineContext.Element?) as? ExecutorCoroutineDispatcher
            11 -> {
                val kc = value as KClass<*>
                // A non-null result from b wins. Otherwise a PolymorphicSerializer is built only
                // when c returns true, and null is returned if neither applies.
                return SerializersKt.b(kc) ?: if (PlatformKt.c(kc)) PolymorphicSerializer(kc as KClass<Any>) else null
            }
            12 -> {
                val kc = value as KClass<*>
                val serializer: KSerializer<*>? =
                    SerializersKt.b(kc) ?: if (PlatformKt.c(kc)) PolymorphicSerializer(kc as KClass<Any>) else null
                // Uses the same lookup as kind 11, then wraps a found serializer with a. A null
                // lookup stays null.
                return if (serializer != null) BuiltinSerializersKt.a(serializer) else null
            }
            13 -> {
                // The builder is only type-checked and left unchanged.
                value as ClassSerialDescriptorBuilder
                return Unit
            }
            else -> return (value as UnfetchedProduct).productId
        }
    }
}
