/*
 * Runs three request-to-result pipelines over one MediaLoader: encoded image bytes to a saved
 * photo, a media URI with filter URL and rotation to a string and URI pair, and a URL to a delayed
 * string. Each upload or query method sets a MutableLiveData, and a switchMap calls the matching
 * loader method, so each getter follows only the result of the most recent request of its kind.
 * saveMedia skips these pipelines and hands the URI to VideoBoardUploadScheduler.enqueue with the
 * application context.
 */
package com.selrodor.live.viewmodel;

import android.app.Application;
import android.net.Uri;

import androidx.arch.core.util.Function;
import androidx.core.util.Pair;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;

import app.bralavel.PhotoUtils;
import app.bralavel.VideoBoardUploadScheduler;
import app.bralavel.scheduling.MediaLoader;

public class MediaUploadViewModel extends AndroidViewModel {
    private MediaLoader repository;

    private final MutableLiveData<MediaLoader.EncodedImage> imageRequests = new MutableLiveData<>();
    /**
     * As in the other two pipelines, the function reads repository only when a request arrives,
     * which is after the constructor has assigned it.
     */
    private final LiveData<PhotoUtils.SavedPhoto> imageResults = Transformations.switchMap(imageRequests, new Function<MediaLoader.EncodedImage, LiveData<PhotoUtils.SavedPhoto>>() {
        @Override
        public LiveData<PhotoUtils.SavedPhoto> apply(MediaLoader.EncodedImage input) {
            return repository.loadEncodedImage(input);
        }
    });

    private final MutableLiveData<MediaLoader.MediaUriRequest> fileRequests = new MutableLiveData<>();
    private final LiveData<Pair<String, Uri>> fileResults = Transformations.switchMap(fileRequests, new Function<MediaLoader.MediaUriRequest, LiveData<Pair<String, Uri>>>() {
        @Override
        public LiveData<Pair<String, Uri>> apply(MediaLoader.MediaUriRequest input) {
            return repository.loadMediaUri(input);
        }
    });

    private final MutableLiveData<String> textRequests = new MutableLiveData<>();
    private final LiveData<String> textResults = Transformations.switchMap(textRequests, new Function<String, LiveData<String>>() {
        @Override
        public LiveData<String> apply(String input) {
            return repository.loadStringDelayed(input);
        }
    });

    public MediaUploadViewModel(Application application) {
        super(application);

        repository = new MediaLoader(application);
    }

    public LiveData<Pair<String, Uri>> getFileResults() {
        return fileResults;
    }

    public LiveData<String> getTextResults() {
        return textResults;
    }

    public LiveData<PhotoUtils.SavedPhoto> getImageResults() {
        return imageResults;
    }

    /**
     * A new request replaces the previous one, and switchMap stops listening to the older load, so
     * only the latest image's SavedPhoto reaches observers.
     */
    public void uploadImage(byte[] imageData, int rotation) {
        imageRequests.setValue(new MediaLoader.EncodedImage(imageData, rotation));
    }

    public void uploadFile(String type, Uri uri, String filterUrl, int rotation) {
        fileRequests.setValue(new MediaLoader.MediaUriRequest(type, uri, filterUrl, rotation));
    }

    public void queryText(String url) {
        textRequests.setValue(url);
    }

    public void saveMedia(int serviceId, Uri uri) {
        // getApplication supplies the application context, which outlives this ViewModel.
        VideoBoardUploadScheduler.enqueue(getApplication(), serviceId, uri);
    }


}
