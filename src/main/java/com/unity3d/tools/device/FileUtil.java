/*
 * Reads, searches, writes, copies, deletes and creates local files and directories, and maps
 * extensions to MIME types. The read, search and write helpers turn an I/O failure into null, an
 * empty list or silence, while readStream and copy let it reach the caller. Streams opened here
 * are closed through closeQuietly in a finally block, so a failed close never replaces the result.
 */
package com.unity3d.tools.device;

import android.webkit.MimeTypeMap;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * File helpers. The read helpers return null when the file cannot be read.
 */
public class FileUtil {

    /**
     * Reads the whole stream as UTF-8 text and closes it.
     */
    public static String readStream(InputStream in) throws IOException {
        // The stream is closed even when a read throws; the exception still propagates to the
        // caller.
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            // Decoding once over all the bytes keeps a multi-byte UTF-8 character that straddles
            // two 8192-byte reads intact.
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            closeQuietly(in);
        }
    }

    public static String readText(File file) {
        try {
            // A missing or unreadable file throws FileNotFoundException, which is an IOException,
            // so it also ends as null.
            return readStream(new FileInputStream(file));
        } catch (IOException e) {
            return null;
        }
    }

    public static String readFile(String path) {
        return readText(new File(path));
    }

    public static String readFileToString(File file) {
        return readText(file);
    }

    public static String readFirstLine(String path) {
        // Every line starts with the empty key, so this matches all lines and keeps the first; an
        // empty or unreadable file gives null.
        List<String> lines = findLines(new File(path), "");
        return lines.isEmpty() ? null : lines.get(0);
    }

    /**
     * The first line that starts with key, or null.
     */
    public static String findLine(File file, String key) {
        List<String> lines = findLines(file, key);
        return lines.isEmpty() ? null : lines.get(0);
    }

    public static String findLine(String path, String key) {
        return findLine(new File(path), key);
    }

    /**
     * Every line that starts with key; empty when none or the file cannot be read.
     */
    public static List<String> findLines(String path, String key) {
        return findLines(new File(path), key);
    }

    /**
     * Lines lose their terminators and the match is a case-sensitive prefix test; a read error
     * partway through returns the lines gathered so far.
     */
    private static List<String> findLines(File file, String key) {
        List<String> result = new ArrayList<>();
        BufferedReader reader = null;
        try {
            // FileReader decodes with the platform default charset, not the explicit UTF-8 used by
            // readStream.
            reader = new BufferedReader(new FileReader(file));
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith(key)) {
                    result.add(line);
                }
            }
        } catch (IOException ignored) {
        } finally {
            closeQuietly(reader);
        }
        return result;
    }

    /**
     * An existing file is truncated; failures, such as a missing parent directory, are dropped
     * without notice.
     */
    public static void writeText(String text, File file) {
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            out.write(text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException ignored) {
        } finally {
            closeQuietly(out);
        }
    }

    public static void copy(File src, File dest) throws IOException {
        // Opened before the try, so a missing source throws to the caller with nothing to close;
        // if dest cannot be opened, the finally still closes the source.
        InputStream in = new FileInputStream(src);
        OutputStream out = null;
        try {
            out = new FileOutputStream(dest);
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
        } finally {
            closeQuietly(in);
            closeQuietly(out);
        }
    }

    /**
     * Deletes a file, or a directory with everything in it.
     */
    public static boolean delete(File file) {
        if (file == null || !file.exists()) {
            return false;
        }
        // listFiles is null for a plain file, so only directories recurse; children go first
        // because a non-empty directory cannot be deleted. Their results are ignored, so one stuck
        // child leaves the directory in place and the call returns false.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        return file.delete();
    }

    public static boolean deleteFile(File file) {
        return delete(file);
    }

    public static boolean mkdirs(String path) {
        File dir = new File(path);
        return dir.isDirectory() || dir.mkdirs();
    }

    /**
     * Creates the directory when missing; returns it, or null when it cannot be created.
     */
    public static File ensureDir(File dir) {
        return dir.isDirectory() || dir.mkdirs() ? dir : null;
    }

    public static void ensureDirectory(File dir) {
        ensureDir(dir);
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * The MIME type for the path's extension, or null when unknown.
     */
    public static String getMimeType(String path) {
        int dot = path.lastIndexOf('.');
        if (dot < 0) {
            return null;
        }
        // Locale.ROOT keeps the lowercasing independent of the device locale; for "a.tar.gz" only
        // "gz" is looked up.
        String ext = path.substring(dot + 1).toLowerCase(Locale.ROOT);
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
    }
}
