/*
 * Static bridge that lets native code use libgdx file handles. initialize builds an AndroidFiles
 * over the app's assets and internal files directory, then calls nativeInitialize. Native code
 * creates handles from a path and an integer type and passes them back to the static helpers for
 * reading, writing, querying and moving files. initialize must run first, since
 * newAndroidFileHandleForNative dereferences the static files field.
 */
package com.evsalia.wild.files;

import android.content.Context;
import android.util.Log;

import com.badlogic.gdx.Files.FileType;
import com.badlogic.gdx.backends.android.AndroidFiles;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.GdxRuntimeException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class AndroidFileHandleGlue {

    private static AndroidFiles files;

    public static void initialize(Context context) {
        files = new AndroidFiles(context.getAssets(), context.getFilesDir().getAbsolutePath());
        nativeInitialize();
    }

    public static native void nativeInitialize();

    /**
     * Maps 0 to Internal, 1 to Absolute and 2 to Local; any other value, for example 5 or -1, also
     * gives Absolute.
     */
    public static final FileType fileTypeFromInt(int filetypeEnum) {
        FileType fileType;
        switch (filetypeEnum) {
            case 0:
                fileType = FileType.Internal;
                break;
            case 1:
                fileType = FileType.Absolute;
                break;
            case 2:
                fileType = FileType.Local;
                break;
            default:
                fileType = FileType.Absolute;
        }
        return fileType;
    }

    /**
     * Internal and Local paths are relative, so one leading slash is stripped: type 0 with
     * "/data/a.png" becomes internal "data/a.png". Absolute paths are used as given.
     */
    public static final FileHandle newAndroidFileHandleForNative(String path, int fileType) {
        FileHandle handle;
        final FileType type = fileTypeFromInt(fileType);
        switch (type) {
            case Internal:
                handle = files.internal(withoutFirstSlash(path));
                break;
            case Local:
                handle = files.local(withoutFirstSlash(path));
                break;
            default:
                handle = files.absolute(path);
                break;
        }
        return handle;
    }

    /**
     * Reads the whole stream in 8192-byte chunks. It returns null for a null handle or on any
     * exception, such as a missing file, and an empty array for an empty file.
     */
    public static byte[] readBytes(FileHandle fileHandle) {
        byte[] resBytes = null;
        if (fileHandle != null) {
            try {
                InputStream inputStream = fileHandle.read();
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[8192];
                    int readed;
                    // read returns -1 only at end of stream.
                    while ((readed = inputStream.read(buffer)) >= 0) {
                        bos.write(buffer, 0, readed);
                    }
                    resBytes = bos.toByteArray();
                } finally {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                    }
                }
            } catch (Exception ex) {
            }
        }

        return resBytes;
    }

    /**
     * Returns bytes.length on success and 0 when the stream is null, opening it throws, or the
     * write fails. A null handle or null bytes also end in 0, through the exception handlers.
     */
    public static int write(FileHandle fileHandle, byte[] bytes, boolean append) {
        try {
            OutputStream output = fileHandle.write(append);
            if (output != null) {
                int res = 0;
                try {
                    output.write(bytes);
                    output.flush();
                    res = bytes.length;
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    try {
                        output.close();
                    } catch (IOException e) {
                    }
                }
                return res;
            } else {
                return 0;
            }
        } catch (Exception ex) {
            return 0;
        }
    }

    public static String path(FileHandle fileHandle) {
        return fileHandle.path();
    }

    public static boolean exists(FileHandle fileHandle) {
        return fileHandle.exists();
    }

    public static boolean isDirectory(FileHandle fileHandle) {
        return fileHandle.isDirectory();
    }

    public static boolean mkdirs(FileHandle fileHandle) {
        return fileHandle.mkdirs();
    }

    public static boolean remove(FileHandle fileHandle) {
        return fileHandle.deleteDirectory();
    }

    /**
     * Only GdxRuntimeException is turned into a logged false; any other exception reaches the
     * caller.
     */
    public static boolean copyTo(FileHandle src, FileHandle dst) {
        boolean result;
        try {
            result = src.copyTo(dst);
        } catch (GdxRuntimeException e) {
            Log.e("AndroidFileHandleGlue", "cannot copy file", e);
            result = false;
        }
        return result;
    }

    /**
     * Same rule as copyTo: a GdxRuntimeException is logged and reported as false.
     */
    public static boolean moveTo(FileHandle src, FileHandle dst) {
        boolean result;
        try {
            result = src.moveTo(dst);
        } catch (GdxRuntimeException e) {
            Log.e("AndroidFileHandleGlue", "cannot move file", e);
            result = false;
        }
        return result;
    }

    public static long length(FileHandle fileHandle) {
        return fileHandle.length();
    }

    public static FileHandle parent(FileHandle fileHandle) {
        return fileHandle.parent();
    }

    public static FileHandle child(FileHandle parent, String childName) {
        return parent.child(childName);
    }

    public static FileHandle[] list(FileHandle parent) {
        return parent.list();
    }

    public static FileHandle[] list(FileHandle parent, String extension) {
        return parent.list(extension);
    }

    /**
     * Strips at most one slash, so "//a" becomes "/a".
     */
    private static String withoutFirstSlash(String path) {
        return path.startsWith("/") ? path.substring(1) : path;
    }
}
