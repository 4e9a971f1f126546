/*
 * Checks the file glue that the engine calls with a path and a type number. It covers writing,
 * appending, reading, listing, copying, moving and removing local files, read-only access to
 * internal assets, and how type numbers map to file types. Local paths land under the app's files
 * directory with the leading slash dropped.
 */
package com.evsalia.wild.files;

import static com.evsalia.wild.files.AndroidFileHandleGlue.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.badlogic.gdx.Files.FileType;
import com.badlogic.gdx.files.FileHandle;
import com.evsalia.wild.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AndroidFileHandleGlueTest {
    /**
     * These are the numbers the engine passes; fileTypeFromInt maps 0 to Internal and 2 to Local.
     */
    private static final int INTERNAL = 0, LOCAL = 2;
    private Activity activity;

    @Before
    public void launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static String[] names(FileHandle[] handles) {
        String[] names = new String[handles.length];
        for (int i = 0; i < handles.length; i++)
            names[i] = path(handles[i]);
        // Sorted so that the comparisons do not depend on the order the directory listing returns.
        Arrays.sort(names);
        return names;
    }

    @Test
    public void localFilesAndInternalAssets() {
        FileHandle game = newAndroidFileHandleForNative("/saves/game.txt", LOCAL);
        // write returns the number of bytes written: 5, then 6 appended, so length later gives 11.
        assertEquals(5, write(game, "hello".getBytes(), false));
        assertEquals(6, write(game, " world".getBytes(), true));
        assertEquals("hello world", new String(readBytes(game)));
        assertTrue(new File(activity.getFilesDir(), "saves/game.txt").isFile());
        assertTrue(exists(game));
        assertEquals(11, length(game));

        FileHandle saves = parent(game);
        write(child(saves, "notes.log"), "x".getBytes(), false);
        assertArrayEquals(new String[] {"saves/game.txt", "saves/notes.log"}, names(list(saves)));
        // With the .txt filter, notes.log drops out.
        assertArrayEquals(new String[] {"saves/game.txt"}, names(list(saves, ".txt")));

        FileHandle backup = newAndroidFileHandleForNative("/backup", LOCAL);
        assertTrue(mkdirs(backup));
        assertTrue(isDirectory(backup));
        // Copying into a directory puts the file there under its own name.
        assertTrue(copyTo(game, backup));
        assertEquals("hello world", new String(readBytes(child(backup, "game.txt"))));

        FileHandle moved = newAndroidFileHandleForNative("/moved.txt", LOCAL);
        assertTrue(moveTo(game, moved));
        assertFalse(exists(game));
        assertEquals("hello world", new String(readBytes(moved)));
        // The move removed the source, so copying it now fails.
        assertFalse(copyTo(game, backup));

        // saves still holds notes.log, so remove also deletes a directory that is not empty.
        assertTrue(remove(saves));
        assertFalse(exists(saves));

        FileHandle asset = newAndroidFileHandleForNative("/data.txt", INTERNAL);
        assertTrue(exists(asset));
        assertEquals("asset data", new String(readBytes(asset)));
        // Assets are read-only: a write reports 0 bytes and a move fails.
        assertEquals(0, write(asset, "x".getBytes(), false));
        assertFalse(moveTo(asset, moved));
    }

    @Test
    public void rulesTheGlueRestsOn() {
        assertEquals(FileType.Internal, fileTypeFromInt(0));
        assertEquals(FileType.Absolute, fileTypeFromInt(1));
        assertEquals(FileType.Local, fileTypeFromInt(2));
        assertEquals(FileType.Absolute, fileTypeFromInt(3));
        // 1 and the out-of-range values 3 and -1 all map to Absolute.
        assertEquals(FileType.Absolute, fileTypeFromInt(-1));

        // A missing file reads as null for both local and internal types.
        assertNull(readBytes(newAndroidFileHandleForNative("/missing.txt", LOCAL)));
        assertNull(readBytes(newAndroidFileHandleForNative("/missing.txt", INTERNAL)));
        // Null data writes nothing and returns 0.
        assertEquals(0, write(newAndroidFileHandleForNative("/empty.txt", LOCAL), null, false));
    }
}
