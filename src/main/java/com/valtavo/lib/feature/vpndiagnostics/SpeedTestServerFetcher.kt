package com.valtavo.lib.feature.vpndiagnostics

import android.os.Handler
import android.os.Looper
import com.google.gson.annotations.SerializedName
import java.net.URL
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET
import retrofit2.http.Query

/**
 * Finds the servers a speed test runs on. With a LibreSpeed base URL (the test server of the ad
 * settings) that server is the only one; without, the public speedtest.net server list is fetched.
 * The answer goes to the callback on the main thread: the servers, or an error ("No servers found"
 * for an empty list).
 */
class SpeedTestServerFetcher {

    interface ServerFetchCallback {
        fun onServersFetched(servers: List<SpeedTestServer>)

        fun onError(error: String)
    }

    /**
     * A speed test server: url is the base the test paths are appended to; uploadUrl the
     * server's own upload endpoint when it names one; distance in km, 0 when unknown.
     */
    data class SpeedTestServer(
        val url: String,
        val name: String?,
        val uploadUrl: String?,
        val sponsor: String?,
        val distance: Int
    )

    /** One entry of the speedtest.net list. */
    class OoklaServer {
        @SerializedName("url") var url: String? = null
        @SerializedName("name") var name: String? = null
        @SerializedName("sponsor") var sponsor: String? = null
        @SerializedName("country") var country: String? = null
        @SerializedName("distance") var distance: Number? = null
    }

    interface OoklaServerApi {
        @GET("api/js/servers")
        fun getServers(@Query("engine") engine: String, @Query("limit") limit: Int): Call<List<OoklaServer>>
    }

    private val mainHandler = Handler(Looper.getMainLooper())

    fun fetchServers(libreUrl: String?, callback: ServerFetchCallback) {
        val base = libreUrl?.trim()?.takeIf { it.isNotEmpty() }
        if (base != null) {
            val name = runCatching { URL(base).host }.getOrNull() ?: base
            val server = SpeedTestServer(base, name, null, "LibreSpeed", 0)
            mainHandler.post { callback.onServersFetched(listOf(server)) }
            return
        }
        val client = OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .build()
        val api = Retrofit.Builder()
            .baseUrl(OOKLA_LIST_BASE_URL)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(OoklaServerApi::class.java)
        // Retrofit delivers its answers on the main thread.
        api.getServers("js", 10).enqueue(object : Callback<List<OoklaServer>> {
            override fun onResponse(call: Call<List<OoklaServer>>, response: Response<List<OoklaServer>>) {
                if (!response.isSuccessful) {
                    callback.onError("Failed to get servers: ${response.message()}")
                    return
                }
                val servers = response.body().orEmpty().mapNotNull { it.toServer() }
                if (servers.isEmpty()) {
                    mainHandler.post(MainThreadTask(callback, 2))
                } else {
                    callback.onServersFetched(servers)
                }
            }

            override fun onFailure(call: Call<List<OoklaServer>>, t: Throwable) {
                callback.onError("Failed to get servers: ${t.message ?: t.toString()}")
            }
        })
    }

    private fun OoklaServer.toServer(): SpeedTestServer? {
        val uploadUrl = url?.takeIf { it.isNotBlank() } ?: return null
        // The list names each server's upload script; the test files lie beside it.
        val base = uploadUrl.substring(0, uploadUrl.lastIndexOf('/') + 1)
        val label = listOfNotNull(name, country).joinToString(", ").ifEmpty { null }
        return SpeedTestServer(base, label, uploadUrl, sponsor, distance?.toInt() ?: 0)
    }

    companion object {
        private const val OOKLA_LIST_BASE_URL = "https://www.speedtest.net/"
    }
}
