package com.selrodor.live;

import static android.os.Looper.getMainLooper;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import org.robolectric.RuntimeEnvironment;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.selrodor.live.fragments.CUEBralaVelFragment;
import com.selrodor.live.fragments.CUESelfieCamFragment;
import com.selrodor.live.fragments.CUETriviaInstructionsFragment;
import com.selrodor.live.viewmodel.CUEDataViewModel;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowChoreographer;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.repository.LocalDataSource;
import app.solteria.BralaVelViewModel;
import app.util.IntentFactory;
import app.util.TimeUtils;
import broadcast.ToneListener;

/**
 * CUEActivity against the CUE server stand-in (stubs/cue-server/feed.json) and mosquitto: tones from
 * the broadcast and MQTT sources open their screens. The packages that time tones and shows are
 * instrumented, so their System.currentTimeMillis follows the looper's clock.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"app.", "com.selrodor.live.viewmodel", "com.selrodor.live.fragments"})
public class CUEActivityTest {
    private Application app;

    @Before
    public void setUp() throws ReflectiveOperationException {
        app = RuntimeEnvironment.getApplication();
        // View models get this test's application, not the first test's that the shared factory keeps.
        Field factory = ViewModelProvider.AndroidViewModelFactory.class.getDeclaredField("sInstance");
        factory.setAccessible(true);
        factory.set(null, null);
        // Frames wait for the clock instead of moving it, so timers run only as the tests advance.
        ShadowChoreographer.setPaused(true);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "troute-device");
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
    }

    @Test
    public void routesEachKindOfToneToItsScreen() throws Exception {
        CUEActivity activity = start("troute-route");

        // The light show plays in the home screen until its end.
        BralaVelViewModel show = new ViewModelProvider(screen(activity)).get(BralaVelViewModel.class);
        List<Boolean> playing = new ArrayList<>();
        show.getPlaying().observeForever(playing::add);
        tone("1.1.1");
        assertEquals(101, show.getCurrentShow().getService().getId());
        advanceUntil(() -> playing.size() > 1);
        assertEquals(Arrays.asList(true, false), playing);

        tone("4.4.4");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.cue_upn_overlay).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.cue_upn_map).getVisibility());
        assertEquals("Fan Zone\nNorth gate", ((TextView) activity.findViewById(R.id.cue_upn_title)).getText().toString());
        activity.onBackPressed();
        assertEquals(View.GONE, activity.findViewById(R.id.cue_upn_overlay).getVisibility());

        tone("3.3.3");
        assertTrue(screen(activity) instanceof CUETriviaInstructionsFragment);
        // Back from a screen returns home, which takes the next screen's tone again.
        activity.onBackPressed();
        step();
        assertTrue(screen(activity) instanceof CUEBralaVelFragment);

        tone("2.2.2");
        assertTrue(screen(activity) instanceof CUESelfieCamFragment);
    }

    @Test
    public void mqttTriviaToneRunsARoundThatEndsWithItsScore() throws Exception {
        int[] result = {-1, -1};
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
        CUEActivity activity = start("troute-mqtt");

        // Retained, so the source gets it once it has subscribed; cleared afterwards.
        String topic = "live/troute-mqtt";
        MqttClient client = new MqttClient("tcp://localhost:1883", MqttClient.generateClientId(), new MemoryPersistence());
        client.connect();
        try {
            String payload = "{\"trigger\":\"3.3.3\",\"timestamp\":" + TimeUtils.INSTANCE.getCurrentTimeMillis() + ",\"delay\":0}";
            client.publish(topic, payload.getBytes(UTF_8), 1, true);
            waitFor(() -> screen(activity) instanceof CUETriviaInstructionsFragment);
        } finally {
            client.publish(topic, new byte[0], 1, true);
            client.disconnect();
        }

        // The first question's right answer (0), picked once its timer runs.
        advanceUntil(() -> {
            ViewGroup answers = activity.findViewById(R.id.cue_trivia_answers_layout);
            return answers != null && answers.isShown() && answers.getChildCount() > 0;
        });
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1500));
        ((ViewGroup) activity.findViewById(R.id.cue_trivia_answers_layout)).getChildAt(0).performClick();

        advanceUntil(() -> result[1] != -1);
        assertEquals(3000, result[1]);
        assertTrue("score " + result[0], result[0] > 0 && result[0] <= 1000);
    }

    @Test
    public void upnButtonsDismissAndStartTheirIntents() throws Exception {
        // A UPN with an openUrl button as well, kept in the cache since the download for "fail" fails.
        JsonObject feed = JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/cue-server/feed.json")), UTF_8))
                .getAsJsonObject();
        JsonObject site = new JsonObject();
        site.addProperty("title", "Tickets");
        site.addProperty("action", "openUrl");
        site.addProperty("url", "http://localhost:8089/tickets");
        feed.getAsJsonObject("services").getAsJsonArray("upns").get(0).getAsJsonObject()
                .getAsJsonObject("upn").getAsJsonArray("buttons").add(site);
        // And a web UPN without buttons on 4.4.5.
        feed.getAsJsonObject("services").getAsJsonArray("upns").add(JsonParser.parseString("{\"service\": {\"id\": 105,"
                + " \"triggers\": [{\"symbol\": \"4.4.5\", \"timeOffset\": 0}]}, \"upn\": {\"type\": \"Web View\","
                + " \"url\": \"https://www.example.com/fan-zone\"}}"));
        new LocalDataSource(app).saveData(feed.toString());
        CUEActivity activity = start("fail");

        tone("4.4.4");
        View overlay = activity.findViewById(R.id.cue_upn_overlay);
        ViewGroup buttons = activity.findViewById(R.id.cue_upn_buttons);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertEquals(3, buttons.getChildCount());

        buttons.getChildAt(0).performClick();
        assertTrue(IntentFactory.createGeoIntent(39.2020, -96.5939, "Fan Zone", "North gate")
                .filterEquals(shadowOf(activity).getNextStartedActivity()));
        buttons.getChildAt(2).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Uri.parse("http://localhost:8089/tickets"), chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getData());
        buttons.getChildAt(1).performClick();
        assertEquals(View.GONE, overlay.getVisibility());

        // Over the info screen, the web UPN loads its page; closing it gives the screen its bar back.
        shadowOf(activity).clickMenuItem(1);
        advanceUntil(() -> activity.findViewById(R.id.cueinfo_titleTV) != null);
        Toolbar bar = activity.findViewById(androidx.appcompat.R.id.action_bar);
        Drawable up = bar.getNavigationIcon();
        tone("4.4.5");
        advanceUntil(() -> activity.findViewById(R.id.cue_webview) != null);
        assertEquals(0, buttons.getChildCount());
        assertEquals("https://www.example.com/fan-zone", shadowOf((WebView) activity.findViewById(R.id.cue_webview)).getLastLoadedUrl());
        activity.onBackPressed();
        step();
        assertEquals(activity.getString(R.string.fragment_title_info), String.valueOf(bar.getTitle()));
        assertSame(up, bar.getNavigationIcon());
    }

    /**
     * Started with the key, once the feed is loaded.
     */
    private CUEActivity start(String apiKey) throws InterruptedException {
        Intent intent = new Intent(app, CUEActivity.class).putExtra("arg:api_key", apiKey);
        CUEActivity activity = Robolectric.buildActivity(CUEActivity.class, intent).setup().get();
        CUEDataViewModel data = new ViewModelProvider(activity).get(CUEDataViewModel.class);
        waitFor(() -> data.getCueData().getValue() != null);
        assertTrue(screen(activity) instanceof CUEBralaVelFragment);
        return activity;
    }

    private static Fragment screen(CUEActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.cue_activity_container);
    }

    private void tone(String symbol) {
        LocalBroadcastManager.getInstance(app)
                .sendBroadcast(new Intent(ToneListener.ACTION_TONE).putExtra(ToneListener.EXTRA_TONE, symbol));
        step();
    }

    /**
     * A little time, so a pending frame releases the messages it holds back.
     */
    private static void step() {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /**
     * For work on other threads: waits up to 10 s.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            step();
            Thread.sleep(100);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * For timers: moves the clock on, up to 300 s.
     */
    private static void advanceUntil(BooleanSupplier done) {
        for (int i = 0; i < 3000 && !done.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue(done.getAsBoolean());
    }
}
