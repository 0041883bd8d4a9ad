/*
 * Loads CUEData and exposes it, along with values derived from it, as LiveData. loadData chooses
 * cached or fresh data through a switchMap. The mediator republishes each non-null result, then
 * requests the demo track prefetch and prefetches the data's resources. lightShows and triviaGames
 * rebuild their trigger maps from every new CUEData. Nothing loads until loadData is called.
 */
package com.selrodor.live.viewmodel

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import app.bralavel.scheduling.ResourceRepository
import app.repository.CUEDataRepository
import com.selrodor.live.model.CUEData
import com.selrodor.live.model.bralavel.BralaVel
import com.selrodor.live.model.trivia.TriviaGame
import triggers.BralaVelTriggerIndex
import triggers.TriviaTriggerIndex

class CUEDataViewModel(application: Application) : AndroidViewModel(application) {

    private val tag = "CUEDataViewModel"
    private var debug = false

    private val dataRepository: CUEDataRepository = CUEDataRepository(application)
    private val resourceRepository: ResourceRepository = ResourceRepository(application)
    private val lightShowsMapper = BralaVelTriggerIndex()
    private val triviaGameMapper = TriviaTriggerIndex()

    private val dataRequest = MutableLiveData<Boolean>()
    private val resourceRequest = MutableLiveData<String>()
    /**
     * switchMap drops the previous prefetch source whenever a new URL arrives, and a null URL
     * yields no source, so nothing is emitted for it.
     */
    val prefetchResource: LiveData<ResourceRepository.PrefetchResult> = Transformations.switchMap(resourceRequest) { url ->
        url?.let { resourceRepository.prefetch(it) }
    }
    /**
     * true makes the repository fetch anew and false reads its cache; each loadData call switches
     * to the LiveData the repository returns.
     */
    private val cueDataRequest: LiveData<CUEData> = Transformations.switchMap(dataRequest) { refresh ->
        when {
            refresh -> dataRepository.fetchCueData()
            else -> dataRepository.getCachedCueData()
        }
    }
    val cueData: LiveData<CUEData> = MediatorLiveData<CUEData>().apply {
        addSource(cueDataRequest) {
            it?.let { cueData ->
                if (debug) Log.i(tag, "New CUEData read")
                postValue(cueData)
                // This post feeds resourceRequest, so prefetchResource follows the demo track of
                // the latest data.
                resourceRequest.postValue(cueData.demoTrackUrl)
                resourceRepository.prefetch(cueData)
            }
        }
    }

    val lightShows: LiveData<Map<String, BralaVel>> = Transformations.map(cueData) {
        lightShowsMapper.buildTriggerMap(it)
    }

    val triviaGames: LiveData<Map<String, TriviaGame>> = Transformations.map(cueData) {
        triviaGameMapper.buildTriggerMap(it)
    }

    fun loadData(refresh: Boolean) {
        dataRequest.value = refresh
    }

    fun prefetchResource(url: String) {
        resourceRequest.value = url
    }
}
