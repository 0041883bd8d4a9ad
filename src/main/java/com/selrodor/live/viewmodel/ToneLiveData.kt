/*
 * Turns heard cue tones into CUETone values and posts them to observers. Engine, broadcast and
 * MQTT sources report through one shared listener, and tones passed to processTone or
 * processBralaVelTrigger take the same route. All of them go through resolveTone, which looks the
 * tone up in maps rebuilt from the latest CUEData. Sources run only while the LiveData has active
 * observers. Until addCueDataSource has delivered data, the maps are empty, so every tone that is
 * neither empty nor mode 2 resolves to an empty tone.
 */
package com.selrodor.live.viewmodel

import android.content.Context
import android.text.TextUtils
import android.util.Log
import android.util.SparseArray
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.Observer
import app.bralavel.CueToneMatcher
import app.bralavel.scheduling.CooldownStore
import app.bralavel.scheduling.TriggerStorage
import com.selrodor.live.R
import com.selrodor.live.model.CUEData
import com.selrodor.live.model.CUETone
import com.selrodor.live.model.CUETriggerable
import com.selrodor.live.model.bralavel.BralaVel
import com.selrodor.live.model.selfiecam.SelfieCam
import com.selrodor.live.model.trivia.TriviaGame
import com.selrodor.live.model.upn.CUEUpnContainer
import triggers.BralaVelTriggerIndex
import triggers.SelfieCamTriggerIndex
import triggers.TriviaTriggerIndex
import triggers.UpnTriggerIndex

class ToneLiveData(context: Context) : MediatorLiveData<CUETone>() {
    interface TriggerListener {
        fun onTriggerHeard(mode: Int, tone: String, detectionLatency: Long, source: ToneSource?)
    }

    private val appContext: Context = context.applicationContext
    private var cueData: CUEData? = null

    private val cooldownStore = CooldownStore(context)
    private val triggerStorage = TriggerStorage(context)

    // Trigger map
    private val bralaVelMapper = BralaVelTriggerIndex()
    private val selfieCamMapper = SelfieCamTriggerIndex()
    private val triviaGameMapper = TriviaTriggerIndex()
    private val upnContainerMapper = UpnTriggerIndex()
    /**
     * Each map goes from tone string to triggerable and is replaced whole on each CUEData; a null
     * result from a mapper becomes an empty map.
     */
    private var lightShows: Map<String, BralaVel> = emptyMap()
    private var selfieCams: Map<String, SelfieCam> = emptyMap()
    private var triviaGames: Map<String, TriviaGame> = emptyMap()
    private var upnContainers: Map<String, CUEUpnContainer> = emptyMap()

    // Service map (by id)
    private val triggerablesById = SparseArray<CUETriggerable?>()

    // Demo trigger map
    private val demoTriggerables = HashMap<String, CUETriggerable>()

    // Default app demo tones
    private val demoTones: MutableSet<String?> = HashSet(
        listOf<String?>(*appContext.resources.getStringArray(R.array.cue_demo_triggers))
    )

    // Setup Shared Trigger Listener
    private val listener: HeardTriggerListener = HeardTriggerListener()
    /**
     * Holds the engine, broadcast and MQTT sources, in that order; they are started and stopped in
     * that order.
     */
    private val triggerSources: MutableList<ToneSource>

    /**
     * Every source gets the same listener, so each detection reaches resolveTone with its source
     * passed along.
     */
    init {
        this.triggerSources = ArrayList<ToneSource>()
        this.triggerSources.add(EngineToneSource(context, this.listener))
        this.triggerSources.add(BroadcastToneSource(context, this.listener))
        this.triggerSources.add(MqttToneSource(context, this.listener))
    }

    /**
     * Resolves with mode 0 and zero latency, so resolveTone's side effects (cooldown record, saved
     * trigger) apply. The posted BralaVel tone then keeps only the resolved id and type.
     */
    fun processBralaVelTrigger(trigger: String) {
        if (DEBUG) {
            Log.d(TAG, "processTriggerFromBralaVel($trigger)")
        }
        val trig = resolveTone(
            TriggerStorage.StoredTrigger(0, trigger, 0, System.currentTimeMillis()),
            null
        )
        postValue(CUETone.fromBralaVel(trig.id, "", trig.type))
    }

