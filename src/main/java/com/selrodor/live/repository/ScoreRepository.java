/*
 * Sends a score or a prize form to the server on the network executor and reports the outcome
 * through a LiveData made for each call. currentSubmit and currentForm remember the latest
 * request, and a background task posts its answer only while its own request is still the latest,
 * so a newer call or a clear silences older ones. For a score, submit posts it, sleeps the
 * configured delay, then polls the rank URL until a rank above 0 arrives, the deadline passes or
 * the request stops being current.
 */
package com.selrodor.live.repository;

import android.app.Application;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import app.bralavel.HttpClients;
import app.util.AppExecutors;
import com.selrodor.live.R;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Sends scores and prize forms to the CUE server and reads back the rank. Each call answers
 * through its own LiveData, posted from the network executor; clearing drops the latest call's
 * answer, in flight or delivered.
 */
public class ScoreRepository {
    private static final String TAG = "ScoreRepository";
    private static final long FORM_TIMEOUT_MS = 1000L * 60L;

    private final Context context;
    private final Gson gson = new Gson();
    /**
     * Volatile because the calling thread writes it while the network thread compares it by
     * reference, both in submitScore's task and in submit's polling loop.
     */
    private volatile SubmitRequest currentSubmit;
    private volatile FormData currentForm;
    /**
     * Points at the LiveData of the latest submitScore call, so clearSubmitResult resets only that
     * one; before any call it holds an instance no caller has received.
     */
    private MutableLiveData<SubmitResult> submitResult = new MutableLiveData<>();
    private MutableLiveData<Boolean> formResult = new MutableLiveData<>();

    public ScoreRepository(Application application) {
        context = application;
    }

    /**
     * Demo triggerables never reach the server: the device plays alone, so it ranks 1 of 1. A
     * failed submit answers null; a rank still unknown at the time limit answers rank -1.
     */
    public LiveData<SubmitResult> submitScore(SubmitRequest request) {
        MutableLiveData<SubmitResult> result = new MutableLiveData<>();
        // Both are set before the task is queued, so the task's reference check already sees this
        // request.
        submitResult = result;
        currentSubmit = request;
        if (request.config.isDemoTriggerable) {
            // setValue runs on the caller's thread and LiveData allows it only on the main thread,
            // as with the clear methods, so these are called from there.
            result.setValue(new SubmitResult(new Rank(1, 1), request.config.numberOfWinners));
            return result;
        }
        AppExecutors.getInstance().getNetworkExecutor().execute(() -> {
            SubmitResult value = submit(request);
            // A request cleared or replaced while in flight drops its value here, even when submit
            // finished normally.
            if (currentSubmit == request) result.postValue(value);
        });
        return result;
    }

    public LiveData<Boolean> submitForm(FormData form) {
        MutableLiveData<Boolean> result = new MutableLiveData<>();
        formResult = result;
        currentForm = form;
        AppExecutors.getInstance().getNetworkExecutor().execute(() -> {
            // Each form builds its own client with a one-minute timeout; the URL comes from the
            // cue_form_url string resource.
            boolean sent = post(HttpClients.clientWithTimeout(FORM_TIMEOUT_MS), context.getString(R.string.cue_form_url), gson.toJson(form));
            if (currentForm == form) result.postValue(sent);
        });
        return result;
    }

    public void clearSubmitResult() {
        currentSubmit = null;
        // Observers of the latest LiveData see null; a task still running for that request then
        // finds currentSubmit changed and posts nothing.
        submitResult.setValue(null);
    }

    public void clearFormResult() {
        currentForm = null;
        formResult.setValue(null);
    }

