/*
 * Connects detected cue tones to light-show playback and turns played flashes into ActionItems
 * published through LiveData. triggerTone picks the show or live controller whose trigger matches
 * the tone: a matching show starts the BralaVelPlayer, while a matching live-controller trigger is
 * processed at once. Player callbacks then route back here. Catch-up flashes go to
 * FlashDispatcher.dispatch, which can hold items as pending, and the TIMING event marks playing
 * true and flushes them. Live FLASH events are processed directly, and END marks playing false.
 * Playback stops when the view model is cleared.
 */
package app.solteria;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.selrodor.live.model.CUEData;
import com.selrodor.live.model.CUEServices;
import com.selrodor.live.model.CUETone;
import com.selrodor.live.model.bralavel.Flash;
import com.selrodor.live.model.bralavel.BralaVel;
import com.selrodor.live.model.live.CUELiveTrigger;
import com.selrodor.live.model.live.LiveController;

import app.bralavel.CueToneMatcher;
import app.solteria.BralaVelPlayer.PlayerEvent;
import app.livedata.EmptyLiveData;

import java.util.List;

public class BralaVelViewModel extends AndroidViewModel {
    private final MutableLiveData<Boolean> playing = new EmptyLiveData<>();
    private final MutableLiveData<ActionItem> actions = new EmptyLiveData<>();
    private final BralaVelPlayer player;
    private final FlashDispatcher flashDispatcher;

    public LiveData<Boolean> getPlaying() {
        return playing;
    }

    private final BralaVelPlayer.PlayerListener playerListener =
            new BralaVelPlayer.PlayerListener() {
        @Override
        public void onPlayerEvent(PlayerEvent event) {
            onShowEvent(event);
        }

        @Override
        public void onFlashEvent(PlayerEvent event) {
            BralaVelViewModel.this.onFlashEvent(event);
        }
    };

    public void stop() {
        player.stop();
    }

    public BralaVel getCurrentShow() {
        return player.getCurrent();
    }

    public LiveData<ActionItem> getActions() {
        return actions;
    }

    public BralaVelViewModel(Application applicationContext) {
        super(applicationContext);
        player = new BralaVelPlayer(playerListener);

        // setValue has to run on the main thread; player events arrive on the main looper.
        flashDispatcher = new FlashDispatcher(actions::setValue);
    }

    @Override
    protected void onCleared() {
        super.onCleared();

        // Cancels pending scheduler messages, so no player callback reaches this model after it is
        // cleared.
        stop();
    }

    private void startShow(BralaVel show, long startTime, String section) {
        player.start(show, startTime, section);
    }

    private void onFlashEvent(PlayerEvent event) {
        Flash flash = event.getFlash();
        // Only FLASH events carry a flash; the show's type selects the processor inside
        // FlashDispatcher.
        if (flash != null) {
            int type = event.getShow().getType();
            flashDispatcher.dispatch(type, flash);
        }
    }

    /**
     * Returns true when a show started or a live trigger was processed. Returns false when the
     * tone type is neither 2 nor 5, when the needed list is missing, or when nothing matches. For
     * type 2 the first show with a matching trigger wins.
     */
    public boolean triggerTone(CUEData data, CUETone tone, String section) {
        String trigger = tone.getTrigger();
        CUEServices services = data.getServices();
        switch (tone.getType()) {
            // Light show tone
            case 2: {
                List<BralaVel> lightShows = services.getLightShows();
                if (lightShows == null) return false;

                for (BralaVel show: lightShows) {
                    if (CueToneMatcher.findTrigger(show, trigger) == null) {
                        continue;
                    }

                    // Example: a tone timestamp of 50000 with an offset of 3000 gives startTime
                    // 47000, so the show plays as if it began 3000 ms earlier.
                    long timeOffset = CueToneMatcher
                            .getTimeOffset(show, tone.getTrigger(), tone.getDetectionLatency());
                    long startTime = tone.getTimestamp() - timeOffset;

                    startShow(show, startTime, section);
                    return true;
                }
                break;
            }
            // Live controller tone
            case 5: {
                List<LiveController> controllers = services.getLiveControllers();
                if (controllers == null) {
                    return false;
                }

                for (LiveController controller: controllers) {
                    List<CUELiveTrigger> ltriggers = controller.getTriggers();
                    if (ltriggers == null) {
                        continue;
                    }

                    for (CUELiveTrigger liveTrigger: ltriggers) {
                        // The first controller and trigger whose symbol equals the tone's trigger
                        // win; later matches are ignored.
                        if (liveTrigger.getSymbol().equals(trigger)) {
                            flashDispatcher.process(controller.getType(), liveTrigger.getFlash());
                            return true;
                        }
                    }
                }

                break;
            }
        }

        return false;
    }

    private void onShowEvent(BralaVelPlayer.PlayerEvent event) {
        switch (event.getType()) {
            case PlayerEvent.END:
                // postValue defers the update, unlike the setValue used for actions, so a playing
                // change may land after action items sent in the same pass.
                playing.postValue(false);
                break;
            case PlayerEvent.FLASH:
                Flash flash = event.getFlash();
                if (flash == null) {
                    break;
                }

                int type = event.getShow().getType();
                flashDispatcher.process(type, flash);
                break;
            case PlayerEvent.TIMING:
                playing.postValue(true);
                // Emits what the catch-up loop just left pending, so only the latest item of each
                // held type goes out when playback starts.
                flashDispatcher.flushPending();
                break;
        }
    }
}
