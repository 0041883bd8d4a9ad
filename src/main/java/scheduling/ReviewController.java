package scheduling;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.annotation.Nullable;

import com.selrodor.live.model.CUEData;

import analytics.Analytics;

/**
 * Decides when to ask for a store review after a light show, and opens the app's store page.
 * The page is opened once at most, after a few shows that played.
 */
public class ReviewController {
    private static final String PREFS_NAME = "cue_review";
    private static final String PREF_SHOWS = "pref:review_shows";
    private static final String PREF_REVIEWED = "pref:reviewed";

    /**
     * The store page opens after this many shows.
     */
    private static final int SHOWS_BEFORE_REVIEW = 3;

    private final SharedPreferences mPrefs;

    public ReviewController(Context context) {
        mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Counts a finished show that played at least one action (lastActionType is not 0) while data
     * was loaded. True once enough of them have played and the store page was never opened.
     */
    public boolean shouldReview(int lastActionType, @Nullable CUEData data) {
        if (data == null || lastActionType == 0 || mPrefs.getBoolean(PREF_REVIEWED, false)) {
            return false;
        }
        int shows = mPrefs.getInt(PREF_SHOWS, 0) + 1;
        mPrefs.edit().putInt(PREF_SHOWS, shows).apply();
        return shows >= SHOWS_BEFORE_REVIEW;
    }

    /**
     * Opens the app's page in the store app. It is marked as done even when no store app can open
     * it, so it is not tried after every show.
     */
    public void showReview(Activity activity, int toneId) {
        mPrefs.edit().putBoolean(PREF_REVIEWED, true).apply();
        Analytics.track(activity, "Review: store page after tone " + toneId);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName()));
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Analytics.reportError(activity, "Review: no store app", e);
        }
    }
}