    override fun onActive() {
        if (DEBUG) {
            Log.d(TAG, "onActive()")
        }

        super.onActive()

        // Sources start after super.onActive, so they only run while observers exist.
        for (src in this.triggerSources) {
            src.start()
        }
    }

    override fun onInactive() {
        if (DEBUG) {
            Log.d(TAG, "onInactive()")
        }

        // Sources stop before super.onInactive.
        for (src in this.triggerSources) {
            src.stop()
        }

        super.onInactive()
    }

    /**
     * Null data is ignored, so the previous maps stay. Data without services is stored but not
     * forwarded, leaving the maps from earlier data in place.
     */
    private val cueDataObserver = Observer<CUEData?> { data: CUEData? ->
        if (DEBUG) {
            Log.d(TAG, "CUEData update " + (if (data != null) "successful" else "failed"))
        }

        if (data == null) {
            return@Observer
        }
        this@ToneLiveData.cueData = data
        val services = data.services ?: return@Observer

        // Sources receive the data before the maps are rebuilt.
        for (src in this@ToneLiveData.triggerSources) {
            src.onCueData(data)
        }

        // Pass the latest CUEData to the cooldown store
        this@ToneLiveData.cooldownStore.update(data)

        // Populate trigger map
        this@ToneLiveData.lightShows = this@ToneLiveData.bralaVelMapper.buildTriggerMap(data) ?: emptyMap()
        this@ToneLiveData.selfieCams = this@ToneLiveData.selfieCamMapper.buildTriggerMap(data) ?: emptyMap()
        this@ToneLiveData.triviaGames = this@ToneLiveData.triviaGameMapper.buildTriggerMap(data) ?: emptyMap()
        this@ToneLiveData.upnContainers = this@ToneLiveData.upnContainerMapper.buildTriggerMap(data) ?: emptyMap()

        // Populate service map
        this@ToneLiveData.registerServices(services.lightShows)
        this@ToneLiveData.registerServices(services.selfieCams)
        this@ToneLiveData.registerServices(services.triviaGames)
        this@ToneLiveData.registerServices(services.upns)

        // Populate Demo map
        this@ToneLiveData.loadDemoTriggers(data)

        // Restore last trigger state
        val lastTrigger = this@ToneLiveData.triggerStorage.load()
        if (lastTrigger != null) {
            this@ToneLiveData.postValue(this@ToneLiveData.resolveTone(lastTrigger, null))
        }
    }

    private fun loadDemoTriggers(data: CUEData) {
        // Cleared first, so demo entries from older data do not survive.
        this.demoTriggerables.clear()

        val resources = this.appContext.resources

        // Load demo trigger LS
        val demoTrigger = resources.getString(R.string.cue_demo_ls_trigger_03)

        // Each type looks up the data's demo trigger for that type in its own map and falls back
        // to the bundled resource trigger.
        this.registerDemoTone(2, data.demoTriggerBralaVel, demoTrigger)

        // Load demo trigger SC
        val demoTriggerSc = resources.getString(R.string.cue_demo_sc_trigger_03)
        this.registerDemoTone(3, data.demoTriggerSelfieCam, demoTriggerSc)

        // Load demo trigger TV
        val demoTriggerTv = resources.getString(R.string.cue_demo_trivia_trigger_03)
        this.registerDemoTone(4, data.demoTriggerTrivia, demoTriggerTv)
    }

