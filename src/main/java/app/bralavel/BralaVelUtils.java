/*
 * Shows images, alert dialogs, background-color animations, vibration and MP3 tracks for the views
 * and context passed in. Image and track names are first looked up with CueResourceUtils: a
 * nonzero id is used directly, and zero falls back to a URL loaded by Glide or to a file in the
 * app's files directory found through getFilePath. Playing a track raises the music-stream volume
 * through a VolumeRestorer, and the player's completion or error listener puts the saved volume
 * back. Color animation keeps its running AnimationHandle in the view's tag, so a second call on
 * the same view asks the running one to stop on a color, and its listener then starts the next
 * run. pickWeighted is a standalone random picker.
 */
package app.bralavel;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.selrodor.live.model.bralavel.BralaVel;

import app.bralavel.ColorAnimations.AnimationHandle;
import app.bralavel.ColorAnimations.ColorConfig;
import app.util.IoUtils;

import java.io.File;
import java.io.FileInputStream;
import java.util.Random;

public class BralaVelUtils {

    /**
     * Returns an absolute path under the app's private files directory; createFileMediaPlayer uses
     * it to find a track file by its name.
     */
    public static String getFilePath(Context context, String name) {
        // Keeps only ASCII letters and digits, lowercased. For example "Intro Song-2.mp3" becomes
        // "introsong2mp3". Names differing only in other characters map to the same file.
        String filename = name.replaceAll("[^a-zA-Z0-9]", "").toLowerCase();
        return context.getFilesDir() + "/" + filename;
    }

    /**
     * Loads a URL into the view with Glide and runs startAnimation only once the drawable is
     * ready, so the view animates with its new content. Returning false from both callbacks leaves
     * Glide to set the resource or error drawable on the view itself.
     */
    private static void loadImage(
        final ImageView imageView,
        final String url,
        final Animation anim,
        final boolean visibility
    ) {
        Glide
            .with(imageView)
            .load(url)
            .listener(
                new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(
                        GlideException e,
                        Object model,
                        Target<Drawable> target,
                        boolean isFirstResource
                    ) {
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(
                        Drawable resource,
                        Object model,
                        Target<Drawable> target,
                        DataSource dataSource,
                        boolean isFirstResource
                    ) {
                        startAnimation(imageView, anim, visibility);
                        return false;
                    }
                }
            )
            .into(imageView);
    }

    /**
     * Picks the loader by a plain substring test, so a URL with ".gif" anywhere, query included,
     * takes the GIF path. Exceptions thrown while building the request, such as from a null url,
     * are logged here; failures during the load itself reach the Glide listeners instead.
     */
    private static void animateImage(
        ImageView imageView,
        String url,
        Animation anim,
        boolean visibility
    ) {
        try {
            if (url.contains(".gif")) {
                loadGif(imageView, url, anim, visibility);
            } else {
                loadImage(imageView, url, anim, visibility);
            }
        } catch (Exception e) {
            Log.e("BralaVelUtils", "Fail to animate image: " + url, e);
        }
    }

    public static void showImage(
        ImageView imageView,
        String url,
        Animation anim,
        boolean visibility
    ) {
        Context context = imageView.getContext();
        // A nonzero id is set directly, so that branch shows the image at once and never runs anim
        // or changes visibility.
        int resourceId = CueResourceUtils.getResourceId(context, url);

        if (resourceId != 0) {
            //Load resource
            imageView.setImageResource(resourceId);
        } else {
            animateImage(imageView, url, anim, visibility);
        }
    }

