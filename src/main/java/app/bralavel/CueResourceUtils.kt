/*
 * Resolves cue resource references to Android resource ids or drawables and warms caches for
 * remote ones. A reference that starts with the bundle filename string is local and goes through
 * getResourceId; any other is remote. The extension chooses the path: images go through the Fresco
 * pipeline, either prefetched to disk while the caller blocks on a latch or decoded and passed to
 * a callback, and audio is downloaded to a file on a background coroutine.
 */
package app.bralavel

import analytics.Analytics
import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.text.TextUtils
import android.util.Log
import app.util.IoUtils
import com.selrodor.live.R
import com.facebook.common.executors.CallerThreadExecutor
import com.facebook.common.references.CloseableReference
import com.facebook.datasource.DataSource
import com.facebook.datasource.DataSubscriber
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.imagepipeline.common.ResizeOptions
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber
import com.facebook.imagepipeline.image.CloseableImage
import com.facebook.imagepipeline.request.ImageRequestBuilder
import java.io.File
import java.util.Locale
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/*
 * Resolves bundled resources and pre-fetches remote images and audio
 */
object CueResourceUtils {

    /**
     * Gates every log call here and in the nested subscribers, which read it through isDebug.
     */
    private val DEBUG = false;
    @JvmStatic
    fun isDebug() = DEBUG

    private fun isImageUrl(url: String?): Boolean {
        return url != null && hasExtension(url, "gif", "png", "jpg", "jpeg")
    }

    private fun isAudioUrl(url: String?): Boolean {
        return url != null && hasExtension(url, "wav", "mp3")
    }

    /**
     * Blocks the caller until the prefetch ends, since the subscriber counts the latch down on
     * success, failure and cancellation alike. Returns true in every case, even after a failed
     * download or an interrupted wait.
     */
    private fun prefetchImage(url: String): Boolean {
        val imageRequest = ImageRequestBuilder
            .newBuilderWithSource(Uri.parse(url))
            .setResizeOptions(ResizeOptions(1920, 1920))
            .build()
        val latch = CountDownLatch(1)
        val imagePipeline = Fresco.getImagePipeline()

        if (imagePipeline.isInDiskCacheSync(imageRequest)) {
            if(DEBUG) Log.i("CUEResourcesUtils", "Image cache already exists: $url")
        } else {
            val dataSource = imagePipeline.prefetchToDiskCache(imageRequest, null)
            // CallerThreadExecutor runs the callbacks on the pipeline's delivering thread, not on
            // the one blocked in await.
            dataSource.subscribe(LatchDataSubscriber(url, latch), CallerThreadExecutor.getInstance())
            try {
                latch.await()
            } catch (e: InterruptedException) {
                /* Ignore */
            }
        }
        return true
    }

    private fun getBundleFilename(context : Context) : String {
        return context.getString(R.string.cue_bundle_filename)
    }

    /**
     * The callback fires later from BitmapFetchSubscriber, with a copied drawable on success or
     * null on failure.
     */
    private fun fetchDrawable(context: Context, url: String, callback: (Drawable?) -> Unit) {
        val request = ImageRequestBuilder.newBuilderWithSource(Uri.parse(url))
            .setResizeOptions(ResizeOptions(1920, 1920))
            .build()

        val source = Fresco.getImagePipeline().fetchDecodedImage(request, null)
        source.subscribe(
            BitmapFetchSubscriber(source, callback, context),
            CallerThreadExecutor.getInstance()
        )
    }

    @JvmStatic
    fun prefetch(context: Context, url: String): Boolean {
        // Empty and local references return false, as do unknown types after being reported to
        // analytics; audio returns true once the download is scheduled, not when it ends.
        if (url.isEmpty()) return false
        if (isLocal(context, url)) return false

        if (DEBUG) Log.d("CUEResourcesUtils", "Pre-fetch.. $url")
        // Check for type
        var status = false
        if (isAudioUrl(url)) {
            status = downloadRaw(context, url)
        } else if (isImageUrl(url)) {
            status = prefetchImage(url)
        } else {
            val message = "Unknown resource type: $url"
            if (DEBUG) Log.w("CUEResourcesUtils", message)
            Analytics.track(context, message)
        }
        return status
    }

    @JvmStatic
    fun isLocal(context: Context, url : String?) : Boolean {
        return url != null && url.startsWith(getBundleFilename(context))
    }