    // Type 2 is a light show, 3 a selfie cam and 4 a trivia game
    private fun registerDemoTone(type: Int, tone: String?, fallback: String?) {
        // A null tone falls back once; the fallback call passes null as its own fallback, so the
        // recursion goes at most one level deep.
        if (tone == null) {
            if (fallback != null) {
                this.registerDemoTone(type, fallback, null)
            }
            return
        }

        var triggerable: CUETriggerable? = null
        // Example: for type 3 with a data tone missing from selfieCams, the resource tone is
        // registered if selfieCams holds it, otherwise nothing is registered. Unknown types return
        // without trying the fallback.
        when (type) {
            2 -> {
                triggerable = this.lightShows[tone]
            }

            3 -> {
                triggerable = this.selfieCams[tone]
            }

            4 -> {
                triggerable = this.triviaGames[tone]
            }

            else -> return  // Do nothing
        }

        if (triggerable != null) {
            this.demoTriggerables[tone] = triggerable
        } else if (fallback != null) {
            this.registerDemoTone(type, fallback, null)
        }
    }

    /**
     * Entries are keyed by service id, and a later list wins on a shared id. For example, a selfie
     * cam with a light show's id replaces it, because selfie cams are registered after light
     * shows.
     */
    private fun registerServices(triggerables: List<CUETriggerable>?) {
        if (triggerables == null) {
            return
        }

        for (triggerable in triggerables) {
            this.triggerablesById.put(triggerable.service.getId(), triggerable)
        }
    }

    /**
     * MediatorLiveData only observes its sources while it has active observers, so CUEData updates
     * arrive only while it is active.
     */
    fun addCueDataSource(source: LiveData<CUEData>) {
        this.addSource(source, this.cueDataObserver)
    }

    fun processTone(tone: String) {
        if (DEBUG) {
            Log.d(TAG, "processTone($tone)")
        }

        this.postValue(this.resolveTone(
            TriggerStorage.StoredTrigger(0, tone, 0, System.currentTimeMillis()),
            null
        ))
    }

    /**
     * Unknown ids are ignored. Known ids are posted directly, skipping resolveTone, so no
     * cooldown, expiry check or storage applies.
     */
    fun processToneFromBralaVel(id: Int) {
        if (DEBUG) {
            Log.d(TAG, "processToneFromBralaVel($id)")
        }

        val triggerable = this.triggerablesById[id]
        if (triggerable == null) {
            return
        }

        if (DEBUG) {
            Log.d(TAG, "start service from LS ($id)")
        }

        this.postValue(CUETone.fromBralaVel(triggerable.service.getId(), "", triggerable.getType()))
    }

