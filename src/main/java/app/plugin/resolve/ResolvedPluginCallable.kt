/*
 * Computes one property of a ResolvedPlugin, chosen by kind: its ID, its ID aliases, its default
 * configuration, or whether any of its signers is in the trusted set.
 */
package app.plugin.resolve

import android.os.Build
import com.github.shadowsocks.Core
import com.github.shadowsocks.plugin.PluginManager
import com.github.shadowsocks.plugin.ResolvedPlugin

class ResolvedPluginCallable(val plugin: ResolvedPlugin, val kind: Int) : () -> Any? {
    override fun invoke(): Any? {
        when (kind) {
            // The !! throws NullPointerException when the ID meta-data entry is absent, so every
            // plugin must declare it.
            0 -> return PluginManager.e(plugin.e(), "com.github.shadowsocks.plugin.id")!!
            1 -> {
                // Aliases may be a plain string or a resource ID. A missing entry gives an empty
                // array.
                val idAliases = plugin.e().metaData.get("com.github.shadowsocks.plugin.id.aliases") ?: return arrayOf<String>()
                if (idAliases is String) return arrayOf(idAliases)
                if (idAliases is Int) {
                    val res = Core.a().packageManager.getResourcesForApplication(plugin.e().applicationInfo)
                    // A resource of type "string" becomes a one-element array. Any other resource
                    // type is read as a string array.
                    if (res.getResourceTypeName(idAliases) == "string") return arrayOf(res.getString(idAliases))
                    return res.getStringArray(idAliases)
                }
                throw IllegalStateException("unknown type for plugin meta-data idAliases")
            }
            2 -> return PluginManager.e(plugin.e(), "com.github.shadowsocks.plugin.default_config")
            else -> {
                val info = Core.f(plugin.d())
                // API 28 and later read signingInfo, and older versions read signatures. A null
                // result from either means not trusted.
                val signers = if (Build.VERSION.SDK_INT >= 28) info.signingInfo?.apkContentsSigners else info.signatures
                if (signers == null) return false
                val trusted = PluginManager.b.value as Set<*>
                // True if at least one signer is in the trusted set, so an empty signer array
                // gives false.
                return signers.any { it in trusted }
            }
        }
    }
}
