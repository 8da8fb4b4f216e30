/*
 * Runs the same request scenarios against five playlist manager services, each described by a
 * Manager entry of class, name prefixes and static accessors. Requests are explicit intents named
 * prefix + "action." + NAME and handed to TestServices.start, which calls onStartCommand directly.
 * Results come back as local broadcasts named prefix + "broadcast." + NAME, whose extras use the
 * manager's extra prefix. Each test checks the broadcast, the state the manager keeps in statics
 * (the loaded playlist and a LoadStatus), and the files it writes.
 */
package com.dalravik.djpengennangistapiisin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagersTest {
    /**
     * The extra prefix shared by four of the managers; the Service manager's entry supplies its
     * own.
     */
    private static final String EXTRA = "com.dalravik.djpengennangistapiisin.PlaylistManager.extra.";

    /**
     * What a test needs to know of a manager: its names and its static calls.
     */
    static final class Manager {
        final Class<?> type;
        final String prefix;
        /**
         * Kept apart from prefix because extra keys do not start with the action prefix.
         */
        final String extraPrefix;
        /**
         * Builds the manager's own LOAD request for a file name, used wherever no extra beyond the
         * file name is needed.
         */
        final BiFunction<Context, String, Intent> loadIntent;
        final Supplier<Playlist> playlist;
        final Consumer<Playlist> setPlaylist;
        /**
         * Reads the manager's last LoadStatus through a context.
         */
        final Function<ContextWrapper, LoadStatus> status;

        Manager(Class<?> type, String prefix, String extraPrefix, BiFunction<Context, String, Intent> loadIntent,
                Supplier<Playlist> playlist, Consumer<Playlist> setPlaylist, Function<ContextWrapper, LoadStatus> status) {
            this.type = type;
            this.prefix = prefix;
            this.extraPrefix = extraPrefix;
            this.loadIntent = loadIntent;
            this.playlist = playlist;
            this.setPlaylist = setPlaylist;
            this.status = status;
        }
    }

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> managers() {
        // Only the first entry spells its prefix out. The others take it from each class's getter,
        // whose name differs (getPrefix, getBroadcastPrefix, getActionPrefix), as do the status
        // readers and the last entry's playlist accessors.
        return Arrays.asList(
                new Object[]{"1598364445", new Manager(Audioplayer_1598364445_3f649d5f44_PlaylistManager.class,
                        "com.dalravik.djpengennangistapiisin.Audioplayer_1598364445_3f649d5f44.PlaylistManager.", EXTRA,
                        Audioplayer_1598364445_3f649d5f44_PlaylistManager::createLoadIntent,
                        Audioplayer_1598364445_3f649d5f44_PlaylistManager::getLoadedPlaylist,
                        Audioplayer_1598364445_3f649d5f44_PlaylistManager::setLoadedPlaylist,
                        Audioplayer_1598364445_3f649d5f44_PlaylistManager::readStatus)},
                new Object[]{"1598365149", new Manager(Audioplayer_1598365149_d470e2a672_PlaylistManager.class,
                        Audioplayer_1598365149_d470e2a672_PlaylistManager.getPrefix(), EXTRA,
                        Audioplayer_1598365149_d470e2a672_PlaylistManager::createLoadIntent,
                        Audioplayer_1598365149_d470e2a672_PlaylistManager::getLoadedPlaylist,
                        Audioplayer_1598365149_d470e2a672_PlaylistManager::setLoadedPlaylist,
                        Audioplayer_1598365149_d470e2a672_PlaylistManager::readStatus)},
                new Object[]{"1598366023", new Manager(Audioplayer_1598366023_6c4085f16e_PlaylistManager.class,
                        Audioplayer_1598366023_6c4085f16e_PlaylistManager.getBroadcastPrefix(), EXTRA,
                        Audioplayer_1598366023_6c4085f16e_PlaylistManager::createLoadIntent,
                        Audioplayer_1598366023_6c4085f16e_PlaylistManager::getLoadedPlaylist,
                        Audioplayer_1598366023_6c4085f16e_PlaylistManager::setLoadedPlaylist,
                        Audioplayer_1598366023_6c4085f16e_PlaylistManager::getStatus)},
                new Object[]{"Service", new Manager(Audioplayer_Service_PlaylistManager.class,
                        Audioplayer_Service_PlaylistManager.getActionPrefix(),
                        "com.examplestudio.djpengennangistapiisin.PlaylistManager.extra.",
                        Audioplayer_Service_PlaylistManager::createLoadIntent,
                        Audioplayer_Service_PlaylistManager::getLoadedPlaylist,
                        Audioplayer_Service_PlaylistManager::setLoadedPlaylist,
                        Audioplayer_Service_PlaylistManager::readStatus)},
                new Object[]{"1598367096", new Manager(Audioplayer_1598367096_bed17c23cd_PlaylistManager.class,
                        Audioplayer_1598367096_bed17c23cd_PlaylistManager.getPrefix(), EXTRA,
                        Audioplayer_1598367096_bed17c23cd_PlaylistManager::createLoadIntent,
                        Audioplayer_1598367096_bed17c23cd_PlaylistManager::getCurrentPlaylist,
                        Audioplayer_1598367096_bed17c23cd_PlaylistManager::setCurrentPlaylist,
                        Audioplayer_1598367096_bed17c23cd_PlaylistManager::getStatus)});
    }

    private final Manager manager;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Replaced in each setUp by a receiver registered on the fresh broadcast instance.
     */
    private TestServices.Broadcasts broadcasts;

    /**
     * name only labels the run in the test report.
     */
    public PlaylistManagersTest(String name, Manager manager) {
        this.manager = manager;
    }

    @Before
    public void setUp() {
        // Reset comes first: it drops the LocalBroadcastManager instance, so registering earlier
        // would attach the receiver to one that no longer gets broadcasts.
        TestServices.reset();
        manager.setPlaylist.accept(null);
        broadcasts = TestServices.Broadcasts.listen(broadcast("PLAYLIST_LOADED"), broadcast("PLAYLIST_NOT_LOADED"),
                broadcast("PLAYLIST_EXPANDED"), broadcast("PLAYLIST_SAVED"), broadcast("ERROR"));
    }

    /**
     * For a prefix P, "PLAYLIST_SAVED" becomes P + "broadcast.PLAYLIST_SAVED".
     */
    private String broadcast(String name) {
        return manager.prefix + "broadcast." + name;
    }

    private Intent intent(String action, String fileName) {
        // The component is manager.type, which TestServices.start resolves by class name to pick
        // the service instance.
        return new Intent(manager.prefix + "action." + action, null, app, manager.type)
                .putExtra(manager.extraPrefix + "FILENAME", fileName);
    }

    private Intent expandIntent(String fileName) {
        // Passes the resource ids of the four track arrays; SAVE_AFTER_EXPANDING true makes an
        // EXPAND also write the file and send PLAYLIST_SAVED after PLAYLIST_EXPANDED.
        return intent("EXPAND", fileName)
                .putExtra(manager.extraPrefix + "FILES_RES_ID", R.array.track_files)
                .putExtra(manager.extraPrefix + "TITLES_RES_ID", R.array.track_titles)
                .putExtra(manager.extraPrefix + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
                .putExtra(manager.extraPrefix + "TRACK_TYPES_RES_ID", R.array.track_types)
                .putExtra(manager.extraPrefix + "SAVE_AFTER_EXPANDING", true);
    }

    private static Playlist playlist(String id) {
        Playlist playlist = new Playlist(id, "Title of " + id);
        // One track is enough to tell a loaded playlist from an expanded one, which holds the
        // array tracks instead.
        playlist.tracks.add(new AudioItem("One", "http://localhost/one.mp3", "The first", "music"));
        return playlist;
    }

    private Playlist readFile(String fileName) throws Exception {
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.read(app, fileName);
        // Null when the contents cannot be parsed; a missing file throws instead.
        return loader.getPlaylist(app);
    }

    private String statusOf(Intent broadcast) {
        // Statuses travel as strings and are compared with LoadStatus names.
        return broadcast.getStringExtra(manager.extraPrefix + "STATUS");
    }

    @Test
    public void loadsAFreshFileAndReportsStaleMissingAndUnnamedOnes() throws Exception {
        new Playlist.PlaylistLoader(playlist("stored")).write(app, "stored.playlist");

        TestServices.start(manager.loadIntent.apply(app, "stored.playlist"));
        // A good load broadcasts PLAYLIST_LOADED with the id, sets the static playlist and records
        // FRESH.
        Intent loaded = broadcasts.next(broadcast("PLAYLIST_LOADED"));
        assertEquals("stored", loaded.getStringExtra(manager.extraPrefix + "PLAYLIST_ID"));
        assertEquals("One", manager.playlist.get().tracks.get(0).title);
        assertEquals(LoadStatus.FRESH, manager.status.apply(app));

        // The file is made an hour old (3,600,000 ms) while the request allows 60,000 ms, so the
        // age check fails and STALE is reported instead of loading.
        app.getFileStreamPath("stored.playlist").setLastModified(System.currentTimeMillis() - 3600000L);
        TestServices.start(intent("LOAD", "stored.playlist").putExtra(manager.extraPrefix + "MAX_AGE_MILLISECS", 60000L));
        assertEquals("STALE", statusOf(broadcasts.next(broadcast("PLAYLIST_NOT_LOADED"))));

        // A missing file and a corrupt one both answer PLAYLIST_NOT_LOADED, with NOT_FOUND and
        // ERROR_LOADING respectively, and each is kept as the status.
        TestServices.start(manager.loadIntent.apply(app, "missing.playlist"));
        assertEquals("NOT_FOUND", statusOf(broadcasts.next(broadcast("PLAYLIST_NOT_LOADED"))));
        assertEquals(LoadStatus.NOT_FOUND, manager.status.apply(app));

        try (OutputStream out = app.openFileOutput("corrupt.playlist", Context.MODE_PRIVATE)) {
            out.write("not a playlist".getBytes(StandardCharsets.UTF_8));
        }
        TestServices.start(manager.loadIntent.apply(app, "corrupt.playlist"));
        assertEquals("ERROR_LOADING", statusOf(broadcasts.next(broadcast("PLAYLIST_NOT_LOADED"))));
        assertEquals(LoadStatus.ERROR_LOADING, manager.status.apply(app));

        // An empty file name is reported on the ERROR broadcast, not on PLAYLIST_NOT_LOADED.
        TestServices.start(manager.loadIntent.apply(app, ""));
        assertEquals("ERROR_LOADING", statusOf(broadcasts.next(broadcast("ERROR"))));
    }

    @Test
    public void expandsTheLoadedPlaylistWithTheTrackArraysAndSavesIt() throws Exception {
        Playlist source = playlist("loaded");
        // The name differs from the id so the first manager's name check below can tell them
        // apart.
        source.name = "loaded_name";
        manager.setPlaylist.accept(source);
        // the first manager expands under the source's name, and names its status preferences
        boolean first = manager.type == Audioplayer_1598364445_3f649d5f44_PlaylistManager.class;

        TestServices.start(expandIntent("expanded.playlist"));
        // PLAYLIST_EXPANDED carries the source's id, and PLAYLIST_SAVED must follow it because the
        // request asked to save.
        assertEquals("loaded", broadcasts.next(broadcast("PLAYLIST_EXPANDED")).getStringExtra(manager.extraPrefix + "PLAYLIST_ID"));
        broadcasts.next(broadcast("PLAYLIST_SAVED"));
        assertEquals(LoadStatus.SAVED, manager.status.apply(app));
        if (first) {
            // The stored value is the status name, "SAVED", under the key STATUS.
            assertEquals("SAVED", app.getSharedPreferences(Audioplayer_1598364445_3f649d5f44_PlaylistManager.getPrefsName(),
                    Context.MODE_PRIVATE).getString("STATUS", null));
        }

        String[] titles = app.getResources().getStringArray(R.array.track_titles);
        String[] files = app.getResources().getStringArray(R.array.track_files);
        // The manager's static, the written file and AudioService.playlist must all hold the
        // expanded list. The source's id is kept, and its one track is replaced by one track per
        // array entry, with title and path taken at the same index.
        for (Playlist expanded : new Playlist[]{manager.playlist.get(), readFile("expanded.playlist"), AudioService.playlist}) {
            assertEquals("loaded", expanded.id);
            if (first) {
                assertEquals("loaded_name", expanded.name);
            }
            assertEquals(titles.length, expanded.tracks.size());
            for (int i = 0; i < titles.length; i++) {
                assertEquals(titles[i], expanded.tracks.get(i).title);
                assertEquals(files[i], expanded.tracks.get(i).path);
            }
        }

        // With no playlist to expand, the request fails with ERROR_EXPANDING on the ERROR
        // broadcast.
        manager.setPlaylist.accept(null);
        TestServices.start(expandIntent("expanded.playlist"));
        assertEquals("ERROR_EXPANDING", statusOf(broadcasts.next(broadcast("ERROR"))));
    }

    @Test
    public void savesTheLoadedPlaylistAndFailsWithoutOne() throws Exception {
        manager.setPlaylist.accept(playlist("loaded"));
        TestServices.start(intent("SAVE", "saved.playlist"));
        // PLAYLIST_SAVED echoes the FILENAME extra, and the file holds the static playlist's id.
        assertEquals("saved.playlist", broadcasts.next(broadcast("PLAYLIST_SAVED")).getStringExtra(manager.extraPrefix + "FILENAME"));
        assertEquals("loaded", readFile("saved.playlist").id);

        // Without a playlist, saving sends ERROR_SAVING, records it as the status and creates no
        // file.
        manager.setPlaylist.accept(null);
        TestServices.start(intent("SAVE", "other.playlist"));
        assertEquals("ERROR_SAVING", statusOf(broadcasts.next(broadcast("ERROR"))));
        assertEquals(LoadStatus.ERROR_SAVING, manager.status.apply(app));
        assertFalse(app.getFileStreamPath("other.playlist").exists());
    }

    @Test
    public void cancelEndsALoadAndAnExpandUnderWay() throws Exception {
        // A complete expand first leaves an expanded playlist in place, so the cancel below can be
        // shown to leave it untouched.
        new Playlist.PlaylistLoader(playlist("stored")).write(app, "stored.playlist");
        manager.setPlaylist.accept(playlist("loaded"));
        TestServices.start(expandIntent("expanded.playlist"));
        broadcasts.next(broadcast("PLAYLIST_EXPANDED"));
        broadcasts.next(broadcast("PLAYLIST_SAVED"));
        Playlist expanded = manager.playlist.get();

        // A CANCEL carries no extras, and its effect shows on the requests that follow: the load
        // reports CANCELLED_LOADING and the expand CANCELLED_EXPANDING, both on ERROR.
        TestServices.start(new Intent(manager.prefix + "action.CANCEL", null, app, manager.type));
        TestServices.start(manager.loadIntent.apply(app, "stored.playlist"));
        assertEquals("CANCELLED_LOADING", statusOf(broadcasts.next(broadcast("ERROR"))));
        TestServices.start(expandIntent("expanded.playlist"));
        assertEquals("CANCELLED_EXPANDING", statusOf(broadcasts.next(broadcast("ERROR"))));
        assertEquals(LoadStatus.CANCELLED_EXPANDING, manager.status.apply(app));
        // The same instance remains, so the cancelled expand replaced nothing.
        assertSame(expanded, manager.playlist.get());
        // the cancelled expand ends there: the next error is the next request's own
        TestServices.start(manager.loadIntent.apply(app, ""));
        assertEquals("ERROR_LOADING", statusOf(broadcasts.next(broadcast("ERROR"))));
    }
}
