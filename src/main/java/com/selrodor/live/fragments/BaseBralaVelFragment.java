package com.selrodor.live.fragments;

import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.bumptech.glide.Glide;
import com.selrodor.live.CueControllerHolder;
import com.selrodor.live.PermissionController;
import com.selrodor.live.R;
import com.selrodor.live.model.CUEData;
import com.selrodor.live.model.CUETone;
import com.selrodor.live.model.bralavel.BralaVel;
import com.selrodor.live.repository.ScoreRepository;
import com.selrodor.live.utils.LiveDataUtils;
import com.selrodor.live.viewmodel.CUEDataViewModel;
import com.selrodor.live.viewmodel.CUEToneViewModel;
import com.selrodor.live.viewmodel.CUEToneViewModelFactory;
import com.selrodor.live.viewmodel.ScoreViewModel;

import app.bralavel.BralaVelUtils;
import app.bralavel.ColorAnimations;
import app.bralavel.CueToneMatcher;
import app.bralavel.SoundEffects;
import app.solteria.ActionItem;
import app.solteria.AnimationItem;
import app.solteria.BralaVelViewModel;
import app.solteria.ColorFlashItem;
import app.solteria.LabelAction;
import app.solteria.LevelAction;
import app.solteria.PeriodAction;
import app.solteria.TextAction;
import app.solteria.TimedValue;
import app.solteria.ToggleAction;
import app.solteria.UriAction;
import camera.CameraController;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The light show screen. While it listens, the light show (2) and live (5) tones of the activity's
 * CUEToneViewModel are played through BralaVelViewModel, and each action of the show is performed
 * here: colors, images and text on the screen, links, the torch, sounds and the track. The camera,
 * for the torch and the subclass's pictures and videos, is open while the fragment is resumed and
 * previews on the view with id cue_texture_view when the layout has one.
 */
public abstract class BaseBralaVelFragment extends ActionBarFragment implements BackPressableFragment {

    /**
     * A torch effect without a duration lasts until it is turned off.
     */
    private static final int UNTIL_OFF = Integer.MAX_VALUE;

    private final CameraController mCameraController = new CameraController();
    private BralaVelViewModel mBralaVelViewModel;
    private LiveData<CUETone> mTones;

    private CUEData mCueData;
    @Nullable
    private CUETone mTone;
    /**
     * The last tone seen, so the tone that observing again delivers is not played twice.
     */
    @Nullable
    private CUETone mHeardTone;
    @Nullable
    private BralaVel mBralaVel;
    private boolean mRunning;
    /**
     * Set when the show asks for a score, which may bring the subclass's winner form.
     */
    private boolean mScoreRequested;

    private boolean mStrobing;
    private int mStrobeOffset = 0;
    private int mStrobePeriod = 50;
    /**
     * Links that do not repeat are offered once per show.
     */
    private final Set<Uri> mOpenedLinks = new HashSet<>();
    @Nullable
    private MediaPlayer mTrack;

    private View mColorView;
    private ImageView mImageView;
    private TextView mTextView;

    private final Observer<CUETone> mToneObserver = tone -> {
        if (tone != null && tone != mHeardTone) {
            mHeardTone = tone;
            playTone(tone);
        }
    };

    /**
     * Which camera to open: Camera.CameraInfo.CAMERA_FACING_*, or -1 for the back camera.
     */
    protected abstract int getCameraType();

    protected abstract boolean hasAutoFocus();

    protected abstract boolean hasRecorder();

    protected abstract boolean isCaptureEnabled();

    /**
     * The section of the venue the user sits in; flashes for other sections are skipped.
     */
    @Nullable
    protected abstract String getSection();

    /**
     * While true, the show's actions leave the screen alone.
     */
    protected abstract boolean isUiBlocked();

    /**
     * A tone started or resynced a light show.
     */
    protected abstract void onToneHandled(CUETone tone);

    protected PermissionController getPermissionController() {
        return (PermissionController) requireActivity();
    }

    protected CueControllerHolder getCueControllerHolder() {
        return (CueControllerHolder) requireActivity();
    }

    protected CameraController getCameraController() {
        return mCameraController;
    }

    /**
     * The tone of the current show, or null.
     */
    @Nullable
    protected CUETone getTone() {
        return mTone;
    }

    protected void clearTone() {
        mTone = null;
    }

    /**
     * The current show, kept after it ends until it is released.
     */
    @Nullable
    protected BralaVel getBralaVel() {
        return mBralaVel;
    }

    /**
     * True while a light show plays.
     */
    protected boolean isRunning() {
        return mRunning;
    }

