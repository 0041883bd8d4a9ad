/*
 * Wraps one ToneLiveData that serves as the LiveData of triggered CUETone values, and forwards
 * tone input to it, whether an audio token or a BralaVel tone or trigger. observeData adds a
 * CUEData LiveData as a source of that same object. The constructor and observeData are
 * package-private, so only code in this package can create it or attach data.
 */
package com.selrodor.live.viewmodel;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import com.selrodor.live.model.CUEData;
import com.selrodor.live.model.CUETone;

public class CUEToneViewModel extends AndroidViewModel {

    private final ToneLiveData toneRepository;

    CUEToneViewModel(Application application) {
        super(application);

        toneRepository = new ToneLiveData(application);
    }

    void observeData(LiveData<CUEData> cueData) {
        toneRepository.addCueDataSource(cueData);
    }

    public LiveData<CUETone> getTrigger() {
        return toneRepository;
    }

    public void processTone(String audioToken) {
        toneRepository.processTone(audioToken);
    }

    public void processToneFromBralaVel(int tone) {
        toneRepository.processToneFromBralaVel(tone);
    }

    public void processTriggerFromBralaVel(String trigger) {
        toneRepository.processBralaVelTrigger(trigger);
    }

}
