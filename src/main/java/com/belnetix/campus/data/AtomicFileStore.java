/*
 * Replaces a file's contents in steps: it writes a synced .tmp sibling, moves the current file to
 * .bak, renames the temp file into place and then deletes the backup. A leftover .bak means a
 * write stopped partway, so read and write first call recover to put it back. Every public method
 * synchronizes on the class, so calls within one process never interleave.
 */
package com.belnetix.campus.data;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/** Small, dependency-free atomic file replacement for durable app state. */
public final class AtomicFileStore {

    private AtomicFileStore() { }

    /** Deletes a committed file, its recovery backup and its temporary file. */
    public static synchronized void clear(File file) throws IOException {
        File backup = sibling(file, ".bak");
        File temporary = sibling(file, ".tmp");
        // The backup is deleted before the main file so that a later recover cannot bring back old
        // contents after a clear.
        for (File related : new File[] { backup, temporary, file }) {
            if (related.exists() && !related.delete()) {
                throw new IOException("Cannot clear " + related.getName());
            }
        }
    }

    public static synchronized boolean exists(File file) {
        // A lone .bak counts as existing because read would restore it.
        return file.exists() || sibling(file, ".bak").exists();
    }

    public static synchronized String read(File file) throws IOException {
        recover(file);
        if (!file.exists()) return null;
        try (FileInputStream in = new FileInputStream(file);
             ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                out.write(buffer, 0, n);
            }
            // Decoded as UTF-8 to match the encoding used by write.
            return out.toString("UTF-8");
        }
    }

    public static synchronized void write(File file, String text) throws IOException {
        recover(file);
        File temporary = sibling(file, ".tmp");
        File backup = sibling(file, ".bak");
        try {
            try (FileOutputStream out = new FileOutputStream(temporary)) {
                out.write(text.getBytes(StandardCharsets.UTF_8));
                out.flush();
                // Syncing forces the bytes to storage before any rename, so the renamed file is
                // not left empty after a crash.
                out.getFD().sync();
            }
            // A path that exists but is not a regular file is refused instead of being moved to
            // the backup.
            if (file.exists() && (!file.isFile() || !file.renameTo(backup))) {
                throw new IOException("Cannot back up " + file.getName());
            }
            if (!temporary.renameTo(file)) {
                throw new IOException("Cannot replace " + file.getName());
            }
            // Deleting the backup is the commit point. Until then, the next recover puts the
            // previous contents back.
            if (backup.exists() && !backup.delete()) {
                throw new IOException("Cannot commit " + file.getName());
            }
        } catch (IOException e) {
            // Restore the prior committed file if a move fails.
            try {
                // On any failure, the backup, if one exists, is moved back so that the last
                // committed contents stay in place.
                recover(file);
            } catch (IOException suppressed) {
                e.addSuppressed(suppressed);
            }
            throw e;
        } finally {
            // The temp file is removed on success and on failure alike.
            if (temporary.isFile()) temporary.delete();
        }
    }

    private static void recover(File file) throws IOException {
        File backup = sibling(file, ".bak");
        // A present .bak always takes priority and is renamed over the main file.
        if (backup.exists() && (!backup.isFile() || !backup.renameTo(file))) {
            throw new IOException("Cannot recover " + file.getName());
        }
    }

    private static File sibling(File file, String suffix) {
        return new File(file.getPath() + suffix);
    }
}
