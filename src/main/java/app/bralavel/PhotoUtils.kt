/*
 * Moves captured media out of the app: it copies recorded videos into the shared Movies
 * collection, inserts pictures into the image store, opens viewer and share intents, and turns
 * camera output into JPEG files. The JPEG paths (saveSelfiePhoto and cropAndFilterPhoto) get their
 * file from createOutputFile under the app-private CUELive folder and write it through
 * BitmapUtils.saveBitmap. cropAndFilterPhoto reads a previously saved file, rotates, mirrors and
 * crops it to a requested aspect ratio, and can overlay a filter image before saving a new file.
 * Nothing is held between calls except the shared date formatter.
 */
package app.bralavel

import analytics.Analytics
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import androidx.core.app.ShareCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import app.util.BitmapUtils
import com.selrodor.live.R
import com.facebook.common.references.CloseableReference
import com.facebook.datasource.DataSources
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.imagepipeline.common.ResizeOptions
import com.facebook.imagepipeline.image.CloseableBitmap
import com.facebook.imagepipeline.image.CloseableImage
import com.facebook.imagepipeline.request.ImageRequestBuilder
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date

object PhotoUtils {
    private const val TAG = "SelfieCamUtils"

    /**
     * Names resolve to the millisecond, so two files created within the same second get their own.
     */
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SSS")

    /**
     * Width and height are those of the bitmap actually written, while rotation is the value
     * passed to saveSelfiePhoto, kept even when no rotation was applied.
     */
    data class SavedPhoto(val uri: Uri, val width: Int, val height: Int, val rotation: Int) {
        // Labels the output "Image" rather than the class name.
        override fun toString(): String =
            "Image(uri=$uri, width=$width, height=$height, rotation=$rotation)"
    }

    @JvmStatic
    fun saveVideoToGallery(context: Context, filePath: String?, fileName: String) {
        // Without a source path there is nothing to copy, so no gallery entry is created.
        if (filePath == null) {
            return
        }

        // On Android Q and later the entry is placed under Movies/<app name>/ and kept pending;
        // older versions get only a name and MIME type and use the default location.
        val values = ContentValues().apply {
            @Suppress("DEPRECATION")
            val storagePath = Environment.DIRECTORY_MOVIES
            put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
            put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                put(MediaStore.MediaColumns.RELATIVE_PATH, "${storagePath}/${context.getString(R.string.app_name)}/")
                // Hide the entry until the copy is complete
                put(MediaStore.MediaColumns.IS_PENDING, 1)
            }
        }

