/*
 * Robolectric tests of the show utilities, run against emulated framework parts: media player
 * shadows for tracks, the audio manager for volume, a paused choreographer for colour animations,
 * and a Fresco pipeline for remote images. Native graphics mode provides real bitmaps, so the JPEG
 * compression and bitmap recycling checks test something real. The media URLs must be served by a
 * local server while these tests run.
 */
package app.bralavel;

import static com.selrodor.live.viewmodel.StandIn.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.facebook.common.memory.MemoryTrimType;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.cache.MemoryCache;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.MemoryChunkType;
import com.selrodor.live.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import app.bralavel.ColorAnimations.ColorConfig;
import kotlin.Unit;

/**
 * The light show's effects: tracks, volume, colors and remote images.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BralaVelUtilsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void aBundledTrackPlays() {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/"
                + R.raw.cue_rules_countdown), new ShadowMediaPlayer.MediaInfo(3000, 0));
        MediaPlayer track = BralaVelUtils.playMp3(app, "bundle://cue_rules_countdown.wav", 0.5f, System.currentTimeMillis());
        assertTrue(track != null && track.isPlaying());
    }

    @Test
    public void downloadedTracksThatDifferByANumberKeepTheirOwnFiles() {
        // The two URLs differ in one digit only, so getFilePath must give each its own local path.
        assertNotEquals(BralaVelUtils.getFilePath(app, "http://localhost:8089/media/track1.mp3"),
                BralaVelUtils.getFilePath(app, "http://localhost:8089/media/track2.mp3"));
    }

    @Test
    public void volumeInTheComfortableRangeStays() {
        AudioManager audio = app.getSystemService(AudioManager.class);
        // With a maximum of 15, volume 7 counts as comfortable: the call returns -1 and leaves the
        // stream volume as it was.
        shadowOf(audio).setStreamMaxVolume(15);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        assertEquals(-1, VolumeUtils.ensureComfortableVolume(app));
        assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void onlyTheThirdValuesChanceSetPicksIt() {
        // Weights 0, 0, 1 give only the third value a chance, so the pick is deterministic.
        assertEquals(3, BralaVelUtils.pickWeighted(new int[] {1, 2, 3}, new float[] {0, 0, 1}));
    }

    @Test
    public void aStrobeThatTakesOverAFlashStopsAtTheReset() {
        // While the choreographer is paused, animation frames advance only as idle moves the main
        // looper clock.
        ShadowChoreographer.setPaused(true);
        View view = new View(app);
        view.setBackgroundColor(Color.BLACK);
        BralaVelUtils.animateColor(view, new ColorConfig(Color.RED, Color.RED, 1000), Color.BLACK, false);
        idle(200);
        BralaVelUtils.animateColor(view, new ColorConfig(Color.BLACK, Color.RED, 300, 1000, true), Color.BLACK, true);
        idle(2000);
        // The show's reset, as clearEffects makes it: black stays.
        BralaVelUtils.animateColor(view, new ColorConfig(null, Color.BLACK, 0), Color.BLACK, true);
        // Forty 100 ms steps cover 4 s, longer than both earlier animations, so any animator left
        // running would repaint the view red.
        for (int i = 0; i < 40; i++) {
            idle(100);
            assertEquals(Color.BLACK, ((ColorDrawable) view.getBackground()).getColor());
        }
    }

    @Test
    public void aShownRemoteImageStaysAndACropLetsGoOfItsFilter() throws Exception {
        // Fresco without its native code, which Robolectric does not load.
        Fresco.initialize(app, ImagePipelineConfig.newBuilder(app).setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
                .experiment().setNativeCodeDisabled(true).build());
        MemoryCache<?, ?> cache = Fresco.getImagePipeline().getBitmapMemoryCache();
        Drawable[] image = new Drawable[1];
        // loadDrawable reports back asynchronously, so the one-element array carries the result
        // out of the callback for the await below.
        CueResourceUtils.loadDrawable(app, "http://localhost:8089/media/filter_purple.png", drawable -> {
            image[0] = drawable;
            return Unit.INSTANCE;
        });
        await(() -> image[0] != null);
        // A trim while the drawable is still in use must not recycle its bitmap.
        cache.trim(MemoryTrimType.OnAppBackgrounded);
        assertFalse(((BitmapDrawable) image[0]).getBitmap().isRecycled());

        File photo = new File(app.getFilesDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        assertNotNull(PhotoUtils.cropAndFilterPhoto(app, Uri.fromFile(photo), "http://localhost:8089/media/filter_purple.png", 0, 4, 5));
        // The crop loaded the same filter image. After it returns, a trim must empty the cache,
        // which shows the crop kept no reference to the filter.
        cache.trim(MemoryTrimType.OnAppBackgrounded);
        assertEquals(0, cache.getCount());
    }

    /**
     * Runs the tasks and animation frames that fall due within this much main-looper time.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
