/*
 * Builds one lazily computed value per call, picking what to produce from a fixed integer index
 * chosen at construction. Most branches hand back app-wide objects from Core.app, such as system
 * services, package info, the storage context or the set of accepted signing certificates. Others
 * delegate to static helpers or build serializers and lookup maps. Nothing is cached here, so each
 * invoke() repeats its work and any caching is up to the caller.
 */
package androidx.activity

import android.app.ActivityManager
import android.app.NotificationManager
import android.app.admin.DevicePolicyManager
import android.content.ClipboardManager
import android.content.pm.Signature
import android.net.ConnectivityManager
import android.os.Binder
import android.os.Build
import android.os.UserManager
import android.util.Base64

import androidx.activity.result.ActivityResultRegistry
import androidx.sqlite.db.framework.FrameworkSQLiteDatabase

import com.github.shadowsocks.Core
import com.github.shadowsocks.utils.DeviceStorageApp
import com.google.firebase.sessions.ProcessData
import com.inmobi.ads.InMobiBanner
import com.inmobi.media.Ba
import com.inmobi.media.Ej
import com.inmobi.media.G0
import com.inmobi.media.If

import kotlin.text.CharDirectionality

import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer

/**
 * Every index from 0 to 28 has its own branch, and any other value, negative ones included, falls
 * through to the final If.e() branch.
 */
class l(val dispatchIndex: Int) : () -> Any? {

    /**
     * The captured value is dropped, so two instances built with the same index behave the same.
     */
    constructor(captured: Any?, index: Int) : this(index)

