/*
 * Sends this device's push token and Android id as a JSON POST to the registration URL held in
 * string resources. register only queues post on the network executor and returns at once. post
 * then blocks on the HTTP call on that executor's thread and logs any failure instead of throwing,
 * so callers never learn the result.
 */
package maps;

import android.content.Context;
import android.util.Log;

import com.google.gson.JsonObject;
import com.selrodor.live.R;

import java.io.IOException;

import app.bralavel.CueToneMatcher;
import app.bralavel.HttpClients;
import app.util.AppExecutors;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Registers this device's push token with the CUE server, on the network executor.
 */
public final class FcmTokenRegistrar {
    private static final String TAG = "FcmTokenRegistrar";
    /**
     * One minute, passed to clientWithTimeout for this call only.
     */
    private static final long TIMEOUT_MS = 60_000L;

    private FcmTokenRegistrar() {}

    public static void register(String token, Context context) {
        // The queued task keeps only the application context, never the context the caller passed
        // in.
        final Context appContext = context.getApplicationContext();
        AppExecutors.getInstance().getNetworkExecutor().execute(() -> post(token, appContext));
    }

    private static void post(String token, Context context) {
        JsonObject body = new JsonObject();
        body.addProperty("token", token);
        body.addProperty("deviceId", CueToneMatcher.getAndroidId(context));
        Request request = new Request.Builder()
            .url(context.getString(R.string.cue_token_registration_url))
            .post(RequestBody.create(body.toString(), HttpClients.jsonMediaType()))
            .build();
        // try-with-resources closes the response on every path; a non-2xx status and an
        // IOException are both only logged, and nothing here retries the registration.
        try (Response response = HttpClients.clientWithTimeout(TIMEOUT_MS).newCall(request).execute()) {
            if (!response.isSuccessful()) {
                Log.w(TAG, "Token registration failed: HTTP " + response.code());
            }
        } catch (IOException e) {
            Log.w(TAG, "Token registration failed", e);
        }
    }
}
