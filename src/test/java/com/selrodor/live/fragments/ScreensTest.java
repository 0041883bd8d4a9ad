/*
 * Drives CUEActivity's screens under Robolectric with native graphics at 360x740 dp, and draws
 * each one to a PNG with shot. Two shadows add device behaviour Robolectric lacks. TestCamera
 * reports a torch, logs every flash mode set and delivers JPEG pictures on the main looper.
 * TestRecorder creates its output file when recording starts. setUp installs a back and a front
 * camera, grants permissions and pauses the choreographer. Each test opens the activity with start
 * and moves the looper's clock with tone, playTo, touch, advanceUntil and await; tearDown then
 * closes the controller. Tests that need an edited feed save it to LocalDataSource before starting
 * with the key "fail".
 */
package com.selrodor.live.fragments;

import static android.os.Looper.getMainLooper;
import static com.selrodor.live.viewmodel.StandIn.advanceUntil;
import static com.selrodor.live.viewmodel.StandIn.await;
import static com.selrodor.live.viewmodel.StandIn.feed;
import static com.selrodor.live.viewmodel.StandIn.received;
import static com.selrodor.live.viewmodel.StandIn.resetViewModelFactory;
import static com.selrodor.live.viewmodel.StandIn.tone;
import static com.selrodor.live.viewmodel.StandIn.validatedNetwork;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.MemoryChunkType;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.gson.JsonObject;
import com.selrodor.live.CUEActivity;
import com.selrodor.live.CUETriviaBroadcastReceiver;
import com.selrodor.live.R;
import com.selrodor.live.repository.worker.CUEDataUpdateWorker;
import com.selrodor.live.viewmodel.CUEToneViewModel;
import com.selrodor.live.viewmodel.StandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import app.repository.LocalDataSource;
import app.sections.SectionAdapter;
import broadcast.ToneListener;

