package com.selrodor.live.fragments;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.selrodor.live.model.CUEData;
import com.selrodor.live.utils.SupportFragmentUtils;
import com.selrodor.live.viewmodel.CUEDataViewModel;

/**
 * A screen shown under the activity's action bar. It sets its title on the bar when resumed, and
 * receives each CUEData update from the activity's CUEDataViewModel while its view exists.
 */
public class ActionBarFragment extends Fragment {

    /**
     * The title shown on the action bar; 0 hides the bar's title.
     */
    @StringRes
    protected int getTitle() {
        return 0;
    }

    /**
     * Called with every new CUEData, only after onCreateView.
     */
    protected void onCUEDataUpdate(@NonNull CUEData cueData) {
    }

    public void prepareActionBar(@NonNull ActionBar actionbar) {
        int title = getTitle();
        actionbar.setDisplayShowTitleEnabled(title != 0);
        if (title != 0) {
            actionbar.setTitle(title);
        }
    }

    /**
     * True shows the action bar, false hides it.
     */
    protected void setActionBarMode(boolean visible) {
        SupportFragmentUtils.INSTANCE.setActionBarVisible(this, visible);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        observeCUEData(this, this::onCUEDataUpdate);
    }

    /**
     * Passes each CUEData of the activity's CUEDataViewModel to observer while fragment's view exists.
     */
    static void observeCUEData(@NonNull Fragment fragment, @NonNull Observer<CUEData> observer) {
        // Observing with the view's lifecycle delivers data only while the views exist.
        new ViewModelProvider(fragment.requireActivity()).get(CUEDataViewModel.class).getCueData()
                .observe(fragment.getViewLifecycleOwner(), cueData -> {
                    if (cueData != null) {
                        observer.onChanged(cueData);
                    }
                });
    }

    @Override
    public void onResume() {
        super.onResume();
        ActionBar actionBar = SupportFragmentUtils.getActionBar(this);
        if (actionBar != null) {
            prepareActionBar(actionBar);
        }
    }
}
