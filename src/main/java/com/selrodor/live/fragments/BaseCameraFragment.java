package com.selrodor.live.fragments;

import android.Manifest;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;
import com.selrodor.live.PermissionController;
import com.selrodor.live.R;
import com.selrodor.live.model.CUEData;
import com.selrodor.live.model.CUETone;

import camera.CameraController;

/**
 * A screen started by a CUE tone that uses the device camera: the preview, the pictures and the
 * torch. The tone comes from the "cue:tone" argument. The camera is open while the fragment is
 * resumed, and previews on the view with id cue_texture_view when the layout has one.
 */
public class BaseCameraFragment extends Fragment implements BackPressableFragment {

    /**
     * Permissions the camera needs before it can be opened.
     */
    public static final String[] CAPTURE_PERMISSIONS = new String[] {Manifest.permission.CAMERA};

    private static final String ARG_TONE = "cue:tone";

    private final CameraController mCameraController = new CameraController();

    /**
     * The tone that opened this screen, or null when the arguments have none.
     */
    public CUETone getTone() {
        Bundle arguments = getArguments();
        return arguments == null ? null : arguments.getParcelable(ARG_TONE);
    }

    public CameraController getCameraController() {
        return mCameraController;
    }

    protected PermissionController getPermissionController() {
        return (PermissionController) requireActivity();
    }

    /**
     * Which camera to open: Camera.CameraInfo.CAMERA_FACING_FRONT or CAMERA_FACING_BACK, or -1
     * for the default one, the back camera.
     */
    protected int getCameraType() {
        return -1;
    }

    /**
     * True while the screen's show or game runs.
     */
    protected boolean isRunning() {
        return false;
    }

    /**
     * When true, the fragment cannot be created without the "cue:tone" argument.
     */
    protected boolean isToneRequired() {
        return false;
    }

    protected boolean hasAutoFocus() {
        return false;
    }

    /**
     * True when the camera takes pictures.
     */
    protected boolean isCaptureEnabled() {
        return false;
    }

    /**
     * True when the camera records videos.
     */
    protected boolean hasRecorder() {
        return false;
    }

    /**
     * Called with every new CUEData, only after onCreateView.
     */
    protected void onCUEDataUpdate(@NonNull CUEData cueData) {
    }

    /**
     * Shows message briefly at the bottom of the screen.
     */
    protected void displayErrorMessage(String message) {
        View view = getView();
        if (view != null) {
            Snackbar.make(view, message, Snackbar.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isToneRequired() && getTone() == null) {
            throw new IllegalStateException(ARG_TONE + " required argument is not set");
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mCameraController.setPreviewView(view.findViewById(R.id.cue_texture_view), hasAutoFocus());
        ActionBarFragment.observeCUEData(this, this::onCUEDataUpdate);
    }

    /**
     * The camera opens on every resume, which also follows the permission dialog closing.
     */
    @Override
    public void onResume() {
        super.onResume();
        mCameraController.openOrRequest(requireContext(), CAPTURE_PERMISSIONS,
                () -> getPermissionController().requestPermissions(CAPTURE_PERMISSIONS),
                getCameraType(), isCaptureEnabled(), hasRecorder());
    }

    @Override
    public void onPause() {
        mCameraController.release();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        mCameraController.setPreviewView(null, false);
        super.onDestroyView();
    }
}
