package com.selrodor.live.viewmodel;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import analytics.Analytics;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelStore;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.bralavel.scheduling.CueSettings;
import app.repository.CueDataParser;
import app.util.AppExecutors;
import broadcast.ToneListener;
import com.google.gson.JsonObject;
import com.selrodor.engine.CUEEngine;
import com.selrodor.live.model.CUEData;
import com.selrodor.live.model.CUETone;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ToneLiveDataTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private CUEData data;

    @Before
    public void setUp() throws Exception {
        CueSettings.INSTANCE.setContext(app);
        CueSettings.INSTANCE.setApiKey("tdata");
        data = new CueDataParser(new Analytics(app))
                .parse(new String(Files.readAllBytes(Paths.get("stubs/cue-server/feed.json")), "UTF-8"));
    }

    /** Records "service id:type" (and demo mark) of every tone a LiveData posts. */
    private static class Seen implements Observer<CUETone> {
        final List<String> tones = new ArrayList<>();
        CUETone last;

        Seen(LiveData<CUETone> live) {
            live.observeForever(this);
        }

        @Override
        public void onChanged(CUETone tone) {
            last = tone;
            tones.add(tone.getId() + ":" + tone.getType() + (tone.isDemo() ? " demo" : ""));
        }
    }

    /** A ToneLiveData fed the feed as CUEToneViewModel feeds it, observed. */
    private ToneLiveData tones() {
        ToneLiveData live = new ToneLiveData(app);
        live.addCueDataSource(new MutableLiveData<>(data));
        return live;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The feed's symbols resolve to UPN (1), light show (2), selfie cam (3) and trivia (4). */
    @Test
    public void feedSymbolsResolveToEachServiceType() {
        ToneLiveData live = tones();
        Seen seen = new Seen(live);
        for (String symbol : Arrays.asList("4.4.4", "1.1.1", "2.2.2", "3.3.3", "9.9.9")) {
            live.processTone(symbol);
            idle();
        }
        assertEquals(Arrays.asList("104:1", "101:2", "102:3", "103:4", "0:0"), seen.tones);
    }

    /** A UPN with a cooldown fires once; repeats stay suppressed, also after a restart. */
    @Test
    public void upnCooldownOutlivesRestart() {
        ToneLiveData first = tones();
        Seen seen = new Seen(first);
        first.processTone("4.4.4");
        idle();
        first.processTone("4.4.4");
        idle();
        first.removeObserver(seen);
        ToneLiveData restarted = tones();
        restarted.observeForever(seen);
        restarted.processTone("4.4.4");
        idle();
        assertEquals(Arrays.asList("104:1", "0:0", "0:0"), seen.tones);
    }

    /** An engine trigger is restored with its latency after a restart, then ignored and forgotten past show time. */
    @Test
    public void lastTriggerRestoredAfterRestartUntilItExpires() throws Exception {
        ToneLiveData heard = tones();
        Seen seen = new Seen(heard);
        CUEEngine.getInstance().deliver("{\"mode\":0,\"rawIndices\":\"1.1.2\",\"latency\":1000}");
        idle();
        heard.removeObserver(seen);
        for (int restart = 0; restart < 3; restart++) {
            if (restart == 1) {
                Thread.sleep(1100); // offset 2000 + latency 1000 + elapsed now passes the 4000 ms show
            }
            ToneLiveData restarted = tones();
            restarted.observeForever(seen);
            idle();
            restarted.removeObserver(seen);
            if (restart == 0) {
                assertEquals(1000L, seen.last.getDetectionLatency());
            }
        }
        assertEquals(Arrays.asList("101:2", "101:2", "101:0"), seen.tones);
    }

    /** The engine source posts a mode 2 trigger as live (5) and stops delivering once inactive. */
    @Test
    public void engineSourceDeliversOnlyWhileActive() {
        ToneLiveData live = tones();
        Seen seen = new Seen(live);
        CUEEngine.getInstance().deliver("{\"mode\":2,\"rawIndices\":\"1.1.1\",\"latency\":0}");
        idle();
        live.removeObserver(seen);
        CUEEngine.getInstance().deliver("{\"mode\":0,\"rawIndices\":\"1.1.1\",\"latency\":0}");
        idle();
        assertEquals(Collections.singletonList("0:5"), seen.tones);
    }

    /** A tone broadcast inside the app resolves through the broadcast source. */
    @Test
    public void broadcastToneResolves() {
        Seen seen = new Seen(tones());
        LocalBroadcastManager.getInstance(app)
                .sendBroadcast(new Intent(ToneListener.ACTION_TONE).putExtra(ToneListener.EXTRA_TONE, "2.2.2"));
        idle();
        assertEquals(Collections.singletonList("102:3"), seen.tones);
    }

    /** A CueMqttPayload published at the local broker on live/<api key> arrives as a tone. */
    @Test
    public void mqttPayloadArrivesAsTone() throws Exception {
        Seen seen = new Seen(tones());
        MqttClient publisher = new MqttClient("tcp://localhost:1883", MqttClient.generateClientId(), new MemoryPersistence());
        publisher.connect();
        StandIn.await(() -> {
            // Sent again until the source's subscription is in place.
            String payload = "{\"trigger\":\"3.3.3\",\"timestamp\":" + System.currentTimeMillis() + ",\"delay\":0}";
            try {
                publisher.publish("live/tdata", payload.getBytes(), 1, false);
                Thread.sleep(200);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            idle();
            return !seen.tones.isEmpty();
        });
        // A malformed message is logged, and the next one still arrives.
        publisher.publish("live/tdata", "hello stadium".getBytes(), 1, false);
        publisher.publish("live/tdata", ("{\"trigger\":\"2.2.2\",\"timestamp\":" + System.currentTimeMillis() + ",\"delay\":0}").getBytes(), 1, false);
        StandIn.await(() -> seen.tones.contains("102:3"));
        publisher.disconnect();
        assertEquals("103:4", seen.tones.get(0));
    }

    /** The view model from its factory resolves a service id and a demo tone. */
    @Test
    public void toneViewModelResolvesServiceIdAndDemoTone() {
        CUEToneViewModel viewModel = new ViewModelProvider(new ViewModelStore(),
                new CUEToneViewModelFactory(app, new MutableLiveData<>(data))).get(CUEToneViewModel.class);
        Seen seen = new Seen(viewModel.getTrigger());
        viewModel.processToneFromBralaVel(102);
        idle();
        viewModel.processToneFromBralaVel(999);
        idle();
        viewModel.processTone("2.2.9");
        idle();
        assertEquals(Arrays.asList("102:3", "102:3 demo"), seen.tones);
    }

    /** The selfie cam demo trigger comes back, the feed's own where it names one, and is heard as a demo. */
    @Test
    public void lookupLoadsDemoTrigger() throws Exception {
        AppExecutors.init();
        LookupViewModel viewModel = new LookupViewModel(app);
        List<String> results = StandIn.values(viewModel.getResults());
        viewModel.query(data, 3);
        StandIn.await(() -> results.size() == 1);
        JsonObject feed = StandIn.feed();
        feed.addProperty("demoTriggerSelfieCam", "2.2.2");
        data = new CueDataParser(new Analytics(app)).parse(feed.toString());
        viewModel.query(data, 3);
        StandIn.await(() -> results.size() == 2);
        assertEquals(Arrays.asList("2.2.9", "2.2.2"), results);
        ToneLiveData live = tones();
        Seen seen = new Seen(live);
        live.processTone("2.2.2");
        idle();
        assertEquals(Collections.singletonList("102:3 demo"), seen.tones);
    }
}
