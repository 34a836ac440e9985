package app.handlers

import android.content.res.TypedArray
import android.media.MediaDrm
import android.media.MediaMetadataRetriever
import android.text.TextUtils
import android.widget.Toast
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.google.firebase.abt.component.AbtRegistrar
import com.google.firebase.components.ComponentContainer
import com.google.firebase.components.ComponentFactory
import com.google.firebase.datatransport.TransportRegistrar
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FieldPath
import com.google.gson.Gson
import com.valtavo.lib.App
import com.valtavo.lib.data.pojo.FaqQuestion
import com.valtavo.lib.data.pojo.Server
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.internal.util.AtomicThrowable
import io.reactivex.internal.util.ExceptionHelper
import okhttp3.Headers
import okhttp3.TrailersSource
import okio.Path
import org.bouncycastle.asn1.ASN1ObjectIdentifier
import org.bouncycastle.crypto.CipherParameters
import org.bouncycastle.crypto.digests.RIPEMD160Digest
import org.bouncycastle.crypto.digests.RIPEMD320Digest
import org.bouncycastle.jcajce.provider.config.ConfigurableProvider
import org.reactivestreams.Subscriber
import java.util.concurrent.ExecutorService
import java.util.concurrent.Flow
import java.util.concurrent.ForkJoinPool
import java.util.concurrent.TimeUnit
import java.util.stream.Stream

/**
 * One handler serves several callback interfaces. Kind picks the branch in create and apply, and
 * the other callbacks ignore it.
 */
class AppCallbackHandler(val kind: Int) : ComponentFactory<Any>, TrailersSource, AcknowledgePurchaseResponseListener,
    Function<Any, Any>, Consumer<Any>

