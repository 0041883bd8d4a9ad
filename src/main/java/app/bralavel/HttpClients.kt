package app.bralavel

import java.util.concurrent.TimeUnit
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient

/**
 * OkHttp helpers. Every client shares one connection pool; only the timeouts differ.
 */
object HttpClients {
    private val baseClient = OkHttpClient()
    private val jsonType = "application/json; charset=utf-8".toMediaType()

    /**
     * The timeout applies to connecting, reading and writing each.
     */
    @JvmStatic
    fun clientWithTimeout(timeoutMs: Long): OkHttpClient =
        baseClient.newBuilder()
            .connectTimeout(timeoutMs, TimeUnit.MILLISECONDS)
            .readTimeout(timeoutMs, TimeUnit.MILLISECONDS)
            .writeTimeout(timeoutMs, TimeUnit.MILLISECONDS)
            .build()

    @JvmStatic
    fun jsonMediaType(): MediaType = jsonType
}
