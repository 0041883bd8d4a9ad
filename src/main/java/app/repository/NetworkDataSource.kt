/*
 * Downloads the CUE feed as a string with a blocking OkHttp call, building the endpoint URL by
 * filling a string resource template with the API key.
 */
package app.repository

import android.content.Context
import android.util.Log
import app.bralavel.HttpClients
import app.util.IoUtils
import com.selrodor.live.R
import java.io.IOException
import okhttp3.Request

/**
 * Data source for fetching live CUE data from the network
 */
class NetworkDataSource(private val context: Context) {
  private val tag = "CUENetworkDataRepository"
  private val debug = false
  /**
   * One minute, passed to the shared client factory.
   */
  private val timeoutMs = 1000L * 60L

  companion object {
    private fun formatUrl(context: Context, apiKey: String): String {
      return context.getString(R.string.cue_endpoint_url_template, apiKey)
    }
  }

  fun downloadData(
    apiKey: String
  ): String? {
    val endpointUrl: String = formatUrl(
      context,
      apiKey
    )
    val client = HttpClients.clientWithTimeout(timeoutMs)
    val request = Request.Builder()
      .addHeader("Accept-Encoding:", "gzip")
      .url(endpointUrl)
      .build()

    try {
      // use closes the response on every path; a non-success status, a missing body and an
      // IOException all give null, and execute blocks, so callers must stay off the main thread.
      client.newCall(request).execute().use { response ->
        return if (response.isSuccessful) {
          response.body?.byteStream()?.let {
            return IoUtils.readStream(it)
          } ?: null
        } else null
      }
    }
    catch (e: IOException) {
      if (debug) Log.w(tag, "Fail to download data: ${e.message}", e)
      return null
    }
  }
}