{
    /**
     * Nothing is shown while App.applicationObject is null. Any exception is printed rather than
     * propagated to the billing client.
     */
    override fun onAcknowledgePurchaseResponse(billingResult: BillingResult) {
        try {
            if (App.applicationObject != null) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    Toast.makeText(
                        App.applicationObject!!,
                        "Purchase confirmed ✅",
                        Toast.LENGTH_SHORT
                    ).show()
                } else {
                    Toast.makeText(
                        App.applicationObject!!,
                        "Couldn\u2019t confirm purchase \u26a0\ufe0f",
                        Toast.LENGTH_SHORT
                    ).show()
                    billingResult.debugMessage
                }

            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun create(container: ComponentContainer): Any? {
        // Kinds other than 12, 22 and 23 all fall through to TransportRegistrar.a.
        return when (kind) {
            12 -> AbtRegistrar.a(container)
            22 -> TransportRegistrar.c(container)
            23 -> TransportRegistrar.b(container)
            else -> TransportRegistrar.a(container)
        }
    }

    override fun get(): Headers {
        return TrailersSource.a()
    }

    override fun apply(input: Any): Any {
        val snapshot = input as DocumentSnapshot
        when (kind) {
            26 -> {
                // A missing or non-list field throws with the document named in the message. An
                // empty list yields an empty result.
                val listRaw = snapshot.get(FieldPath.a("servers"))

                if (listRaw !is List<*>) {
                    throw Exception("'servers' field missing or not a list in: ${snapshot.b.a.g()}")
                }

                val list = ArrayList<Server>(listRaw.size)

                val gson = Gson()

                // Entries that are not maps are skipped, and the rest keep their source order.
                for (item in listRaw) {

                    if (item is Map<*, *>) {

                        // Each map goes through gson.h and then gson.b to build a Server.
                        val server = gson.b(Server::class.java, gson.h(item))

                        // skip invalid servers
                        if (server == null || TextUtils.isEmpty(server.ip)) continue

                        // explicitly read "dynamic" field and normalize
                        val dynamicRaw = item["dynamic"]

                        // Examples: true gives 1, " TRUE " gives 1, "yes" and "2" give 0, 2.7
                        // gives 2, and missing or null gives 0. Numbers are truncated, not clamped
                        // to 0 or 1.
                        val dynamic = when (dynamicRaw) {
                            is Boolean -> if (dynamicRaw) 1 else 0
                            is Number -> dynamicRaw.toInt()
                            is String -> {
                                val s = dynamicRaw.trim()
                                if (s == "1" || s.equals("true", ignoreCase = true)) 1 else 0
                            }
                            else -> 0
                        }

                        // override dynamic explicitly
                        server.dynamic = dynamic

                        list.add(server)
                    }
                }

                for (server in list) {
                    server.dynamic
                }
                list.size

                return list
            }

            27 -> {
                // Same rules as the server list. A missing or non-list field throws, and non-map
                // entries and null results are dropped.
                val listRaw = snapshot.get(FieldPath.a("questions"))

                if (listRaw !is List<*>) {
                    throw Exception("'questions' field missing in faq: ${snapshot.b.a.g()}")
                }

                val list = ArrayList<FaqQuestion>(listRaw.size)

                val gson = Gson()

                for (item in listRaw) {
                    if (item is Map<*, *>) {
                        val question = gson.b(FaqQuestion::class.java, gson.h(item))
                        question?.let {
                            list.add(it)
                        }
                    }
                }

                list.size

                return list
            }

            else -> {
                // A missing field counts as 0. toInt keeps only the low 32 bits, so counts beyond
                // Int.MAX_VALUE wrap.
                return (snapshot.getLong("count_all_servers")?.toInt() ?: 0)
            }
        }
    }

    /**
     * Any non-String value throws ClassCastException.
     */
    override fun accept(value: Any) {
        (value as String).length
    }

    companion object {
        @JvmStatic
        fun rotateAdd160(first: Int, second: Int, shift: Int, addend: Int): Int {
            // The sum wraps at 32 bits before RIPEMD160Digest.m receives it.
            return RIPEMD160Digest.m(first + second, shift) + addend
        }

        // rotates the sum left by shift, then adds the addend
        @JvmStatic
        fun rotateSumAdd(first: Int, second: Int, third: Int, shift: Int, addend: Int): Int {
            val sum = first + second + third
            // Example: sum 0x80000001 with shift 1 gives 1 or 2 = 3, then the addend is added with
            // 32-bit wraparound. Shift 0 returns the sum unchanged, because JVM shifts use only
            // the low five bits.
            return ((sum ushr (32 - shift)) or (sum shl shift)) + addend
        }

        @JvmStatic
        fun configureConcat(prefix: String, suffix: String, provider: ConfigurableProvider, key: String?, tail: String): String {
            // The provider receives prefix + suffix under key before the prefix + tail result is
            // returned.
            provider.c(key, prefix.plus(suffix))
            return prefix.plus(tail)
        }

        @JvmStatic
        fun prefixPath(path: Path?, prefix: String): String {
            // A null path appends "null".
            return StringBuilder(prefix).append(path).toString()
        }

        @JvmStatic
        fun appendClassName(parameters: CipherParameters, prefix: String): String {
            // Uses the runtime class, so a subclass gives its own name.
            return prefix + parameters.javaClass.name
        }

        @JvmStatic
        fun configureThenBuilder(prefix: String, suffix: String, provider: ConfigurableProvider, key: String?, start: String): StringBuilder {
            provider.c(key, prefix.plus(suffix))
            return StringBuilder(start)
        }

        @JvmStatic
        fun appendStringConfigureThenBuilder(builder: StringBuilder, part: String?, provider: ConfigurableProvider, value: String?, start: String): StringBuilder {
            // The caller's builder keeps the appended part, and its whole content becomes the key.
            // A fresh builder seeded with start is returned.
            builder.append(part)
            provider.c(builder.toString(), value)
            return StringBuilder(start)
        }

        @JvmStatic
        fun appendOidConfigureThenBuilder(builder: StringBuilder, identifier: ASN1ObjectIdentifier?, provider: ConfigurableProvider, value: String?, start: String): StringBuilder {
            // A null identifier appends "null" to the key, and the caller's builder keeps it.
            builder.append(identifier)
            provider.c(builder.toString(), value)
            return StringBuilder(start)
        }

        @JvmStatic
        fun terminateInto(throwable: AtomicThrowable, errors: AtomicThrowable, subscriber: Subscriber<*>) {
            subscriber.onError(ExceptionHelper.terminate(errors))
        }

        // closes, shuts down or releases the resource depending on its type
        @JvmStatic
        fun closeResource(closeable: AutoCloseable?) {
            if (closeable is AutoCloseable) {
                closeable.close()
                return
            }

            if (closeable is ExecutorService) {
                // The shared common pool is never shut down.
                if (closeable !== ForkJoinPool.commonPool()) {
                    var terminated = closeable.isTerminated
                    if (!terminated) {
                        closeable.shutdown()
                        var interrupted = false
                        // Waits in one-day slices until terminated. The first interrupt escalates
                        // to shutdownNow, and the interrupt flag is restored once waiting ends.
                        while (!terminated) {
                            try {
                                terminated = closeable.awaitTermination(1L, TimeUnit.DAYS)
                            } catch (e: InterruptedException) {
                                if (!interrupted) {
                                    closeable.shutdownNow()
                                    interrupted = true
                                }
                            }
                        }
                        if (interrupted) {
                            Thread.currentThread().interrupt()
                        }
                    }
                }
                return
            }

            if (closeable is TypedArray) {
                closeable.recycle()
                return
            }

            if (closeable is MediaMetadataRetriever) {
                closeable.release()
                return
            }

            // A null argument reaches this check and throws IllegalArgumentException.
            if (closeable !is MediaDrm) {
                throw IllegalArgumentException()
            }

            closeable.release()
        }

        @JvmStatic
        fun appendOidConfigure(builder: StringBuilder, identifier: ASN1ObjectIdentifier?, provider: ConfigurableProvider, value: String?) {
            builder.append(identifier)
            provider.c(builder.toString(), value)
        }

        // always fails
        @JvmStatic
        fun rejectSubscriber(subscriber: Flow.Subscriber<*>?) {
            throw NullPointerException()
        }

        // closes, shuts down or releases the stream depending on its type
        @JvmStatic
        fun closeStream(stream: Stream<*>?) {
            // Stream extends AutoCloseable, so any non-null stream is closed here, while null ends
            // in IllegalArgumentException.
            if (stream is AutoCloseable) {
                stream.close()
                return
            }

            if (stream is ExecutorService) {
                // The shared common pool is never shut down.
                if (stream !== ForkJoinPool.commonPool()) {
                    var terminated = stream.isTerminated
                    if (!terminated) {
                        stream.shutdown()
                        var interrupted = false
                        while (!terminated) {
                            try {
                                terminated = stream.awaitTermination(1L, TimeUnit.DAYS)
                            } catch (e: InterruptedException) {
                                if (!interrupted) {
                                    stream.shutdownNow()
                                    interrupted = true
                                }
                            }
                        }
                        if (interrupted) {
                            Thread.currentThread().interrupt()
                        }
                    }
                }
                return
            }

            if (stream is TypedArray) {
                stream.recycle()
                return
            }

            if (stream is MediaMetadataRetriever) {
                stream.release()
                return
            }

            if ((stream as Any?) !is MediaDrm) {
                throw IllegalArgumentException()
            }

            ((stream as Any) as MediaDrm).release()
        }

        @JvmStatic
        fun rotateAdd320(first: Int, second: Int, shift: Int, addend: Int): Int {
            return RIPEMD320Digest.m(first + second, shift) + addend
        }

        @JvmStatic
        fun rotateSumAdd160(first: Int, second: Int, third: Int, shift: Int, addend: Int): Int {
            // The three-term sum wraps at 32 bits before RIPEMD160Digest.m receives it.
            return RIPEMD160Digest.m(first + second + third, shift) + addend
        }

        @JvmStatic
        fun rotateSumAdd320(first: Int, second: Int, third: Int, shift: Int, addend: Int): Int {
            return RIPEMD320Digest.m(first + second + third, shift) + addend
        }
    }
}
