/*
 * Robolectric tests of playback timing, driven on the main looper. One test joins a show that is
 * already 5 s in; the other sends the flash mapper a repeated commit flash. Time moves only
 * through idleFor, so every posted delay is checked against exact looper time.
 */
package app.solteria;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import com.google.gson.Gson;
import com.selrodor.live.model.bralavel.BralaVel;
import com.selrodor.live.model.bralavel.Flash;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FlashPlaybackTest {
    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Joined late, while a long flash still runs and a later short one is over: both play, in order. */
    @Test
    public void lateStartPlaysTheStillRunningFlash() {
        BralaVel show = new Gson().fromJson("{\"sequence\":[{\"startTime\":0,\"duration\":10000,\"type\":5},"
                + "{\"startTime\":1000,\"duration\":100,\"type\":6}]}", BralaVel.class);
        List<String> flashes = new ArrayList<>();
        // Start times are measured from a start 5000 ms in the past. At that point flash 5 (0 to
        // 10000 ms) is still running and flash 6 (1000 to 1100 ms) is already over.
        new BralaVelPlayer(new BralaVelPlayer.PlayerListener() {
            @Override
            public void onPlayerEvent(BralaVelPlayer.PlayerEvent event) {
                if (event.getType() == BralaVelPlayer.PlayerEvent.FLASH) {
                    flashes.add("play " + event.getFlash().getType());
                }
            }

            @Override
            public void onFlashEvent(BralaVelPlayer.PlayerEvent event) {
                flashes.add("passed " + event.getFlash().getType());
            }
        }).start(show, System.currentTimeMillis() - 5000, null);
        idleFor(500);
        // Neither flash is reported as passed; both play, in sequence order.
        assertEquals(Arrays.asList("play 5", "play 6"), flashes);
    }

    /** A repeated commit flash keeps the light on 3 s longer; then it switches off. */
    @Test
    public void repeatedCommitStillSwitchesOff() {
        List<ActionItem> items = new ArrayList<>();
        FlashEffectMapper mapper = new FlashEffectMapper(items::add);
        Flash commit = new Gson().fromJson("{\"type\":50}", Flash.class);
        mapper.processFlash(commit);
        idleFor(1000);
        // The repeat arrives 1000 ms after the first commit, so its 3 s run until 4000 ms.
        mapper.processFlash(commit);
        idleFor(2500);
        // At 3500 ms the first commit's 3 s are over, yet there is still only one off/on pair,
        // because the repeat has pushed the switch-off back.
        assertEquals(Arrays.asList(PeriodAction.off, ToggleAction.turnOn), items);
        idleFor(1000);
        // At 4500 ms the repeat's time has ended too, so the light switches off.
        assertEquals(Arrays.asList(PeriodAction.off, ToggleAction.turnOn, PeriodAction.off, ToggleAction.turnOff), items);
    }
}
