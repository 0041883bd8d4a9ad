/*
 * Supplies CUE data as LiveData, either fresh from the network or from the locally stored copy,
 * with all work running on the IO dispatcher. The network path downloads the raw string and parses
 * it, and stores the raw text only after parsing succeeds, so the cache that getCachedCueData
 * reads holds only content that parsed.
 */
package app.repository

import android.content.Context
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.liveData
import analytics.Analytics
import app.bralavel.scheduling.CueSettings
import com.selrodor.live.model.CUEData
import kotlinx.coroutines.Dispatchers

/**
 * Repository pattern to fetch data from network and cache it locally for offline mode
 */
class CUEDataRepository(
  private val context: Context,
  private val localData: LocalDataSource = LocalDataSource(context),
  private val networkData: NetworkDataSource = NetworkDataSource(context),
  private val parser: CueDataParser = CueDataParser(Analytics(context))
) {
  private val tag = "CUEDataRepository"
  private val debug = false

  fun fetchCueData(
    apiKey: String = CueSettings.getDefaultApiKey()
  ): LiveData<CUEData> = liveData(Dispatchers.IO) {
    if (debug) Log.i(tag, "fetch")
    // A failed download or parse emits nothing, so the LiveData gets no value rather than null.
    networkData.downloadData(apiKey)?.let { data ->
      if (debug) Log.i(tag, "CUE data loaded from network")

      parser.parse(data)?.let {
        localData.saveData(data = data)
        if (debug) Log.i(tag, "CUE data cached")
        emit(it)
      }
    }
  }

  fun getCachedCueData(): LiveData<CUEData> = liveData(Dispatchers.IO) {
    if (debug) Log.i(tag, "get")
    localData.loadData()?.let { data ->
      if (debug) Log.i(tag, "CUE data loaded from cache")
      parser.parse(data)?.let { emit(it) }
    }
  }
}
