/*
 * Checks MediaUploadViewModel's two media paths with Robolectric. A JPEG is saved, then passed
 * back to uploadFile, which crops it, and the results come through the view model's LiveData. A
 * photo file is sent with saveMedia, which queues it with WorkManager, and the test checks what
 * the local server receives. Each test polls with StandIn.await, which moves the main looper's
 * clock forward between checks.
 */
package com.selrodor.live.viewmodel;

import static com.selrodor.live.viewmodel.StandIn.await;
import static com.selrodor.live.viewmodel.StandIn.received;
import static com.selrodor.live.viewmodel.StandIn.start;
import static com.selrodor.live.viewmodel.StandIn.validatedNetwork;
import static com.selrodor.live.viewmodel.StandIn.values;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import androidx.core.util.Pair;
import androidx.work.WorkManager;

import app.bralavel.HttpClients;
import app.bralavel.PhotoUtils;
import app.util.AppExecutors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

import okhttp3.ConnectionPool;

@RunWith(RobolectricTestRunner.class)
public class MediaUploadViewModelTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs before each test, ahead of any view model being built, so the app executors exist when
     * a view model starts background work.
     */
    @Before
    public void setUp() {
        AppExecutors.init();
    }

    /**
     * Compresses a blank ARGB_8888 bitmap at quality 90. The tests only read back the width and
     * height.
     */
    private static byte[] jpeg(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    @Test
    public void takenPhotoIsSavedThenCroppedToFourByFive() throws Exception {
        MediaUploadViewModel vm = new MediaUploadViewModel(app);
        // The observer is registered before the upload so the first posted SavedPhoto is recorded
        // in the list.
        List<PhotoUtils.SavedPhoto> saved = values(vm.getImageResults());
        vm.uploadImage(jpeg(100, 120), 90);
        await(() -> !saved.isEmpty());
        PhotoUtils.SavedPhoto photo = saved.get(0);
        // The saved file keeps the 100 px width, so the 90 degree rotation is stored on SavedPhoto
        // and not applied to the pixels.
        assertEquals(100, BitmapFactory.decodeFile(photo.getUri().getPath()).getWidth());
        assertEquals(90, photo.getRotation());

        List<Pair<String, Uri>> files = values(vm.getFileResults());
        // The tag "save" comes back as the first element of the result pair.
        vm.uploadFile("save", photo.getUri(), null, 0);
        await(() -> !files.isEmpty());
        assertEquals("save", files.get(0).first);
        Bitmap cropped = BitmapFactory.decodeFile(files.get(0).second.getPath());
        assertEquals(100, cropped.getWidth());
        // A 100x120 input gives 100x96: the width is kept and the height becomes 120 × 4/5.
        assertEquals(96, cropped.getHeight());
    }

    @Test
    @Config(instrumentedPackages = "androidx.work") // its clock is then the looper's
    public void photoSentToVideoBoardReachesTheServerThroughWorkManager() throws Exception {
        // The upload needs a network.
        validatedNetwork();
        // The live screen as CueLive opens it: the app starts WorkManager.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "tmedia-device");
        start("tmedia");
        // Taking the time modulo 1,000,000,000 keeps the id below Integer.MAX_VALUE and gives each
        // run its own id.
        int serviceId = (int) (System.currentTimeMillis() % 1_000_000_000);
        File photo = new File(app.getFilesDir(), "board.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(jpeg(40, 50));
        }
        new MediaUploadViewModel(app).saveMedia(serviceId, Uri.fromFile(photo));
        // A query runs after the enqueue on WorkManager's serial executor; then the 30 s delay passes.
        WorkManager.getInstance(app).getWorkInfosForUniqueWork(Uri.fromFile(photo).toString()).get();
        // Robolectric's clock only moves when told to, so 31 s are idled to pass the 30 s delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        // The server's record holds the service id as a JSON string under "service-id".
        await(() -> received("videoboard").contains("\"service-id\":\"" + serviceId + "\""));
        // Its answer read, the upload gives its connection back.
        ConnectionPool pool = HttpClients.clientWithTimeout(0).connectionPool();
        // All pooled connections are idle only once the upload has closed its response.
        await(() -> pool.connectionCount() == pool.idleConnectionCount());
    }
}