    /**
     * The names match the defType values that getResourceId passes to getIdentifier; for example
     * "a.mp3" gives "raw".
     */
    @JvmStatic
    fun getResourceType(url : String) : String {
        return if (isImageUrl(url)) "drawable" else if (isAudioUrl(url)) "raw" else "unknown"
    }

    @JvmStatic
    fun loadDrawable(context: Context, url : String, callback: (Drawable?) -> Unit) {
        // Local references call back synchronously on the caller's thread; remote ones call back
        // later, possibly with null.
        if (isLocal(context, url)) {
            callback(context.resources.getDrawable(getResourceId(context, url)))
        } else {
            fetchDrawable(context, url, callback)
        }
    }

    /**
     * Only the last four characters are lowercased and searched, so "photo.JPEG" matches "jpeg"
     * and "x.png" matches through ".png"; no dot is required, and strings of three characters or
     * fewer never match.
     */
    private fun hasExtension(url: String, vararg extensions: String): Boolean {
        // assume extension is last (compare the last four characters)
        if (url.length > 3) {
            val extEnd = url.substring(url.length - 4).toLowerCase(Locale.ROOT)
            for (ext in extensions) {
                if (extEnd.endsWith(ext)) return true
            }
        }
        return false
    }

    @JvmStatic
    fun getResourceId(context: Context, url: String) : Int {
        // Returns 0, the same no-match value getIdentifier uses, for an empty reference, a missing
        // bundle prefix, nothing after the prefix, or an unknown extension.
        if (TextUtils.isEmpty(url)) return 0
        val filename = getBundleFilename(context)
        if (!url.startsWith(filename)) {
            return 0
        }
        val offset = url.lastIndexOf(filename)
        var name = url.substring(offset + filename.length)
        if (name.isEmpty()) return 0

        val defType: String
        if (isImageUrl(url)) {
            defType = "drawable"
        } else if (isAudioUrl(url)) {
            defType = "raw"
        } else {
            Analytics.track(context, "Unknown resource type: $url")
            return 0
        }
        // Android resource names hold no extension or hyphens, so the bundle filename followed by
        // "Intro-Tone.MP3" is looked up as "introtone" of type "raw".
        name = name.substring(0, name.lastIndexOf('.'))
        name = name.toLowerCase(Locale.ROOT).replace("-", "")
        return context.resources.getIdentifier(name,
            defType,
            context.packageName)
    }

    private fun downloadRaw(context: Context, url: String) : Boolean {

        // The coroutine runs detached on the IO dispatcher; the caller gets true before the file
        // exists and hears nothing of a failure.
        CoroutineScope(Dispatchers.IO).launch {
            val file = File (BralaVelUtils.getFilePath(context, url))
            IoUtils.downloadToFile(url, file)
        }

        return true
    }

    /**
     * Each terminal callback counts the latch down, so the await in prefetchImage returns whatever
     * the outcome; progress updates are ignored.
     */
    class LatchDataSubscriber(private val url: String, private val latch: CountDownLatch)
        : DataSubscriber<Void> {
        override fun onFailure(dataSource: DataSource<Void>) {
            if (isDebug()) Log.w("CUEResourcesUtils", "Image cache failed: $url")
            latch.countDown()
        }
        override fun onCancellation(dataSource: DataSource<Void>) {
            if (isDebug()) Log.w("CUEResourcesUtils", "Image cache canceled: $url")
            latch.countDown()
        }
        override fun onNewResult(dataSource: DataSource<Void>) {
            if (isDebug()) Log.i("CUEResourcesUtils", "Image cache success: $url")
            dataSource.close()
            latch.countDown()
        }
        override fun onProgressUpdate(dataSource: DataSource<Void>) {}
    }

    class BitmapFetchSubscriber(private val source: DataSource<CloseableReference<CloseableImage>>,
                                private val callback: (Drawable?) -> Unit,
                                private val context : Context) : BaseBitmapDataSubscriber() {
        /**
         * Intermediate results are ignored. The callback fires only once the source is finished
         * and a bitmap was decoded. The pipeline frees its bitmap after this call, so the callback
         * gets a copy.
         */
        public override fun onNewResultImpl(bitmap: Bitmap?) {
            if (source.isFinished && null != bitmap) {
                callback.invoke(BitmapDrawable(context.resources, bitmap.copy(bitmap.config, false)))
                source.close()
            }
        }

        /**
         * Callers of loadDrawable therefore receive null on a failed fetch; the source is closed
         * after the callback returns.
         */
        override fun onFailureImpl(dataSource: DataSource<CloseableReference<CloseableImage>>) {
            callback.invoke(null)
            dataSource.close()
        }
    }

}
