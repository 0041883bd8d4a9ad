package app.bralavel.scheduling

import android.content.Context
import android.webkit.URLUtil
import androidx.lifecycle.LiveData
import androidx.lifecycle.liveData
import app.bralavel.CueResourceUtils
import com.selrodor.live.model.CUEData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Downloads remote images and audio ahead of use, off the main thread.
 */
class ResourceRepository(context: Context) {

    /**
     * success is CueResourceUtils.prefetch's answer: false for empty, bundled or unknown URLs.
     */
    class PrefetchResult(val url: String, val success: Boolean)

    private val context: Context = context.applicationContext

    fun prefetch(url: String): LiveData<PrefetchResult> = liveData(Dispatchers.IO) {
        emit(PrefetchResult(url, CueResourceUtils.prefetch(context, url)))
    }

    /**
     * Prefetches the network URLs of the light-show cues, selfie-cam images and filters, and UPN
     * images, one after another.
     */
    fun prefetch(cueData: CUEData) {
        val services = cueData.services ?: return
        val urls = mutableListOf<String?>()
        services.lightShows?.forEach { show -> show.sequence?.forEach { urls.add(it.url) } }
        services.selfieCams?.forEach { cam ->
            urls.add(cam.bottomImageUrl)
            cam.filters?.forEach { urls.add(it.url) }
        }
        services.upns?.forEach { urls.addAll(it.upn?.images.orEmpty()) }
        val remote = urls.filterNotNull().filter { URLUtil.isNetworkUrl(it) }.distinct()
        CoroutineScope(Dispatchers.IO).launch {
            remote.forEach { CueResourceUtils.prefetch(context, it) }
        }
    }
}
