/*
 * Helpers for local files: creating parent folders, deleting files or whole folder trees, writing
 * streams to paths, and turning a picked content URI into a readable file path. save owns both
 * streams it is given and closes them even on failure, so a caller must not reuse a stream after
 * handing it over. getPath builds on makeDirIfNotExist and save to copy content that has no
 * readable file behind it.
 */
package com.solnerio.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtil {
    private static final String TAG = "FileUtil";
    private static final int BUFFER_SIZE = 8 * 1024;

    /**
     * Creates the parent directories of the given file path.
     */
    public static void makeDirIfNotExist(String path) {
        // getParentFile is null for a bare name such as "a.txt", and then nothing is created.
        File parent = new File(path).getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
    }

    /**
     * Deletes the file if it exists; a failure is only logged.
     */
    public static void safeDelete(File file) {
        if (file != null && file.exists() && !file.delete()) {
            LogUtil.e(TAG, "safeDelete failed: " + file.getAbsolutePath());
        }
    }

    /**
     * Writes the stream to the path, replacing any file there, and closes the stream.
     */
    public static void save(InputStream input, String path) throws IOException {
        OutputStream output;
        try {
            output = new FileOutputStream(path);
        } catch (IOException e) {
            input.close();
            throw e;
        }
        try {
            copy(input, output);
        } finally {
            output.close();
            input.close();
        }
    }

    public static void copy(File from, File to) throws IOException {
        // save creates no folders, so the parent folder of the target must already exist.
        save(new FileInputStream(from), to.getAbsolutePath());
    }

    /**
     * Deletes the folder with everything in it.
     */
    public static void deleteFolder(File folder) {
        // listFiles is null for a plain file or an unreadable folder, and then only the path
        // itself is deleted. Children go first because File.delete removes only empty folders.
        File[] children = folder.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    deleteFolder(child);
                } else {
                    safeDelete(child);
                }
            }
        }
        safeDelete(folder);
    }

    /**
     * File path for a picked content: the path of a file URI, the file behind a media URI, or
     * else a copy of the content in the account's folder. Null when the content can't be read.
     */
    public static String getPath(Context context, Uri uri, String accountEmail) {
        // A file URI needs no query, and its path is returned even if no file exists there.
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        ContentResolver resolver = context.getContentResolver();
        String name = uri.getLastPathSegment();
        Cursor cursor = resolver.query(uri, null, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    int dataIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                    // DATA is a direct file path that some providers expose; it is used only when
                    // it is set and readable.
                    if (dataIndex > -1) {
                        String path = cursor.getString(dataIndex);
                        if (path != null && new File(path).canRead()) {
                            return path;
                        }
                    }
                    int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    if (nameIndex > -1 && cursor.getString(nameIndex) != null) {
                        name = cursor.getString(nameIndex);
                    }
                }
            } finally {
                cursor.close();
            }
        }
        // getName keeps only the part after the last slash, e.g. "docs/a.pdf" becomes "a.pdf", so
        // the copy goes directly under picked and replaces any earlier copy of the same name.
        String path = SolnerioUtil.getSolnerioDirectory(accountEmail) + "/picked/" + new File(name).getName();
        try {
            InputStream input = resolver.openInputStream(uri);
            // A null stream means the provider gave nothing to read.
            if (input == null) {
                return null;
            }
            makeDirIfNotExist(path);
            save(input, path);
            return path;
        } catch (IOException e) {
            LogUtil.printStackTrace(e);
            return null;
        }
    }

    private static void copy(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        int count;
        // count can be smaller than the buffer, so only that many bytes are written.
        while ((count = input.read(buffer)) != -1) {
            output.write(buffer, 0, count);
        }
    }
}