    protected void startToneListening() {
        LiveDataUtils.reObserve(mTones, this, mToneObserver);
    }

    protected void stopToneListening() {
        mTones.removeObserver(mToneObserver);
    }

    /**
     * True when toneName triggers one of the light shows in cueData.
     */
    boolean possibleBralaVelByTone(CUEData cueData, String toneName) {
        List<BralaVel> shows = cueData.getServices().getLightShows();
        if (shows == null || toneName == null) {
            return false;
        }
        for (BralaVel show : shows) {
            if (CueToneMatcher.findTrigger(show, toneName) != null) {
                return true;
            }
        }
        return false;
    }

    protected void onBralaVelStarted(BralaVel bralaVel) {
        BralaVelUtils.vibrate(requireContext());
    }

    /**
     * The show keeps its last colors and images; the torch goes off.
     */
    protected void onBralaVelEnded(BralaVel bralaVel) {
        mStrobing = false;
        mCameraController.stopFlash();
    }

    /**
     * The show is released once the subclass has finished its cancel, so the screen returns to
     * listening without the tone.
     */
    protected void onBralaVelCanceled() {
        stopShow();
        requireView().post(this::releaseBralaVel);
    }

    /**
     * Stops the show and everything it started, and forgets it.
     */
    protected void releaseBralaVel() {
        stopShow();
        mBralaVel = null;
        mScoreRequested = false;
        mOpenedLinks.clear();
    }

