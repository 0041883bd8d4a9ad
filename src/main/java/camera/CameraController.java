package camera;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.selrodor.live.utils.SupportFragmentUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Drives one device camera: the preview, pictures, video recording and the torch effects.
 * Every method does nothing while no camera is open, so screens run the same on devices without
 * a camera or without the permission.
 */
public class CameraController {
    private static final String TAG = "CameraController";

    private static final long GREEN_FLASH_DURATION = 1000;
    private static final long RED_FLASH_DURATION = 600;
    private static final int RED_FLASH_PERIOD = 100;

    /**
     * Receives a picture from takePicture.
     */
    public interface CameraCallback {
        void onShutter();

        /**
         * @param orientation the picture's counter-clockwise rotation from upright, in degrees;
         *                    turning it by -orientation stands it up.
         */
        void onPictureTaken(byte[] data, int orientation);
    }

    /**
     * Torch effects run on the main thread. Only they post to this handler, so clearing it cancels
     * just them.
     */
    private final Handler mFlashHandler = new Handler(Looper.getMainLooper());

    private Context mContext;
    @Nullable
    private Camera mCamera;
    private final Camera.CameraInfo mCameraInfo = new Camera.CameraInfo();
    private int mCameraId;
    private boolean mCaptureEnabled;
    private boolean mHasRecorder;
    private boolean mHasTorch;
    /**
     * Clockwise rotation that stands the camera's pictures up at the configured display rotation.
     */
    private int mPictureRotation;

    @Nullable
    private MediaRecorder mRecorder;
    @Nullable
    private File mRecordingFile;

    @Nullable
    private TextureView mPreviewView;
    private boolean mAutoFocus;
    /**
     * The permissions are asked for once per controller, so a denial does not bring the request
     * back on every resume.
     */
    private boolean mPermissionsRequested;

