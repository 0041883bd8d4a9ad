/*
 * Stores the raw CUE feed text in a named file and reads it back, preferring a bundled asset when
 * asset reading is switched on.
 */
package app.repository

import android.content.Context
import android.text.TextUtils
import app.util.IoUtils
import com.selrodor.live.CueConfig
import java.io.IOException

/**
 * Data source for reading and writing CUE content feed data
 */
class LocalDataSource(private val context: Context) {
  private val useAssets = false
  private val fileName = "CUEDataV2.json"
  private val assetName = CueConfig.ASSET_NAME

  fun saveData(data: String): Boolean =
    IoUtils.writeFile(context, data, fileName)

  fun loadData(): String? =
    readBundledData() ?: IoUtils.readFile(context, fileName)

  private fun readBundledData(): String? {
    if (useAssets && !TextUtils.isEmpty(assetName)) {
      try {
        val assets = context.resources.assets.list("")


        // list("") returns only top-level asset names, so the asset must sit at the root; an
        // IOException falls through to the cached file.
        if (assets != null && assets.contains(assetName)) {
          return IoUtils.readAsset(context, assetName)
        }
      } catch (e: IOException) { } // ignored: fall back to the cached file
    }
    return null
  }
}