    /**
     * Performs one action of the show.
     *
     * @return true when the action was consumed here
     */
    protected boolean processRequest(ActionItem actionItem) {
        switch (actionItem.type) {
            case 1: {
                ToggleAction toggle = (ToggleAction) actionItem;
                mStrobing = false;
                if (!toggle.enabled) {
                    mCameraController.stopFlash();
                } else {
                    // One period as long as the effect keeps the torch on throughout.
                    int duration = toggle.duration == null ? UNTIL_OFF : (int) (long) toggle.duration;
                    mCameraController.strobe(0, duration, duration);
                }
                return true;
            }
            case 2: {
                // Unset offset and period keep the earlier ones, and an unset switch changes only
                // a running strobe. A period of 0 leaves the torch off.
                PeriodAction period = (PeriodAction) actionItem;
                if (period.offset != null) mStrobeOffset = period.offset;
                if (period.period != null) mStrobePeriod = period.period;
                if (period.enabled == null && !mStrobing) {
                    return true;
                }
                mStrobing = period.enabled == null || period.enabled;
                if (mStrobing && mStrobePeriod > 0) {
                    mCameraController.strobe(mStrobeOffset, period.duration == null ? UNTIL_OFF : period.duration, mStrobePeriod);
                } else {
                    mCameraController.stopFlash();
                }
                return true;
            }
            case 3:
                SoundEffects.play(((LevelAction) actionItem).value, false);
                return true;
            case 5:
                clearEffects();
                return true;
            case 6: {
                UriAction link = (UriAction) actionItem;
                if (mBralaVel != null && (link.repeat || mOpenedLinks.add(link.uri))) {
                    BralaVelUtils.showBralaVelAlert(requireContext(), link.uri, mBralaVel);
                }
                return true;
            }
            case 9: {
                TimedValue track = (TimedValue) actionItem;
                releaseTrack();
                mTrack = BralaVelUtils.playMp3(requireContext(), track.name, track.value, track.timestamp);
                return true;
            }
            case 11:
                mScoreRequested = true;
                return false;
        }

        if (actionItem.type != 4 && actionItem.type != 7 && actionItem.type != 8 && actionItem.type != 10) {
            return false;
        }
        if (isUiBlocked()) {
            return true;
        }
        switch (actionItem.type) {
            case 4:
                showText(((LabelAction) actionItem).label);
                break;
            case 7: {
                ColorFlashItem color = (ColorFlashItem) actionItem;
                mColorView.setVisibility(View.VISIBLE);
                BralaVelUtils.animateColor(mColorView, color.color, Color.BLACK, color.persistent);
                break;
            }
            case 8: {
                // A plain fade applies to the colors; otherwise the image at url fades.
                AnimationItem animation = (AnimationItem) actionItem;
                View view = animation.url == null ? mColorView : mImageView;
                view.setVisibility(View.VISIBLE);
                if (animation.url == null) {
                    BralaVelUtils.startAnimation(view, animation.animation, animation.fadeIn);
                } else {
                    BralaVelUtils.showImage(mImageView, animation.url, animation.animation, animation.fadeIn);
                }
                break;
            }
            case 10:
                showText(((TextAction) actionItem).text);
                break;
        }
        return true;
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    protected void onCUEDataUpdate(@NonNull CUEData cueData) {
        super.onCUEDataUpdate(cueData);
        mCueData = cueData;
    }

    /**
     * Observed with the fragment's lifecycle, so a recreated view does not receive the last action
     * or play state again.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity normally creates the tone view model; the factory serves when this comes
        // first, as on a restore.
        FragmentActivity activity = requireActivity();
        LiveData<CUEData> cueData = new ViewModelProvider(activity).get(CUEDataViewModel.class).getCueData();
        mTones = new ViewModelProvider(activity, new CUEToneViewModelFactory(activity.getApplication(), cueData))
                .get(CUEToneViewModel.class).getTrigger();

        mBralaVelViewModel = new ViewModelProvider(this).get(BralaVelViewModel.class);
        mBralaVelViewModel.getActions().observe(this, this::processRequest);
        mBralaVelViewModel.getPlaying().observe(this, this::onPlayingChanged);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mColorView = view.findViewById(R.id.light_show_color_background);
        mImageView = view.findViewById(R.id.light_show_image_foreground);
        mTextView = view.findViewById(R.id.message_label);
        mCameraController.setPreviewView(view.findViewById(R.id.cue_texture_view), hasAutoFocus());
    }

    /**
     * The camera opens on every resume, which also follows the permission dialog closing.
     */
    @Override
    public void onResume() {
        super.onResume();
        mCameraController.openOrRequest(requireContext(), BaseCameraFragment.CAPTURE_PERMISSIONS,
                () -> getPermissionController().requestPermissions(BaseCameraFragment.CAPTURE_PERMISSIONS),
                getCameraType(), isCaptureEnabled(), hasRecorder());
        startToneListening();
    }

    @Override
    public void onPause() {
        stopToneListening();
        mStrobing = false;
        mCameraController.release();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        mCameraController.setPreviewView(null, false);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        releaseTrack();
        super.onDestroy();
    }

    /**
     * A light show tone starts its show at the time the tone gives, releasing a show that ended;
     * a live tone performs its flash at once.
     */
    private void playTone(CUETone tone) {
        int type = tone.getType();
        if (mCueData == null || mCueData.getServices() == null || (type != 2 && type != 5)) {
            return;
        }
        if (type == 2) {
            if (!possibleBralaVelByTone(mCueData, tone.getTrigger())) {
                return;
            }
            if (!mRunning && mBralaVel != null) {
                releaseBralaVel();
            }
        }
        if (!mBralaVelViewModel.triggerTone(mCueData, tone, getSection()) || type != 2) {
            return;
        }
        mTone = tone;
        mBralaVel = mBralaVelViewModel.getCurrentShow();
        onToneHandled(tone);
    }

    /**
     * Only changes count. Once the subclass has handled the end, the show is released unless it
     * asked for a score and won it: the subclass releases it after the winner form.
     */
    private void onPlayingChanged(Boolean playing) {
        if (Boolean.TRUE.equals(playing) && !mRunning) {
            mRunning = true;
            onBralaVelStarted(mBralaVel);
        } else if (Boolean.FALSE.equals(playing) && mRunning) {
            mRunning = false;
            onBralaVelEnded(mBralaVel);
            ScoreRepository.SubmitResult score = new ViewModelProvider(this).get(ScoreViewModel.class)
                    .getSubmitResults().getValue();
            if (!mScoreRequested || score == null || !score.isWinner()) {
                releaseBralaVel();
            }
        }
    }

    private void stopShow() {
        mBralaVelViewModel.stop();
        mRunning = false;
        clearEffects();
        releaseTrack();
    }

    /**
     * Torch and sounds off, colors back to black, text hidden. The picture's load and running fade
     * stop without their end, which would show the picture again.
     */
    private void clearEffects() {
        mStrobing = false;
        mCameraController.resetFlash();
        SoundEffects.stopAll();
        Glide.with(mImageView).clear(mImageView);
        if (mImageView.getAnimation() != null) mImageView.getAnimation().setAnimationListener(null);
        mImageView.clearAnimation();
        BralaVelUtils.animateColor(mColorView, new ColorAnimations.ColorConfig(null, Color.BLACK, 0), Color.BLACK, true);
        mTextView.setVisibility(View.GONE);
    }

    private void showText(String text) {
        mTextView.setText(text);
        mTextView.setVisibility(View.VISIBLE);
    }

    private void releaseTrack() {
        if (mTrack != null) {
            mTrack.release();
            mTrack = null;
        }
    }
}
