/*
 * Checks ScoreViewModel's trivia and light-show submissions against the local scores server and
 * the view model's own handling. Each device is simulated by writing a fresh ANDROID_ID before
 * building a view model, which ties a submission to a device id. The server ranks the submissions
 * for a service. Demo scores get a local answer and never reach the server. A score URL that the
 * server refuses gives a null result.
 */
package com.selrodor.live.viewmodel;

import static com.selrodor.live.viewmodel.StandIn.await;
import static com.selrodor.live.viewmodel.StandIn.received;
import static com.selrodor.live.viewmodel.StandIn.values;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.res.Resources;
import android.provider.Settings;

import app.util.AppExecutors;
import com.google.gson.Gson;
import com.selrodor.live.R;
import com.selrodor.live.model.CUEData;
import com.selrodor.live.model.CUEService;
import com.selrodor.live.repository.ScoreRepository.SubmitResult;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScoreViewModelTest {
    private final Gson gson = new Gson();
    // The stand-in keeps its state between runs, so every run ranks its own services.
    private final int serviceId = (int) (System.currentTimeMillis() / 10 % 1_000_000_000);
    private final CUEService service = service(serviceId);
    /**
     * The rank query delay and retry interval are 50 ms, well inside the 100 ms steps of
     * StandIn.await.
     */
    private final CUEData cueData = gson.fromJson("{\"rankQueryDelayTime\":50,\"rankQueryRetryInterval\":50,"
            + "\"triviaMaxDelayTime\":5000,\"rankerQueryTimeout\":5000}", CUEData.class);
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        AppExecutors.init();
    }

    /**
     * Builds a CUEService with only its id set.
     */
    private CUEService service(int id) {
        return gson.fromJson("{\"id\":" + id + "}", CUEService.class);
    }

    private ScoreViewModel device(String name, Application application) {
        // The id is written to app's content resolver even when application is a wrapper. That
        // still works because the wrapper's base context is app. It must be set before the view
        // model is constructed.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, name + serviceId);
        return new ScoreViewModel(application);
    }

    /**
     * Returns the first posted SubmitResult. A null result can come back, as the refused case
     * shows.
     */
    private SubmitResult trivia(ScoreViewModel vm, boolean demo, int total) throws Exception {
        List<SubmitResult> results = values(vm.getSubmitResults());
        vm.submitTrivia(cueData, service, demo, total, 1);
        await(() -> !results.isEmpty());
        return results.get(0);
    }

    @Test
    public void triviaTotalsAndLightShowsAreRankedByTheServer() throws Exception {
        SubmitResult best = trivia(device("b", app), false, 90);
        SubmitResult lower = trivia(device("a", app), false, 40);
        assertTrue(best.winner);
        // "b" scored 90 first, so "a" with 40 is ranked 2 of the 2 entries for this service.
        assertEquals(2, lower.rank.rank);
        assertEquals(2, lower.rank.of);
        assertFalse(lower.winner);
        // The request body lists serviceId, deviceId and score in that order, with deviceId "a"
        // plus the service id.
        assertTrue(received("scores").contains("\"serviceId\":" + serviceId + ",\"deviceId\":\"a" + serviceId + "\",\"score\":40"));

        ScoreViewModel show = device("c", app);
        List<SubmitResult> results = values(show.getSubmitResults());
        // Using service id + 1 leaves "c" as the only entrant, so it is ranked out of 1 and wins.
        show.submitBralaVel(cueData, service(serviceId + 1), false, 1);
        await(() -> !results.isEmpty());
        assertEquals(1, results.get(0).rank.of);
        assertTrue(results.get(0).winner);
    }

    @Test
    public void demoScoreIsDecidedLocallyAndRefusedScoreAnswersNull() throws Exception {
        SubmitResult demo = trivia(device("d", app), true, 10);
        assertEquals(1, demo.rank.rank);
        assertTrue(demo.winner);
        // The quoted device id "d" plus the service id is absent from everything the server
        // received, so the demo was never sent.
        assertFalse(received("scores").contains("\"d" + serviceId + "\""));

        Resources resources = app.getResources();
        // Only the score URL is changed, to a path the server refuses. Every other string still
        // comes from the real resources.
        Resources refusing = new Resources(resources.getAssets(), resources.getDisplayMetrics(), resources.getConfiguration()) {
            @Override
            public String getString(int id) {
                return id == R.string.cue_score_url ? "http://localhost:8089/fail/scores" : super.getString(id);
            }
        };
        // Attaches app as its base context so the view model works normally. Only getResources is
        // overridden.
        Application refused = new Application() {
            { attachBaseContext(app); }

            @Override
            public Resources getResources() {
                return refusing;
            }
        };
        assertNull(trivia(device("e", refused), false, 10));
    }
}