/**
 * The SDK's screens as CUEActivity hosts them, on the CUE server stand-in's feed
 * (stubs/cue-server/feed.json), with a screenshot of each in target/screenshots/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {ScreensTest.TestCamera.class, ScreensTest.TestRecorder.class}, qualifiers = "w360dp-h740dp")
public class ScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();
    // Set by start and closed in tearDown, so every test must call start before it ends.
    private ActivityController<CUEActivity> controller;
    private CUEActivity activity;

    /**
     * A camera with a torch, whose settings are recorded, and whose pictures are JPEGs handed to
     * the opening (main) thread as a device does.
     */
    @Implements(Camera.class)
    public static class TestCamera extends ShadowCamera {
        /**
         * Static, so the test can read it without reaching the shadow, and cleared in setUp so
         * counts cover one test. The synchronized list keeps additions from any thread in order.
         */
        static final List<String> flashModes = Collections.synchronizedList(new ArrayList<>());
        /**
         * The last camera that started a preview, so the recording check can ask whether its
         * preview is still running.
         */
        static TestCamera previewed;

        @Implementation
        protected void startPreview() {
            previewed = this;
            super.startPreview();
        }

        @Implementation
        protected Camera.Parameters getParameters() {
            Camera.Parameters parameters = super.getParameters();
            // Adds torch to the supported flash modes, so code that checks this list before
            // turning on the light finds it.
            parameters.set("flash-mode-values", "off,torch");
            return parameters;
        }

        @Implementation
        protected void setParameters(Camera.Parameters parameters) {
            // Logs each flash mode set, including null when none was chosen. The light show test
            // counts the "torch" entries.
            flashModes.add(parameters.getFlashMode());
            super.setParameters(parameters);
        }

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // A blank 400x500 bitmap compressed to JPEG at quality 90 gives the picture its bytes.
            Bitmap.createBitmap(400, 500, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            // Posted rather than called at once, so the callbacks run on the main looper after
            // takePicture has returned: shutter first, then the JPEG. The raw callback is never
            // called.
            new Handler(getMainLooper()).post(() -> {
                shutter.onShutter();
                jpeg.onPictureTaken(out.toByteArray(), null);
            });
        }
    }

    /**
     * A recorder that writes its file, as a device's does.
     */
    @Implements(MediaRecorder.class)
    public static class TestRecorder extends ShadowMediaRecorder {
        @Implementation
        protected void start() {
            super.start();
            try {
                // An empty file appears at the output path as recording starts, so later steps
                // that look for the file at that path find it.
                new File(getOutputPath()).createNewFile();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    @Before
    public void setUp() {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "tscreens-device");
        // A default CameraInfo faces back, so camera 0 is the back camera and camera 1 the front
        // one.
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        ShadowCamera.addCameraInfo(1, front);
        // CAMERA and WRITE_EXTERNAL_STORAGE are granted here. RECORD_AUDIO is granted only in the
        // test that records, and the selfie test denies CAMERA again.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The flash mode log is static, so it is emptied before each test.
        TestCamera.flashModes.clear();
        resetViewModelFactory();
        // Time moves only when the test moves it, also while views animate.
        ShadowChoreographer.setPaused(true);
    }

    /**
     * Also stops its tone sources, which would hear the next test's tones.
     */
    @After
    public void tearDown() {
        controller.close();
    }

    @Test
    public void lightShowPlaysTheFeedShowInTimeForTheChosenSection() throws Exception {
        start("tscreens");
        shot("light_show_home");
        RecyclerView sections = activity.findViewById(R.id.cue_section_selector_list);
        ((SectionAdapter) sections.getAdapter()).selectPosition(0);
        activity.findViewById(R.id.cue_section_selector_submit).performClick();
        assertEquals("Section: A", text(R.id.cue_section_selector_title));

        View color = activity.findViewById(R.id.light_show_color_background);
        View image = activity.findViewById(R.id.light_show_image_foreground);
        // The tone starts the show. playTo then runs the looper in step with the wall clock up to
        // the given time after the trigger.
        tone("1.1.1");
        playTo(500);
        shot("light_show_playing");
        assertEquals(View.VISIBLE, color.getVisibility());
        assertNotEquals(Color.BLACK, ((ColorDrawable) color.getBackground()).getColor());
        // At 500 ms the colour layer shows and is not black. At 1500 ms the image is hidden and at
        // 2500 ms it shows again, following section A's sequence in the feed.
        playTo(1500);
        assertEquals(View.GONE, image.getVisibility());
        playTo(2500);
        assertEquals(View.VISIBLE, image.getVisibility());
        playTo(4500);
        // Section A's torch flash played once; B's strobe did not.
        assertEquals(1, Collections.frequency(TestCamera.flashModes, "torch"));
        // By 4500 ms the show is over: the colour layer is gone and the home banner is back.
        assertEquals(View.GONE, color.getVisibility());
        assertTrue(activity.findViewById(R.id.light_show_home_banner).isShown());
        // The picture's fade does not bring it back once the show is over.
        playTo(6000);
        assertEquals(View.GONE, image.getVisibility());

        // A tap takes a photo, then a long press records a video over the camera's preview. The
        // device's part: a recording profile, and the preview's surface, which Robolectric's
        // TextureView never makes.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Registers a QUALITY_HIGH profile for camera 0, so a lookup of that profile succeeds.
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_HIGH,
                ShadowCamcorderProfile.createProfile(0, CamcorderProfile.QUALITY_HIGH, 2, 2, 8000000, 30, 1280, 720, 3, 96000, 44100, 1));
        TextureView preview = activity.findViewById(R.id.cue_texture_view);
        // Calls the view's listener directly with a new surface of 360x740, as the platform would
        // once the view had a surface.
        preview.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 360, 740);
        View record = activity.findViewById(R.id.light_show_record);
        // A down followed at once by an up is a tap, which takes a photo. The next down, held
        // through 2 s of looper time, is a long press that starts recording.
        touch(record, MotionEvent.ACTION_DOWN);
        touch(record, MotionEvent.ACTION_UP);
        touch(record, MotionEvent.ACTION_DOWN);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        // While recording, the camera preview is visible with its preview running, and the still
        // background image is hidden.
        assertTrue(preview.isShown() && TestCamera.previewed.isPreviewing()
                && !activity.findViewById(R.id.light_show_image_background).isShown());
        shot("light_show_recording");
        touch(record, MotionEvent.ACTION_UP);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Releasing the press stops recording. An .mp4 path handed to the media scanner shows the
        // video was saved.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().stream().anyMatch(path -> path.endsWith(".mp4")));
        assertEquals(View.GONE, image.getVisibility());
        assertEquals(View.GONE, color.getVisibility());
        // The section sheet opens again.
        activity.findViewById(R.id.cue_section_selector_title).performClick();
        // The sheet's slide needs frames, so advanceUntil steps the looper until its behaviour
        // reports STATE_EXPANDED.
        advanceUntil(() -> BottomSheetBehavior.from(activity.findViewById(R.id.cue_section_selector)).getState() == BottomSheetBehavior.STATE_EXPANDED);
        shot("light_show_sections");
    }

    @Test
    public void winningScoreRequestBringsTheWinnerForm() throws Exception {
        // The show asks for a score, with a million winning places, ranked after 500 ms; kept in
        // the cache since the download for "fail" fails.
        String feed = new String(Files.readAllBytes(Paths.get("stubs/cue-server/feed.json")), UTF_8)
                .replace("\"sequence\": [", "\"sequence\": [{\"startTime\": 0, \"duration\": 4000, \"type\": 45, \"extension\": 1000000},")
                .replace("\"rankQueryDelayTime\": 3000", "\"rankQueryDelayTime\": 500");
        // String.replace changes every occurrence. Each sequence in the file gets the 4 s item of
        // type 45 at its head, and each rank query delay drops from 3000 to 500 ms, so the rank
        // comes within the 4.5 s played.
        new LocalDataSource(app).saveData(feed);
        // Two such shows in a row, each with its own score, winner form and form.
        String device = "tscreens" + System.currentTimeMillis();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, device);
        start("fail");
        for (int show = 1; show <= 2; show++) {
            tone("1.1.1");
            playTo(4500);
            // Splitting the received scores on this device's id gives one piece more than the
            // number of matches, so length - 1 is the count: 1 after the first show, 2 after the
            // second.
            assertEquals(show, received("scores").split("\"deviceId\":\"" + device + "\"").length - 1);
            assertEquals("You are a winner! Show this screen at the fan booth.", text(R.id.cue_bralavel_winner_message));
            assertTrue(activity.findViewById(R.id.cue_trivia_form_submit).isEnabled());
            shot("light_show_winner_form");

            ((TextView) activity.findViewById(R.id.cue_trivia_form_fullname)).setText("Pat Example");
            ((TextView) activity.findViewById(R.id.cue_trivia_form_email)).setText("pat@example.com");
            ((TextView) activity.findViewById(R.id.cue_trivia_form_phone)).setText("555 010" + show);
            activity.findViewById(R.id.cue_trivia_form_submit).performClick();
            // Once the CUE server stand-in has it, the show is released.
            await(() -> !activity.findViewById(R.id.cue_bralavel_winner_message).isShown());
            // Each form carries its show's phone number, "555 0101" and then "555 0102", so the
            // second show sent a form of its own.
            assertTrue(received("forms").contains("\"fullName\":\"Pat Example\",\"email\":\"pat@example.com\",\"phone\":\"555 010"
                    + show + "\",\"deviceId\":\"" + device + "\""));
            // Once released, the show returns to its home banner with the image layer hidden,
            // ready for the next tone.
            assertTrue(activity.findViewById(R.id.light_show_home_banner).isShown());
            assertEquals(View.GONE, activity.findViewById(R.id.light_show_image_foreground).getVisibility());
        }
    }

    @Test
    public void selfieCamStartsOnceTheUserAllowsTheCameraThenTakesSavesAndSharesAPicture() throws Exception {
        // CAMERA is denied when the activity starts, so the screen must ask for it rather than
        // open the camera.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        start("tscreens");
        // Fresco without its native code, which Robolectric does not load.
        Fresco.initialize(app, ImagePipelineConfig.newBuilder(app).setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
                .experiment().setNativeCodeDisabled(true).build());
        tone("2.2.2");
        advanceUntil(() -> screen() instanceof CUESelfieCamFragment);
        View countDown = activity.findViewById(R.id.selfie_cam_count_down_view);
        assertFalse(countDown.isShown());
        // The user allows the camera in the dialog the screen asked for, which paused the activity.
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
        controller.pause();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        controller.resume();
        await(countDown::isShown);
        assertEquals("Get ready for the Selfie Cam!", text(R.id.selfie_cam_title_view));
        shot("selfie_cam");
        // The countdown, then the picture: the filters come once it shows.
        advanceUntil(() -> !countDown.isShown());
        await(() -> activity.findViewById(R.id.selfie_cam_filters_share_button) != null
                && activity.findViewById(R.id.selfie_cam_filters_share_button).isEnabled());
        shot("selfie_cam_picture");

        // Saving reports its outcome in a snackbar, whose text view is found by the material
        // library's id.
        activity.findViewById(R.id.selfie_cam_filters_save_text).performClick();
        await(() -> activity.findViewById(com.google.android.material.R.id.snackbar_text) != null);
        assertEquals("Photo saved", text(com.google.android.material.R.id.snackbar_text));

        Fragment selfieCam = screen();
        activity.findViewById(R.id.selfie_cam_filters_share_button).performClick();
        // The share options are a child fragment of the selfie screen, found by its tag once
        // shown.
        await(() -> selfieCam.getChildFragmentManager().findFragmentByTag("tag:share_options") != null);
        AlertDialog dialog = (AlertDialog) ((ShareOptionsDialog) selfieCam.getChildFragmentManager()
                .findFragmentByTag("tag:share_options")).getDialog();
        assertEquals("Share your selfie on the video board?", dialog.getListView().getAdapter().getItem(0));
        // The dialog has its own window, separate from the activity's, so its layout is let settle
        // before that window is drawn.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        shot(dialog.getWindow().getDecorView(), "selfie_cam_share");
        // The second item starts a chooser whose wrapped intent holds the picture as EXTRA_STREAM,
        // a URI from the app's file provider.
        shadowOf(dialog.getListView()).performItemClick(1);
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri picture = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.ksu.gameday.cue.provider", picture.getAuthority());
    }

    @Test
    public void triviaRunsARoundToItsResultAndBroadcastsItsScore() throws Exception {
        // Filled by the receiver with the score and the maximum score. Both stay -1 until a
        // completion arrives.
        int[] result = {-1, -1};
        // Registered for the completion action only. Cancellations are ignored.
        LocalBroadcastManager.getInstance(app).registerReceiver(new CUETriviaBroadcastReceiver() {
            @Override
            public void onTriviaCanceled() {
            }

            @Override
            public void onTriviaComplete(int score, int maxScore) {
                result[0] = score;
                result[1] = maxScore;
            }
        }, new IntentFilter(CUETriviaBroadcastReceiver.ACTION_TRIVIA_COMPLETE));
        // Also a trigger 46.9 s into the game, kept in the cache since the download for "fail" fails.
        JsonObject feed = feed();
        JsonObject late = new JsonObject();
        late.addProperty("symbol", "3.3.4");
        late.addProperty("timeOffset", 46900);
        // Adds a 3.3.4 trigger, 46900 ms into the game, to the first trivia game's own triggers.
        feed.getAsJsonObject("services").getAsJsonArray("triviaGames").get(0).getAsJsonObject()
                .getAsJsonObject("service").getAsJsonArray("triggers").add(late);
        new LocalDataSource(app).saveData(feed.toString());
        start("fail");
        tone("3.3.3");
        advanceUntil(() -> screen() instanceof CUETriviaInstructionsFragment);
        assertEquals("Wildcat Trivia", text(R.id.instructionalview_title));
        assertEquals("Faster answers score more points.", text(R.id.instructionalview_bodyright2));
        // Waits until the instructions count down to "Starts in 3" before taking the shot.
        advanceUntil(() -> text(R.id.instructionalview_progress_text).equals("Starts in 3"));
        shot("trivia_instructions");

        advanceUntil(() -> screen() instanceof CUETriviaGameFragment && activity.findViewById(R.id.cue_trivia_question).isShown());
        assertEquals("What year was K-State founded?", text(R.id.cue_trivia_question));
        // The first answer is chosen 1.5 s after the question shows.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1500));
        ((ViewGroup) activity.findViewById(R.id.cue_trivia_answers_layout)).getChildAt(0).performClick();
        shot("trivia_question");
        advanceUntil(() -> activity.findViewById(R.id.cue_trivia_form_container).isShown());
        // Then the rank the CUE server stand-in gives.
        await(() -> text(R.id.main_message).matches("(You won!|Better luck next time)\\n.* \\d+ of \\d+"));
        // Three questions, the first answered right.
        assertEquals(3000, result[1]);
        // A score from 1 to 1000 means the one answered question scored, less than its full points
        // because of the 1.5 s taken.
        assertTrue("score " + result[0], result[0] > 0 && result[0] <= 1000);
        shot("trivia_result");

        // Back from the background, the result stays as it was.
        String rank = text(R.id.main_message);
        // A full trip through the background and back. The rank must be unchanged and no snackbar
        // shown, so the result screen is neither rebuilt nor followed by a message.
        controller.pause().stop().restart().start().resume();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(rank, text(R.id.main_message));
        assertTrue(activity.findViewById(R.id.cue_trivia_form_container).isShown());
        assertNull(activity.findViewById(com.google.android.material.R.id.snackbar_text));

        // That trigger, its game shown 1.5 s after it was heard, past the last result: the form, scoring 0.
        activity.onBackPressed();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        // sendBroadcastSync runs the tone's receivers before it returns.
        LocalBroadcastManager.getInstance(app).sendBroadcastSync(new Intent(ToneListener.ACTION_TONE).putExtra(ToneListener.EXTRA_TONE, "3.3.4"));
        // This class instruments no timing packages, so the code timing the tone reads the wall
        // clock. The 1.5 s must pass in real time.
        Thread.sleep(1500);
        // result[0] was positive after the first round, so reaching 0 shows the late game
        // completed with nothing scored.
        advanceUntil(() -> result[0] == 0);
        assertTrue(activity.findViewById(R.id.cue_trivia_form_container).isShown());
    }

    @Test
    @Config(instrumentedPackages = "androidx.work") // its clock is then the looper's
    public void instructionsAndInfoShowTheFeedsText() throws Exception {
        // An older feed without instructions, kept in the cache since the download for "fail" fails.
        JsonObject feed = feed();
        feed.remove("instructions");
        // Only directions is set, so the label shows it and the instructions list opened below has
        // no items.
        feed.addProperty("directions", "Raise your phone when the light show starts.");
        new LocalDataSource(app).saveData(feed.toString());
        start("fail");
        assertEquals("Raise your phone when the light show starts.", text(R.id.light_show_directions_label));
        activity.findViewById(R.id.cue_ls_instructions).performClick();
        advanceUntil(() -> activity.findViewById(R.id.cue_instructions_list) != null);
        assertEquals(0, ((RecyclerView) activity.findViewById(R.id.cue_instructions_list)).getAdapter().getItemCount());
        activity.onBackPressed();
        // A range refresh due in 3 s brings the stand-in's feed into the cache and onto the screen.
        validatedNetwork();
        // The due time is the current clock plus 3000 ms, formatted HH:mm:ss. Under the
        // androidx.work instrumentation, the worker's delay follows the looper's clock.
        CUEDataUpdateWorker.Companion.enqueueRangeWork(app, "tscreens",
                new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date(System.currentTimeMillis() + 3000)));
        await(() -> text(R.id.light_show_directions_label).equals("Hold up your phone when the light show starts."));
        activity.findViewById(R.id.cue_ls_instructions).performClick();
        advanceUntil(() -> activity.findViewById(R.id.cue_li_instruction_title) != null);
        assertEquals("Turn up the volume", text(R.id.cue_li_instruction_title));
        shot("light_show_instructions");
        activity.onBackPressed();

        // Menu item 1 opens the info screen.
        shadowOf(activity).clickMenuItem(1);
        // The action bar the instructions hid is back.
        advanceUntil(() -> activity.findViewById(R.id.cueinfo_titleTV) != null && activity.getSupportActionBar().isShowing());
        assertEquals("KSU Gameday Live", text(R.id.cueinfo_titleTV));
        // Ten quick taps on the version register the push token; nine do not.
        String device = "tinfo" + System.currentTimeMillis();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, device);
        View version = activity.findViewById(R.id.cueinfo_version);
        // Nine taps, each followed by idling the looper, then 300 ms of wall time: no token has
        // been sent for this device yet.
        for (int i = 0; i < 9; i++) {
            version.performClick();
            shadowOf(getMainLooper()).idle();
        }
        Thread.sleep(300);
        assertFalse(received("tokens").contains("\"deviceId\":\"" + device + "\""));
        // The tenth tap sends it, under this run's device id.
        version.performClick();
        await(() -> received("tokens").contains("\"deviceId\":\"" + device + "\""));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        shot("info");

        // Started offline afterwards, the app shows the refreshed feed.
        controller.close();
        start("fail");
        assertEquals("Hold up your phone when the light show starts.", text(R.id.light_show_directions_label));
    }

    @Test
    public void webUpnShowsItsPageThenGivesTheScreenItsActionBarBack() throws Exception {
        // The feed's UPN as a web page without buttons, kept in the cache since the download for "fail" fails.
        JsonObject feed = feed();
        JsonObject upn = feed.getAsJsonObject("services").getAsJsonArray("upns").get(0).getAsJsonObject().getAsJsonObject("upn");
        upn.addProperty("type", "Web View");
        upn.addProperty("url", "https://www.example.com/fan-zone");
        upn.remove("buttons");
        new LocalDataSource(app).saveData(feed.toString());
        start("fail");
        // Over the info screen, on the back stack, so the action bar shows the page's up indicator.
        shadowOf(activity).clickMenuItem(1);
        advanceUntil(() -> activity.findViewById(R.id.cueinfo_titleTV) != null);
        Toolbar bar = activity.findViewById(androidx.appcompat.R.id.action_bar);
        // The up indicator as set over the info screen, kept to check that the same drawable
        // returns after the page closes.
        Drawable up = bar.getNavigationIcon();
        tone("4.4.4");
        advanceUntil(() -> activity.findViewById(R.id.cue_webview) != null);
        assertEquals("https://www.example.com/fan-zone", shadowOf((WebView) activity.findViewById(R.id.cue_webview)).getLastLoadedUrl());
        // The toolbar title shows the page's host, not its full URL.
        assertEquals("www.example.com", text(R.id.cue_toolbar_title));
        shot("upn_web");
        activity.onBackPressed();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(activity.getString(R.string.fragment_title_info), String.valueOf(bar.getTitle()));
        assertSame(up, bar.getNavigationIcon());
    }

    @Test
    public void everyLayoutInflates() throws Exception {
        start("tscreens");
        // Inflates every file under the layout resources into a throwaway FrameLayout, so an error
        // in any layout fails this test. Each resource id comes from the file name without ".xml".
        for (String name : new File("src/main/res/layout").list()) {
            int id = app.getResources().getIdentifier(name.replace(".xml", ""), "layout", app.getPackageName());
            activity.getLayoutInflater().inflate(id, new FrameLayout(activity), true);
        }
    }

    // Keeps the controller for tearDown and the activity for the other helpers.
    private void start(String apiKey) throws Exception {
        controller = StandIn.start(apiKey);
        activity = controller.get();
    }

    /**
     * Through a few frames, as tone does.
     */
    private static void touch(View view, int action) {
        // Each event has down time 0 and lies at 0,0. The 100 ms idle after it is what gives a
        // held press its length.
        view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 0, 0, 0));
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private Fragment screen() {
        return StandIn.screen(activity);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The light show keeps to the wall clock, so the looper's clock follows it up to ms after the
     * tone.
     */
    private void playTo(long ms) throws InterruptedException {
        // The show's start is the timestamp of the trigger that CUEToneViewModel holds.
        long start = new ViewModelProvider(activity).get(CUEToneViewModel.class).getTrigger().getValue().getTimestamp();
        // Sleeps 10 ms at a time and idles the looper by the wall time that passed, so both clocks
        // move together until ms have gone by since the trigger. For example, playTo(500) right
        // after a tone loops about 50 times.
        for (long last = System.currentTimeMillis(); last - start < ms; ) {
            Thread.sleep(10);
            long now = System.currentTimeMillis();
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
        }
    }

    private void shot(String name) throws Exception {
        shot(activity.getWindow().getDecorView(), name);
    }

    /**
     * Lays a window's views out afresh and draws them into target/screenshots/name.png.
     */
    private static void shot(View root, String name) throws Exception {
        int width = root.getWidth();
        int height = root.getHeight();
        // Measures at the window's current size with exact specs and lays out again, so views
        // changed since the last layout pass are drawn at their new sizes.
        root.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Creates the directory on first use. A repeated name overwrites the earlier screenshot.
        new File("target/screenshots").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/screenshots/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
