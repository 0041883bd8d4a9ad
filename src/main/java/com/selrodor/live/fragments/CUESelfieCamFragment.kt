/*
 * Runs a timed front-camera selfie flow that starts when incoming CUE data matches the current
 * tone, then lets the user overlay a filter and save or share the result. The chain runs from
 * onCUEDataUpdate to startSelfieCam, to a delayed PictureCountDownTimer, to takePicture, to
 * onPictureTaken. The captured bytes then go through the view model to mPhotoObserver and
 * onPhotoReady, and once Fresco shows the image, transitToEditMode builds the filter carousel.
 * Save and share requests return through mPictureObserver, keyed by the PICTURE_TYPE_* tags. After
 * a share, mShareObserver, onStop and onResume together decide whether forwardTo opens the selfie
 * cam's forwarding URL when the user comes back.
 */
package com.selrodor.live.fragments

import android.Manifest
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.graphics.drawable.Animatable
import android.hardware.Camera
import android.net.Uri
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.view.ViewTreeObserver
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.util.Pair
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSnapHelper
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SnapHelper

import analytics.Analytics
import analytics.AnalyticsEvent
import app.bralavel.CueResourceUtils
import app.bralavel.CueToneMatcher
import app.bralavel.PhotoUtils
import app.bralavel.PhotoUtils.SavedPhoto
import app.util.AppExecutors
import camera.CameraController

import com.selrodor.live.R
import com.selrodor.live.SelfieCamListener
import com.selrodor.live.model.CUEData
import com.selrodor.live.model.CUETone
import com.selrodor.live.model.selfiecam.Filter
import com.selrodor.live.model.selfiecam.SelfieCam
import com.selrodor.live.utils.LiveDataUtils
import com.selrodor.live.view.AutoFitTextureView
import com.selrodor.live.viewmodel.MediaUploadViewModel
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.drawee.controller.BaseControllerListener
import com.facebook.drawee.drawable.ScalingUtils
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.imagepipeline.common.RotationOptions
import com.facebook.imagepipeline.image.ImageInfo
import com.facebook.imagepipeline.request.ImageRequestBuilder
import com.google.android.material.snackbar.Snackbar

/**
 * Receives shutter and picture bytes as the camera callback, and the chosen option from
 * ShareOptionsDialog as its listener.
 */
class CUESelfieCamFragment : BaseCameraFragment(), CameraController.CameraCallback, ShareOptionsDialog.ShareOptionListener {
    //region -- Fields -------------------------------------

    // UI controls
    private lateinit var mRootContainer: View // Root view. Used for snack bar displaying
    /**
     * Slid up by the title's height during transitToEditMode, then reset once the title is hidden.
     */
    private lateinit var mCameraLayout: View // Full camera layout. Used for hiding title and moving up.
    private lateinit var mTitleView: TextView
    private lateinit var mBottomImageView: SimpleDraweeView
    internal lateinit var mCountDownView: TextView
    private lateinit var mFiltersStub: ViewStub
    /**
     * Stays null until the stub is inflated, and being non-null is how inflateFiltersLayout and
     * transitToEditMode tell that edit mode has already been built.
     */
    private var mFiltersLayout: View? = null
    /**
     * Assigned only in inflateFiltersLayout, so filter clicks and scrollToFilterPosition only work
     * after edit mode is built.
     */
    private lateinit var filtersList: RecyclerView
    /**
     * Assigned in startSelfieCam, which must run before inflateFiltersLayout attaches it to the
     * list.
     */
    private lateinit var filtersAdapter: FilterAdapter
    private lateinit var selfieImage: SimpleDraweeView
    private lateinit var shutterView: View
    private lateinit var filterImage: SimpleDraweeView
    private lateinit var cameraView: AutoFitTextureView

