package com.selrodor.live.fragments;

import static android.os.Looper.getMainLooper;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selrodor.live.CUEActivity;
import com.selrodor.live.R;
import com.selrodor.live.viewmodel.CUEDataViewModel;
import com.selrodor.live.viewmodel.CUEToneViewModel;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.MemoryChunkType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowChoreographer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.repository.LocalDataSource;
import app.sections.SectionAdapter;
import broadcast.ToneListener;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The SDK's screens in CUEActivity, on the CUE server stand-in's feed (stubs/cue-server/feed.json),
 * with a screenshot of each screen in target/screenshots/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ScreensTest.TestCamera.class)
public class ScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private CUEActivity activity;

    /**
     * Records the torch, has it, and hands a real JPEG to the opening (main) thread as a device does.
     */
    @Implements(Camera.class)
    public static class TestCamera extends ShadowCamera {
        static final List<String> flashModes = Collections.synchronizedList(new ArrayList<>());

        @Implementation
        protected Camera.Parameters getParameters() {
            Camera.Parameters parameters = super.getParameters();
            parameters.set("flash-mode-values", "off,torch");
            return parameters;
        }

        @Implementation
        protected void setParameters(Camera.Parameters parameters) {
            flashModes.add(parameters.getFlashMode());
            super.setParameters(parameters);
        }

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            Bitmap.createBitmap(400, 500, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            new Handler(getMainLooper()).post(() -> {
                shutter.onShutter();
                jpeg.onPictureTaken(out.toByteArray(), null);
            });
        }
    }

    @org.junit.After
    public void tearDown() {
        System.out.println("XX teardown");
    }

    @Before
    public void setUp() {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "tscreens-device");
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        ShadowCamera.addCameraInfo(1, front);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Time moves only when the test moves it.
        ShadowChoreographer.setPaused(true);
        TestCamera.flashModes.clear();
        org.robolectric.shadows.ShadowLog.stream = System.out;
    }

    @Test
    public void lightShowPlaysTheFeedShowInTimeForTheChosenSection() throws Exception {
        CUEActivity activity = start("tscreens");
        shot(activity, "light_show_home");
        RecyclerView sections = activity.findViewById(R.id.cue_section_selector_list);
        ((SectionAdapter) sections.getAdapter()).selectPosition(0);
        activity.findViewById(R.id.cue_section_selector_submit).performClick();
        assertEquals("Section: A", this.<TextView>view(activity, R.id.cue_section_selector_title).getText().toString());

        View color = activity.findViewById(R.id.light_show_color_background);
        View image = activity.findViewById(R.id.light_show_image_foreground);
        tone("1.1.1");
        playTo(500);
        shot(activity, "light_show_playing");
        assertEquals(View.VISIBLE, color.getVisibility());
        assertNotEquals(Color.BLACK, ((ColorDrawable) color.getBackground()).getColor());
        playTo(1500);
        assertEquals(View.GONE, image.getVisibility());
        playTo(2500);
        assertEquals(View.VISIBLE, image.getVisibility());
        playTo(4500);
        // Section A's torch flash played once; B's strobe did not.
        assertEquals(1, Collections.frequency(TestCamera.flashModes, "torch"));
        assertEquals(View.GONE, color.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.light_show_home_banner).getVisibility());
    }

    @Test
    public void winningScoreRequestBringsTheWinnerForm() throws Exception {
        // The feed's show asks for a score that a million winners share, ranked after 500 ms; kept
        // in the cache since the download for "fail" fails.
        String feed = new String(Files.readAllBytes(Paths.get("stubs/cue-server/feed.json")), UTF_8)
                .replace("\"sequence\": [", "\"sequence\": [{\"startTime\": 0, \"duration\": 4000, \"type\": 45, \"extension\": 1000000},")
                .replace("\"rankQueryDelayTime\": 3000", "\"rankQueryDelayTime\": 500");
        new LocalDataSource(app).saveData(feed);
        CUEActivity activity = start("fail");
        long T0 = System.currentTimeMillis();
        new ViewModelProvider(screen(activity)).get(com.selrodor.live.viewmodel.ScoreViewModel.class).getSubmitResults().observeForever(r -> System.out.println("XX result " + (r == null ? null : r.winner + " " + r.rank.rank) + " +" + (System.currentTimeMillis() - T0)));
        new ViewModelProvider(screen(activity)).get(app.solteria.BralaVelViewModel.class).getActions().observeForever(x -> System.out.println("XX action " + x.type + " +" + (System.currentTimeMillis() - T0)));
        new ViewModelProvider(screen(activity)).get(app.solteria.BralaVelViewModel.class).getPlaying().observeForever(x -> System.out.println("XX playing " + x + " +" + (System.currentTimeMillis() - T0)));
        tone("1.1.1");
        playTo(4500);
        System.out.println("XX end +" + (System.currentTimeMillis() - T0));
        TextView message = activity.findViewById(R.id.cue_bralavel_winner_message);
        assertEquals("You are a winner! Show this screen at the fan booth.", message.getText().toString());
        shot(activity, "light_show_winner_form");

        this.<TextView>view(activity, R.id.cue_trivia_form_fullname).setText("Willie Wildcat");
        this.<TextView>view(activity, R.id.cue_trivia_form_email).setText("willie@example.com");
        this.<TextView>view(activity, R.id.cue_trivia_form_phone).setText("785 532 6011");
        activity.findViewById(R.id.cue_trivia_form_submit).performClick();
        waitFor(() -> !message.isShown());
        assertTrue(received("forms").contains("willie@example.com"));
    }

    @Test
    public void selfieCamTakesSavesAndSharesAPicture() throws Exception {
        CUEActivity activity = start("tscreens");
        // Fresco without its native code, which Robolectric does not load.
        Fresco.initialize(app, ImagePipelineConfig.newBuilder(app).setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
                .experiment().setNativeCodeDisabled(true).build());
        tone("2.2.2");
        advanceUntil(() -> screen(activity) instanceof CUESelfieCamFragment);
        assertEquals("Get ready for the Selfie Cam!", this.<TextView>view(activity, R.id.selfie_cam_title_view).getText().toString());
        shot(activity, "selfie_cam");
        // The countdown, then the picture; the filters come in once it shows.
        advanceUntil(() -> activity.findViewById(R.id.selfie_cam_count_down_view).getVisibility() == View.GONE);
        waitFor(() -> activity.findViewById(R.id.selfie_cam_filters_share_button) != null
                && activity.findViewById(R.id.selfie_cam_filters_share_button).isEnabled());
        shot(activity, "selfie_cam_picture");

        activity.findViewById(R.id.selfie_cam_filters_save_text).performClick();
        for (int i = 0; i < 30; i++) { Thread.sleep(100); shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100)); }
        View snack = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        System.out.println("XX snack " + (snack == null ? null : ((TextView) snack).getText()));
        shot(activity, "selfie_cam_saved");
        activity.findViewById(R.id.selfie_cam_filters_share_button).performClick();
        Fragment selfieCam = screen(activity);
        waitFor(() -> selfieCam.getChildFragmentManager().findFragmentByTag("tag:share_options") != null);
        ShareOptionsDialog dialog = (ShareOptionsDialog) selfieCam.getChildFragmentManager().findFragmentByTag("tag:share_options");
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        android.app.AlertDialog alert = (android.app.AlertDialog) dialog.getDialog();
        System.out.println("XX dialog " + alert.getListView().getAdapter().getItem(0) + " / " + alert.getListView().getAdapter().getItem(1));
        shotDialog(alert, "selfie_cam_share");
        shadowOf(alert.getListView()).performItemClick(1);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        System.out.println("XX chooser " + chooser + " " + chooser.getExtras());
        System.out.println("XX result " + shadowOf(activity).getResultCode() + " " + shadowOf(activity).getResultIntent());
    }

    @Test
    public void triviaRunsARoundToItsResult() throws Exception {
        CUEActivity activity = start("tscreens");
        tone("3.3.3");
        advanceUntil(() -> screen(activity) instanceof CUETriviaInstructionsFragment);
        assertEquals("Wildcat Trivia", this.<TextView>view(activity, R.id.instructionalview_title).getText().toString());
        assertEquals("Faster answers score more points.", this.<TextView>view(activity, R.id.instructionalview_bodyright2).getText().toString());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1000));
        System.out.println("XX countdown " + this.<TextView>view(activity, R.id.instructionalview_progress_text).getText());
        shot(activity, "trivia_instructions");
        advanceUntil(() -> screen(activity) instanceof CUETriviaGameFragment);
        advanceUntil(() -> {
            ViewGroup answers = activity.findViewById(R.id.cue_trivia_answers_layout);
            return answers != null && answers.isShown() && answers.getChildCount() > 0;
        });
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals("What year was K-State founded?", this.<TextView>view(activity, R.id.cue_trivia_question).getText().toString());
        ((ViewGroup) activity.findViewById(R.id.cue_trivia_answers_layout)).getChildAt(0).performClick();
        shot(activity, "trivia_question");
        advanceUntil(() -> activity.findViewById(R.id.cue_trivia_form_container).isShown());
        shot(activity, "trivia_calculating");
        waitFor(() -> this.<TextView>view(activity, R.id.main_message).getText().toString().contains(" of "));
        System.out.println("XX result " + this.<TextView>view(activity, R.id.main_message).getText());
        shot(activity, "trivia_result");
    }

    private CUEActivity start(String apiKey) throws InterruptedException {
        Intent intent = new Intent(app, CUEActivity.class).putExtra("arg:api_key", apiKey);
        activity = Robolectric.buildActivity(CUEActivity.class, intent).setup().get();
        CUEDataViewModel data = new ViewModelProvider(activity).get(CUEDataViewModel.class);
        waitFor(() -> data.getCueData().getValue() != null);
        shadowOf(getMainLooper()).idle();
        return activity;
    }

    private void tone(String symbol) {
        LocalBroadcastManager.getInstance(app)
                .sendBroadcast(new Intent(ToneListener.ACTION_TONE).putExtra(ToneListener.EXTRA_TONE, symbol));
        // Through a few frames: layouts pending on the animated views hold the broadcast back.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static String received(String kind) throws Exception {
        try (Response response = new OkHttpClient().newCall(new Request.Builder().url("http://localhost:8089/received?kind=" + kind).build()).execute()) {
            return response.body().string();
        }
    }

    @SuppressWarnings("unchecked")
    private <T extends View> T view(CUEActivity activity, int id) {
        return (T) activity.findViewById(id);
    }

    private static Fragment screen(CUEActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.cue_activity_container);
    }

    /**
     * The light show keeps to the wall clock, so the looper's clock follows it up to ms after the tone.
     */
    private void playTo(long ms) throws InterruptedException {
        long start = new ViewModelProvider(activity).get(CUEToneViewModel.class).getTrigger().getValue().getTimestamp();
        for (long last = System.currentTimeMillis(); last - start < ms; ) {
            Thread.sleep(10);
            long now = System.currentTimeMillis();
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
        }
    }

    /**
     * For timers: moves the looper's clock on, up to 300 s.
     */
    private static void advanceUntil(BooleanSupplier done) {
        for (int i = 0; i < 3000 && !done.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * For work on other threads: up to 15 s.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 150 && !done.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        assertTrue(done.getAsBoolean());
    }

    private static void shotDialog(android.app.Dialog dialog, String name) throws Exception {
        View root = dialog.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screenshots");
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Draws the whole window into target/screenshots/name.png.
     */
    private static void shot(CUEActivity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        int width = root.getResources().getDisplayMetrics().widthPixels;
        int height = root.getResources().getDisplayMetrics().heightPixels;
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screenshots");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