    /**
     * Checks run in a fixed order: empty, mode 2, demo map, demo tone set, upn, trivia, light
     * show, selfie cam. A tone found in several maps takes the first match, and a tone found
     * nowhere resolves to empty.
     */
    private fun resolveTone(sourceTrigger: TriggerStorage.StoredTrigger, source: ToneSource?): CUETone {
        val tone = sourceTrigger.tone
        val detectionLatency = sourceTrigger.detectionLatency
        val timeStamp = sourceTrigger.timestamp

        if (TextUtils.isEmpty(tone)) {
            return CUETone.empty<CUETriggerable>("")
        }

        // Mode 2 is handled as a live tone
        if (2 == sourceTrigger.mode) {
            return CUETone.live(tone)
        }

        // Look the tone up in the demo and trigger maps
        var triggerable: CUETriggerable?
        val triggerableTone: CUETone

        // Check if demo tone
        if (this.demoTriggerables.containsKey(tone)) {
            triggerable = this.demoTriggerables[tone]
            if (triggerable == null) {
                return CUETone.empty<CUETriggerable?>(tone)
            }
            return CUETone.demo<CUETriggerable?>(triggerable, tone, detectionLatency, timeStamp)
        } else if (this.demoTones.contains(tone)) {
            // Demo tones are triggers that are not required to be mapped to a service
            return CUETone.empty<CUETriggerable?>(tone)
        } else if (this.upnContainers.containsKey(tone)) {
            triggerable = this.upnContainers[tone]
            if (triggerable == null) {
                throw RuntimeException("Fail to find service for tone=" + tone)
            }

            // Extract cooldown information from the corresponding upn if the trigger has a
            // non-zero cooldown time and if the trigger was recently activated.
            val upn = this.upnContainers[tone]!!.upn
            val cooldown = upn.cooldown
            val currentTime = System.currentTimeMillis()
            val cooldownIsActive = cooldown > 0
            val lastTriggeredTime = this.triggerStorage.lastTriggeredAt(tone)
            // Example: with cooldown 60000 and a last trigger at 1000, a tone at 30000 gives 29000
            // < 60000, so it returns empty. At 70000 it passes and the new time is marked.
            if (lastTriggeredTime > 0 && cooldownIsActive && currentTime - lastTriggeredTime < cooldown) {
                return CUETone.empty<CUETriggerable?>(tone)
            } else if (cooldownIsActive) {
                // The time is marked only when a cooldown exists, and before the expiry check, so
                // an expired upn trigger still starts its cooldown.
                this.triggerStorage.markTriggered(tone, currentTime)
            }

            triggerableTone = CUETone.fromTrigger<CUETriggerable?>(triggerable, tone, detectionLatency, timeStamp)
        } else if (this.triviaGames.containsKey(tone)) {
            triggerable = this.triviaGames[tone]

            if (triggerable == null) {
                throw RuntimeException("Fail to find service for tone=" + tone)
            }

            triggerableTone = CUETone.fromTrigger<CUETriggerable?>(triggerable, tone, detectionLatency, timeStamp)
        } else if (this.lightShows.containsKey(tone)) {
            triggerable = this.lightShows[tone]

            if (triggerable == null) {
                throw RuntimeException("Fail to find service for tone=" + tone)
            }

            triggerableTone = CUETone.fromTrigger<CUETriggerable?>(triggerable, tone, detectionLatency, timeStamp)
        } else if (this.selfieCams.containsKey(tone)) {
            triggerable = this.selfieCams[tone]

            if (triggerable == null) {
                throw RuntimeException("Fail to find service for tone=" + tone)
            }

            triggerableTone = CUETone.fromTrigger<CUETriggerable?>(triggerable, tone, detectionLatency, timeStamp)
        } else {
            return CUETone.empty<CUETriggerable?>(tone)
        }

        // Validate that trigger should not be ignored (expired)
        if (CueToneMatcher.isExpired(triggerable, triggerableTone)) {
            Log.i(TAG, "Trigger is ignored as far it is ourside the show time")
            this.triggerStorage.clear()

            return CUETone.ignore<CUETriggerable?>(triggerable, tone)
        }

        // Do storage stuff
        if (!triggerableTone.isDemo()) {
            // Tones from MQTT are not recorded in cooldownStore; those from other sources, or with
            // a null source, are.
            if (source !is MqttToneSource) {
                this.cooldownStore.record(triggerableTone)
            }

            // Save the trigger so it can be restored if the app restarts
            if (CueToneMatcher.hasValidLength(triggerable)) {
                Log.i(TAG, "Save trigger in case of app restart")

                // Saves the trigger with its mode, latency and timestamp, so the restore in
                // cueDataObserver rebuilds the same trigger.
                this.triggerStorage.save(sourceTrigger)
            }
        }

        return triggerableTone
    }

    private inner class HeardTriggerListener : TriggerListener {
        override fun onTriggerHeard(mode: Int, tone: String, detectionLatency: Long, source: ToneSource?) {
            if (isDebug) {
                Log.d(
                    TAG,
                    "heardTrigger(" + tone + ", mode=" + mode + ", latency=" + detectionLatency + ", source=" + source?.getSourceName() + ")"
                )
            }
            // The timestamp is the time the listener runs.
            val trigger =
                TriggerStorage.StoredTrigger(mode, tone, detectionLatency, System.currentTimeMillis())
            // postValue can be called from any thread. If several values are posted before the
            // main thread dispatches them, observers see only the last.
            postValue(resolveTone(trigger, source))
        }
    }

    companion object {
        private const val TAG = "CUEToneLiveData"
        /**
         * With DEBUG false, all debug logging is off; isDebug exposes the flag to the listener.
         */
        private const val DEBUG: Boolean = false

        val isDebug: Boolean
            get() = DEBUG
    }
}
