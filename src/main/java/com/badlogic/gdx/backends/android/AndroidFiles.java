/*
 * Makes FileHandles that share one asset manager and one local root, so handles from the three
 * methods differ only in their type.
 */
package com.badlogic.gdx.backends.android;

import android.content.res.AssetManager;

import com.badlogic.gdx.Files.FileType;
import com.badlogic.gdx.files.FileHandle;

/**
 * Makes file handles: Internal ones read the app's assets, Local ones live under localPath.
 */
public class AndroidFiles {
    private final AssetManager assets;
    private final String localPath;

    /**
     * localPath is the directory that FileHandle.file() later joins to Local paths.
     */
    public AndroidFiles(AssetManager assets, String localPath) {
        this.assets = assets;
        this.localPath = localPath;
    }

    public FileHandle internal(String path) {
        return new FileHandle(path, FileType.Internal, assets, localPath);
    }

    public FileHandle local(String path) {
        return new FileHandle(path, FileType.Local, assets, localPath);
    }

    public FileHandle absolute(String path) {
        return new FileHandle(path, FileType.Absolute, assets, localPath);
    }
}