    /**
     * Previews on view whenever its surface becomes available, and when openOrRequest opens the
     * camera with the surface ready, at the rotation of the view's display. Null lets the last
     * view go.
     */
    public void setPreviewView(@Nullable TextureView view, boolean autoFocus) {
        mPreviewView = view;
        mAutoFocus = autoFocus;
        if (view == null) {
            return;
        }
        view.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(@NonNull SurfaceTexture surface, int width, int height) {
                preview(view, surface, width, height);
            }

            @Override
            public void onSurfaceTextureSizeChanged(@NonNull SurfaceTexture surface, int width, int height) {
            }

            @Override
            public boolean onSurfaceTextureDestroyed(@NonNull SurfaceTexture surface) {
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(@NonNull SurfaceTexture surface) {
            }
        });
    }

    /**
     * Opens the camera as open does, previewing on the preview view when its surface is ready, if
     * the app holds permissions; otherwise runs requestPermissions, the first time only.
     */
    public void openOrRequest(@NonNull Context context, @NonNull String[] permissions, @NonNull Runnable requestPermissions,
                              int cameraType, boolean captureEnabled, boolean hasRecorder) {
        if (SupportFragmentUtils.checkPermissions(context, permissions) == null) {
            open(context, cameraType, captureEnabled, hasRecorder);
            TextureView view = mPreviewView;
            if (view != null && view.isAvailable()) {
                preview(view, view.getSurfaceTexture(), view.getWidth(), view.getHeight());
            }
        } else if (!mPermissionsRequested) {
            mPermissionsRequested = true;
            requestPermissions.run();
        }
    }

    /**
     * Opens the camera facing cameraType (Camera.CameraInfo.CAMERA_FACING_*), or the back camera
     * for -1. Another facing is used when the device has none of the one asked for. A camera that
     * is already open is released first.
     */
    public void open(@NonNull Context context, int cameraType, boolean captureEnabled, boolean hasRecorder) {
        release();
        mContext = context.getApplicationContext();
        mCaptureEnabled = captureEnabled;
        mHasRecorder = hasRecorder;
        int facing = cameraType == -1 ? Camera.CameraInfo.CAMERA_FACING_BACK : cameraType;
        int count = Camera.getNumberOfCameras();
        if (count == 0) {
            return;
        }
        mCameraId = 0;
        for (int id = 0; id < count; id++) {
            Camera.getCameraInfo(id, mCameraInfo);
            if (mCameraInfo.facing == facing) {
                mCameraId = id;
                break;
            }
        }
        Camera.getCameraInfo(mCameraId, mCameraInfo);
        try {
            mCamera = Camera.open(mCameraId);
        } catch (RuntimeException e) {
            Log.w(TAG, "Camera " + mCameraId + " cannot be opened", e);
            return;
        }
        List<String> flashModes = mCamera.getParameters().getSupportedFlashModes();
        mHasTorch = flashModes != null && flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH);
    }

    /**
     * Sets the preview up on surface, a view of width x height shown at the display rotation
     * (Surface.ROTATION_*). The preview size closest to the view's shape is used.
     */
    public void configure(@NonNull SurfaceTexture surface, int width, int height, int rotation, boolean autoFocus) {
        Camera camera = mCamera;
        if (camera == null) {
            return;
        }
        int degrees = 0;
        switch (rotation) {
            case Surface.ROTATION_90: degrees = 90; break;
            case Surface.ROTATION_180: degrees = 180; break;
            case Surface.ROTATION_270: degrees = 270; break;
        }
        boolean front = mCameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
        int displayOrientation;
        if (front) {
            mPictureRotation = (mCameraInfo.orientation - degrees + 360) % 360;
            // The front preview is mirrored, so it turns the other way.
            displayOrientation = (360 - (mCameraInfo.orientation + degrees) % 360) % 360;
        } else {
            mPictureRotation = (mCameraInfo.orientation + degrees) % 360;
            displayOrientation = (mCameraInfo.orientation - degrees + 360) % 360;
        }
        try {
            camera.stopPreview();
            camera.setDisplayOrientation(displayOrientation);
            Camera.Parameters parameters = camera.getParameters();
            // Sizes are in sensor orientation, so a sideways preview swaps the view's sides.
            boolean sideways = displayOrientation % 180 != 0;
            Camera.Size preview = closestSize(parameters.getSupportedPreviewSizes(),
                    sideways ? height : width, sideways ? width : height);
            if (preview != null) {
                parameters.setPreviewSize(preview.width, preview.height);
            }
            if (mCaptureEnabled) {
                Camera.Size picture = closestSize(parameters.getSupportedPictureSizes(),
                        preview == null ? 0 : preview.width, preview == null ? 0 : preview.height);
                if (picture != null) {
                    parameters.setPictureSize(picture.width, picture.height);
                }
            }
            List<String> focusModes = parameters.getSupportedFocusModes();
            String focusMode = mHasRecorder ? Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO
                    : Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE;
            if (autoFocus && focusModes != null && focusModes.contains(focusMode)) {
                parameters.setFocusMode(focusMode);
            }
            camera.setParameters(parameters);
            camera.setPreviewTexture(surface);
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "Preview cannot be configured", e);
        }
    }

    public void startPreview() {
        if (mCamera == null) {
            return;
        }
        try {
            mCamera.startPreview();
        } catch (RuntimeException e) {
            Log.w(TAG, "Preview cannot start", e);
        }
    }

    /**
     * Restarts the preview, which stops when a picture is taken.
     */
    public void resumePreview() {
        startPreview();
    }

    /**
     * Takes a picture while the preview runs, first releasing a recorder that was prepared and
     * never started. The callback runs on the thread that opened the camera.
     */
    public void takePicture(@NonNull CameraCallback callback) {
        if (mCamera == null || !mCaptureEnabled) {
            return;
        }
        if (mRecorder != null && mRecordingFile == null) {
            releaseRecorder();
        }
        final int orientation = (360 - mPictureRotation) % 360;
        try {
            mCamera.takePicture(callback::onShutter, null,
                    (data, camera) -> callback.onPictureTaken(data, orientation));
        } catch (RuntimeException e) {
            Log.w(TAG, "Picture cannot be taken", e);
        }
    }

    /**
     * Hands the camera to a new recorder. Returns false when the camera does not record or the
     * recorder cannot be set up.
     */
    public boolean prepareRecording() {
        Camera camera = mCamera;
        if (camera == null || !mHasRecorder || mRecorder != null) {
            return false;
        }
        MediaRecorder recorder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? new MediaRecorder(mContext) : new MediaRecorder();
        try {
            camera.unlock();
            recorder.setCamera(camera);
            recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            recorder.setProfile(CamcorderProfile.get(mCameraId, CamcorderProfile.QUALITY_HIGH));
            recorder.setOrientationHint(mPictureRotation);
        } catch (RuntimeException e) {
            Log.w(TAG, "Recorder cannot be prepared", e);
            recorder.release();
            camera.lock();
            return false;
        }
        mRecorder = recorder;
        return true;
    }

    /**
     * Records into file with the recorder from prepareRecording.
     */
    public void startRecording(@NonNull File file) {
        MediaRecorder recorder = mRecorder;
        if (recorder == null) {
            return;
        }
        try {
            recorder.setOutputFile(file.getPath());
            recorder.prepare();
            recorder.start();
            mRecordingFile = file;
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "Recording cannot start", e);
            releaseRecorder();
        }
    }

    /**
     * Ends the recording and gives the camera back to the preview.
     *
     * @return the recorded file, or null when nothing was recorded.
     */
    @Nullable
    public Uri getRecordingUri() {
        MediaRecorder recorder = mRecorder;
        if (recorder == null) {
            return null;
        }
        File file = mRecordingFile;
        if (file != null) {
            try {
                recorder.stop();
            } catch (RuntimeException e) {
                // Stopped before any data was written, so the file is not playable.
                file.delete();
                file = null;
            }
        }
        releaseRecorder();
        return file == null ? null : Uri.fromFile(file);
    }

    /**
     * Turns the torch on for a second.
     */
    public void flashGreen() {
        stopFlash();
        setTorch(true);
        mFlashHandler.postDelayed(() -> setTorch(false), GREEN_FLASH_DURATION);
    }

    /**
     * Blinks the torch quickly for a moment.
     */
    public void flashRed() {
        strobe(0, RED_FLASH_DURATION, RED_FLASH_PERIOD);
    }

    /**
     * After delay ms, switches the torch on and off every period ms for duration ms, then leaves
     * it off. Replaces the running effect.
     */
    public void strobe(int delay, long duration, int period) {
        stopFlash();
        final long end = SystemClock.uptimeMillis() + delay + duration;
        mFlashHandler.postDelayed(new Runnable() {
            private boolean mOn;

            @Override
            public void run() {
                mOn = !mOn && SystemClock.uptimeMillis() < end;
                setTorch(mOn);
                if (SystemClock.uptimeMillis() < end) {
                    mFlashHandler.postDelayed(this, period);
                }
            }
        }, delay);
    }

    /**
     * Clears the torch before the next effect.
     */
    public void resetFlash() {
        stopFlash();
    }

    /**
     * Cancels the running effect and switches the torch off.
     */
    public void stopFlash() {
        mFlashHandler.removeCallbacksAndMessages(null);
        setTorch(false);
    }

    /**
     * Stops the torch, the recording and the preview, and frees the camera for other apps.
     */
    public void release() {
        Camera camera = mCamera;
        if (camera == null) {
            return;
        }
        stopFlash();
        if (mRecorder != null) {
            getRecordingUri();
        }
        camera.stopPreview();
        camera.release();
        mCamera = null;
    }

    private void preview(TextureView view, SurfaceTexture surface, int width, int height) {
        configure(surface, width, height, view.getDisplay().getRotation(), mAutoFocus);
        startPreview();
    }

    private void releaseRecorder() {
        if (mRecorder != null) {
            mRecorder.reset();
            mRecorder.release();
            mRecorder = null;
        }
        mRecordingFile = null;
        if (mCamera != null) {
            mCamera.lock();
        }
    }

    private void setTorch(boolean on) {
        Camera camera = mCamera;
        if (camera == null || !mHasTorch) {
            return;
        }
        try {
            Camera.Parameters parameters = camera.getParameters();
            parameters.setFlashMode(on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
            camera.setParameters(parameters);
        } catch (RuntimeException e) {
            // The camera is busy, for example while the recorder holds it.
            Log.w(TAG, "Torch cannot be switched", e);
        }
    }

    /**
     * The largest size whose shape is closest to width x height; the largest one for a 0 side.
     */
    @Nullable
    private static Camera.Size closestSize(@Nullable List<Camera.Size> sizes, int width, int height) {
        if (sizes == null) {
            return null;
        }
        float ratio = height == 0 ? 0 : (float) width / height;
        Camera.Size best = null;
        float bestDiff = Float.MAX_VALUE;
        for (Camera.Size size : sizes) {
            float diff = ratio == 0 ? 0 : Math.abs((float) size.width / size.height - ratio);
            if (best == null || diff < bestDiff - 0.01f
                    || (Math.abs(diff - bestDiff) <= 0.01f && size.width * size.height > best.width * best.height)) {
                best = size;
                bestDiff = diff;
            }
        }
        return best;
    }
}