        // Q and later insert into the primary external volume explicitly; earlier versions use the
        // legacy external video collection.
        val uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val videoUri = MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
            context.contentResolver.insert(videoUri, values)
        } else {
            context.contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values)
        }

        // A null uri means the insert failed, and the method then ends without copying or
        // reporting anything.
        if (uri != null) {
            // The entry is opened for writing, and the source file is streamed into it in 8 KB
            // chunks; if no descriptor is returned, the copy is skipped.
            context.contentResolver.openFileDescriptor(uri, "w")?.use { descriptor ->
                FileOutputStream(descriptor.fileDescriptor).use { outputStream ->
                    val file = java.io.File(filePath)
                    FileInputStream(file).use { inputStream ->
                        val buffer = ByteArray(8192)
                        var bytesRead = 0
                        // read returns -1 at end of stream; bytesRead holds the byte count of the
                        // current chunk.
                        while (inputStream.read(buffer).also {
                                bytesRead = it
                            } > 0) {
                            outputStream.write(
                                buffer, 0, bytesRead
                            )
                        }
                    }
                }
            }
            // The values are cleared so that the update changes only IS_PENDING, which makes the
            // finished video visible to other apps.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.clear()
                values.put(MediaStore.MediaColumns.IS_PENDING, 0)
                context.contentResolver.update(uri, values, null, null)
            }
        }
    }

    /**
     * Hands the URL to whatever app handles ACTION_VIEW for it.
     */
    fun openUrl(context: Context, url: String) {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    @JvmStatic
    fun savePictureToGallery(
        context: Context, picture: Uri, title: String?, text: String?
    ): Uri? {
        // A null title falls back to "CUELive".
        @Suppress("NAME_SHADOWING") val title = title ?: "CUELive"
        try {
            // insertImage reads the file at picture.path, so picture must be a file URI; it
            // returns the new entry's content URL as a string, or null when the insert fails.
            val url = MediaStore.Images.Media.insertImage(
                context.contentResolver, picture.path, title, text
            )
            if (url == null) {
                Analytics.reportError(context, "Fail to save picture: " + picture)
                return null
            }
            return Uri.parse(url)
        } catch (e: FileNotFoundException) {
            Log.e(TAG, "Can't save picture: " + picture, e)
            return null
        }
    }

    /**
     * The NEW_TASK flag allows starting from a non-activity context, and the read grant lets the
     * viewer open the content URI.
     */
    fun showPicture(context: Context, picture: Uri) {
        Log.d(TAG, "Media URI: $picture")

        val intent = Intent(Intent.ACTION_VIEW)
        intent.setDataAndType(picture, "image/jpg")
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        context.startActivity(intent)
    }

    fun sharePicture(
        fragment: Fragment, picture: Uri, title: String?, text: String?, requestCode: Int
    ): Uri? {
        val context = fragment.requireContext()
        // The percent-encoded path is used directly as a file system path.
        val picturePath = picture.encodedPath
        if (picturePath == null) {
            Analytics.reportError(context, "Invalid saved picture path: $picture")
            return null
        }
        val file = File(picturePath)
        var shareUri: Uri? = null
        try {
            // FileProvider throws IllegalArgumentException when the file lies outside the paths
            // configured for this authority; the error is reported and the code below falls back
            // to a file URI.
            shareUri = FileProvider.getUriForFile(context, context.packageName + ".cue.provider", file)
        } catch (e: IllegalArgumentException) {
            Analytics.reportError(fragment.requireContext(), "Fail to generate file path from a provider: $picture", e)
        }

        // Fall back to a plain file URI when the provider can't serve the file
        if (shareUri == null) {
            shareUri = Uri.fromFile(file)
        }

        Log.d(TAG, "Picture public URI: $shareUri")

        // setFlags replaces all flags on the chooser intent with the read grant, so the receiving
        // app can read a provider URI.
        val intent = ShareCompat.IntentBuilder.from(fragment.requireActivity()).setType("image/jpg").setSubject(title)
            .setText(text).setStream(shareUri).setChooserTitle(R.string.selfie_cam_share_action_title)
            .createChooserIntent().setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // The chooser result returns to this fragment under requestCode, and the URI that was
        // shared is returned to the caller.
        fragment.startActivityForResult(intent, requestCode)

        return shareUri
    }

    @JvmStatic
    fun saveSelfiePhoto(
        context: Context, photo: ByteArray, rotation: Int, isSelfie: Boolean
    ): SavedPhoto? {
        // The output file is reserved before decoding, so a missing output folder ends the call
        // before any bitmap work.
        val outputFile = createOutputFile(context, ".jpg")
        if (outputFile == null) {
            return null
        }
        // Only non-selfie photos are rotated back by the sensor rotation; selfie bytes are decoded
        // unchanged.
        val rotatedBitmap: Bitmap? = if (!isSelfie) {
            val source = BitmapFactory.decodeByteArray(photo, 0, photo.size)
            BitmapUtils.rotateAndFlip(source, -rotation.toFloat())
        } else {
            BitmapFactory.decodeByteArray(photo, 0, photo.size)
        }
        if (rotatedBitmap == null) {
            Analytics.reportError(context, "Fail to decode image")
            return null
        }
        Log.i(TAG, "Save photo: " + rotatedBitmap.width + "x" + rotatedBitmap.height)
        // A failed save returns null instead of a SavedPhoto.
        val uri = BitmapUtils.saveBitmap(rotatedBitmap, outputFile) ?: return null
        return SavedPhoto(uri, rotatedBitmap.width, rotatedBitmap.height, rotation)
    }

    @JvmStatic
    fun cropAndFilterPhoto(
        context: Context, photo: Uri, filterUrl: String?, rotation: Int, width: Int, height: Int
    ): Uri? {
        // Decodes the previously saved file at full size, using default options.
        val bitmap = BitmapFactory.decodeFile(photo.path, BitmapFactory.Options())
        val initialWidth = bitmap.width
        val initialHeight = bitmap.height

        // Dimensions are swapped only when the rotation is a quarter turn and the stored image is
        // still landscape; a 1920x1080 file at rotation 90 gives a 1080x1920 upright target.
        val portrait = ((rotation == 90 || rotation == 270) && (initialWidth > initialHeight))

        val destWidth = if (portrait) initialHeight else initialWidth
        val destHeight = if (portrait) initialWidth else initialHeight

        Log.d(TAG, "Initial photo size: ${initialWidth}x$initialHeight rotation=$rotation")

        val cropWidth = destWidth
        // The crop keeps the full width and sets the height to width:height of the caller's size,
        // using integer division first: destHeight 1920 with height 16 and width 9 gives 1920 / 16
        // * 9 = 1080.
        val cropHeight = destHeight / height * width

        // Offsets centre the crop; in that example offsetWidth is 0 and offsetHeight is (1920 -
        // 1080) / 2 = 420.
        val offsetWidth = (destWidth - cropWidth) / 2
        val offsetHeight = (destHeight - cropHeight) / 2

        Log.d(TAG, "Source size: ${initialWidth}x$initialHeight rotation=$rotation")
        Log.d(TAG, "Rotated size: ${destWidth}x$destHeight")
        Log.d(TAG, "Output size: ${cropWidth}x$cropHeight")
        Log.d(TAG, "Offset: ${offsetWidth}x$offsetHeight")

        // Rotate back to upright and mirror horizontally
        val matrix = Matrix()
        // The rotation is applied before the horizontal flip, and both apply to the cropped region
        // when the bitmap is created, with filtering enabled.
        matrix.postRotate(-rotation.toFloat())
        matrix.postScale(-1f, 1f)

        // In portrait mode the crop rectangle is given in the stored, unrotated orientation, so x
        // and y offsets and width and height are swapped; in the example the region is x 420, y 0,
        // 1080 by 1080.
        val resultBitmap: Bitmap = if (portrait) {
            Bitmap.createBitmap(
                bitmap,
                offsetHeight,
                offsetWidth,
                cropHeight,
                cropWidth,
                matrix,
                true
            )
        } else {
            Bitmap.createBitmap(
                bitmap,
                offsetWidth,
                offsetHeight,
                cropWidth,
                cropHeight,
                matrix,
                true
            )
        }
        // The source pixels are released; only resultBitmap is used from here on.
        bitmap.recycle()

        // Without a filter, the transformed photo is saved as it is.
        if (filterUrl == null) {
            val outputFile = createOutputFile(context, ".jpg")
            if (outputFile == null) {
                return null
            }

            return BitmapUtils.saveBitmap(resultBitmap, outputFile)
        }

        // The filter is painted straight onto resultBitmap, so the saved file contains photo and
        // overlay together.
        val canvas = Canvas(resultBitmap)

        // The filter is either a bundled resource or a remote image loaded through Fresco, whose
        // reference is closed once the filter is drawn.
        var filterReference: CloseableReference<CloseableImage>? = null
        // A positive id means filterUrl names a bundled drawable; anything else is treated as a
        // URI for the Fresco pipeline.
        val resId = CueResourceUtils.getResourceId(context, filterUrl)
        val drawable: Drawable = if (resId > 0) {
            context.resources.getDrawable(resId)
        } else {
            // The remote filter is decoded at the crop size, so it matches the area it is
            // stretched over.
            val request =
                ImageRequestBuilder.newBuilderWithSource(Uri.parse(filterUrl)).setResizeOptions(
                    ResizeOptions(
                        cropWidth, cropHeight
                    )
                ).build()
            val imagePipeline = Fresco.getImagePipeline()
            val source = imagePipeline.fetchDecodedImage(request, null)
            try {
                // waitForFinalResult blocks the calling thread until the pipeline delivers a
                // result or fails.
                val reference: CloseableReference<CloseableImage>? = DataSources.waitForFinalResult(source)
                filterReference = reference
                if (reference == null) {
                    Log.w(TAG, "Fail to read filter")
                    return null
                } else {
                    val result = reference.get()
                    if (result !is CloseableBitmap) {
                        Log.w(TAG, "Fail to read bitmap")
                        reference.close()
                        return null
                    } else {
                        BitmapDrawable(context.resources, result.underlyingBitmap)
                    }
                }
            } catch (throwable: Throwable) {
                Analytics.reportError(context, "Fail to read datasource: " + filterUrl, throwable)
                throwable.printStackTrace()
                return null
            } finally {
                // The data source is closed on every path, while the image reference obtained from
                // it stays open until it is closed separately.
                source.close()
            }
        }
        // The filter is stretched over the whole cropped area regardless of its own aspect ratio.
        drawable.setBounds(0, 0, cropWidth, cropHeight)

        drawable.draw(canvas)
        // The reference is released only after drawing, because the BitmapDrawable wraps the
        // pipeline's bitmap; for resource filters it is null and closing it has no effect.
        CloseableReference.closeSafely(filterReference)

        val outputFile = createOutputFile(context, ".jpg")
        if (outputFile == null) {
            return null
        }

        return BitmapUtils.saveBitmap(resultBitmap, outputFile)
    }

    @JvmStatic
    fun createOutputFile(context: Context, extension: String): File? {
        // Output goes to the app-private files directory; the existence check stops mkdirs from
        // being treated as a failure when the folder is already there.
        val outputFolder = File(context.filesDir, "CUELive")
        if (!outputFolder.exists() && !outputFolder.mkdirs()) {
            return null
        }
        // Names follow cue-<timestamp><extension>, using the shared formatter's pattern.
        return File(outputFolder, "cue-" + dateFormat.format(Date()) + extension)
    }

    @JvmStatic
    fun scanMediaFile(context: Context, file: String) {
        // Asks the media scanner to index the file, with the MIME type inferred, and logs the path
        // and resulting URI when the scan finishes.
        MediaScannerConnection.scanFile(
            context, arrayOf(file), null
        ) { path: String?, uri: Uri? -> onMediaScanned(path!!, uri) }
    }

    private fun onMediaScanned(path: String, uri: Uri?) {
        Log.i(TAG, "Scanned $path:")
        Log.i(TAG, "-> uri=$uri")
    }
}
