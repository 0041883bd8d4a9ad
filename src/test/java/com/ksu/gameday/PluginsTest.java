/*
 * Calls each Cordova plug-in action through Launcher.exec on a MainActivity run by Robolectric.
 * Each test checks the encoded result queued for the page and then the call's effect: the activity
 * started with its extras, or the state set on an SDK. exec joins the results with newlines, so a
 * call that queues one result compares against one string such as "S01 CueLive.show sOK". started
 * pops the next launch recorded on the activity's shadow and checks its class, so each call to it
 * consumes one launch, in order.
 */
package com.ksu.gameday;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import app.bralavel.scheduling.CueSettings;
import com.cynetor.vnwebsdk.VNWebActivity;
import com.fanmaker.sdk.FanMakerSDK;
import com.fanmaker.sdk.FanMakerSDKWebView;
import com.selrodor.live.CUEActivity;
import com.talrodex.plugins.presence.PresenceSdkHostActivity;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Each plug-in action as the page calls it through MainActivity's PluginManager. */
@RunWith(RobolectricTestRunner.class)
public class PluginsTest {
    /**
     * JUnit creates a new instance for each test method, so every test gets its own activity,
     * which setup() takes through create, start and resume.
     */
    private final MainActivity host = Robolectric.buildActivity(MainActivity.class).setup().get();

    private static String exec(MainActivity host, String service, String action, String args) throws Exception {
        return String.join("\n", Launcher.exec(host, service, action, args));
    }

    private Intent started(Class<?> activity) {
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(activity.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void cueLiveShowsTheLiveScreenForTheKeyAndInitializes() throws Exception {
        assertEquals("S01 CueLive.show sOK", exec(host, "CueLive", "show", "[\"thost-show\"]"));
        assertEquals("thost-show", started(CUEActivity.class).getStringExtra("arg:api_key"));
        assertEquals("S01 CueLive.initialize sOK", exec(host, "CueLive", "initialize", "[\"thost-init\"]"));
        assertEquals("thost-init", CueSettings.INSTANCE.getDefaultApiKey());
    }

    @Test
    public void cynetorOpensEachSectionWithItsTheme() throws Exception {
        String[][] sections = {{"openFood", "fnb"}, {"openMerchandise", "merchandise"},
                {"openExperiences", "experiences"}, {"openOrderHistory", "order-history"}, {"openWallet", "wallet"}};
        for (String[] section : sections) {
            assertEquals("S01 Cynetor." + section[0] + " sOK",
                    exec(host, "Cynetor", section[0], "[\"" + section[1] + "-theme\"]"));
            assertEquals("http://localhost:8089/vn/" + section[1] + "?theme=" + section[1] + "-theme",
                    started(VNWebActivity.class).getStringExtra(VNWebActivity.EXTRA_URL));
        }
    }

    @Test
    public void deeplinksGivesEachLinkOnce() throws Exception {
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("ksugameday://game/7"))).setup();
        assertEquals("S01 Deeplinks.getDeeplink sgame/7", exec(app.get(), "Deeplinks", "getDeeplink", "[]"));
        assertEquals("S01 Deeplinks.getDeeplink s", exec(app.get(), "Deeplinks", "getDeeplink", "[]"));
        app.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("ksugameday://tickets?id=3")));
        assertEquals("S01 Deeplinks.getDeeplink stickets?id=3", exec(app.get(), "Deeplinks", "getDeeplink", "[]"));
        assertEquals("S01 Deeplinks.getDeeplink s", exec(app.get(), "Deeplinks", "getDeeplink", "[]"));
        app.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("ksugameday://web?u=https://www.k-state.edu")));
        assertEquals("S01 Deeplinks.getDeeplink sweb?u=https://www.k-state.edu",
                exec(app.get(), "Deeplinks", "getDeeplink", "[]"));
    }

    @Test
    public void fanMakerInitializesShowsAndGivesTheUserId() throws Exception {
        assertEquals("S01 FanMaker.initialize sOK", exec(host, "FanMaker", "initialize", "[\"fm-key\", \"token-1\"]"));
        assertEquals("fm-key", FanMakerSDK.Companion.getApiKey());
        assertEquals("token-1", FanMakerSDK.Companion.getPushNotificationToken());
        // The second argument is the location tracking flag. The JSON boolean true turns it on
        // here, and the string "false" on the next call turns it off, so the action reads the flag
        // in either form.
        assertEquals("S01 FanMaker.show sOK", exec(host, "FanMaker", "show", "[\"token-2\", true]"));
        started(FanMakerSDKWebView.class);
        assertTrue(FanMakerSDK.Companion.getLocationTrackingEnabled());
        assertEquals("token-2", FanMakerSDK.Companion.getPushNotificationToken());
        exec(host, "FanMaker", "show", "[\"token-2\", \"false\"]");
        assertFalse(FanMakerSDK.Companion.getLocationTrackingEnabled());
        // Set directly on the SDK, the user id is what getUserId returns to the page.
        FanMakerSDK.Companion.setUserID("fan-42");
        assertEquals("S01 FanMaker.getUserId sfan-42", exec(host, "FanMaker", "getUserId", "[]"));
    }

    @Test
    public void presenceLaunchesTheSdkHost() throws Exception {
        // Five strings that the plug-in must pass on unchanged, in order, as the extras arg0 to
        // arg4.
        String[] args = {"tm-key", "Wildcats", "Tickets", "512888", "true"};
        assertEquals("S01 Presence.launchTM sOK",
                exec(host, "Presence", "launchTM", new JSONArray(args).toString()));
        Intent intent = started(PresenceSdkHostActivity.class);
        for (int i = 0; i < args.length; i++) assertEquals(args[i], intent.getStringExtra("arg" + i));
        // Building the host activity from that intent shows how the values are used. The third
        // becomes the title, and "512888", read as hex with opaque alpha added, becomes the text
        // colour 0xFF512888.
        PresenceSdkHostActivity tm = Robolectric.buildActivity(PresenceSdkHostActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Tickets", tm.getTitle());
        TextView sdk = (TextView) ((ViewGroup) tm.findViewById(R.id.presenceSDK)).getChildAt(0);
        assertEquals(0xFF512888, sdk.getCurrentTextColor());
        tm.onPresenceSdkConfigFailed("Invalid consumer key"); // as the SDK reports a failed configuration
        assertEquals("Invalid consumer key", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aMissingArgumentGetsTheJsonError() throws Exception {
        // The action reads five arguments, but only one is given, so Cordova answers with status 8
        // and the message "JSON error". No activity is started.
        assertEquals("F08 Presence.launchTM sJSON error", exec(host, "Presence", "launchTM", "[\"tm-key\"]"));
        assertNull(shadowOf(host).getNextStartedActivity());
    }
}
