/*
 * Downloads two fixed campus map images into the app's no-backup storage and checks each one's
 * exact byte length and SHA-256 digest before use. Every public entry point first calls
 * Schools.canViewCampusMaps, and fetch repeats that check during the download. load hands the work
 * to one background thread, which calls ensureCached and then fetch for each index. Each file is
 * written to a temporary file, checked by valid, and only then renamed into place. The result goes
 * back to the caller on the main thread. The NAMES, SIZES and HASHES arrays are matched by index.
 */
package com.belnetix.campus;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/** Downloads, verifies and caches the two campus maps. */
final class CampusMaps {
    /**
     * Receives whether the requested map can be shown; load always delivers it on the main thread.
     */
    public interface Callback {
        void complete(boolean available);
    }

    /**
     * Lets callers choose how connections are opened; load supplies one that calls
     * URL.openConnection directly.
     */
    public interface ConnectionFactory {
        HttpURLConnection open(URL url) throws IOException;
    }

    static final String BASE_URL =
            "https://maps.example/maps/ecut/v1/";
    static final String[] NAMES = {
            "campus_map.webp",
            "campus_map_fuzhou.jpg"
    };
    /**
     * Exact byte length required of each map, by index; a longer or shorter file is rejected.
     */
    static final long[] SIZES = {
            782550,
            1064507
    };
    /**
     * Lowercase hex SHA-256 digests, by index, compared with the text that valid builds.
     */
    static final String[] HASHES = {
            "9b2eccb41c349ba6d346ae43752fe33a34e548b125a295798edd6701f33c1641",
            "361b34ab0836b4281610cea7c64b883c1eac67f5a0937ab87007cc1712b7a291"
    };
    /**
     * A single worker thread runs all load tasks one after another, so two tasks never write the
     * same cache file at once.
     */
    private static final ExecutorService IO =
            Executors.newSingleThreadExecutor();
    /**
     * Set while a prefetch task is queued or running, so repeated prefetch calls add at most one
     * task.
     */
    private static final AtomicBoolean PREFETCHING = new AtomicBoolean();

    private CampusMaps() {}

    /**
     * Checks access first, then rejects an index outside NAMES with IllegalArgumentException.
     */
    public static File cachedFile(Context context, int index) {
        checkAccess(context);
        if (index < 0 || index >= NAMES.length) {
            throw new IllegalArgumentException("campus");
        }
        return new File(new File(context.getNoBackupFilesDir(),
                "campus-maps/ecut/v1"), NAMES[index]);
    }

    private static void checkAccess(Context context) {
        if (!Schools.canViewCampusMaps(context)) {
            throw new SecurityException("ECUT login required");
        }
    }

    /**
     * Tries every map even after one fails, so a failed download does not block the other; only
     * the first error is rethrown.
     */
    public static void ensureCached(Context context, ConnectionFactory factory)
            throws IOException {
        checkAccess(context);
        IOException first = null;
        for (int i = 0; i < NAMES.length; i++) {
            try {
                fetch(context, i, factory);
            } catch (IOException error) {
                if (first == null) first = error;
            }
        }
        if (first != null) throw first;
    }