    override fun invoke(): Any? {
        when (dispatchIndex) {
            0 -> return ImmLeaksCleaner.a()
            1 -> return ActivityResultRegistry.a()
            2 -> return Unit
            3 -> return Unit
            4 -> return true
            5 -> return FrameworkSQLiteDatabase.d()
            6 -> return FrameworkSQLiteDatabase.a()
            7 -> {
                // Looks up the private pid field by reflection. A missing class or field throws
                // here and is not caught, so the caller sees the exception.
                val pidField = Class.forName("java.lang.ProcessManager\$ProcessImpl")
                    .getDeclaredField("pid")
                // Without this, a later pidField.get(...) on the non-public field would throw
                // IllegalAccessException.
                pidField.isAccessible = true
                return pidField
            }
            // Serializer for Map<String, ProcessData>, using plain String keys.
            8 -> return MapSerializer(String.serializer(), ProcessData.serializer())
            // The !! turns a missing system service into an immediate NullPointerException rather
            // than a null result; branches 13 to 16 follow the same pattern.
            9 -> return Core.app.getSystemService(UserManager::class.java)!!
            10 -> {
                val packageName: String = Core.app.packageName
                // Fetches package info for the app's own package name.
                return Core.getPackageInfo(packageName)
            }
            // The app context is wrapped in DeviceStorageApp only when a device storage source has
            // been set; otherwise the plain application is returned.
            11 -> return if (Core.deviceStorageSource == null) Core.app else DeviceStorageApp(Core.app)
            12 -> {
                // Defaults to false, so a missing DevicePolicyManager, any other encryption
                // status, or a RuntimeException from the query all report false.
                var encryptedPerUser = false
                try {
                    val policyManager = Core.app.getSystemService(DevicePolicyManager::class.java)
                    if (policyManager != null &&
                        policyManager.storageEncryptionStatus == DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE_PER_USER
                    ) {
                        encryptedPerUser = true
                    }
                } catch (e: RuntimeException) {
                }
                return encryptedPerUser
            }

            // Same non-null rule as branch 9, applied to ActivityManager, ClipboardManager,
            // ConnectivityManager and NotificationManager in turn.
            13 -> return Core.app.getSystemService(ActivityManager::class.java)!!
            14 -> return Core.app.getSystemService(ClipboardManager::class.java)!!
            15 -> return Core.app.getSystemService(ConnectivityManager::class.java)!!
            16 -> return Core.app.getSystemService(NotificationManager::class.java)!!
            // Returns a Set<Signature>, so a certificate that appears both among the app's signers
            // and in the constants is counted once. If neither signer source yields an array, the
            // !! below throws.
            17 -> {
                val packageInfo = Core.packageInfo
                // From API 28 signingInfo is read and may be null; older releases use the
                // signatures array instead.
                val apkContentsSigners = if (Build.VERSION.SDK_INT >= 28) {
                    packageInfo.signingInfo?.apkContentsSigners
                } else {
                    packageInfo.signatures
                }
                // Signers of this app plus two additional trusted certificates
                return apkContentsSigners!!.toSet() +
                    Signature(
                        Base64.decode(
                            "\n                    |MIIDWzCCAkOgAwIBAgIEUzfv8DANBgkqhkiG9w0BAQsFADBdMQswCQYDVQQGEwJD\n                    |TjEOMAwGA1UECBMFTXlnb2QxDjAMBgNVBAcTBU15Z29kMQ4wDAYDVQQKEwVNeWdv\n                    |ZDEOMAwGA1UECxMFTXlnb2QxDjAMBgNVBAMTBU15Z29kMCAXDTE0MDUwMjA5MjQx\n                    |OVoYDzMwMTMwOTAyMDkyNDE5WjBdMQswCQYDVQQGEwJDTjEOMAwGA1UECBMFTXln\n                    |b2QxDjAMBgNVBAcTBU15Z29kMQ4wDAYDVQQKEwVNeWdvZDEOMAwGA1UECxMFTXln\n                    |b2QxDjAMBgNVBAMTBU15Z29kMIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKC\n                    |AQEAjm5ikHoP3w6zavvZU5bRo6Birz41JL/nZidpdww21q/G9APA+IiJMUeeocy0\n                    |L7/QY8MQZABVwNq79LXYWJBcmmFXM9xBPgDqQP4uh9JsvazCI9bvDiMn92mz9HiS\n                    |Sg9V4KGg0AcY0r230KIFo7hz+2QBp1gwAAE97myBfA3pi3IzJM2kWsh4LWkKQMfL\n                    |M6KDhpb4mdDQnHlgi4JWe3SYbLtpB6whnTqjHaOzvyiLspx1tmrb0KVxssry9KoX\n                    |YQzl56scfE/QJX0jJ5qYmNAYRCb4PibMuNSGB2NObDabSOMAdT4JLueOcHZ/x9tw\n                    |agGQ9UdymVZYzf8uqc+29ppKdQIDAQABoyEwHzAdBgNVHQ4EFgQUBK4uJ0cqmnho\n                    |6I72VmOVQMvVCXowDQYJKoZIhvcNAQELBQADggEBABZQ3yNESQdgNJg+NRIcpF9l\n                    |YSKZvrBZ51gyrC7/2ZKMpRIyXruUOIrjuTR5eaONs1E4HI/uA3xG1eeW2pjPxDnO\n                    |zgM4t7EPH6QbzibihoHw1MAB/mzECzY8r11PBhDQlst0a2hp+zUNR8CLbpmPPqTY\n                    |RSo6EooQ7+NBejOXysqIF1q0BJs8Y5s/CaTOmgbL7uPCkzArB6SS/hzXgDk5gw6v\n                    |wkGeOtzcj1DlbUTvt1s5GlnwBTGUmkbLx+YUje+n+IBgMbohLUDYBtUHylRVgMsc\n                    |1WS67kDqeJiiQZvrxvyW6CZZ/MIGI+uAkkj3DqJpaZirkwPgvpcOIrjZy0uFvQM=\n                  ",
                            0
                        )
                    ) +
                    Signature(
                        Base64.decode(
                            "\n                    |MIICQzCCAaygAwIBAgIETV9OhjANBgkqhkiG9w0BAQUFADBmMQswCQYDVQQGEwJjbjERMA8GA1UE\n                    |CBMIU2hhbmdoYWkxDzANBgNVBAcTBlB1ZG9uZzEUMBIGA1UEChMLRnVkYW4gVW5pdi4xDDAKBgNV\n                    |BAsTA1BQSTEPMA0GA1UEAxMGTWF4IEx2MB4XDTExMDIxOTA1MDA1NFoXDTM2MDIxMzA1MDA1NFow\n                    |ZjELMAkGA1UEBhMCY24xETAPBgNVBAgTCFNoYW5naGFpMQ8wDQYDVQQHEwZQdWRvbmcxFDASBgNV\n                    |BAoTC0Z1ZGFuIFVuaXYuMQwwCgYDVQQLEwNQUEkxDzANBgNVBAMTBk1heCBMdjCBnzANBgkqhkiG\n                    |9w0BAQEFAAOBjQAwgYkCgYEAq6lA8LqdeEI+es9SDX85aIcx8LoL3cc//iRRi+2mFIWvzvZ+bLKr\n                    |4Wd0rhu/iU7OeMm2GvySFyw/GdMh1bqh5nNPLiRxAlZxpaZxLOdRcxuvh5Nc5yzjM+QBv8ECmuvu\n                    |AOvvT3UDmA0AMQjZqSCmxWIxc/cClZ/0DubreBo2st0CAwEAATANBgkqhkiG9w0BAQUFAAOBgQAQ\n                    |Iqonxpwk2ay+Dm5RhFfZyG9SatM/JNFx2OdErU16WzuK1ItotXGVJaxCZv3u/tTwM5aaMACGED5n\n                    |AvHaDGCWynY74oDAopM4liF/yLe1wmZDu6Zo/7fXrH+T03LBgj2fcIkUfN1AA4dvnBo8XWAm9VrI\n                    |1iNuLIssdhDz3IL9Yg==\n                  ",
                            0
                        )
                    )
            }
            // Result is the hash code of the caller's user handle, not the handle object itself.
            18 -> return Binder.getCallingUserHandle().hashCode()
            // Maps each CharDirectionality's integer value to its entry. If two entries shared a
            // value, associateBy would keep the later one.
            19 -> return CharDirectionality.entries.associateBy { it.value }
            // Returned boxed as a Long, not an Int.
            20 -> return 0L
            // The remaining branches simply forward to no-argument static helpers and return
            // whatever they produce.
            21 -> return InMobiBanner.e()
            22 -> return Ba.b()
            23 -> return Ej.f()
            24 -> return Ej.A()
            25 -> return Ej.C()
            26 -> return G0.a()
            27 -> return G0.b()
            28 -> return If.a()
            else -> return If.e()
        }
    }
}
