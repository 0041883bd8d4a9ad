/*
 * Runs photo work on the network executor and hands each result back through a fresh EmptyLiveData
 * that is returned at once and receives one posted value. The three jobs are saving encoded selfie
 * bytes through PhotoUtils, cropping and filtering a photo uri, and delivering a string after a
 * delay on the main thread. AppExecutors.init must run before either photo load.
 */
package app.bralavel.scheduling;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Nullable;
import androidx.core.util.Pair;
import androidx.lifecycle.LiveData;

import app.bralavel.PhotoUtils;
import app.livedata.EmptyLiveData;
import app.util.AppExecutors;

public class MediaLoader {
    private final Context appContext;

    /**
     * Raw image bytes and a rotation, passed unchanged to PhotoUtils.saveSelfiePhoto.
     */
    public static class EncodedImage {
        final byte[] bytes;
        final int rotation;

        public EncodedImage(byte[] bytes, int rotation) {
            this.bytes = bytes;
            this.rotation = rotation;
        }
    }

    /**
     * The type string is not read here. It is echoed back alongside the resulting uri so an
     * observer can match a result to its request.
     */
    public static class MediaUriRequest {
        final String type;
        final Uri uri;
        final String filterUrl;
        final int rotation;

        public MediaUriRequest(String type, Uri uri, String filterUrl, int rotation) {
            this.type = type;
            this.uri = uri;
            this.filterUrl = filterUrl;
            this.rotation = rotation;
        }
    }

    public MediaLoader(Context context) {
        appContext = context;
    }

    public LiveData<PhotoUtils.SavedPhoto> loadEncodedImage(EncodedImage encodedImage) {
        EmptyLiveData<PhotoUtils.SavedPhoto> liveData = new EmptyLiveData<>();
        AppExecutors.getInstance().getNetworkExecutor().execute(() -> fetchEncodedImage(encodedImage, liveData));
        return liveData;
    }

    private void fetchEncodedImage(EncodedImage encodedImage, EmptyLiveData<PhotoUtils.SavedPhoto> imageLiveData) {
        // Whatever saveSelfiePhoto returns is posted unchanged.
        imageLiveData.postValue(PhotoUtils.saveSelfiePhoto(appContext, encodedImage.bytes, encodedImage.rotation, true));
    }

    public LiveData<Pair<String, Uri>> loadMediaUri(MediaUriRequest request) {
        EmptyLiveData<Pair<String, Uri>> liveData = new EmptyLiveData<>();
        AppExecutors.getInstance().getNetworkExecutor().execute(() -> fetchMediaUri(request, liveData));
        return liveData;
    }

    private void fetchMediaUri(MediaUriRequest request, EmptyLiveData<Pair<String, Uri>> liveData) {
        Uri uri = PhotoUtils.cropAndFilterPhoto(appContext, request.uri, request.filterUrl, request.rotation, 4, 5);

        // When cropping yields no uri, the type is posted with a null uri, so observers hear of
        // the failure.
        if (uri == null) {
            liveData.postValue(new Pair<>(request.type, null));
            return;
        }

        liveData.postValue(new Pair<>(request.type, uri));
    }

    /**
     * A null message posts null right away; otherwise the message is posted 5000 ms later.
     */
    public LiveData<String> loadStringDelayed(@Nullable String message) {
        EmptyLiveData<String> liveData = new EmptyLiveData<>();

        if (message == null) {
            liveData.postValue(null);
            return liveData;
        }

        // A Handler on the main looper runs the delayed post on the main thread, with no worker
        // thread occupied during the wait.
        Handler handler = new Handler(Looper.getMainLooper());
        int delay = 5000; // 5 seconds
        handler.postDelayed(() -> postStringValue(liveData, message), delay);
        return liveData;
    }

    private static void postStringValue(EmptyLiveData<String> liveData, String message) {
        liveData.postValue(message);
    }
}
