/*
 * File and stream helpers for the app's internal files directory, assets, downloads and raw
 * streams. readFile and downloadToFile coordinate through a per-path ReentrantReadWriteLock kept
 * in a static map. getLock creates a path's lock on first use, and releaseLock drops it once no
 * thread is queued. Readers of a path share the read lock, while a download to that path holds the
 * write lock. The read and write helpers catch I/O failures, log them and return null or false.
 */
package app.util;

import android.content.Context;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class IoUtils {
    /**
     * Keyed by File.getPath, so the same file reached through differently spelled paths gets
     * separate locks.
     */
    private static final Map<String, ReadWriteLock> lockMap = new ConcurrentHashMap<>(0);

    /**
     * Null is a no-op and close errors are swallowed, so cleanup in finally blocks never replaces
     * a method's result with an exception.
     */
    public static void closeQuietly(Closeable c) {
        if (c == null) {
            return;
        }

        try {
            c.close();
        } catch (IOException e) {
            // Ignore IOException
        }
    }

    /**
     * Returns null if the file does not exist under getFilesDir or reading fails.
     */
    public static String readFile(Context c, String filename) {
        File file = new File(c.getFilesDir().getPath()+"/"+filename);
        if(!file.exists()) {
            return null;
        }

        ReadWriteLock lock = getLock(file);
        FileInputStream fileInputStream = null;
        try {
            lock.readLock().lock();

            fileInputStream = new FileInputStream(file);

            StringBuilder sb = new StringBuilder();
            // Sizes the buffer from the bytes currently available; the loop still reads any
            // further chunks until end of stream.
            int available = fileInputStream.available();
            // A zero-length buffer would never reach end of stream
            byte[] data = new byte[Math.max(available, 1)];
            int read;
            while ((read = fileInputStream.read(data)) != -1) {
                // Each chunk is decoded separately with the platform default charset.
                sb.append(new String(data, 0, read));
            }

            return sb.toString();
        } catch (IOException e) {
            Log.e("IoUtils", "Error in Reading: " + e.getLocalizedMessage());
            return null;
        } finally {
            closeQuietly(fileInputStream);

            // Unlocked before releaseLock, so a lock is never removed from the map while this
            // thread still holds it.
            lock.readLock().unlock();

            releaseLock(file);
        }
    }

    /**
     * Lines are joined without separators, so the asset text "a\nb" comes back as "ab".
     */
    public static String readAsset(Context c, String filename) {
        BufferedReader reader = null;

        try {
            InputStream inputStream = c.getResources().getAssets().open(filename);
            reader = new BufferedReader(new InputStreamReader(inputStream));
            StringBuilder sb = new StringBuilder();

            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }

            return sb.toString();
        } catch (IOException e) {
            Log.e("IoUtils", "Error in Reading: " + e.getLocalizedMessage());
            return null;
        } finally {
            closeQuietly(reader);
        }
    }

    /**
     * An existing file counts as already downloaded and returns true with no network access. The
     * write lock is held for the whole copy, so readFile on the same path waits.
     */
    public static boolean downloadToFile(String fromURL, File toFile) {
        if (toFile.exists()) {
            return true;
        }

        ReadWriteLock lock = getLock(toFile);
        BufferedInputStream in = null;
        FileOutputStream out = null;
        try {
            lock.writeLock().lock();

            URL url = new URL(fromURL);
            in = new BufferedInputStream(url.openStream());
            out = new FileOutputStream(toFile);

            byte data[] = new byte[1024];
            int count;
            while ((count = in.read(data, 0, 1024)) != -1) {
                out.write(data, 0, count);
            }

            return true;
        } catch (Exception e) {
            Log.e("IoUtils", "Fail to download MP3: " + fromURL, e);
            // A partial file would count as downloaded on the next call.
            toFile.delete();
            return false;
        } finally {
            closeQuietly(in);
            closeQuietly(out);

            lock.writeLock().unlock();

            releaseLock(toFile);
        }
    }

    /**
     * Decodes as UTF-8, drops line breaks and closes the given stream; it returns null on a read
     * error.
     */
    public static String readStream(InputStream in) {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }

            return sb.toString();
        } catch (IOException e) {
            Log.w("IoUtils", "Fail to read string", e);
        } finally {
            closeQuietly(in);
        }

        return null;
    }

    /**
     * FileWriter opens without append, so an existing file is overwritten; returns false on any
     * exception.
     */
    public static boolean writeFile(Context c, String data, String filename) {
        FileWriter fileWriter = null;
        try {
            fileWriter = new FileWriter(c.getFilesDir().getPath() + "/" + filename);
            fileWriter.write(data);
            fileWriter.flush();
            return true;
        } catch (Exception e) {
            Log.e("IoUtils", "Fail to write string to file: " + filename, e);
        } finally {
            closeQuietly(fileWriter);
        }

        return false;
    }

    /**
     * Synchronized so the containsKey-then-put pair is atomic; the concurrent map alone would not
     * stop two threads from creating different locks for one path.
     */
    private static synchronized ReadWriteLock getLock(File file) {
        String key = file.getPath();

        if (!lockMap.containsKey(key)) {
            lockMap.put(key, new ReentrantReadWriteLock());
        }

        return lockMap.get(key);
    }

    private static synchronized void releaseLock(File file) {
        String key = file.getPath();
        if (!lockMap.containsKey(key)) {
            return;
        }

        // The cast holds because getLock only ever stores ReentrantReadWriteLock instances.
        ReentrantReadWriteLock rwLock = (ReentrantReadWriteLock)lockMap.get(key);
        // Removing idle locks keeps the map from growing with every path ever read or downloaded.
        if(rwLock != null && !rwLock.hasQueuedThreads()) {
            lockMap.remove(key);
        }
    }
}
