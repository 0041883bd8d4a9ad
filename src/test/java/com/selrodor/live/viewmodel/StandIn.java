package com.selrodor.live.viewmodel;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.selrodor.live.CUEActivity;
import com.selrodor.live.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import broadcast.ToneListener;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Reads what the CUE server stand-in received, starts CUEActivity and hands it tones, and waits for
 * timers and background work.
 */
public final class StandIn {
    public static String received(String kind) throws Exception {
        Request request = new Request.Builder().url("http://localhost:8089/received?kind=" + kind).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            return response.body().string();
        }
    }

    /** Every value the LiveData delivers, in order. */
    public static <T> List<T> values(LiveData<T> data) {
        List<T> values = new ArrayList<>();
        data.observeForever(values::add);
        return values;
    }

    /** The CUE server stand-in's feed, to change before it goes into the cache. */
    public static JsonObject feed() throws Exception {
        return JsonParser.parseString(new String(Files.readAllBytes(Paths.get("stubs/cue-server/feed.json")), UTF_8))
                .getAsJsonObject();
    }

    /** The static factory would give view models the first test's application (and files). */
    public static void resetViewModelFactory() {
        ReflectionHelpers.setStaticField(ViewModelProvider.AndroidViewModelFactory.class, "sInstance", null);
    }

    /** The device on a validated network, which WorkManager's network constraint asks for. */
    public static void validatedNetwork() {
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
    }

    /** CUEActivity started with the API key, once its feed is loaded and a first frame laid it out. */
    public static ActivityController<CUEActivity> start(String apiKey) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<CUEActivity> controller = Robolectric.buildActivity(CUEActivity.class,
                new Intent(app, CUEActivity.class).putExtra("arg:api_key", apiKey)).setup();
        CUEDataViewModel data = new ViewModelProvider(controller.get()).get(CUEDataViewModel.class);
        await(() -> data.getCueData().getValue() != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return controller;
    }

    /** The screen in front. */
    public static Fragment screen(CUEActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.cue_activity_container);
    }

    /** A heard tone, through a few frames: the layouts that animated views ask for hold it back. */
    public static void tone(String symbol) {
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication())
                .sendBroadcast(new Intent(ToneListener.ACTION_TONE).putExtra(ToneListener.EXTRA_TONE, symbol));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** For timers: moves the looper's clock on until done holds, up to 300 s. */
    public static void advanceUntil(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 3000 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue(done.call());
    }

    /** For work on other threads: waits until done holds, up to 20 s, the looper's clock along. */
    public static void await(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 200 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        assertTrue(done.call());
    }
}
