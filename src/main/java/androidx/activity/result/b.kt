/*
 * Dispatches on the integer tag a to one of many small actions on the stored object b, and returns
 * that action's result as a zero-argument function. Each branch casts b to the type that its
 * action expects, so a tag paired with the wrong kind of object throws ClassCastException only
 * when invoke runs. Any tag not matched, including negative values, reaches the last branch and
 * casts b to s3. Branches whose action returns nothing yield Unit.
 */
package androidx.activity.result

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.Context
import android.content.pm.ProviderInfo
import android.os.Build
import android.os.Parcelable

import androidx.room.BaseRoomConnectionManager
import androidx.room.InvalidationTracker
import androidx.room.SharedSQLiteStatement
import androidx.room.a_2
import androidx.room.coroutines.PassthroughConnectionPool
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelper
import androidx.work.impl.Schedulers
import androidx.work.impl.WorkContinuationImpl
import androidx.work.impl.WorkDatabase
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.background.systemjob.JobSchedulerExtKt
import androidx.work.impl.background.systemjob.SystemJobScheduler
import androidx.work.impl.utils.EnqueueRunnable

import com.github.shadowsocks.plugin.AlertDialogFragment
import com.github.shadowsocks.plugin.PluginManager
import com.google.firebase.firestore.pipeline.DocumentsSource
import com.google.firebase.sessions.UuidGenerator
import com.inmobi.media.C0
import com.inmobi.media.Ee
import com.inmobi.media.H1
import com.inmobi.media.Id
import com.inmobi.media.J3
import com.inmobi.media.s3

import java.util.concurrent.Callable

import kotlin.collections.CollectionsKt
import kotlin.reflect.KType

import kotlinx.serialization.PolymorphicSerializer
import kotlinx.serialization.descriptors.ContextAwareKt
import kotlinx.serialization.descriptors.PolymorphicKind
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptorImpl
import kotlinx.serialization.descriptors.SerialDescriptorsKt
import kotlinx.serialization.descriptors.StructureKind
import kotlinx.serialization.internal.ObjectSerializer
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptorKt

import okhttp3.Handshake
import okhttp3.internal.connection.ConnectPlan
import okhttp3.internal.http2.Http2Connection
import okhttp3.internal.ws.RealWebSocket
import okhttp3.internal.ws.WebSocketWriter

// Runs one of several small actions on [b], chosen by [a].
class b(
    @JvmField val b: Any?,
    @JvmField val a: Int,
) : Function0<Any?> {
    override fun invoke(): Any? =
        when (a) {
            0 -> ActivityResultCallerLauncher.a(b as ActivityResultCallerLauncher)
            // Yields true when n() on the held field returns false; q() is evaluated only when n()
            // returns true, because || short-circuits.
            1 -> { (b as InvalidationTracker).a.let { !it.n() || it.q() } }
            2 -> (b as Runnable).run()
            3 -> (b as Callable<*>).call()
            4 -> (b as SharedSQLiteStatement).b()
            // ":memory:" is SQLite's name for an in-memory database, so this opens no file on
            // disk.
            5 -> (b as BaseRoomConnectionManager.DriverWrapper).a(":memory:")
            // Calls a on the pool's own field a, passing the pool's field b as the argument.
            6 -> b.let { it as PassthroughConnectionPool; it.a.a(it.b) }
            7 -> FrameworkSQLiteOpenHelper.a(b as FrameworkSQLiteOpenHelper)
            8 -> {
                EnqueueRunnable.a(b as WorkContinuationImpl)
                // An explicit Unit makes the branch's value Unit, whatever EnqueueRunnable.a
                // returns.
                Unit
            }
            9 ->
                (b as WorkManagerImpl).run {
                    val wdb: WorkDatabase = d
                    val context: Context = this.b
                    // On API 34 and above, every job on the scheduler returned by
                    // JobSchedulerExtKt.b is cancelled first, before the per-job cancellation
                    // below.
                    if (Build.VERSION.SDK_INT >= 34) JobSchedulerExtKt.b(context).cancelAll()
                    val service = context.getSystemService("jobscheduler") as JobScheduler
                    // If e returns null, the safe call skips this loop; otherwise each listed job
                    // is cancelled by its id through c.
                    SystemJobScheduler.e(context, service)?.forEach { info: JobInfo ->
                        SystemJobScheduler.c(service, info.id)
                    }
                    // This runs only after the jobs are cancelled, and it must finish before
                    // Schedulers.b is handed the same database.
                    wdb.A().p()
                    Schedulers.b(c, wdb, f)
                    Unit
                }
            10 -> (b as DocumentsSource).run { CollectionsKt.a0(d.map { it.b() }) }
            11 -> (b as UuidGenerator).next().toString()
            // requireArguments throws if the fragment has no arguments, and !! throws if no
            // Parcelable is stored under "arg".
            12 -> (b as AlertDialogFragment).requireArguments().getParcelable<Parcelable>("arg")!!
            13 ->
                with(PluginManager) {
                    // b is cast to a nullable type and then forced with !!, so a null b throws
                    // NullPointerException before d is called.
                    PluginManager.d((b as ProviderInfo?)!!, "com.github.shadowsocks.plugin.default_config")
                }
            14 ->
                (b as com.github.shadowsocks.plugin.fragment.AlertDialogFragment)
                    .requireArguments().getParcelable<Parcelable>("arg")!!
            // The iterator walks the array itself, so later writes to the array show up in
            // iteration.
            15 -> (b as Array<Any?>).iterator()
            // Returns the stored object unchanged.
            16 -> b
            17 ->
                (b as PolymorphicSerializer<*>).let {
                    // Builds a descriptor named "kotlinx.serialization.Polymorphic" of OPEN kind
                    // with no type parameters, then passes it with the serializer's field a to
                    // ContextAwareKt.b.
                    ContextAwareKt.b(
                        SerialDescriptorsKt.c(
                            "kotlinx.serialization.Polymorphic",
                            PolymorphicKind.OPEN,
                            arrayOf<SerialDescriptor>(),
                            a_2(it, 16),
                        ),
                        it.a,
                    )
                }
            // Only the first element is used, and an empty list throws IndexOutOfBoundsException.
            18 -> ((b as ArrayList<KType>)[0]).d()
            19 -> (b as SerialDescriptorImpl).let { PluginGeneratedSerialDescriptorKt.a(it, it.k) }
            20 -> (b as ObjectSerializer<*>).let {
                // Same pattern as tag 17, but the descriptor is named "kotlin.Unit", has OBJECT
                // kind, and is not wrapped afterwards.
                SerialDescriptorsKt.c("kotlin.Unit", StructureKind.OBJECT, arrayOf<SerialDescriptor>(), a_2(it, 18))
            }
            21 -> ConnectPlan.b(b as Handshake)
            22 -> Http2Connection.e(b as Http2Connection)
            23 -> RealWebSocket.a(b as RealWebSocket)
            24 -> RealWebSocket.b(b as WebSocketWriter)
            25 -> C0.b(b as C0)
            26 -> Ee.a(b as Ee)
            27 -> H1.a(b as H1)
            28 -> Id.a(b as Id)
            else -> J3.b(b as s3)
        }
}