    /**
     * Posts the score, waits the rank query delay, then asks for the rank every retry interval
     * until the trivia max delay (trivia) or the ranker timeout (light show) has passed since the
     * submit.
     */
    @Nullable
    private SubmitResult submit(SubmitRequest request) {
        SubmitConfig config = request.config;
        // The ranker timeout configures the client here and, for light shows, also sets the
        // polling deadline.
        OkHttpClient client = HttpClients.clientWithTimeout(config.rankerQueryTimeout);
        long limit = "trivia".equals(config.activityType) ? config.triviaMaxDelayTime : config.rankerQueryTimeout;
        // The deadline counts from before the score post: with a limit of 10000, a post taking
        // 2000 and a delay of 3000 leave about 5000 ms of polling.
        long deadline = System.currentTimeMillis() + limit;
        if (!post(client, context.getString(R.string.cue_score_url), gson.toJson(request.data))) {
            return null;
        }
        // The device id is URL-encoded before it is formatted into the rank URL template.
        String rankUrl = context.getString(R.string.cue_rank_url_template, request.data.serviceId, Uri.encode(request.data.deviceId));
        try {
            Thread.sleep(config.rankQueryDelayTime);
            // Ends early when a clear or a newer submit replaces this request, so no further
            // queries are sent for it.
            while (currentSubmit == request) {
                Rank rank = queryRank(client, rankUrl);
                if (rank != null) return new SubmitResult(rank, config.numberOfWinners);
                // Stops when the next try would start after the deadline: 1500 ms left and a 2000
                // ms interval give now+2000 > now+1500, so it breaks instead of sleeping.
                if (System.currentTimeMillis() + config.rankQueryRetryInterval > deadline) break;
                Thread.sleep(config.rankQueryRetryInterval);
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag for the executor thread; the method then falls through
            // to the rank -1 result.
            Thread.currentThread().interrupt();
        }
        // Rank -1 with 0 winners makes isWinner false; it is also returned when the request was
        // cleared mid-poll, but the caller then drops it.
        return new SubmitResult(new Rank(-1, 0), 0);
    }

    /**
     * Null until the server has ranked the score (no answer, or a rank below 1).
     */
    @Nullable
    private Rank queryRank(OkHttpClient client, String url) {
        try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
            if (!response.isSuccessful() || response.body() == null) return null;
            Rank rank = gson.fromJson(response.body().string(), Rank.class);
            // A rank of 0 or below counts as not yet ranked, so the loop keeps polling.
            return rank != null && rank.rank > 0 ? rank : null;
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "Rank query failed: " + e.getMessage());
            return null;
        }
    }

    private boolean post(OkHttpClient client, String url, String json) {
        Request request = new Request.Builder()
                .post(RequestBody.create(json, HttpClients.jsonMediaType()))
                .url(url)
                .build();
        try (Response response = client.newCall(request).execute()) {
            // Any 2xx status counts as sent; the response body is never read, and
            // try-with-resources closes the response.
            return response.isSuccessful();
        } catch (IOException e) {
            Log.w(TAG, "Post to " + url + " failed: " + e.getMessage());
            return false;
        }
    }

    public static class SubmitRequest {
        final SubmitConfig config;
        final ScoreData data;

        public SubmitRequest(SubmitConfig config, ScoreData data) {
            this.config = config;
            this.data = data;
        }
    }

    /**
     * Ranks 1 to numberOfWinners win. Times are in milliseconds.
     */
    public static class SubmitConfig {
        final boolean isDemoTriggerable;
        final String activityType;
        final int numberOfWinners;
        final long rankQueryDelayTime;
        final long rankQueryRetryInterval;
        final long triviaMaxDelayTime;
        final long rankerQueryTimeout;

        public SubmitConfig(boolean isDemoTriggerable, String activityType, int numberOfWinners, long rankQueryDelayTime,
                            long rankQueryRetryInterval, long triviaMaxDelayTime, long rankerQueryTimeout) {
            this.isDemoTriggerable = isDemoTriggerable;
            this.activityType = activityType;
            this.numberOfWinners = numberOfWinners;
            this.rankQueryDelayTime = rankQueryDelayTime;
            this.rankQueryRetryInterval = rankQueryRetryInterval;
            this.triviaMaxDelayTime = triviaMaxDelayTime;
            this.rankerQueryTimeout = rankerQueryTimeout;
        }
    }

    /**
     * The posted score: a trivia total, or a light show's random session number.
     */
    public static class ScoreData {
        @SerializedName("serviceId")
        final int serviceId;
        @SerializedName("deviceId")
        final String deviceId;
        @SerializedName("score")
        final int score;
        @SerializedName("modifiedDate")
        final String modifiedDate;

        public ScoreData(int serviceId, String deviceId, int score, String modifiedDate) {
            this.serviceId = serviceId;
            this.deviceId = deviceId;
            this.score = score;
            this.modifiedDate = modifiedDate;
        }
    }

    public static class FormData {
        @SerializedName("fullName")
        final String fullName;
        @SerializedName("email")
        final String email;
        @SerializedName("phone")
        final String phone;
        @SerializedName("deviceId")
        final String deviceId;
        @SerializedName("serviceId")
        final int serviceId;

        public FormData(String fullName, String email, String phone, String deviceId, int serviceId) {
            this.fullName = fullName;
            this.email = email;
            this.phone = phone;
            this.deviceId = deviceId;
            this.serviceId = serviceId;
        }
    }

    public static class SubmitResult {
        public final boolean winner;
        public final Rank rank;

        SubmitResult(Rank rank, int winners) {
            this.rank = rank;
            // With 3 winners, ranks 1 to 3 win while rank 4 and the timeout's -1 do not; the demo
            // Rank(1,1) wins only when numberOfWinners is at least 1.
            this.winner = rank.rank >= 1 && rank.rank <= winners;
        }

        public boolean isWinner() {
            return winner;
        }
    }

    public static class Rank {
        @SerializedName("rank")
        public int rank;
        /**
         * Read from the JSON key "of"; set to 1 for demo results and to 0 on the timeout result.
         */
        @SerializedName("of")
        public int of;

        /**
         * Gson builds ranks through this; a missing "rank" key leaves 0, which queryRank treats as
         * unranked.
         */
        public Rank() {}

        Rank(int rank, int of) {
            this.rank = rank;
            this.of = of;
        }
    }
}
