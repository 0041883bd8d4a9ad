/*
 * Plays a show's timed flash sequence against a wall-clock start time and reports progress to a
 * PlayerListener. start cancels any running scheduler and creates a FlashScheduler on the main
 * looper, which first handles a timing message. That message reports, through onFlashEvent, each
 * leading matching flash that has already ended, then chains one delayed message per flash from
 * that point on. Each flash message reports its flash through onPlayerEvent and queues the next
 * index, and running past the end of the list posts END. Flashes tagged with sections play only
 * when the player was started with one of those sections.
 */
package app.solteria;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.selrodor.live.model.bralavel.Flash;
import com.selrodor.live.model.bralavel.BralaVel;

import java.util.List;
import java.util.Set;

class BralaVelPlayer {
    /**
     * Event passed to the listener; type is TIMING, FLASH or END, and flash is set only for FLASH
     * events.
     */
    public static class PlayerEvent {
        public static final int TIMING = 0;
        public static final int FLASH = 1;
        public static final int END = 2;

        private final Flash flash;
        private final BralaVel show;
        private final int type;

        public Flash getFlash() {
            return flash;
        }

        BralaVel getShow() {
            return show;
        }

        public int getType() {
            return type;
        }

        private PlayerEvent(BralaVel show, int type, Flash flash) {
            this.show = show;
            this.type = type;
            this.flash = flash;
        }
    }

    /**
     * Handler bound to one show, start time and section; a new instance is made for each start, so
     * cancelling it drops every message of that run.
     */
    private static class FlashScheduler extends Handler {
        private static final int MSG_TIMING = 1;
        private static final int MSG_FLASH = 3;
        private static final int MSG_END = 4;

        private final PlayerListener listener;
        private final BralaVel show;
        /**
         * Wall-clock millis that flash start times are offset from; a flash at 1500 with startTime
         * 10000 is due at 11500.
         */
        private final long startTime;
        private final String section;

        FlashScheduler(BralaVel show, long startTime, String section, Looper looper,
                       PlayerListener listener) {
            super(looper);
            this.show = show;
            this.startTime = startTime;
            this.section = section;
            this.listener = listener;
        }

        /**
         * A flash with an empty section set plays everywhere; a flash that has sections plays only
         * if this player's section is non-null and is one of them.
         */
        private boolean matchesSection(Flash flash) {
            Set<String> sections = flash.getSections();

            if (!sections.isEmpty() && section == null) {
                return false;
            }

            return sections.isEmpty() || sections.contains(section);
        }

        void cancel() {
            removeCallbacksAndMessages(null);
        }

        /**
         * Start showing messages from the beginning.
         */
        public void begin() {
            sendEmptyMessage(MSG_TIMING);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Find out what to show
                case MSG_TIMING: {
                    // Find all the events we've passed since the beginning.
                    List<Flash> sequence = show.getSequence();

                    // index ends one past the last matching flash that has already finished before
                    // the first one still running. Scheduling resumes there, so later flashes play
                    // after the running one, finished or not.
                    int index = 0;
                    // Example with startTime 10000 and now 12000: matching flashes ending at 10500
                    // and 11800 are reported and index becomes 2; a flash ending at 13000 stops
                    // the loop, so it is scheduled with a negative delay and fires at once.
                    for (int ii = 0; ii < sequence.size(); ii++) {
                        Flash flash = sequence.get(ii);
                        if (!matchesSection(flash)) {
                            continue;
                        }

                        long end = startTime + flash.getStartTime() + flash.getDuration();
                        if (now() > end) {
                            listener.onFlashEvent(new PlayerEvent(show, PlayerEvent.FLASH, flash));
                            index = ii + 1;
                        } else {
                            break;
                        }
                    }
                    scheduleFrom(index);

                    // Sent after the catch-up loop, so the view model can flush what that loop
                    // left pending.
                    listener.onPlayerEvent(new PlayerEvent(show, PlayerEvent.TIMING, null));
                    break;
                }
                case MSG_END: {
                    listener.onPlayerEvent(new PlayerEvent(show, PlayerEvent.END, null));
                    break;
                }
                // Keep displaying
                case MSG_FLASH: {
                    // arg1 carries the sequence index, so the chain continues from the next
                    // position.
                    int index = msg.arg1;
                    Flash flash = (Flash) msg.obj;
                    // scheduleFrom queues each flash regardless of section, so non-matching ones
                    // are dropped here and the chain moves on.
                    if (!matchesSection(flash)) {
                        scheduleFrom(index + 1);
                        return;
                    }

                    listener.onPlayerEvent(new PlayerEvent(show, PlayerEvent.FLASH, flash));
                    scheduleFrom(index + 1);
                    break;
                }
            }
        }

        /**
         * Schedule events starting at specific location
         * @param index index of first event to schedule
         */
        private void scheduleFrom(int index) {
            List<Flash> sequence = show.getSequence();
            if (index >= sequence.size()) {
                // END follows 200 ms after the last flash message is handled, or after the
                // catch-up if every flash has already run.
                sendEmptyMessageDelayed(MSG_END, 200);
                return;
            }

            Flash flash = sequence.get(index);

            long startTime = FlashScheduler.this.startTime + flash.getStartTime();
            // Negative when the flash is already due; the Handler then delivers it at once, so
            // late flashes run back to back.
            long messageDelay = startTime - now();

            Message message = obtainMessage();
            message.what = MSG_FLASH;
            message.arg1 = index;
            message.obj = flash;

            sendMessageDelayed(message, messageDelay);
        }

        private long now() {
            // Wall clock, not uptime, so startTime has to be taken on the same clock.
            return System.currentTimeMillis();
        }
    }

    public interface PlayerListener {
        void onPlayerEvent(PlayerEvent event);
        void onFlashEvent(PlayerEvent event);
    }

    private final PlayerListener listener;
    private FlashScheduler scheduler;
    private BralaVel current;

    BralaVelPlayer(PlayerListener listener) {
        this.listener = listener;
    }

    BralaVel getCurrent() {
        return this.current;
    }

    /**
     * Clears current first; after stop, getCurrent returns null and no further scheduled events
     * reach the listener.
     */
    void stop() {
        current = null;
        if (this.scheduler != null) {
            this.scheduler.cancel();
            this.scheduler = null;
        }
    }

    /**
     * Any running show is stopped before the new one starts, so a player has only one live
     * scheduler.
     */
    void start(BralaVel show, long startTime, String section) {
        stop();
        current = show;
        scheduler = new FlashScheduler(show, startTime, section,
                Looper.getMainLooper(), listener);
        scheduler.begin();
    }
}
