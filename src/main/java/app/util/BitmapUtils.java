/*
 * Static helpers for Android bitmaps: writing a JPEG to a file, rotating and mirroring, and
 * encoding an image file as Base64 text.
 */
package app.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

public class BitmapUtils {
    /**
     * Compresses at JPEG quality 90 and returns a file Uri. It returns null when the file cannot
     * be opened, and the stream is closed on every path.
     */
    public static Uri saveBitmap(Bitmap bitmap, File file) {
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
            return Uri.fromFile(file);
        } catch (FileNotFoundException e) {
            Log.e("BitmapUtils", "File not found: " + file.getPath(), e);
            return null;
        } finally {
            IoUtils.closeQuietly(fos);
        }
    }

    /**
     * Rotates by the negated angle, then mirrors horizontally. For example, degree 90 turns the
     * image 90 degrees the other way and then flips it left to right. The input is recycled, so
     * callers must not draw it afterwards.
     */
    public static Bitmap rotateAndFlip(Bitmap input, float degree) {
        Matrix matrix = new Matrix();
        matrix.postRotate(-degree);
        matrix.postScale(-1, 1);
        Bitmap output = Bitmap.createBitmap(input, 0, 0, input.getWidth(), input.getHeight(), matrix, true);
        input.recycle();
        return output;
    }

    /**
     * Decodes the file and re-encodes it as JPEG at quality 100, then Base64 with DEFAULT flags,
     * which insert line breaks. An undecodable file gives a null bitmap, whose use throws and is
     * caught, so the method returns null.
     */
    public static String encodeFileToBase64(String path) {
        ByteArrayOutputStream baos = null;
        try {
            Bitmap bitmap = BitmapFactory.decodeFile(path);
            baos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
            byte[] base64Byte = baos.toByteArray();
            bitmap.recycle();

            return Base64.encodeToString(base64Byte, Base64.DEFAULT);
        } catch (Exception e) {
            Log.e("BitmapUtils", "Fail to encode image ot Base64", e);
        } finally {
            IoUtils.closeQuietly(baos);
        }

        return null;
    }
}
