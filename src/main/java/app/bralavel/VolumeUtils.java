package app.bralavel;

import android.content.Context;
import android.media.AudioManager;

/**
 * Volumes here are stream index steps from AudioManager, not fractions.
 */
public class VolumeUtils {
    /**
     * Updates media volume if current volume is out of comfortable range.
     *
     * @param  context application context
     * @return previous volume level if it was changed, -1 otherwise
     */
    public static int ensureComfortableVolume(Context context) {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // The step index as a share of the stream's maximum, e.g. step 7 of 15 is 0.47.
        float volumeLevel = am == null ? -1
            : (float) getVolume(context, AudioManager.STREAM_MUSIC) / am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        if (volumeLevel < 0.3F || volumeLevel > 0.6F) {
            return setVolumeFraction(context, AudioManager.STREAM_MUSIC, 0.6F);
        }
        return -1;
    }

    /**
     * Volume restore utility method. Skips -1.
     *
     * @param context
     * @param volume previously saved music stream volume, or -1
     */
    public static int restoreVolume(Context context, int volume) {
        if (volume != -1) {
            setVolume(context, AudioManager.STREAM_MUSIC, volume);
        }
        return -1;
    }

    /**
     * @param context         application context
     * @param streamType stream type according to {@link AudioManager}
     * @return volume level in int, or -1 when audio service is not available
     */
    public static int getVolume(Context context, int streamType) {
        // Check if the audio service is available
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (am == null) {
            return -1;
        }

        return am.getStreamVolume(streamType);
    }

    /**
     * Updates volume value to the specified fraction.
     *
     * @param context
     * @param streamType stream type according to {@link AudioManager}
     * @param volumeLevel
     * @return previous volume level if on success applied, -1 otherwise
     */
    public static int setVolumeFraction(Context context, int streamType, float volumeLevel) {
        // Get the audio service, if it's unavailable -- return early
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (am == null) {
            // -1 also means "nothing changed", so callers skip restoring.
            return -1;
        }

        // Get the max volume of the specified streamType, and calculate the value
        // represented by the volumeLevel fraction.
        int maxVolume = am.getStreamMaxVolume(streamType);
        // Truncates toward zero: a max of 15 at 0.8 gives 12, and at 0.5 gives 7.
        int targetVolume = (int) (maxVolume * volumeLevel);

        return setVolume(context, streamType, targetVolume);
    }

    /**
     * Set volume level for the specified stream type
     *
     * @param context
     * @param streamType stream type according to {@link AudioManager}
     * @param volumeLevel
     * @return previous volume level if on success applied, -1 otherwise
     */
    public static int setVolume(Context context, int streamType, int volumeLevel) {
        // Get the audio service, if it's unavailable -- return early
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (am == null) {
            return -1;
        }

        // Read before setting, so the caller can restore it later.
        int previousVolume = am.getStreamVolume(streamType);
        // Flags 0: no volume UI and no feedback sound.
        am.setStreamVolume(streamType, volumeLevel, 0);
        return previousVolume;
    }
}
