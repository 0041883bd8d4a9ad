/*
 * Turns demo-trigger queries into string results. query posts a request built from CUEData and a
 * type, and switchMap passes each request to DemoTriggerLoader.loadDemoTrigger, so getResults
 * follows only the LiveData of the latest request.
 */
package com.selrodor.live.viewmodel;

import android.app.Application;

import androidx.arch.core.util.Function;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;

import app.bralavel.scheduling.DemoTriggerLoader;
import com.selrodor.live.model.CUEData;

public class LookupViewModel extends AndroidViewModel {
    private DemoTriggerLoader repository;
    private final MutableLiveData<DemoTriggerLoader.DemoTriggerRequest> requests = new MutableLiveData<>();
    /**
     * The function runs only when a request is posted, which is after the constructor has set
     * repository, so the field initializer can refer to it. switchMap drops the previous source
     * when a new request arrives, so a superseded query's result is never delivered.
     */
    private final LiveData<String> results = Transformations.switchMap(requests, new Function<DemoTriggerLoader.DemoTriggerRequest, LiveData<String>>() {
        @Override
        public LiveData<String> apply(DemoTriggerLoader.DemoTriggerRequest input) {
            return repository.loadDemoTrigger(input);
        }
    });

    public LookupViewModel(Application application) {
        super(application);

        repository = new DemoTriggerLoader(application);
    }

    public LiveData<String> getResults() {
        return results;
    }

    public void query(CUEData cueData, int type) {
        // LiveData.setValue must be called on the main thread; calling it from a background thread
        // throws.
        requests.setValue(new DemoTriggerLoader.DemoTriggerRequest(cueData, type));
    }

}