    private static void fetch(Context context, int index,
            ConnectionFactory factory) throws IOException {
        checkAccess(context);
        File file = cachedFile(context, index);
        // A cached file that already passes the length and hash check needs no network call.
        if (valid(file, index)) return;
        File folder = file.getParentFile();
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new IOException("Cannot create map cache");
        }
        // The temporary file sits in the target's folder, so the final rename stays within one
        // directory and the map's real name only ever holds a checked file.
        File temp = File.createTempFile("map-", ".part", folder);
        HttpURLConnection connection = null;
        try {
            // Access is checked again before connecting, after each chunk and before the rename; a
            // SecurityException stops the download and the finally block removes the partial file.
            checkAccess(context);
            connection = factory.open(new URL(BASE_URL + NAMES[index]));
            connection.setConnectTimeout(15_000);
            connection.setReadTimeout(20_000);
            // Redirects are not followed, so any 3xx response fails the 200 check below.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("User-Agent",
                    "Tangli/1.4.5-preview.3");
            connection.setRequestProperty("Accept", "image/webp,image/jpeg");
            if (connection.getResponseCode() != 200) {
                throw new IOException("Map download failed");
            }
            // A value of -1 (unknown length) skips this check; the copy loop still limits the byte
            // count.
            long declared = connection.getContentLengthLong();
            if (declared >= 0 && declared != SIZES[index]) {
                throw new IOException("Unexpected map length");
            }
            long copied = 0;
            try (InputStream input = connection.getInputStream();
                 FileOutputStream output = new FileOutputStream(temp)) {
                byte[] buffer = new byte[16 * 1024];
                for (int read; (read = input.read(buffer)) != -1; ) {
                    checkAccess(context);
                    copied += read;
                    // With SIZES[0] = 782550, a chunk that takes the total to 782551 stops the
                    // copy before that chunk is written.
                    if (copied > SIZES[index]) {
                        throw new IOException("Map exceeds expected size");
                    }
                    output.write(buffer, 0, read);
                }
                // Forces the bytes to storage before they are hashed and renamed.
                output.getFD().sync();
            }
            if (!valid(temp, index)) {
                throw new IOException("Map checksum mismatch");
            }
            checkAccess(context);
            if (!temp.renameTo(file)) {
                throw new IOException("Cannot save map");
            }
        } finally {
            if (connection != null) connection.disconnect();
            // After a successful rename the temporary file is gone, so only failed or partial
            // downloads are deleted and the saved map is untouched.
            if (temp.exists()) temp.delete();
        }
    }

    /**
     * Returns false instead of throwing when access is denied or a read fails.
     */
    public static boolean hasBoth(Context context) {
        if (!Schools.canViewCampusMaps(context)) return false;
        try {
            for (int i = 0; i < NAMES.length; i++) {
                if (!valid(cachedFile(context, i), i)) return false;
            }
            return true;
        } catch (IOException ignored) {
            return false;
        }
    }

    /**
     * Runs ensureCached on the worker thread and reports whether the map at index can be shown. A
     * null callback makes this a prefetch.
     */
    public static void load(Context context, int index, Callback callback) {
        Context app = context.getApplicationContext();
        if (!Schools.canViewCampusMaps(app)) {
            if (callback != null) callback.complete(false);
            return;
        }
        // Only prefetches are deduplicated; a call with a callback always queues a task.
        if (callback == null && !PREFETCHING.compareAndSet(false, true)) {
            return;
        }
        IO.execute(() -> {
            boolean available = false;
            try {
                ensureCached(app, url ->
                        (HttpURLConnection) url.openConnection());
                // On success the result depends only on access, not on which index was asked for.
                available = Schools.canViewCampusMaps(app);
            } catch (IOException | SecurityException ignored) {
                try {
                    // When the download fails, an already valid cached copy still counts; index -1
                    // (prefetch) gives false here.
                    available = index >= 0
                            && Schools.canViewCampusMaps(app)
                            && valid(cachedFile(app, index), index);
                } catch (IOException | SecurityException ignored2) {
                    available = false;
                }
            } finally {
                // Only a prefetch set the flag, so only a prefetch clears it, even when the task
                // throws.
                if (callback == null) PREFETCHING.set(false);
            }
            if (callback != null) {
                boolean result = available;
                // Access is checked again when the result is delivered, so a login lost while the
                // task ran reports false.
                new Handler(Looper.getMainLooper()).post(
                        () -> callback.complete(
                                result && Schools.canViewCampusMaps(app)));
            }
        });
    }

    public static void prefetch(Context context) {
        load(context, -1, null);
    }

    private static boolean valid(File file, int index) throws IOException {
        // The cheap length check comes first, so a file of the wrong size is never hashed.
        if (!file.isFile() || file.length() != SIZES[index]) return false;
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (InputStream input = new FileInputStream(file)) {
                byte[] buffer = new byte[16 * 1024];
                for (int read; (read = input.read(buffer)) != -1; ) {
                    digest.update(buffer, 0, read);
                }
            }
            StringBuilder hex = new StringBuilder();
            for (byte value : digest.digest()) {
                // Each byte becomes two lowercase hex digits, so 32 digest bytes give 64
                // characters; & 0xff keeps negative bytes from gaining sign bits.
                hex.append(String.format("%02x", value & 0xff));
            }
            return HASHES[index].contentEquals(hex);
        } catch (NoSuchAlgorithmException error) {
            // Wrapped so callers only have to handle IOException.
            throw new IOException(error);
        }
    }
}
