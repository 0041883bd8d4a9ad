/*
 * Preloads four short sounds into one shared static SoundPool and plays or stops them by key. load
 * must run before play or stopAll, which use soundPool directly; later load calls return at once.
 * Keys are the constants 1 to 4 mapped to raw resources, and loadedSoundIds and playingStreamIds
 * keep the pool's sound id and last stream id for each key.
 */
package app.bralavel;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.util.SparseIntArray;

import com.selrodor.live.R;

public class SoundEffects {
    private static final int COUNTDOWN_RULES = 1;
    private static final int COUNTDOWN_QUESTION = 2;
    private static final int SUCCESS = 3;
    private static final int FAILURE = 4;

    private static final int[] soundKeys = { COUNTDOWN_RULES, COUNTDOWN_QUESTION, SUCCESS, FAILURE };
    private static final SparseIntArray soundResIds = new SparseIntArray();

    static {
        soundResIds.put(COUNTDOWN_RULES, R.raw.cue_rules_countdown);
        soundResIds.put(COUNTDOWN_QUESTION, R.raw.cue_question_countdown);
        soundResIds.put(SUCCESS, R.raw.cue_answer_correct);
        soundResIds.put(FAILURE, R.raw.cue_answer_incorrect);
    }

    private static SoundPool soundPool = null;
    private static SparseIntArray loadedSoundIds = new SparseIntArray();
    private static SparseIntArray playingStreamIds = new SparseIntArray();

    public static void load(Context context) {
        if (soundPool != null) {
            return;
        }
        // API 21 and up builds the pool with game sound attributes; older releases use the
        // constructor with one stream on the music channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_GAME)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();
            soundPool = new SoundPool.Builder()
                    .setAudioAttributes(audioAttributes)
                    .build();
        } else {
            soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 1);
        }
        for (int key : soundKeys) {
            int soundResId = soundResIds.get(key);
            // SoundPool loads asynchronously, so a play soon after load may not be heard until
            // loading finishes.
            int soundId = soundPool.load(context, soundResId, 1);
            loadedSoundIds.put(key, soundId);
        }
    }

    public static void play(int key, boolean loop) {
        int soundId = loadedSoundIds.get(key);
        int playingStreamId = playingStreamIds.get(key);
        // Stops this key's previous stream first, so one key never overlaps itself; an unplayed
        // key reads 0 and skips the stop.
        if (playingStreamId > 0) {
            soundPool.stop(playingStreamId);
        }
        // -1 loops until stopped, 0 plays once.
        int loopCount = loop ? -1 : 0;
        // play returns 0 on failure, which is stored and then skipped by later stop checks.
        int streamId = soundPool.play(soundId, 1, 1, 1, loopCount, 1);
        playingStreamIds.put(key, streamId);
    }

    public static void stopAll() {
        // Stream ids stay stored after stopping, and stopping an ended stream again has no effect.
        for (int key : soundKeys) {
            int playingStreamId = playingStreamIds.get(key);
            if (playingStreamId > 0) {
                soundPool.stop(playingStreamId);
            }
        }
    }
}