    private lateinit var mSelfieCamViewModel: MediaUploadViewModel
    private val mMainHandler = Handler(Looper.getMainLooper())
    private var mListener: SelfieCamListener? = null
    /**
     * Filled once with the five save, retake and share controls in inflateFiltersLayout, and
     * enabled or disabled as a group.
     */
    private val filterLayoutControls: MutableList<View> = ArrayList(5)
    private lateinit var filtersSnapHelper: SnapHelper
    private var mCountDownTimer: CountDownTimer? = null
    /**
     * A non-null value means a photo is held: takePicture refuses to shoot again, while save and
     * share need it; retakePhoto clears it.
     */
    private var selfiePhoto: PhotoUtils.SavedPhoto? = null
    /**
     * The selfie cam started by startSelfieCam, whose share text and forwarding fields are read by
     * the save, share and forward paths.
     */
    private var mSelfieCam: SelfieCam? = null
    /**
     * Set in onStop and cleared at the end of every onResume, so it marks a return after the
     * screen was left, for example after a share app was opened.
     */
    private var mLeftToShare = false
    /**
     * Set when the forwarding-URL query returns text, and cleared by forwardTo so one share
     * forwards at most once.
     */
    private var mForwardingEnabled = false
    private var mResult: Uri? = null
    /**
     * Taken from the CUE data and handed to ShareOptionsDialog.
     */
    private var mShareText: String? = null
    /**
     * URL of the filter shown over the photo. It is null for the "no filter" item, skips reloading
     * an unchanged overlay, and is passed to uploadFile as the overlay source.
     */
    private var mLastUsedSource: String? = null

    //endregion

    //region -- Observers -----------------------------------

    private val mPhotoObserver = Observer<SavedPhoto> { image: SavedPhoto? ->
        if (image == null) return@Observer
        // Fed by imageResults after onPictureTaken uploads the captured bytes.
        onPhotoReady(image)
    }
    private val mShareObserver = Observer<String> { text: String? ->
        if (text == null) return@Observer
        if (activity == null) return@Observer  // start forwarding only when the screen is displayed
        // Only a flag is set here; the forwarding itself waits for onResume after the user comes
        // back from the share target.
        mForwardingEnabled = true
    }
    /**
     * Receives results of uploadFile as a (type tag, picture URI) pair, where the tag selects
     * sharing or saving.
     */
    private val mPictureObserver = Observer<Pair<String, Uri>?> { data: Pair<String, Uri>? ->
        if (data == null) return@Observer
        val activity = activity
        if (activity == null) return@Observer
        val type = data.first
        if (type == null) {
            Analytics.track(requireContext(), "Selfiecam: No type is defined")
            return@Observer
        }
        val picture = data.second
        if (picture == null) {
            Analytics.track(requireContext(), "Selfiecam: No picture created")
            return@Observer
        }
        // Demo tones go straight to the system share, while other tones first get the dialog whose
        // choice arrives in onShareOptionSelected.
        if (type == PICTURE_TYPE_SHARE) {
            if (tone.isDemo) {
                shareVia(picture)
            } else {
                // The result can arrive after the state is saved, where a plain commit would
                // throw, so state loss is allowed.
                childFragmentManager.beginTransaction()
                        .add(ShareOptionsDialog.create(picture, mShareText), SHARE_OPTION_DIALOG_TAG)
                        .commitAllowingStateLoss()
            }
        } else if (type == PICTURE_TYPE_SAVE) {
            // The gallery URI is kept in mResult, and a null one makes the snackbar show the
            // generic error.
            mResult = PhotoUtils.savePictureToGallery(activity, picture, "", if (mSelfieCam == null) null else mSelfieCam!!.shareText)
            displayPictureSavedMessage(mResult)
        }
    }

    //endregion

    //region -- Listener ------------------------------------

    private inner class FiltersLayoutListener internal constructor(private val layoutManager: LinearLayoutManager, private val startPosition: Int, private val fragment: CUESelfieCamFragment, private val viewTreeObserver: ViewTreeObserver) : ViewTreeObserver.OnGlobalLayoutListener {
        /**
         * Runs on each layout pass until the start item has a view, then selects its filter and
         * snaps it to the centre without animation. After that it unregisters, so it takes effect
         * once.
         */
        override fun onGlobalLayout() {
            if (!fragment.isAdded) return  // fragment has been detached
            val view = layoutManager.findViewByPosition(startPosition) ?: return  // item has not been rendered yet
            onFilterSelected(startPosition)
            fragment.scrollToFilterPosition(view, false)
            // Removing a listener from an observer that is no longer alive throws, so it is
            // checked first.
            if (viewTreeObserver.isAlive) {
                viewTreeObserver.removeOnGlobalLayoutListener(this)
            }
        }
    }

    private inner class FadeInListener internal constructor(private val fragment: CUESelfieCamFragment) : AnimatorListenerAdapter() {
        override fun onAnimationEnd(animation: Animator) {
            if (!fragment.isAdded) return  // fragment has been detached
            // Controls are enabled only after the filter layout has fully faded in, so it cannot
            // be tapped while still transparent.
            for (control in filterLayoutControls) {
                control.isEnabled = true
            }
        }
    }

