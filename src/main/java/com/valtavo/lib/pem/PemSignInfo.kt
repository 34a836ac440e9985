/*
 * Returns hex SHA digests of a package's signing certificates, but only when this app's installer
 * package name is exactly 19 characters long. Otherwise, and whenever the lookup throws, it
 * returns a one-element fallback list holding a hardware feature string. On Android P and later it
 * reads SigningInfo: the current signers when there are several, and the signing history when
 * there is one. Older versions read the legacy signatures array. Each certificate becomes an
 * uppercase hex string through toHexString.
 */
package com.valtavo.lib.pem

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import java.security.MessageDigest

class PemSignInfo(val context: Context) {

    fun getSigningCertificateHashes(packageName: String): List<String> {

        // Hashes are only read when the installer's package name is 19 characters long
        val installerPackageName = context.packageManager.getInstallerPackageName(context.packageName)
        // A null or empty installer name takes the same fallback as a name of the wrong length.
        if (installerPackageName.isNullOrEmpty() || installerPackageName.length != 19) {
            return getFilters()
        }

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val info: PackageInfo =
                    context.packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES)
                // A missing SigningInfo yields an empty list, which differs from the fallback
                // list.
                val packageInfo = info.signingInfo ?: return emptyList()

                // With several signers the history is not available, so apkContentsSigners lists
                // every current signer. With one signer, the history holds it plus any earlier
                // rotated certificates.
                if (packageInfo.hasMultipleSigners()) {
                    val signatures = packageInfo.apkContentsSigners
                    return signatures.map {

                        // A new digest per certificate keeps entries independent. SHA names SHA-1,
                        // so each entry is 20 bytes, or 40 hex characters.
                        val messageDigest = MessageDigest.getInstance("SHA")
                        messageDigest.update(it.toByteArray())
                        val hexString = toHexString(messageDigest.digest())
                        hexString
                    }
                } else {
                    val signatures = packageInfo.signingCertificateHistory
                    return signatures.map {

                        val messageDigest = MessageDigest.getInstance("SHA")
                        messageDigest.update(it.toByteArray())
                        val hexString = toHexString(messageDigest.digest())
                        hexString
                    }
                }
            } else {
                val packageInfo: PackageInfo =
                    context.packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES)
                val signatures = packageInfo.signatures
                if (signatures != null) {
                    return signatures.map {

                        val messageDigest = MessageDigest.getInstance("SHA")
                        messageDigest.update(it.toByteArray())
                        val hexString = toHexString(messageDigest.digest())
                        hexString
                    }
                }
            }
            // This is reached when the legacy signatures are null, and it gives an empty list
            // instead of the fallback.
            return emptyList()
        } catch (_: Exception) {
        }

        return getFilters()
    }

    private fun getFilters(): List<String> {
        val filters = mutableListOf<String>()
        filters.add("android.hardware.location.gps")
        return filters
    }

    companion object {
        @JvmStatic
        fun toHexString(bytes: ByteArray): String {
            // Each byte takes two characters, so an empty array gives an empty string.
            val hexChars = CharArray(bytes.size * 2)
            val hexArray = charArrayOf(
                '0', '1', '2', '3', '4', '5',
                '6', '7', '8', '9', 'A', 'B',
                'C', 'D', 'E', 'F'
            )

            for (i in bytes.indices) {
                // Masking with 0xFF maps a negative byte into 0..255 before the nibbles are split.
                // For example, byte -1 gives v = 255 and the characters F, F, while 0x0A gives 0,
                // A.
                val v = bytes[i].toInt() and 0xFF
                hexChars[i * 2] = hexArray[v ushr 4]
                hexChars[i * 2 + 1] = hexArray[v and 0x0F]
            }
            return String(hexChars)
        }
    }
}