    /**
     * Vibrates once for 500 ms at default strength, and does nothing when there is no vibrator
     * service or hardware. API 26 and up takes the VibrationEffect form; older releases use the
     * millisecond overload.
     */
    public static void vibrate(Context context) {
        Vibrator vibrator = (Vibrator) context.getSystemService(
            Context.VIBRATOR_SERVICE
        );
        if (vibrator == null) {
            return;
        }
        if (vibrator.hasVibrator()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(
                    VibrationEffect.createOneShot(
                        500,
                        VibrationEffect.DEFAULT_AMPLITUDE
                    )
                );
            } else {
                vibrator.vibrate(500);
            }
        }
    }

    /**
     * Starts the animation on the view and sets the view's visibility when it ends.
     */
    public static void startAnimation(
        final View view,
        Animation anim,
        final boolean visibility
    ) {
        // A null animation leaves visibility untouched, since the listener that sets it is never
        // attached.
        if (anim == null) {
            return;
        }

        // This replaces any earlier listener on the same Animation object, so sharing one
        // Animation between views leaves only the last view's visibility set at the end.
        anim.setAnimationListener(
            new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {}

                @Override
                public void onAnimationEnd(Animation animation) {
                    // INVISIBLE rather than GONE keeps the view's layout space.
                    view.setVisibility(visibility ? View.VISIBLE : View.INVISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {}
            }
        );

        view.startAnimation(anim);
    }

    /**
     * Same flow as loadImage, but asGif makes Glide decode an animated GifDrawable for the view.
     */
    private static void loadGif(
        final ImageView imageView,
        final String url,
        final Animation anim,
        final boolean visibility
    ) {
        Glide
            .with(imageView)
            .asGif()
            .listener(
                new RequestListener<GifDrawable>() {
                    @Override
                    public boolean onLoadFailed(
                        GlideException e,
                        Object model,
                        Target<GifDrawable> target,
                        boolean isFirstResource
                    ) {
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(
                        GifDrawable resource,
                        Object model,
                        Target<GifDrawable> target,
                        DataSource dataSource,
                        boolean isFirstResource
                    ) {
                        startAnimation(imageView, anim, visibility);
                        return false;
                    }
                }
            )
            .load(url)
            .into(imageView);
    }

    /**
     * Builds and shows a dialog only when title, body and button title are all non-null; otherwise
     * nothing is shown and null is returned, so callers must check the result. The positive button
     * opens action through openUri.
     */
    public static AlertDialog showBralaVelAlert(
        Context context,
        final Uri action,
        BralaVel bralaVel
    ) {
        String title = bralaVel.getAlertTitle();
        String message = bralaVel.getAlertBody();
        String buttonTitle = bralaVel.getAlertButtonTitle();

        AlertDialog alertDialog = null;

        if (title != null && message != null && buttonTitle != null) {
            alertDialog =
                new AlertDialog.Builder(context)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(
                        buttonTitle,
                        (dialog, which) -> openUri(action, context, dialog, which)
                    )
                    .show();
        }
        return alertDialog;
    }

    private static void openUri(
        Uri action,
        Context context,
        DialogInterface dialogInterface,
        int which
    ) {
        // If no app can handle the Uri, the button does nothing.
        try {
            // ACTION_VIEW lets the system choose the app for the Uri, for example a browser for an
            // https link.
            context.startActivity(new Intent(Intent.ACTION_VIEW, action));
        } catch (ActivityNotFoundException e) {
            Log.w("BralaVelUtils", "No app opens: " + action, e);
        }
    }

    /**
     * If the background is a plain ColorDrawable, its current color overrides the surfaceColor
     * argument, so the animation starts from what is on screen. The view's tag must be null or an
     * AnimationHandle, because it is cast without a check.
     */
    private static void applyColorAnimation(
        final View view,
        int surfaceColor,
        final ColorConfig config,
        final boolean isInfinite
    ) {
        Drawable bg = view.getBackground();
        if (bg instanceof ColorDrawable) {
            surfaceColor = ((ColorDrawable) bg).getColor();
        }

        final ColorAnimations.AnimationHandle tag = (ColorAnimations.AnimationHandle) view.getTag();
        boolean isRunning = tag != null && tag.isRunning();

        // While one animation runs no second one is started here: a listener and stop values are
        // handed to the running one so it halts on a color, and startColorAnimation then launches
        // the next run.
        if (isRunning) {
            // Extract or set predefined color
            final int colorValue = config.color != null
                ? config.color
                : surfaceColor;

            tag.setListener(
                new ColorAnimations.AnimationHandle.ColorListener() {

                    @Override
                    public void onColorChanged(int stopAt) {
                        startColorAnimation(colorValue, view, config, stopAt);
                    }
                }
            );
            Log.d("BralaVelUtils", "stopAt: " + formatColor(colorValue));

            // handleStop compares these with the animator's current value at once and before each
            // delayed restart. With isInfinite true either end color matches, so a repeating run
            // stops at its next pause; otherwise only the start color does.
            int[] values = isInfinite
                ? new int[] { colorValue, config.targetColor }
                : new int[] { colorValue };
            tag.setStopValues(values);
        } else {
            // Start Toggling
            ColorAnimations
                .createColorAnimation(view, config, surfaceColor)
                .start(view);
        }
    }

    /**
     * stopAt is the color the previous run halted on. If it equals the start color the new run
     * goes start to target, otherwise target back to start; for example start red, target blue,
     * stopped on blue gives a blue-to-red run.
     */
    private static void startColorAnimation(
        int color,
        View view,
        ColorConfig config,
        int stopAt
    ) {
        AnimationHandle anim = stopAt == color
            ? ColorAnimations.createColorAnimation(view, config, color)
            : ColorAnimations.createReverseColorAnimation(view, config, color);

        anim.start(view);
    }

    private static String formatColor(int stopAt) {
        // Drops the alpha byte and prints the RGB part as six hex digits, e.g. 0xFF336699 gives
        // "#336699".
        return String.format("#%06X", (0xFFFFFF & stopAt));
    }

    /**
     * Starts playing an MP3 track by name, from {@code raw} resources or from the files directory.
     *
     * @param mp3Name MP3 track name
     */
    public static MediaPlayer playMp3(
        final Context context,
        final String mp3Name,
        float preferredVolume,
        final long startTime
    ) {
        // A nonzero resource id wins over a file of the same name; only when it is zero is an
        // empty name rejected with null. startTime is a wall-clock millisecond time, and playback
        // begins that far into the track.
        int resId = CueResourceUtils.getResourceId(context, mp3Name);
        float volume = clampVolume(preferredVolume);
        final MediaPlayer mediaPlayer;
        if (resId != 0) {
            // Loaded track from resources
            mediaPlayer = createResourceMediaPlayer(context, resId, startTime);
        } else {
            if (TextUtils.isEmpty(mp3Name)) {
                Log.w("BralaVelUtils", "Play MP3 skipped: " + mp3Name);
                return null;
            }

            mediaPlayer = createFileMediaPlayer(context, mp3Name, startTime);
        }
        if (mediaPlayer != null) {
            // Each call gets its own restorer holding the music-stream volume from before this
            // track, so two overlapping tracks each restore the value they saw.
            final VolumeRestorer restorer = new VolumeRestorer(context);
            restorer.applyVolume(volume);
            // On a normal end the volume is restored and the player released; the returned
            // reference must not be used after that.
            mediaPlayer.setOnCompletionListener(
                mp -> releaseTrack(restorer, mediaPlayer, mp)
            );
            // On error only the volume is restored here; returning false makes MediaPlayer also
            // call the completion listener, which then releases the player.
            mediaPlayer.setOnErrorListener(
                (mp, what, extra) ->
                    onPlaybackError(mp3Name, restorer, mp, what, extra)
            );
        }
        return mediaPlayer;
    }

    /**
     * Restores volume and releases the media player
     */
    private static void releaseTrack(
        VolumeRestorer restorer,
        final MediaPlayer mediaPlayer,
        MediaPlayer mp
    ) {
        restorer.restoreVolume();
        mediaPlayer.release();
    }

    /**
     * Logs media player error and restores volume
     */
    private static boolean onPlaybackError(
        String mp3Name,
        VolumeRestorer restorer,
        MediaPlayer mediaPlayer,
        int what,
        int extra
    ) {
        Log.w(
            "BralaVelUtils",
            "Fail to play track: " +
            mp3Name +
            " Error code=" +
            what +
            " Extra=" +
            extra
        );
        restorer.restoreVolume();
        return false;
    }

    /**
     * Returns null when the file is missing, before any player is made. Otherwise returns a player
     * that is still preparing; playback starts later in seekOnPrepared.
     */
    private static MediaPlayer createFileMediaPlayer(
        Context context,
        String mp3Name,
        long startTime
    ) {
        FileInputStream inputStream = null;
        MediaPlayer result = null;
        try {
            File file = new File(getFilePath(context, mp3Name));
            if (!file.exists()) {
                Log.w(
                    "BralaVelUtils",
                    "Fail to play track: " + mp3Name + " File is not ready"
                );
                return null;
            }
            result = new MediaPlayer();
            // The stream is closed in finally right after setDataSource, which MediaPlayer allows
            // once that call returns.
            inputStream = new FileInputStream(file.getPath());

            result.setDataSource(inputStream.getFD());
            // Player gain stays full; loudness comes from the system music volume set by
            // VolumeRestorer.
            result.setVolume(1, 1);
            result.setOnPreparedListener(
                mediaPlayer -> seekOnPrepared(mediaPlayer, startTime, mediaPlayer)
            );
            // prepareAsync returns at once, so a later preparation error goes to the error
            // listener from playMp3 rather than to this catch.
            result.prepareAsync();
            return result;
        } catch (Exception e) {
            Log.w("BralaVelUtils", "Fail to load media player: " + mp3Name, e);
            // A player made before the failure is released so it does not keep its native
            // resources.
            if (result != null) result.release();
        } finally {
            IoUtils.closeQuietly(inputStream);
        }
        return null;
    }

    /**
     * Starts media player at the position elapsed since the given start time.
     */
    private static void seekOnPrepared(
        MediaPlayer mediaPlayer,
        long startTime,
        MediaPlayer mp
    ) {
        seekAndStart(mediaPlayer, startTime);
    }

    private static void seekAndStart(MediaPlayer mediaPlayer, long startTime) {
        // Elapsed time since startTime becomes the seek position in ms; a track started 2500 ms
        // ago seeks to 2500 and joins in progress.
        int startedAgo = (int) (System.currentTimeMillis() - startTime);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // SEEK_CLOSEST_SYNC jumps to the nearest sync frame, so the real position may differ a
            // little from startedAgo.
            mediaPlayer.seekTo(startedAgo, MediaPlayer.SEEK_CLOSEST_SYNC);
        } else {
            mediaPlayer.seekTo(startedAgo);
        }
        mediaPlayer.start();
    }

    /**
     * Unlike the file path, playback here starts before playMp3 sets the volume and listeners.
     * MediaPlayer.create returns null when the resource cannot be opened; setVolume on it then
     * throws and the catch returns null.
     */
    private static MediaPlayer createResourceMediaPlayer(
        Context context,
        int resId,
        final long startTime
    ) {
        try {
            final MediaPlayer mediaPlayer = MediaPlayer.create(context, resId);
            mediaPlayer.setVolume(1, 1);
            // MediaPlayer.create returns a prepared player, which starts at once.
            seekAndStart(mediaPlayer, startTime);
            return mediaPlayer;
        } catch (Exception e) {
            Log.w("BralaVelUtils", "Fail to load media player: " + resId, e);
            return null;
        }
    }

    /**
     * Picks one of 3 values at random, weighted by coefficients[1] and
     * coefficients[2]. The first value is the default.
     *
     * @param values list of 3 values
     * @param coefficients chances in [0.0, 1.0]; indexes 1 and 2 are used
     * @return picked value
     */
    public static int pickWeighted(
        final int[] values,
        float[] coefficients
    ) {
        // coefficients[0] is never read, and both arrays need at least three entries or indexing
        // throws.
        final Random random = new Random(System.currentTimeMillis());
        float next = random.nextFloat();
        float firstChance = coefficients[1];
        float secondChance = coefficients[2];
        int defaultValue = values[0];
        int pickedValue = defaultValue;

        // With both chances zero, values[0] is returned without looking at next.
        if (firstChance == 0 && secondChance == 0) {
            // Do nothing
        } else {
            // [0, c1) -> values[1], [c1, c1 + c2) -> values[2], otherwise values[0]
            int firstValue = values[1];
            int secondValue = values[2];
            if (secondChance != 0) {
                // Chance to receive second or third value
                if (next < (firstChance + secondChance)) {
                    // Example: c1 0.2, c2 0.3, next 0.35 is below 0.5 but not below 0.2, so
                    // values[2] is picked.
                    pickedValue = next < firstChance ? firstValue : secondValue;
                }
            } else {
                if (firstChance != 0 && next < firstChance) {
                    // Unlikely, but possible event for the first value
                    pickedValue = firstValue;
                }
            }
        }
        return pickedValue;
    }

    /**
     * Start background color animation for the provided view
     */
    public static void animateColor(
        View view,
        ColorConfig config,
        int color,
        boolean toggle
    ) {
        // toggle is passed as isInfinite, deciding whether a running animation may stop on either
        // end color or only on its start color.
        applyColorAnimation(view, color, config, toggle);
    }

    /**
     * Checks volume range and adjust it to target level.
     */
    private static float clampVolume(float preferredVolume) {
        // Zero, negative, above 1 and NaN all fail this test and become 0.8.
        return preferredVolume > 0 && preferredVolume <= 1
            ? preferredVolume
            : 0.8F;
    }

    /**
     * Remembers the music-stream volume from before one track changed it. savedVolume stays -1
     * until applyVolume runs, or when the audio service was missing, and restoreVolume then does
     * nothing.
     */
    private static class VolumeRestorer {
        /**
         * Application context used for restoring volume.
         */
        private final Context context;

        private int savedVolume = -1;

        VolumeRestorer(Context context) {
            // Holding the application context keeps the player listeners that capture this
            // restorer from holding on to an activity.
            this.context = context.getApplicationContext();
        }

        /**
         * Saves current volume and applies provided one
         *
         */
        void applyVolume(float preferredVolume) {
            // Returns the step index before the change; fraction 0.8 of a maximum of 15 sets step
            // 12 and keeps the old step.
            savedVolume =
                VolumeUtils.setVolumeFraction(
                    context,
                    AudioManager.STREAM_MUSIC,
                    preferredVolume
                );
        }

        /**
         * Restores volume when it was changed
         *
         */
        void restoreVolume() {
            // This may run twice per track, from the error and then the completion listener;
            // setting the same saved step again has no further effect.
            if (savedVolume != -1) {
                VolumeUtils.setVolume(
                    context,
                    AudioManager.STREAM_MUSIC,
                    savedVolume
                );
            }
        }
    }
}