    /**
     * Kept as a nested class holding an explicit fragment reference. It ticks the visible
     * countdown and shoots the picture when the time runs out.
     */
    private class PictureCountDownTimer internal constructor(millisInFuture: Long, private val fragment: CUESelfieCamFragment, countDownInterval: Long) : CountDownTimer(millisInFuture, countDownInterval) {
        override fun onTick(millisUntilFinished: Long) {
            // The remaining milliseconds are shown as seconds, for example 3500 becomes "3.5".
            fragment.mCountDownView.text = formatCountDown(millisUntilFinished)
        }

        override fun onFinish() {
            fragment.mCountDownView.visibility = View.GONE
            // takePicture runs on a background executor, not on the main thread.
            AppExecutors.getInstance().networkExecutor.execute { fragment.takePicture() }
        }

    }

    //endregion

    //region -- Lifecycle ----------------------------------

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is SelfieCamListener) {
            mListener = context
        }
    }

    override fun onDetach() {
        mListener = null
        super.onDetach()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The view model is scoped to this fragment, and its three result streams drive the photo,
        // picture and share-text observers.
        mSelfieCamViewModel = ViewModelProvider(this).get(MediaUploadViewModel::class.java)
        LiveDataUtils.reObserve(mSelfieCamViewModel.imageResults, this, mPhotoObserver)
        LiveDataUtils.reObserve(mSelfieCamViewModel.fileResults, this, mPictureObserver)
        LiveDataUtils.reObserve(mSelfieCamViewModel.textResults, this, mShareObserver)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(R.layout.cue_fragment_selfie_cam, container, false)
        mRootContainer = root
        mCameraLayout = root.findViewById(R.id.selfie_cam_camera_layout)!!
        mTitleView = root.findViewById(R.id.selfie_cam_title_view)!!
        cameraView = root.findViewById(R.id.cue_texture_view)!!
        mCountDownView = root.findViewById(R.id.selfie_cam_count_down_view)!!
        mBottomImageView = root.findViewById(R.id.selfie_cam_bottom_image_view)!!
        mFiltersStub = root.findViewById(R.id.selfie_cam_filters_stub)!!
        filterImage = root.findViewById(R.id.selfie_cam_filters_image)!!
        selfieImage = root.findViewById(R.id.selfie_cam_image)!!
        shutterView = root.findViewById(R.id.selfie_cam_shutter_view)!!
        mBottomImageView.hierarchy.actualImageScaleType = ScalingUtils.ScaleType.FIT_CENTER
        // The preview is fixed to a 4:5 width-to-height ratio.
        cameraView.setAspectRatio(CAMERA_ASPECT_RATION_WIDTH, CAMERA_ASPECT_RATION_HEIGHT)
        return root
    }

    //endregion

    //region -- Camera support -----------------------------

    override fun getCameraType() = Camera.CameraInfo.CAMERA_FACING_FRONT

    override fun isRunning() = false

    override fun isToneRequired() = true

    override fun hasAutoFocus() = true

    override fun isCaptureEnabled() = true

    //endregion

    //region -- Actions ------------------------------------

    override fun onBackPressed(): Boolean {
        // Always reports the back press as handled after clearing the back stack in goBack.
        goBack()
        return true
    }

    override fun onCUEDataUpdate(cueData: CUEData) {
        super.onCUEDataUpdate(cueData)
        // CUE data without selfie cams is ignored.
        val selfieCams = cueData.services?.selfieCams ?: return
        // Without camera capture permission the permission controller is asked (request = false)
        // and nothing starts.
        if (!checkShouldShowPermissionsFragment(BaseCameraFragment.CAPTURE_PERMISSIONS, false)) return
        mShareText = cueData.shareToVideoboardText
        val tone = tone
        val trigger = tone.trigger
        for (selfieCam in selfieCams) {
            if (CueToneMatcher.matchesTone(selfieCam, tone)) {
                // The target start is the tone's timestamp minus the computed offset plus the
                // cam's duration, for example 10000 - 1500 + 5000 = 13500.
                val delay = CueToneMatcher.getTimeOffset(selfieCam, trigger, tone.detectionLatency)
                startSelfieCam(selfieCam, tone.timestamp - delay + selfieCam.duration)
                // only the first matching selfie cam is started
                return
            }
        }
    }

    override fun onStop() {
        // A running countdown is cancelled so no picture is taken while the screen is stopped.
        resetCountDown()
        mLeftToShare = true
        super.onStop()
    }

    override fun onResume() {
        super.onResume()
        // Permission is checked again because it may have been revoked while the screen was away.
        checkShouldShowPermissionsFragment(BaseCameraFragment.CAPTURE_PERMISSIONS, false)
        // Forwarding happens only when the screen was left, a share query has returned and a
        // selfie cam is active.
        if (mLeftToShare && mForwardingEnabled && mSelfieCam != null) {
            forwardTo()
        }
        mLeftToShare = false
    }

    override fun onPictureTaken(data: ByteArray, rotation: Int) {
        if (DEBUG) Log.i(TAG, "onPictureTaken: rotation=$rotation")
        // The result returns through imageResults to mPhotoObserver.
        mSelfieCamViewModel.uploadImage(data, rotation)
    }

    override fun onShutter() {
        if (DEBUG) Log.i(TAG, "onShutter")
        // Flash effect: the overlay is shown fully opaque, fades to transparent over
        // SHUTTER_ANIMATION_DURATION ms, then is hidden again.
        shutterView.setVisibility(View.VISIBLE)
        shutterView.setAlpha(1f)
        shutterView.animate()
                .alpha(0f)
                .withLayer()
                .setDuration(SHUTTER_ANIMATION_DURATION.toLong())
                .setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        shutterView.setVisibility(View.GONE)
                    }
                })
    }

    override fun onShareOptionSelected(option: Int, picture: Uri) {
        // Option 0 sends the picture to the video board and option 1 opens the system share; any
        // other value does nothing.
        if (option == 0) {
            // send to the video board
            mSelfieCamViewModel.saveMedia(tone.id, picture)
            displayPictureSentToVideoBoardMessage()
        } else if (option == 1) {
            // share through other apps
            shareVia(picture)
        }
    }

    //endregion

    //region -- Snack bar messages ---------------------------

    private fun displayPictureSavedMessage(picture: Uri?) {
        // A null URI means the gallery save failed, so a short error shows; otherwise a long
        // message offers to open the saved picture.
        val root = mRootContainer
        if (picture == null) {
            Snackbar.make(root, getString(R.string.cue_generic_error_message), Snackbar.LENGTH_SHORT).show()
        } else {
            Snackbar.make(root, getString(R.string.selfie_cam_open_saved_message), Snackbar.LENGTH_LONG)
                    .setAction(R.string.selfie_cam_open_saved_picture) {
                        PhotoUtils.showPicture(mRootContainer.context, picture)
                    }
                    .show()
        }
    }

    private fun displayPictureSentToVideoBoardMessage() {
        Snackbar.make(mRootContainer, getString(R.string.selfie_cam_share_to_video_board_message), Snackbar.LENGTH_LONG).show()
    }

    //endregion

    //region -- Filter management ---------------------------

    private fun inflateFiltersLayout() {
        // Builds edit mode once: it wires save, retake and share, sets up the endless snapping
        // filter carousel, and starts the layout transparent for transitToEditMode to fade in.
        if (!isAdded) return  // fragment is detached
        if (mFiltersLayout != null) return  // layout has been already inflated
        val context: Context = requireContext()
        val filtersLayout = mFiltersStub.inflate()
        mFiltersLayout = filtersLayout
        filtersLayout!!.alpha = 0f
        filtersList = filtersLayout.findViewById(R.id.selfie_cam_filters_recycler_view)!!
        // The save icon and its text share one listener, as do the retake icon and its text.
        val onSaveClick = View.OnClickListener { savePicture() }
        val saveIcon = filtersLayout.findViewById<View>(R.id.selfie_cam_filters_save_icon)
        saveIcon!!.setOnClickListener(onSaveClick)
        val saveText = filtersLayout.findViewById<View>(R.id.selfie_cam_filters_save_text)
        saveText!!.setOnClickListener(onSaveClick)
        val onRetakeClick = View.OnClickListener { retakePhoto() }
        val retakeIcon = filtersLayout.findViewById<View>(R.id.selfie_cam_filters_retake_icon)
        retakeIcon!!.setOnClickListener(onRetakeClick)
        val retakeText = filtersLayout.findViewById<View>(R.id.selfie_cam_filters_retake_text)
        retakeText!!.setOnClickListener(onRetakeClick)
        val shareButton = filtersLayout.findViewById<View>(R.id.selfie_cam_filters_share_button)
        shareButton!!.setOnClickListener { sharePicture() }
        filterLayoutControls.add(saveIcon)
        filterLayoutControls.add(saveText)
        filterLayoutControls.add(retakeIcon)
        filterLayoutControls.add(retakeText)
        filterLayoutControls.add(shareButton)
        val layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
        filtersList.layoutManager = layoutManager
        val snapHelper: SnapHelper = LinearSnapHelper()
        filtersSnapHelper = snapHelper
        snapHelper.attachToRecyclerView(filtersList)
        filtersList.adapter = filtersAdapter
        val startPosition = filtersAdapter.startPosition
        // scrollToPosition only brings the start item on screen; snapping it to the centre needs
        // its laid-out view, which FiltersLayoutListener waits for.
        filtersList.scrollToPosition(startPosition)
        val viewTreeObserver = filtersList.viewTreeObserver
        viewTreeObserver.addOnGlobalLayoutListener(FiltersLayoutListener(layoutManager, startPosition, this, viewTreeObserver))
        filtersList.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            // Selection follows whichever item the snap helper considers centred on every scroll
            // event, and onFilterSelected drops repeats.
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                val view = snapHelper.findSnapView(layoutManager) ?: return
                val position = filtersList.getChildLayoutPosition(view)
                onFilterSelected(position)
            }
        })
    }

    /**
     * Shows the overlay for the filter at a carousel position, which wraps through getFilter. An
     * empty URL hides the overlay, a URL that resolves to a resource id above 0 loads the local
     * resource, and any other URL is loaded as a URI.
     */
    private fun onFilterSelected(position: Int) {
        val url = filtersAdapter.getFilter(position).url
        if (mLastUsedSource != null && mLastUsedSource == url) return  // filter has not been changed
        val view = filterImage
        if (TextUtils.isEmpty(url)) {
            view.setActualImageResource(0)
            view.visibility = View.GONE
        } else {
            val context = requireContext()
            val resId = CueResourceUtils.getResourceId(context, url)
            if (resId > 0) {
                view.setActualImageResource(resId)
            } else {
                view.setImageURI(url)
            }
            view.visibility = View.VISIBLE
        }
        mLastUsedSource = url
    }

    /**
     * Scrolls by the snap helper's distance to centre the given item view, smoothly for taps and
     * instantly for the first placement. It returns silently if either the layout manager or the
     * distance is missing.
     */
    internal fun scrollToFilterPosition(view: View, smooth: Boolean) {
        val layoutManager = filtersList.layoutManager ?: return
        val offsets = filtersSnapHelper.calculateDistanceToFinalSnap(layoutManager, view) ?: return
        if (smooth) {
            filtersList.smoothScrollBy(offsets[0], offsets[1])
        } else {
            filtersList.scrollBy(offsets[0], offsets[1])
        }
    }

    //endregion

    //region -- Save/Share picture --------------------------

    private fun savePicture() {
        // Saving needs WRITE_EXTERNAL_STORAGE. If it is missing, the permission is requested from
        // this fragment with REQUEST_PERMISSIONS and nothing is saved on this tap.
        if (!checkShouldShowPermissionsFragment(SAVE_PERMISSIONS, true)) return
        val photo = selfiePhoto
        if (photo == null) {
            if (DEBUG) Log.w(TAG, "Photo is not ready")
            return
        }
        // The result comes back through fileResults to mPictureObserver with the "save" tag.
        mSelfieCamViewModel.uploadFile(PICTURE_TYPE_SAVE, photo.uri, mLastUsedSource, photo.rotation)
    }

    private fun sharePicture() {
        // Unlike saving, sharing checks no permission before uploading with the "share" tag.
        val photo = selfiePhoto
        if (photo != null) {
            mSelfieCamViewModel.uploadFile(PICTURE_TYPE_SHARE, photo.uri, mLastUsedSource, photo.rotation)
        } else {
            if (DEBUG) Log.w(TAG, "Photo is not ready")
        }
    }

    private fun shareVia(picture: Uri) {
        // If no share result comes back, nothing else happens. Otherwise the forwarding URL is
        // queried, and its answer enables forwarding through mShareObserver.
        val result = PhotoUtils.sharePicture(this, picture, "", if (mSelfieCam == null) null else mSelfieCam!!.shareText, REQUEST_SHARE)
                ?: return
        mSelfieCamViewModel.queryText(if (mSelfieCam == null) null else mSelfieCam!!.forwardingURL)
        // store result
        mResult = result

        // notify listener
        mListener?.onSelfieCamResult(result)
    }

    /**
     * Opens the selfie cam's forwarding URL after a share. The URL opens directly when both title
     * and body are empty; otherwise a dialog with those texts asks first. The flag is cleared
     * before the URL checks, so a missing URL still uses up the forwarding.
     */
    private fun forwardTo() {
        val selfieCam = mSelfieCam ?: return
        mForwardingEnabled = false
        val url = selfieCam.forwardingURL ?: return
        if (TextUtils.isEmpty(url)) return
        val title = selfieCam.forwardingTitle
        val body = selfieCam.forwardingBody
        if (TextUtils.isEmpty(title) && TextUtils.isEmpty(body)) {
            PhotoUtils.openUrl(requireContext(), url)
        } else {
            AlertDialog.Builder(requireContext())
                    .setTitle(title)
                    .setMessage(body)
                    .setPositiveButton(R.string.selfie_cam_forwarding_dialog_open) { _: DialogInterface?, _: Int ->
                        PhotoUtils.openUrl(requireContext(), url)
                    }
                    .show()
        }
    }

    //endregion

    //region -- Counter -------------------------------------

    private fun startSelfieCam(selfieCam: SelfieCam, targetStart: Long) {
        // initialize
        mSelfieCam = selfieCam
        // Starts one selfie cam. It logs analytics and tells the listener, fills the title and
        // bottom image, starts the preview, builds the filter adapter, and shows the countdown
        // toward targetStart at once. After the cam's delay, the timer is restarted with the
        // then-remaining time.
        val context = requireContext()
        // Demo tones are tracked under a separate event name.
        val builder = AnalyticsEvent.AnalyticsEventBuilder(if (tone.isDemo) "selfie_cam_demo" else "selfie_cam")
        Analytics.track(context, builder.param("trigger", tone.trigger).build())
        mListener?.onSelfieCamStarted(tone)

        // reset
        resetCountDown()
        if (DEBUG) Log.i(TAG, "Start SelfieCam: " + selfieCam.service.id)

        // build UI
        mTitleView.text = selfieCam.titleText
        val bottomImageUrl = selfieCam.bottomImageUrl
        // The bottom image uses the same empty, resource or URI choice as the filter overlay.
        if (TextUtils.isEmpty(bottomImageUrl)) {
            mBottomImageView.setActualImageResource(0)
        } else {
            val resId = CueResourceUtils.getResourceId(requireContext(), bottomImageUrl)
            if (resId > 0) {
                mBottomImageView.setActualImageResource(resId)
            } else {
                mBottomImageView.setImageURI(bottomImageUrl)
            }
        }


        // start camera
        cameraController.startPreview()

        // action listener
        // Tapping a filter only scrolls it to the centre. Selection then follows from the scroll
        // listener.
        val clickListener = View.OnClickListener { v -> // check position
            val position = filtersList.getChildAdapterPosition(v)
            // Compiled out while DEBUG is false.
            if (DEBUG) {
                Log.d(TAG, "position=$position")
                Log.d(TAG, "title=" + filtersAdapter.getFilterName(position))
            }
            // A tap only centres the item, and the scroll listener then selects it.
            scrollToFilterPosition(v, true)
        }

        // filter adapter
        filtersAdapter = FilterAdapter(context, selfieCam, clickListener)

        // apply delay
        val delay = mSelfieCam!!.delay
        // Example: with targetStart 13500 and the current time 10000, 3500 ms shows as "3.5". The
        // delayed restart recomputes the remaining time so it stays tied to targetStart, and a
        // time already passed makes the timer finish at once.
        val expires = targetStart - System.currentTimeMillis()
        mCountDownView.text = formatCountDown(expires)
        mCountDownView.visibility = View.VISIBLE

        // start camera count down
        mMainHandler.postDelayed({ startCountDown(targetStart - System.currentTimeMillis()) }, delay)
    }

    /**
     * Cancels any running timer first, so only one countdown can ever fire, then ticks every
     * COUNT_DOWN_INTERVAL (25) ms.
     */
    private fun startCountDown(countDown: Long) {
        resetCountDown()
        mCountDownView.visibility = View.VISIBLE
        mCountDownTimer = PictureCountDownTimer(countDown, this, COUNT_DOWN_INTERVAL.toLong())
                .start()
    }

    private fun resetCountDown() {
        // Cancelling stops a pending onFinish, so no picture is taken.
        if (mCountDownTimer != null) mCountDownTimer!!.cancel()
        mCountDownTimer = null
        mCountDownView.visibility = View.GONE
    }

    //endregion

    //region -- Photo management ----------------------------

    internal fun takePicture() {
        // This also keeps a late timer from replacing a photo already held.
        if (selfiePhoto != null) return // photo has been already taken
        cameraController.takePicture(this)
    }

    /**
     * Keeps the photo and shows it rotated by 360 minus the camera rotation (270 gives 90). It is
     * mirrored horizontally with scaleX -1, and edit mode starts only once Fresco has set the
     * final image.
     */
    private fun onPhotoReady(image: SavedPhoto) {
        if (activity == null) return  // we have been detached
        if (DEBUG) Log.w(TAG, "onPhotoReady $image")
        selfiePhoto = image
        val imageRequest = ImageRequestBuilder.newBuilderWithSource(image.uri)
                .setRotationOptions(RotationOptions.forceRotation(360 - image.rotation))
                .build()
        val controller = Fresco.newDraweeControllerBuilder()
                .setImageRequest(imageRequest)
                .setControllerListener(object : BaseControllerListener<ImageInfo?>() {
                    override fun onFinalImageSet(id: String, imageInfo: ImageInfo?, animatable: Animatable?) {
                        transitToEditMode()
                    }
                })
                .build()

        selfieImage.visibility = View.VISIBLE
        selfieImage.controller = controller
        selfieImage.scaleX = -1f
        // On the first photo the list is still empty because the filter layout is not inflated
        // yet, so this only matters after a retake.
        for (control in filterLayoutControls) {
            control.isEnabled = true
        }
    }

    /**
     * Clears the photo so takePicture will shoot again, reopens and configures the front camera
     * with the display rotation, and gives a RETAKE_PREPARE_DURATION (5000 ms) countdown. If the
     * texture has no surface, it stops before the preview and countdown.
     */
    private fun retakePhoto() {
        for (control in filterLayoutControls) {
            control.isEnabled = false
        }
        selfiePhoto = null
        selfieImage.visibility = View.GONE
        val cameraView = cameraView
        cameraView.visibility = View.VISIBLE
        val cameraController = cameraController
        cameraController.open(requireContext(), cameraType, isCaptureEnabled, hasRecorder())
        val display = requireActivity().windowManager.defaultDisplay
        val rotation = display.rotation
        val surface = cameraView.surfaceTexture ?: return
        cameraController.configure(surface, cameraView.width, cameraView.height, rotation, true)
        cameraController.startPreview()
        startCountDown(RETAKE_PREPARE_DURATION.toLong())
    }

    /**
     * Hides the live preview on every photo, including retakes. Only the first time, it slides the
     * camera layout up by the title height while the bottom image fades, then hides both, resets
     * the slide, inflates the filters and fades them in.
     */
    private fun transitToEditMode() {
        if (DEBUG) Log.w(TAG, "transitToEditMode")
        cameraView.visibility = View.GONE
        if (mFiltersLayout != null) return  // we've already transited
        val cameraTranslation = (-mTitleView.height).toFloat()
        mCameraLayout.animate()
                .translationY(cameraTranslation)
                .setDuration(TRANSITION_DURATION)
                .setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        if (!isAdded) return  // fragment has been detached
                        mBottomImageView.visibility = View.GONE
                        mTitleView.visibility = View.GONE
                        mCameraLayout.translationY = 0f
                        inflateFiltersLayout()
                        // The inflation can skip when the fragment is detached, which leaves the
                        // layout null.
                        val filtersLayout: View = mFiltersLayout ?: return
                        filtersLayout.animate()
                                .alpha(1f)
                                .setDuration(TRANSITION_DURATION)
                                .setListener(FadeInListener(this@CUESelfieCamFragment))
                                .start()
                    }
                })
                .start()
        mBottomImageView.animate()
                .alpha(0f)
                .setDuration(TRANSITION_DURATION)
                .start()
    }

    //endregion

    //region -- Back navigation ----------------------------

    private fun goBack() {
        // Pops up to and including the first back-stack entry, which empties the parent manager's
        // stack, and runs the pops at once.
        val manager = getParentFragmentManager()
        val fragmentInfo = manager.getBackStackEntryAt(0)
        manager.popBackStack(fragmentInfo.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE)
        manager.executePendingTransactions()
    }

    //endregion

    //region -- Permission ---------------------------------

    private fun checkShouldShowPermissionsFragment(permissions: Array<String>, request: Boolean): Boolean {
        // Returns true only if every listed permission is granted, so an empty array yields true.
        // If any is missing, it asks through this fragment when request is true and through the
        // permission controller otherwise. It throws when not attached to an activity.
        val activity = checkNotNull(activity) {"Not attached to activity"}
        var granted = true
        for (permission in permissions) {
            granted = granted and (activity.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED)
        }
        if (!granted) {
            if (request) {
                requestPermissions(permissions, REQUEST_PERMISSIONS)
            } else {
                this.permissionController.requestPermissions(permissions)
            }
        }
        return granted
    }

    //endregion

    //region -- Filter adapter -----------------------------

    private class FilterAdapter internal constructor(context: Context, selfieCam: SelfieCam, private val clickListener: View.OnClickListener) : RecyclerView.Adapter<FilterAdapter.FilterViewHolder>() {
        private val filters: MutableList<Filter>
        private val inflater: LayoutInflater
        private val hasNoFilterItem: Boolean
        /**
         * Picks the "no filter" item near the middle so the user can scroll both ways. With 3
         * filters plus it (size 4): 1073741823 - (1073741823 % 4 = 3) = 1073741820, which is index
         * 0; minus 1 gives 1073741819, which is index 3, the "no filter" entry.
         */
        val startPosition: Int
            get() = itemCount / 2 - (itemCount / 2 % filters.size) - if (hasNoFilterItem) 1 else 0

        fun getFilterName(position: Int): String {
            return getFilter(position).name
        }

        fun getFilter(position: Int): Filter {
            // Wraps the adapter position onto the list, for example position 9 with 4 filters
            // gives index 1.
            return filters[position % filters.size]
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FilterViewHolder {
            val view = inflater.inflate(R.layout.cue_li_selfie_cam_filter_text, parent, false)
            // The fragment's listener turns a tap into a smooth scroll to centre the item.
            view.setOnClickListener(clickListener)
            return FilterViewHolder(view)
        }

        override fun onBindViewHolder(holder: FilterViewHolder, position: Int) {
            holder.textView.text = getFilterName(position)
        }

        override fun getItemCount(): Int {
            return Int.MAX_VALUE
        }

        internal class FilterViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val textView: TextView

            init {
                // The row layout's root must be a TextView, or this cast fails.
                textView = itemView as TextView
            }
        }

        init {
            inflater = LayoutInflater.from(context)
            // Always true, matching the single "no filter" item appended below, which
            // startPosition targets by subtracting 1.
            hasNoFilterItem = true
            // Create filter list
            filters = ArrayList()
            val actual = selfieCam.filters
            if (actual != null) filters.addAll(actual)
            // A null URL makes onFilterSelected hide the overlay and uploads carry no overlay
            // source.
            filters.add(Filter(context.getString(R.string.selfie_cam_no_filter), null))
        }
    }

    //endregion

    companion object {
        //region -- Statics -----------------------------------------

        private const val TAG = "CUESelfieCamFragment"
        /**
         * When false, all logging in this class is skipped.
         */
        private const val DEBUG = false
        private val SAVE_PERMISSIONS = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        private const val REQUEST_PERMISSIONS = 4
        private const val REQUEST_SHARE = 5
        /**
         * Tick period of the picture countdown, in milliseconds.
         */
        private const val COUNT_DOWN_INTERVAL = 25
        private const val RETAKE_PREPARE_DURATION = 1000 * 5
        private const val SHARE_OPTION_DIALOG_TAG = "tag:share_options"
        /**
         * Tags sent with uploadFile and read back in mPictureObserver to route the result.
         */
        private const val PICTURE_TYPE_SHARE = "share"
        private const val PICTURE_TYPE_SAVE = "save"
        private const val SHUTTER_ANIMATION_DURATION = 1000
        private const val TRANSITION_DURATION: Long = 300
        private const val CAMERA_ASPECT_RATION_WIDTH = 4
        private const val CAMERA_ASPECT_RATION_HEIGHT = 5

        /**
         * Creates new instance of [CUESelfieCamFragment].
         *
         * @param tone CUE tone.
         *
         * @return Instance of [CUESelfieCamFragment].
         */
        @JvmStatic
        fun newInstance(tone: CUETone): CUESelfieCamFragment {
            // The tone is stored in the arguments under the "cue:tone" key.
            val fragment = CUESelfieCamFragment()
            val arguments = Bundle(1)
            arguments.putParcelable("cue:tone", tone)
            fragment.arguments = arguments
            return fragment
        }

        /**
         * Shows milliseconds as seconds with one decimal in the default locale, for example 3500
         * becomes "3.5", while some locales use a comma instead.
         */
        private fun formatCountDown(time: Long) = String.format("%.1f", time / 1000f)
    }
}
