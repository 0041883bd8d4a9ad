/*
 * Each create call builds a new tone view model from the stored application and passes it the feed
 * LiveData through observeData before returning it.
 */
package com.selrodor.live.viewmodel;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.selrodor.live.model.CUEData;

/**
 * Builds CUEToneViewModel, which only this package can construct, and attaches the feed its tones
 * are resolved against.
 */
public class CUEToneViewModelFactory implements ViewModelProvider.Factory {
    private final Application application;
    private final LiveData<CUEData> cueData;

    public CUEToneViewModelFactory(Application application, LiveData<CUEData> cueData) {
        this.application = application;
        this.cueData = cueData;
    }

    @NonNull
    @Override
    public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
        CUEToneViewModel viewModel = new CUEToneViewModel(application);
        viewModel.observeData(cueData);
        // modelClass.cast throws ClassCastException for any requested class that CUEToneViewModel
        // cannot be cast to; the requested class never decides what gets built.
        return modelClass.cast(viewModel);
    }
}
