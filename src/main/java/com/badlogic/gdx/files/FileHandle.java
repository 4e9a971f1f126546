/*
 * Wraps a path and a storage type, and routes each file operation to the asset manager for
 * Internal files or to java.io.File for the others. file() is the one place where a Local path is
 * joined to the local root, so existence, listing, length and streams all resolve the same way.
 * Handles are immutable; child and parent return new handles of the same type. mkdirs,
 * deleteDirectory, moveTo and write call checkWritable first, which rejects Internal handles.
 * Copying and moving are built from read, write, list and delete.
 */
package com.badlogic.gdx.files;

import android.content.res.AssetManager;

import com.badlogic.gdx.Files.FileType;
import com.badlogic.gdx.utils.GdxRuntimeException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * A file of one of the three types. Internal files are the app's assets and are read-only; Local
 * paths are relative to the app's files dir; Absolute paths are used as given.
 */
public class FileHandle {
    private final File file;
    private final FileType type;
    private final AssetManager assets;
    private final String localPath;

    public FileHandle(String path, FileType type, AssetManager assets, String localPath) {
        this(new File(path), type, assets, localPath);
    }

    private FileHandle(File file, FileType type, AssetManager assets, String localPath) {
        this.file = file;
        this.type = type;
        this.assets = assets;
        this.localPath = localPath;
    }

    public String path() {
        // Asset lookups use forward slashes, so any backslash in the stored path is converted.
        return file.getPath().replace('\\', '/');
    }

    public String name() {
        return file.getName();
    }

    public FileType type() {
        return type;
    }

    /** The file on disk; a Local path is resolved against the app's files dir. */
    public File file() {
        // For example, local("save/a.txt") with root /data/files resolves to
        // /data/files/save/a.txt. Internal and Absolute handles use the path as given.
        return type == FileType.Local ? new File(localPath, file.getPath()) : file;
    }

    public boolean exists() {
        if (type == FileType.Internal) {
            try {
                // An asset can't be checked directly, so opening and closing it shows whether it
                // exists. Opening fails for an asset directory, which the fallback catches.
                assets.open(path()).close();
                return true;
            } catch (IOException e) {
                return isDirectory();
            }
        }
        return file().exists();
    }

    public boolean isDirectory() {
        if (type == FileType.Internal) {
            try {
                // An asset directory counts only if it lists at least one entry. A plain asset
                // file lists none, so it is not a directory.
                return assets.list(path()).length > 0;
            } catch (IOException e) {
                return false;
            }
        }
        return file().isDirectory();
    }

    public boolean mkdirs() {
        checkWritable("create");
        return file().mkdirs();
    }

    /** Deletes this file, or this directory with everything in it. */
    public boolean deleteDirectory() {
        checkWritable("delete");
        return delete(file());
    }

    private static boolean delete(File file) {
        // Children go first because a non-empty directory can't be deleted. Their results are
        // ignored; only the top delete decides the return value.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children)
                delete(child);
        }
        return file.delete();
    }

    /**
     * Copies this file, or this directory with everything in it. A file goes into dest if dest is
     * a directory, else it becomes dest; a directory always goes into dest.
     */
    public boolean copyTo(FileHandle dest) {
        if (!isDirectory()) {
            // For example, copying a.txt to an existing directory d writes d/a.txt, while copying
            // it to d2.txt creates or overwrites d2.txt.
            copyFile(this, dest.isDirectory() ? dest.child(name()) : dest);
        } else {
            if (dest.exists() && !dest.isDirectory())
                throw new GdxRuntimeException("Destination exists but is not a directory: " + dest.path());
            // dest need not exist yet; copyDirectory creates dest/name and everything under it.
            copyDirectory(this, dest.child(name()));
        }
        return true;
    }

    private static void copyFile(FileHandle source, FileHandle dest) {
        try (InputStream input = source.read(); OutputStream output = dest.write(false)) {
            byte[] buffer = new byte[8192];
            int read;
            // The copy runs in 8 KB chunks until end of stream, the same way for asset and disk
            // streams. Try-with-resources closes both streams even on failure.
            while ((read = input.read(buffer)) != -1)
                output.write(buffer, 0, read);
        } catch (IOException e) {
            throw new GdxRuntimeException("Error copying " + source.path() + " to " + dest.path(), e);
        }
    }

    private static void copyDirectory(FileHandle source, FileHandle dest) {
        dest.mkdirs();
        for (FileHandle child : source.list()) {
            if (child.isDirectory())
                copyDirectory(child, dest.child(child.name()));
            else
                copyFile(child, dest.child(child.name()));
        }
    }

    /** Renames this file to dest, or copies it there and deletes it here. */
    public boolean moveTo(FileHandle dest) {
        checkWritable("move");
        dest.checkWritable("move");
        // Renaming fails in some cases, for example across file systems. The fallback then copies
        // to dest and deletes the source tree.
        if (file().renameTo(dest.file()))
            return true;
        copyTo(dest);
        return deleteDirectory();
    }

    public long length() {
        if (type == FileType.Internal) {
            // The whole asset stream is read and counted to get its length. A missing or
            // unreadable asset gives 0.
            try (InputStream input = read()) {
                byte[] buffer = new byte[8192];
                long length = 0;
                int read;
                while ((read = input.read(buffer)) != -1)
                    length += read;
                return length;
            } catch (IOException | GdxRuntimeException e) {
                return 0;
            }
        }
        return file().length();
    }

    public FileHandle parent() {
        File parent = file.getParentFile();
        // A single-name path has no parent. Absolute handles fall back to the root, others to the
        // empty path, which for a Local handle means localPath itself.
        if (parent == null)
            parent = new File(type == FileType.Absolute ? "/" : "");
        return new FileHandle(parent, type, assets, localPath);
    }

    public FileHandle child(String name) {
        // A File with an empty parent would resolve name against a system default directory. So an
        // empty path takes name alone and stays relative.
        File child = file.getPath().length() == 0 ? new File(name) : new File(file, name);
        return new FileHandle(child, type, assets, localPath);
    }

    public FileHandle[] list() {
        // Every name ends with the empty string, so this lists all children.
        return list("");
    }

    /** The children whose names end with extension; none if this is not a directory. */
    public FileHandle[] list(String extension) {
        String[] names;
        if (type == FileType.Internal) {
            try {
                // An asset file or a missing path lists no names, so the result is an empty array
                // rather than an error.
                names = assets.list(path());
            } catch (IOException e) {
                names = null;
            }
        } else {
            names = file().list();
        }
        ArrayList<FileHandle> handles = new ArrayList<>();
        if (names != null) {
            for (String name : names) {
                if (name.endsWith(extension))
                    handles.add(child(name));
            }
        }
        return handles.toArray(new FileHandle[handles.size()]);
    }

    public InputStream read() {
        try {
            return type == FileType.Internal ? assets.open(path()) : new FileInputStream(file());
        } catch (IOException e) {
            throw new GdxRuntimeException("Error reading file: " + path() + " (" + type + ")", e);
        }
    }

    public OutputStream write(boolean append) {
        checkWritable("write");
        // Missing parent directories are created before the stream opens, so writing to a new
        // nested path works. append false truncates an existing file.
        parent().mkdirs();
        try {
            return new FileOutputStream(file(), append);
        } catch (IOException e) {
            throw new GdxRuntimeException("Error writing file: " + path() + " (" + type + ")", e);
        }
    }

    private void checkWritable(String what) {
        if (type == FileType.Internal)
            throw new GdxRuntimeException("Cannot " + what + " an internal file: " + path());
    }
}
