package com.badlogic.gdx;

public interface Files {
    /** Where a file lives: the app's assets (read-only), an absolute path, or the app's files dir. */
    public enum FileType {
        Internal, Absolute, Local
    }
}
