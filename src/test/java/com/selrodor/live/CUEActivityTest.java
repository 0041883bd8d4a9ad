/*
 * Runs CUEActivity under Robolectric and checks how heard tones decide what it shows.
 * StandIn.start opens the activity for an API key, StandIn.tone delivers a tone symbol, and
 * StandIn.screen returns the fragment on screen. Before each test, setUp gives the device an id, a
 * camera and the camera and audio permissions, and pauses the choreographer. Timers therefore fire
 * only as the looper is advanced. The UPN test writes an edited feed to LocalDataSource before
 * starting with the key "fail", so the activity runs on that cached feed.
 */
package com.selrodor.live;

import static com.selrodor.live.viewmodel.StandIn.feed;
import static com.selrodor.live.viewmodel.StandIn.resetViewModelFactory;
import static com.selrodor.live.viewmodel.StandIn.screen;
import static com.selrodor.live.viewmodel.StandIn.start;
import static com.selrodor.live.viewmodel.StandIn.tone;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.selrodor.live.fragments.CUEBralaVelFragment;
import com.selrodor.live.fragments.CUESelfieCamFragment;
import com.selrodor.live.fragments.CUETriviaInstructionsFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;

import app.repository.LocalDataSource;
import app.util.IntentFactory;

/**
 * CUEActivity against the CUE server stand-in (stubs/cue-server/feed.json): tones open their
 * screens. The packages that time tones and shows are instrumented, so their
 * System.currentTimeMillis follows the looper's clock.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"app.", "com.selrodor.live.viewmodel", "com.selrodor.live.fragments"})
public class CUEActivityTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Called before every start, so no test begins with a factory left from an earlier test.
        resetViewModelFactory();
        // Frames wait for the clock instead of moving it, so timers run only as the tests advance.
        ShadowChoreographer.setPaused(true);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "troute-device");
        // One camera at index 0 and the granted permissions let screens that use the camera or
        // microphone open without asking.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
    }

    @Test
    public void screenTonesOpenOneScreenAtATimeOverTheHomeScreen() throws Exception {
        // get() on the returned controller gives the activity, opened on its home screen for the
        // key troute-route.
        CUEActivity activity = start("troute-route").get();

        tone("3.3.3");
        assertTrue(screen(activity) instanceof CUETriviaInstructionsFragment);
        // Another screen's tone waits for the home screen.
        tone("2.2.2");
        assertTrue(screen(activity) instanceof CUETriviaInstructionsFragment);
        // Back from a screen returns home, which takes the next screen's tone again.
        activity.onBackPressed();
        // Runs 100 ms of looper time so the back navigation's fragment change completes before the
        // screen is read.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(screen(activity) instanceof CUEBralaVelFragment);
        tone("2.2.2");
        assertTrue(screen(activity) instanceof CUESelfieCamFragment);
    }

    @Test
    public void upnButtonsDismissAndStartTheirIntents() throws Exception {
        // A UPN with openUrl buttons (a site, a mail) as well, kept in the cache since the download for "fail" fails.
        JsonObject feed = feed();
        JsonObject site = new JsonObject();
        site.addProperty("title", "Tickets");
        site.addProperty("action", "openUrl");
        site.addProperty("url", "http://localhost:8089/tickets");
        // A deep copy of the site button, so the mail button keeps the same title and action and
        // differs only in its url.
        JsonObject mail = site.deepCopy();
        mail.addProperty("url", "mailto:tickets@example.com?subject=Seats");
        // Appends to the first UPN's own buttons. With its two existing buttons this makes four,
        // in the order the clicks below depend on: 0 opens the map, 1 dismisses, 2 is the site and
        // 3 is the mail.
        JsonArray upnButtons = feed.getAsJsonObject("services").getAsJsonArray("upns").get(0).getAsJsonObject()
                .getAsJsonObject("upn").getAsJsonArray("buttons");
        upnButtons.add(site);
        upnButtons.add(mail);
        // And a web UPN without its page on 4.4.5, which does not show.
        JsonObject blank = feed.getAsJsonObject("services").getAsJsonArray("upns").get(0).getAsJsonObject().deepCopy();
        blank.getAsJsonObject("service").addProperty("id", 105);
        blank.getAsJsonObject("service").getAsJsonArray("triggers").get(0).getAsJsonObject().addProperty("symbol", "4.4.5");
        blank.getAsJsonObject("upn").addProperty("type", "Web View");
        feed.getAsJsonObject("services").getAsJsonArray("upns").add(blank);
        // Saving to LocalDataSource before start makes this edited feed the one the activity
        // loads.
        new LocalDataSource(app).saveData(feed.toString());
        CUEActivity activity = start("fail").get();

        tone("4.4.5");
        View overlay = activity.findViewById(R.id.cue_upn_overlay);
        assertEquals(View.GONE, overlay.getVisibility());
        tone("4.4.4");
        ViewGroup buttons = activity.findViewById(R.id.cue_upn_buttons);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.cue_upn_map).getVisibility());
        assertEquals("Fan Zone\nNorth gate", ((TextView) activity.findViewById(R.id.cue_upn_title)).getText().toString());
        // Four buttons: the feed's own two plus the site and mail buttons added above.
        assertEquals(4, buttons.getChildCount());

        buttons.getChildAt(0).performClick();
        // filterEquals compares action, data, type, class and categories but not extras, so the
        // map button's intent need only match a geo intent for these coordinates and labels.
        assertTrue(IntentFactory.createGeoIntent(39.2020, -96.5939, "Fan Zone", "North gate")
                .filterEquals(shadowOf(activity).getNextStartedActivity()));
        buttons.getChildAt(2).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // A web link is opened through a chooser whose EXTRA_INTENT carries the URL as its data.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Uri.parse("http://localhost:8089/tickets"), chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getData());
        buttons.getChildAt(3).performClick();
        // The mailto URI is turned into a mail intent. Its address becomes the EXTRA_EMAIL
        // recipient and its subject query becomes EXTRA_SUBJECT.
        Intent email = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("tickets@example.com", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Seats", email.getStringExtra(Intent.EXTRA_SUBJECT));
        // Button 1 only hides the overlay and starts nothing.
        buttons.getChildAt(1).performClick();
        assertEquals(View.GONE, overlay.getVisibility());
    }
}
