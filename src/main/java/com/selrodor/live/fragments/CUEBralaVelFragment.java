/*
 * Runs the light show screen. It shows a camera preview with a record button: the touch listener's
 * tap callback takes a photo, and its long-press callbacks record an mp4 video. While no show or
 * tone is held, it shows a listening layout with a banner, directions, an instructions overlay and
 * an optional bottom-sheet section selector. The base class hooks switch between the listening,
 * show and recording layers. processRequest turns a score action into a ScoreViewModel submission,
 * and mWinnerObserver keeps a winning result so onBralaVelEnded can show the winner form. A
 * successful form submission reported to mFormDataObserver releases the show. Views are bound in
 * onViewCreated and the view model is created in onActivityCreated, so most methods assume both
 * have run.
 */
package com.selrodor.live.fragments;

import android.Manifest;
import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.selrodor.live.DemoFlags;
import com.selrodor.live.R;
import com.selrodor.live.model.CUEData;
import com.selrodor.live.model.CUETone;
import com.selrodor.live.model.bralavel.BralaVel;
import com.selrodor.live.repository.ScoreRepository;
import com.selrodor.live.utils.LiveDataUtils;
import com.selrodor.live.viewmodel.ScoreViewModel;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.textfield.TextInputLayout;

import app.bralavel.OnboardingPrefs;
import app.bralavel.PhotoUtils;
import scheduling.ReviewController;
import app.solteria.ActionItem;
import app.solteria.IntAction;
import app.sections.LongPressTouchListener;
import app.sections.SectionAdapter;
import app.util.AppExecutors;
import camera.CameraController;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class CUEBralaVelFragment extends BaseBralaVelFragment {
    private static final String TAG = "CUEBralaVelFragment";
    private static final boolean DEBUG = false;

    /**
     * Minimum video length in milliseconds. onLongPressEnd measures from mRecodingTime: a release
     * after 600 ms waits 1500 - 600 = 900 ms more before saving.
     */
    private static final int MIN_RECORDING_TIME = 1500;
    /**
     * canStartLongPress checks this storage permission before it prepares the camera for
     * recording.
     */
    private static final String[] SAVE_PERMISSIONS = new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * onLongPress checks camera and microphone access before it creates the output file and starts
     * recording.
     */
    private static final String[] RECORDING_PERMISSIONS = new String[] {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
    /**
     * Compared case-insensitively against each entry of CUEData.getVersions in
     * setDirectionsTextView.
     */
    private static final String VERSION_UNAVAILABLE = "UNAVAILABLE";

    /**
     * Request code passed to the fragment's own requestPermissions when
     * checkShouldShowPermissionsFragment asks for missing permissions.
     */
    private static final int REQUEST_PERMISSIONS = 4;

    private LottieAnimationView mRecButton;
    private View mCameraOverlay;
    private View mContentContainer;
    private View mIconContainer;
    private ImageView mBralaVelImageBackground;
    private View mBralaVelColorBackground;
    private ImageView mBralaVelImageForeground;
    private View mBanner;
    private View mInstructions;
    private View mSectionsSelector;
    private TextView mSectionsTitle;
    private RecyclerView mSectionsList;
    /**
     * Inflated only when first needed: mFormStub on the first win and mInstructionsStub on the
     * first instructions tap. Until then mFormView and mInstructions stay null, which is why the
     * code checks them.
     */
    private ViewStub mFormStub;
    private ViewStub mInstructionsStub;
    private View mInstructionsButton;
    private TextView mBralaVelDirectionsLabel;

    /**
     * Null until onBralaVelEnded first shows the winner form. Each time the form is shown, the
     * field references below are looked up again from it.
     */
    private View mFormView;
    private TextInputLayout mFormFullnameLayout;
    private TextInputLayout mFormEmailLayout;
    private TextInputLayout mFormPhoneLayout;
    private EditText mFormFullname;
    private EditText mFormEmail;
    private EditText mFormPhone;
    private TextView mSubmitForm;
    private TextView mWinnerMessage;

    private SectionAdapter mSectionsAdapter;

    private BottomSheetBehavior mSectionsBehavior;

    /**
     * Set only at the end of setRecordingEnabled. isUiBlocked reads it, and so does
     * onLongPressEnd, which ignores a release when recording mode was never entered.
     */
    private boolean mIsRecording;
    /**
     * Holds the last non-null value from the form results. releaseBralaVel resets it to false.
     */
    private boolean mSubmitted;

    /**
     * Wall-clock milliseconds at which startRecording was called. It is set only when an output
     * file could be created.
     */
    private long mRecodingTime;
    private ReviewController mReviewController;

    /**
     * Type of the last ActionItem seen by processRequest. It is 0 at first and after a cancel, and
     * onBralaVelEnded passes it to the review controller.
     */
    private int mLastFlashRequest = 0;

    private ScoreRepository.SubmitResult mScoreResult;
    private ScoreViewModel mScoreViewModel;

    /**
     * Latest data from onCUEDataUpdate. It is null before the first update, and
     * hasSectionsSelector then reports no selector.
     */
    private CUEData mCueData;

    /**
     * Only a winning result is stored. A null or losing result leaves the earlier value in place.
     * That value is cleared only by releaseBralaVel and onBralaVelCanceled, and onBralaVelEnded
     * reads it to decide whether to show the winner form.
     */
    private final Observer<ScoreRepository.SubmitResult> mWinnerObserver = new Observer<ScoreRepository.SubmitResult>() {
        @Override
        public void onChanged(ScoreRepository.SubmitResult scoreResult) {
            if (scoreResult != null && scoreResult.isWinner()) {
                mScoreResult = scoreResult;

            }
        }
    };
    /**
     * Handles the outcome of a form submission. True releases the show, which hides the form and
     * returns to listening. False re-enables the submit button that submitForm disabled, so the
     * user can try again. When no form was ever shown, false also releases the show.
     */
    private final Observer<Boolean> mFormDataObserver = new Observer<Boolean>() {
        @Override
        public void onChanged(Boolean submitted) {
            // A null value is ignored and mSubmitted keeps its earlier value.
            if (submitted == null) {
                return;
            }

            //noinspection ConstantConditions
            mSubmitted = submitted;

            if (mSubmitted) {
                releaseBralaVel();
            } else if (mSubmitForm != null){
                mSubmitForm.setEnabled(true);
            } else {
                releaseBralaVel();
            }
        }
    };


    /**
     * Inner-class handlers reach the fragment's camera controller and views. onViewCreated wraps
     * this one in a LongPressTouchListener on mRecButton.
     */
    private LongPressTouchListener.LongPressCallbacks recordingTouchListener = new RecordingTouchHandler();
    /**
     * Passed to takePicture from onTap.
     */
    private CameraController.CameraCallback onPictureTakenListener = new PictureTakenHandler();

    /**
     * showRecodingDone adds this listener before it plays the save animation. When that animation
     * ends, the button gets back its recording animation, reset to frame 0.
     */
    private final Animator.AnimatorListener mRecButtonAnimationListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {

        }

        @Override
        public void onAnimationEnd(Animator animation) {
            // The listener removes itself first, so later animations of the button do not trigger
            // the swap again.
            mRecButton.removeAnimatorListener(this);
            mRecButton.setAnimation(R.raw.cue_recording_button);
            mRecButton.setFrame(0);
        }

        @Override
        public void onAnimationCancel(Animator animation) {

        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }
    };

    public static CUEBralaVelFragment newInstance() {
        return new CUEBralaVelFragment();
    }

    /**
     * Returns true only when every listed permission is granted; an empty array therefore gives
     * true. Otherwise it asks for all of them and returns false, so the caller stops. With
     * requestFragmentIfNotGranted the fragment asks directly; without it the request goes through
     * the base's permission controller. It throws when the fragment is not attached.
     */
    private boolean checkShouldShowPermissionsFragment(String[] permissions, boolean requestFragmentIfNotGranted) {
        final Activity activity = getActivity();

        if (activity == null) {
            throw new IllegalStateException("Not attached to activity");
        }

        boolean permissionsGranted = true;

        for (String permissionText : permissions) {
            // The && keeps the result false after the first denial and skips the later checks.
            // With CAMERA granted and RECORD_AUDIO denied, the result is false.
            permissionsGranted = permissionsGranted && (activity.checkCallingOrSelfPermission(permissionText) == PackageManager.PERMISSION_GRANTED);
        }

        if (!permissionsGranted) {
            if (requestFragmentIfNotGranted) {
                requestPermissions(permissions, REQUEST_PERMISSIONS);
            } else {
                getPermissionController().requestPermissions(permissions);
            }
            return false;
        }
        return true;
    }

    @Override
    protected boolean hasAutoFocus() {
        return true;
    }

    @Override
    protected int getCameraType() {
        return -1;
    }

    @Override
    protected boolean hasRecorder() {
        return true;
    }

    /**
     * False before the instructions stub has been inflated.
     */
    private boolean isInstructionsVisible() {
        return mInstructions != null && mInstructions.getVisibility() == View.VISIBLE;
    }

    /**
     * If the camera controller has a recording Uri, its file path is saved to the gallery as
     * "video" plus the current millisecond timestamp. The media scanner is then told about the
     * file. A null Uri saves nothing.
     */
    private void stopCameraRecording() {
        @Nullable Uri uri = getCameraController().getRecordingUri();
        if (uri != null) {
            PhotoUtils.saveVideoToGallery(requireContext(), uri.getPath(), "video" + System.currentTimeMillis());
            PhotoUtils.scanMediaFile(requireContext(), uri.getPath());
        }
    }

    /**
     * True shows the listening layout and false hides it. The method returns early when the
     * fragment is not added, because requireContext would throw there.
     */
    private void displayListeningLabelWithFadeTime(boolean animationOtherwiseHideImmediately) {
        if (!isAdded()) {
            return;
        }

        if (getTone() != null) {
            // While a tone is held, the listening layout is always hidden. So resetListeningState,
            // which passes true, hides the banner during a tone.
            animationOtherwiseHideImmediately = false;
        }

        if (animationOtherwiseHideImmediately) {
            mBanner.setVisibility(View.VISIBLE);
            mIconContainer.setVisibility(View.VISIBLE);
            mInstructionsButton.setVisibility(View.VISIBLE);
            mBralaVelDirectionsLabel.setVisibility(View.VISIBLE);

            // In demo mode the label appears without its animation.
            if (!DemoFlags.demoMode.get()) {
                mBralaVelDirectionsLabel.startAnimation(AnimationUtils.loadAnimation(requireContext(), R.anim.cue_ligthshow_direction_animation));
            }

            // The selector comes back only when the current data enables sections and lists at
            // least one.
            setSectionSelectorVisibility(hasSectionsSelector());
        } else {
            mBanner.setVisibility(View.GONE);
            mIconContainer.setVisibility(View.GONE);
            mInstructionsButton.setVisibility(View.GONE);
            mBralaVelDirectionsLabel.clearAnimation();
            mBralaVelDirectionsLabel.setVisibility(View.GONE);

            setSectionSelectorVisibility(false);
        }
    }

    /**
     * processRequest calls this for each score action, using the same two observer instances each
     * time.
     */
    private void registerScoreObserver() {
        LiveDataUtils.reObserve(mScoreViewModel.getSubmitResults(), this, mWinnerObserver);
        LiveDataUtils.reObserve(mScoreViewModel.getFormResults(), this, mFormDataObserver);
    }

    /**
     * releaseBralaVel calls this before it clears the view model's results.
     */
    private void unregisterScoreObserver() {
        mScoreViewModel.getSubmitResults().removeObserver(mWinnerObserver);
        mScoreViewModel.getFormResults().removeObserver(mFormDataObserver);
    }

    /**
     * Clears the winner and submission state after the base release, and returns the screen to
     * listening. The score and form results are cleared too, so the next show hears only its own.
     */
    @Override
    protected void releaseBralaVel() {
        super.releaseBralaVel();

        // The observers are removed before the clear calls, so whatever clearSubmit and clearForm
        // publish is not delivered to them.
        unregisterScoreObserver();
        mScoreViewModel.clearSubmit();
        mScoreViewModel.clearForm();

        if (mFormView != null) {
            mFormView.setVisibility(View.GONE);
        }
        // Dropping the winner here stops the next onBralaVelEnded from showing the form again.
        mScoreResult = null;
        mSubmitted = false;
        resetListeningState();
    }

    /**
     * True enters recording mode: the listening UI and all light show layers are hidden, leaving
     * the camera view unobstructed. False restores them and re-enables the record button that
     * onTap disabled. The listening label comes back only when no show is running, and with no
     * show held the screen goes back to listening. mIsRecording also drives isUiBlocked.
     */
    private void setRecordingEnabled(boolean recordingEnabled) {
        if (recordingEnabled) {
            mIconContainer.animate()
                    .alpha(0f)
                    .start();

            mCameraOverlay.setVisibility(View.GONE);

            // Passing false hides the banner, icons, directions and the section selector.
            displayListeningLabelWithFadeTime(false);

            mBralaVelImageForeground.setVisibility(View.GONE);
            mBralaVelImageBackground.setVisibility(View.GONE);
            mBralaVelColorBackground.setVisibility(View.GONE);

        } else {
            mIconContainer.animate()
                    .alpha(1f)
                    .start();

            mCameraOverlay.setVisibility(View.VISIBLE);

            // While a show is running, the listening layout stays hidden.
            if (!isRunning()) {
                displayListeningLabelWithFadeTime(true);
            }

            mBralaVelImageForeground.setVisibility(View.VISIBLE);
            mBralaVelImageBackground.setVisibility(View.VISIBLE);
            mBralaVelColorBackground.setVisibility(View.VISIBLE);
            // With no show held, the default background image is restored and the foreground and
            // color layers just made visible are hidden again.
            if (getBralaVel() == null) {
                resetListeningState();
            }

            // Re-enables the button that onTap disables before taking a picture.
            mRecButton.setEnabled(true);
        }

        mIsRecording = recordingEnabled;
    }

    /**
     * Puts the screen back to waiting for a tone: the listening layout, the default background
     * image and no show layers. onResume, releaseBralaVel, onBralaVelCanceled and
     * setRecordingEnabled call it.
     */
    private void resetListeningState() {
        displayListeningLabelWithFadeTime(true);

        mBralaVelImageBackground.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.cue_nmbg));

        mBralaVelImageForeground.setVisibility(View.GONE);
        mBralaVelColorBackground.setVisibility(View.GONE);

        // displayListeningLabelWithFadeTime hides the selector while a tone is held. This call
        // shows it again whenever the data enables sections.
        setSectionSelectorVisibility(hasSectionsSelector());
    }

    @Override
    protected void onBralaVelStarted(BralaVel bralaVel) {
        // The base handles the start first; the logo, instructions and listening layout are then
        // hidden so the show has the screen.
        super.onBralaVelStarted(bralaVel);
        mIconContainer.setVisibility(View.GONE);
        setInstructionsVisible(false);
        displayListeningLabelWithFadeTime(false);
    }

    @Override
    protected void onBralaVelCanceled() {
        // The action type and winner are cleared and the screen is reset before the base cancel
        // runs. The held tone is cleared last.
        mLastFlashRequest = 0;
        mScoreResult = null;
        resetListeningState();

        super.onBralaVelCanceled();
        clearTone();
    }

    /**
     * A winner gets the form, its stub inflated once. Otherwise the review controller decides,
     * using the last action type and the current data. getTone is read here before clearTone runs
     * at the end.
     */
    @Override
    protected void onBralaVelEnded(BralaVel bralaVel) {
        // The base end logic runs first; the form or review choice follows.
        super.onBralaVelEnded(bralaVel);

        if (mScoreResult != null && mScoreResult.isWinner()) {
            // The stub can be inflated only once, so later wins reuse the view it produced.
            if (mFormView == null) {
                mFormView = mFormStub.inflate();
            }
            mFormView.setVisibility(View.VISIBLE);
            mFormFullname = mFormView.findViewById(R.id.cue_trivia_form_fullname);
            mFormEmail = mFormView.findViewById(R.id.cue_trivia_form_email);
            mFormPhone = mFormView.findViewById(R.id.cue_trivia_form_phone);
            mSubmitForm = mFormView.findViewById(R.id.cue_trivia_form_submit);
            mSubmitForm.setEnabled(true);

            mFormFullnameLayout = mFormView.findViewById(R.id.cue_trivia_form_fullname_layout);
            mFormEmailLayout = mFormView.findViewById(R.id.cue_trivia_form_email_layout);
            mFormPhoneLayout = mFormView.findViewById(R.id.cue_trivia_form_phone_layout);

            mWinnerMessage = mFormView.findViewById(R.id.cue_bralavel_winner_message);
            String winnerMessage = bralaVel.getWinnerMessage();

            // An empty or null message makes the view INVISIBLE, which keeps its layout space,
            // rather than GONE.
            if (!TextUtils.isEmpty(winnerMessage)) {
                mWinnerMessage.setText(winnerMessage);
                mWinnerMessage.setVisibility(View.VISIBLE);
            } else {
                mWinnerMessage.setVisibility(View.INVISIBLE);
            }

            mSubmitForm.setOnClickListener(v -> submitForm());
        } else if (mReviewController.shouldReview(mLastFlashRequest, mCueData)) {
            // Needs a held tone; its id is read before clearTone below.
            mReviewController.showReview(requireActivity(), getTone().getId());
        }

        clearTone();
    }

    @Override
    protected void onToneHandled(CUETone tone) {
        // A tone is held at this point, so the listening layout would be hidden in any case.
        mIconContainer.setVisibility(View.GONE);
        displayListeningLabelWithFadeTime(false);
    }

    private void setDirectionsTextView(CUEData cueData) {
        String directions = cueData.getDirections();
        // A null directions value keeps whatever text the label already has.
        if (directions != null) {
            mBralaVelDirectionsLabel.setText(directions);
        }

        String[] versions = cueData.getVersions();
        if (versions == null) {
            return;
        }

        for (String version : versions) {
            if (version.equalsIgnoreCase(VERSION_UNAVAILABLE)) {
                break;
            }
        }
    }

    /**
     * Checks all three fields before deciding, so every invalid field shows its error at once. A
     * field that passes has its error cleared and disabled, which removes the error space under
     * it. When all pass, the view model receives the show's service and the values. The button
     * stays disabled until mFormDataObserver reports back.
     */
    private void submitForm() {
        String fullName = mFormFullname.getText().toString();
        String email = mFormEmail.getText().toString();
        String phone = mFormPhone.getText().toString();

        boolean valid = true;

        if (TextUtils.isEmpty(fullName)) {
            valid = false;
            mFormFullnameLayout.setError(getText(R.string.trivia_form_fullname_error));
        } else {
            mFormFullnameLayout.setError(null);
            mFormFullnameLayout.setErrorEnabled(false);
        }

        if (TextUtils.isEmpty(email) || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            valid = false;
            mFormEmailLayout.setError(getText(R.string.trivia_form_email_error));
        } else {
            mFormEmailLayout.setError(null);
            mFormEmailLayout.setErrorEnabled(false);
        }

        // The number must match Patterns.PHONE.
        if (TextUtils.isEmpty(phone) || !Patterns.PHONE.matcher(phone).matches()) {
            valid = false;
            mFormPhoneLayout.setError(getText(R.string.trivia_form_phone_error));
        } else {
            mFormPhoneLayout.setError(null);
            mFormPhoneLayout.setErrorEnabled(false);
        }

        if (valid) {
            mScoreViewModel.submitForm(getBralaVel().getService(), fullName, email, phone);
            mSubmitForm.setEnabled(false);
        }
    }

    private void processScoreRequest(IntAction action) {
        // A tone with id 0 is sent as a demo. Both the held tone and the show must be non-null
        // here.
        boolean isDemo = (getTone().getId() == 0);

        // Passes the latest CUEData, the show's service, the demo flag and the count carried by
        // the action.
        mScoreViewModel.submitBralaVel(mCueData, getBralaVel().getService(),
                                        isDemo, action.count);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The review controller and the view model, which is scoped to this fragment, are created
        // here. Observer registration and the clear calls in onStart and onDetach depend on them.
        mReviewController = new ReviewController(requireContext());
        mScoreViewModel = ViewModelProviders.of(this).get(ScoreViewModel.class);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.cue_fragment_light_show, container, false);
    }

    @Override
    @SuppressWarnings("ConstantConditions")
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mContentContainer = view.findViewById(R.id.cue_ls_content_container);

        mSectionsSelector = view.findViewById(R.id.cue_section_selector);
        mSectionsList = view.findViewById(R.id.cue_section_selector_list);
        // The selector is a bottom sheet. Its state drives the arrow icon through the callback
        // below.
        mSectionsBehavior = BottomSheetBehavior.from(mSectionsSelector);

        view.findViewById(R.id.cue_section_selector_submit).setOnClickListener(v -> {
            int position = mSectionsAdapter.getSelectedPosition();
            // A negative position means nothing is selected; the sheet then just collapses and the
            // saved section stays as it was.
            if (position >= 0) {
                String section = mSectionsAdapter.getSection(position);
                // The choice is stored in onboarding prefs, which getSection reads back.
                OnboardingPrefs.create(requireContext()).setSection(section);

                setSectionTitleText(section);
            }

            mSectionsBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        });

        mSectionsTitle = view.findViewById(R.id.cue_section_selector_title);
        mSectionsTitle.setOnClickListener(v -> {
            // Tapping the title expands the sheet unless it is already expanded; an expanded sheet
            // collapses.
            if (mSectionsBehavior.getState() != BottomSheetBehavior.STATE_EXPANDED) {
                mSectionsBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            } else {
                mSectionsBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            }
        });
        mSectionsBehavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View view, int newState) {
                // Only the settled collapsed and expanded states change the arrow; other states
                // leave it as it is.
                switch (newState) {
                    case BottomSheetBehavior.STATE_COLLAPSED:
                        setSectionsSelectorState(false);
                        break;

                    case BottomSheetBehavior.STATE_EXPANDED:
                        setSectionsSelectorState(true);
                        break;
                }
            }

            @Override
            public void onSlide(@NonNull View view, float v) {}
        });

        mCameraOverlay = view.findViewById(R.id.light_show_camera_overlay);

        mRecButton = view.findViewById(R.id.light_show_record);
        mRecButton.setOnTouchListener(new LongPressTouchListener(recordingTouchListener));

        mIconContainer = view.findViewById(R.id.light_show_logo_container);

        mBralaVelImageBackground = view.findViewById(R.id.light_show_image_background);
        mBralaVelColorBackground = view.findViewById(R.id.light_show_color_background);

        mBralaVelImageForeground = view.findViewById(R.id.light_show_image_foreground);

        mBanner = view.findViewById(R.id.light_show_home_banner);
        mFormStub = view.findViewById(R.id.light_show_winner_form);

        mInstructionsButton = view.findViewById(R.id.cue_ls_instructions);
        mInstructionsButton.setOnClickListener(v -> setInstructionsVisible(true));

        mInstructionsStub = view.findViewById(R.id.cue_ls_instructions_view);

        mBralaVelDirectionsLabel = view.findViewById(R.id.light_show_directions_label);

        // In demo mode the logo animation is stopped.
        if (DemoFlags.demoMode.get()) {
            LottieAnimationView logoAnim = view.findViewById(R.id.light_show_logo_animation);
            logoAnim.cancelAnimation();
        }

        // The first pass at the listening layout. With no CUEData yet, the section selector stays
        // hidden.
        displayListeningLabelWithFadeTime(true);
    }

    @Override
    protected int getTitle() {
        return R.string.cue_app_name;
    }

    @Override
    protected void onCUEDataUpdate(CUEData data) {
        super.onCUEDataUpdate(data);

        // Stored before the selector setup, because hasSectionsSelector reads mCueData.
        mCueData = data;

        if (data.isSectionSelectorEnabled()) {
            setupSectionSelector(data.getServices().getSections());
        } else {
            // When the data disables sections, the saved section is erased, so getSection returns
            // it as null.
            OnboardingPrefs.create(requireContext()).setSection(null);
            setupSectionSelector(null);
        }

        setDirectionsTextView(data);
    }

    public boolean hasSectionsSelector() {
        // True only when data exists, enables the selector and lists at least one section.
        return mCueData != null && mCueData.isSectionSelectorEnabled() && mCueData.getServices().getSections() != null && mCueData.getServices().getSections().length > 0;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Each resume rebuilds the listening state, keeping the current tone rule.
        resetListeningState();
    }

    @Override
    public void onDetach() {
        // The form result is cleared before the base detach runs.
        mScoreViewModel.clearForm();

        super.onDetach();
    }

    @Override
    public void onStart() {
        super.onStart();

        getCueControllerHolder().setMode(0);

        mScoreViewModel.clearSubmit();
    }

    @Nullable
    @Override
    protected String getSection() {
        // Reads the saved section from onboarding prefs; it is null after onCUEDataUpdate has
        // cleared it.
        return OnboardingPrefs.create(requireContext()).getSection();
    }

    @Override
    protected boolean isCaptureEnabled() {
        return true;
    }

    @Override
    protected boolean isUiBlocked() {
        // True while recording mode is on.
        return mIsRecording;
    }

    @Override
    public boolean onBackPressed() {
        // Back presses are handled in order: close the instructions, then cancel a running show,
        // then collapse an open section sheet. Anything else goes to the base.
        if (isInstructionsVisible()) {
            setInstructionsVisible(false);
            return true;
        } else if (isRunning()) {
            onBralaVelCanceled();
            return true;
        } else if (hasSectionsSelector() && mSectionsBehavior.getState() != BottomSheetBehavior.STATE_COLLAPSED) {
            mSectionsBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            return true;
        } else if (hasSectionsSelector() && mSectionsBehavior.getState() != BottomSheetBehavior.STATE_COLLAPSED) {
            mSectionsBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            return true;
        } else {
            return super.onBackPressed();
        }
    }

    /**
     * The action type is stored before the base class handles it, so actions the base consumes
     * still count for the review decision in onBralaVelEnded.
     */
    @Override
    protected boolean processRequest(ActionItem actionItem) {
        mLastFlashRequest = actionItem.type;

        // Actions the base handles stop here, after their type has been recorded.
        if (super.processRequest(actionItem)) {
            return true;
        }

        switch (actionItem.type) {
            case 11:
                registerScoreObserver();
                // The observers are registered before the submission. Actions of this type must be
                // IntAction instances, or the cast throws ClassCastException.
                processScoreRequest(((IntAction) actionItem));
                return true;
        }

        return false;
    }

    @Override
    boolean possibleBralaVelByTone(CUEData cueData, String toneName) {
        List<String> demoTones;

        // Exactly one tone name is excluded: the data's demo trigger when it is non-empty,
        // otherwise the bundled default. A matching tone returns false without asking the base.
        if (cueData != null && !TextUtils.isEmpty(cueData.getDemoTriggerBralaVel())) {
            demoTones = Collections.singletonList(cueData.getDemoTriggerBralaVel());
        } else {
            demoTones = Collections.singletonList(getResources().getString(R.string.cue_demo_ls_trigger_03));
        }

        return !demoTones.contains(toneName) && super.possibleBralaVelByTone(cueData, toneName);
    }

    private void setInstructionsVisible(boolean visible) {
        // Showing inflates the overlay on first use and switches the action bar mode off. Hiding
        // before the first inflation does nothing.
        if (visible) {
            if (mInstructions == null) {
                mInstructions = mInstructionsStub.inflate();
            }
            mInstructionsButton.setVisibility(View.GONE);
            mInstructions.setVisibility(View.VISIBLE);
            setActionBarMode(false);
        } else {
            if (mInstructions != null) {
                mInstructionsButton.setVisibility(View.VISIBLE);
                mInstructions.setVisibility(View.GONE);
                setActionBarMode(true);
            }
        }
    }

    private void setupSectionSelector(String[] sections) {
        // A null or empty list hides the selector and leaves any existing adapter in place.
        if (sections == null || sections.length == 0) {
            setSectionSelectorVisibility(false);
            return;
        }

        setSectionSelectorVisibility(true);

        Context context = requireContext();

        // The layout manager is set only before the first adapter exists. Each call then creates a
        // fresh adapter for the new sections.
        if (mSectionsAdapter == null) {
            LinearLayoutManager manager = new LinearLayoutManager(context, RecyclerView.VERTICAL, false);

            mSectionsList.setLayoutManager(manager);
        }

        mSectionsAdapter = new SectionAdapter(context, sections);
        mSectionsList.setAdapter(mSectionsAdapter);

        // A saved section is scrolled to and preselected by its index in the new list.
        String section = getSection();
        if (!TextUtils.isEmpty(section)) {
            int index = Arrays.asList(sections).indexOf(section);

            mSectionsList.scrollToPosition(index);
            mSectionsAdapter.selectPosition(index);
        }
    }

    private void setSectionSelectorVisibility(boolean visible) {
        if (visible) {
            mSectionsSelector.setVisibility(View.VISIBLE);
            // The bottom padding equals the title height, which keeps the content above the
            // collapsed sheet's title.
            mContentContainer.setPadding(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.cue_section_selector_title_height));

            String section = getSection();
            // With no saved section, the title keeps its current text.
            if (section != null) {
                setSectionTitleText(section);
            }
        } else {
            mSectionsSelector.setVisibility(View.GONE);
            mContentContainer.setPadding(0, 0, 0, 0);
        }
    }

    private void setSectionTitleText(String section) {
        // Formats the section into the title template string.
        String text = getResources().getString(R.string.cue_section_selector_title_section_template, section);
        mSectionsTitle.setText(text);
    }

    private void setSectionsSelectorState(boolean expanded) {
        Drawable drawable;
        if (expanded) {
            drawable = ContextCompat.getDrawable(requireContext(), R.drawable.cue_ic_collapse_arrow);
        } else {
            drawable = ContextCompat.getDrawable(requireContext(), R.drawable.cue_ic_expand_arrow);
        }
        // setCompoundDrawables uses the drawable's own bounds, so they are set to its intrinsic
        // size first; without this the arrow would not show at its proper size.
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());

        mSectionsTitle.setCompoundDrawables(null, null, drawable, null);
    }

    /**
     * Restarts tone listening and leaves recording mode. Both the photo and video paths end here.
     */
    private void restoreToneListening() {
        startToneListening();
        setRecordingEnabled(false);
    }

    /**
     * Plays the save animation once. mRecButtonAnimationListener then restores the recording
     * animation.
     */
    private void showRecodingDone() {
        mRecButton.cancelAnimation();
        mRecButton.addAnimatorListener(mRecButtonAnimationListener);
        mRecButton.setAnimation(R.raw.cue_recording_save);
        mRecButton.playAnimation();
    }

    private class PictureTakenHandler implements CameraController.CameraCallback {

        @Override
        public void onShutter() { }

        /**
         * Writes the photo data; a null result means nothing is added to the gallery.
         */
        private void savePicture(Context context, byte[] data, int orientation) {
            PhotoUtils.SavedPhoto savedPhoto = PhotoUtils.saveSelfiePhoto(context, data, orientation, false);
            if (savedPhoto != null) {
                PhotoUtils.savePictureToGallery(context, savedPhoto.getUri(), "", "");
            }
        }

        @Override
        public void onPictureTaken(final byte[] data, final int orientation) {
            // A callback that arrives after the fragment is detached is dropped.
            if (!isAdded()) {
                return;
            }

            final Context context = requireContext();

            // The file write runs on the network executor, using the context captured above, so it
            // stays off the calling thread. The preview resumes right away.
            AppExecutors.getInstance().getNetworkExecutor().execute(() -> savePicture(context, data, orientation));
            getCameraController().resumePreview();

            showRecodingDone();
            restoreToneListening();
        }
    }

    private class RecordingTouchHandler implements LongPressTouchListener.LongPressCallbacks {

        @Override
        public void onTap() {
            // The button stays disabled until setRecordingEnabled(false), which
            // restoreToneListening calls after the picture arrives.
            mRecButton.setEnabled(false);
            getCameraController().takePicture(onPictureTakenListener);
        }

        @Override
        public void onLongPress() {
            // A missing camera or microphone permission triggers a request, and nothing is
            // recorded.
            if (!checkShouldShowPermissionsFragment(RECORDING_PERMISSIONS, true)) {
                return;
            }

            File outputFile = PhotoUtils.createOutputFile(requireContext(), ".mp4");
            if (outputFile != null) {
                getCameraController().startRecording(outputFile);
                mRecodingTime = System.currentTimeMillis();
            }
        }

        /**
         * Returns false, leaving recording mode off, when the storage permission is missing or the
         * camera cannot prepare. Otherwise it hides the show layers, stops tone listening and
         * starts the record animation before returning true.
         */
        @Override
        public boolean canStartLongPress() {
            if (!checkShouldShowPermissionsFragment(SAVE_PERMISSIONS, true)) {
                return false;
            }

            if (!getCameraController().prepareRecording()) {
                return false;
            }
            setRecordingEnabled(true);

            stopToneListening();

            mRecButton.cancelAnimation();
            mRecButton.setAnimation(R.raw.cue_recording_button);
            mRecButton.playAnimation();

            return true;
        }

        @Override
        public void onLongPressEnd() {
            // mIsRecording is true only when canStartLongPress got as far as
            // setRecordingEnabled(true).
            if (!mIsRecording) {
                return;
            }

            long recordingTime = System.currentTimeMillis() - mRecodingTime;
            // Keep recording until the minimum length is reached
            if (recordingTime < MIN_RECORDING_TIME) {
                mRecButton.postDelayed(() -> {
                    stopCameraRecording();
                    restoreToneListening();
                }, MIN_RECORDING_TIME - recordingTime);
            } else {
                stopCameraRecording();
                restoreToneListening();
            }

            // The save animation starts at once, even when saving is delayed until the minimum
            // length.
            showRecodingDone();
        }
    }
}
