/*
 * Checks Playlist.PlaylistLoader against real files in the app's private storage: a full write and
 * read, two ways a read can go wrong, and cancellation of each direction. The read helper lets an
 * IOException escape, which is how a missing file shows. Unparseable contents only mark the loader
 * as failed.
 */
package com.dalravik.djpengennangistapiisin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class PlaylistLoaderTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private Playlist.PlaylistLoader read(String fileName) throws IOException {
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.read(app, fileName);
        return loader;
    }

    @Test
    public void theFileRoundTripsEveryFieldAndTrackAndGivesItsAge() throws Exception {
        Playlist playlist = new Playlist();
        // Every public String field of Playlist gets "value of " plus its name, so each one is
        // compared below without being listed by hand.
        for (Field field : Playlist.class.getFields()) {
            if (field.getType() == String.class) {
                field.set(playlist, "value of " + field.getName());
            }
        }
        playlist.tracks.add(new AudioItem("Song", "/music/song.mp3", "A song", "music"));
        new Playlist.PlaylistLoader(playlist).write(app, "all.playlist");
        // The file's modification time is pinned so that the loader's timestamp can be checked
        // against an exact value.
        app.getFileStreamPath("all.playlist").setLastModified(1000000000000L);

        Playlist.PlaylistLoader loader = read("all.playlist");
        Playlist copy = loader.getPlaylist(app);
        assertFalse(loader.hasFailed());
        assertEquals(1000000000000L, loader.timestamp);
        for (Field field : Playlist.class.getFields()) {
            if (field.getType() == String.class) {
                assertEquals(field.get(playlist), field.get(copy));
            }
        }
        AudioItem track = copy.tracks.get(0);
        assertEquals("Song|/music/song.mp3|A song|music",
                track.title + "|" + track.path + "|" + track.description + "|" + track.trackType);
    }

    @Test
    public void aMissingFileThrowsAndContentsThatAreNotAPlaylistFail() throws Exception {
        try {
            read("missing.playlist");
            fail();
        } catch (FileNotFoundException expected) {
        }
        // One input is not JSON and one is JSON without tracks; both must mark the loader failed
        // and give no playlist.
        for (String contents : new String[]{"not json", "{\"id\": \"no tracks\"}"}) {
            // Mode 0 is MODE_PRIVATE, so each pass replaces the earlier contents.
            try (OutputStream out = app.openFileOutput("bad.playlist", 0)) {
                out.write(contents.getBytes("UTF-8"));
            }
            Playlist.PlaylistLoader loader = read("bad.playlist");
            assertTrue(loader.hasFailed());
            assertNull(loader.getPlaylist(app));
        }
    }

    @Test
    public void aCancelStopsAReadAndAWrite() throws Exception {
        new Playlist.PlaylistLoader(new Playlist("first", "First")).write(app, "list.playlist");

        Playlist.PlaylistLoader reader = new Playlist.PlaylistLoader();
        // With CANCEL set before the read, it ends cancelled and yields no playlist.
        reader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCEL;
        reader.read(app, "list.playlist");
        assertTrue(reader.isCancelled());
        assertNull(reader.getPlaylist(app));

        Playlist.PlaylistLoader writer = new Playlist.PlaylistLoader(new Playlist("second", "Second"));
        // IMMEDIATE makes write throw IOException, and the later check on "first" shows the
        // earlier file is left as it was.
        writer.cancelMode = Playlist.PlaylistLoader.CancelMode.IMMEDIATE;
        try {
            writer.write(app, "list.playlist");
            fail();
        } catch (IOException expected) {
        }
        assertTrue(writer.isCancelled());
        assertEquals("first", read("list.playlist").getPlaylist(app).id);
    }
}
