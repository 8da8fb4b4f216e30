/*
 * Runs the same player-screen scenarios once per activity class, each paired with a function that
 * reads that screen's own error text, because the field holding it differs by class. The helpers
 * find the track grid as the first child of the content view and read the rows it has laid out.
 * They rely on TestServices.await to start requested services and run the main looper until the
 * expected rows or dialogs appear. The tests cover a first start from the resource arrays, a start
 * from a saved file, taps and long presses.
 */
package com.dalravik.djpengennangistapiisin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlayerScreensTest {
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // The test name is the class ("{0}"), and the second element reads lookupError,
        // lastStatusMessage or resolveError after a cast to that class, so a mismatched pair
        // throws ClassCastException.
        return Arrays.asList(
                new Object[]{Audioplayer_1598365149_d470e2a672.class,
                        (Function<PlayerActivity, String>) screen -> ((Audioplayer_1598365149_d470e2a672) screen).lookupError},
                new Object[]{Audioplayer_1598366023_6c4085f16e.class,
                        (Function<PlayerActivity, String>) screen -> ((Audioplayer_1598366023_6c4085f16e) screen).lastStatusMessage},
                new Object[]{Audioplayer_1598366546_055eec8815.class,
                        (Function<PlayerActivity, String>) screen -> ((Audioplayer_1598366546_055eec8815) screen).lookupError},
                new Object[]{Audioplayer_Activity.class,
                        (Function<PlayerActivity, String>) screen -> ((Audioplayer_Activity) screen).resolveError});
    }

    private final Class<? extends PlayerActivity> type;
    private final Function<PlayerActivity, String> lookupError;
    private final Application app = RuntimeEnvironment.getApplication();

    public PlayerScreensTest(Class<? extends PlayerActivity> type, Function<PlayerActivity, String> lookupError) {
        this.type = type;
        this.lookupError = lookupError;
    }

    @Before
    public void setUp() {
        // Services and the local broadcast instance are dropped first. Then every manager's static
        // playlist is nulled, because static state outlives one parameterized run and would let a
        // screen skip loading.
        TestServices.reset();
        Audioplayer_1598365149_d470e2a672_PlaylistManager.setLoadedPlaylist(null);
        Audioplayer_1598366023_6c4085f16e_PlaylistManager.setLoadedPlaylist(null);
        Audioplayer_Service_PlaylistManager.setLoadedPlaylist(null);
        Audioplayer_1598367096_bed17c23cd_PlaylistManager.setCurrentPlaylist(null);
    }

    static RecyclerView grid(PlayerActivity screen) {
        // Assumes the content view's first child is the RecyclerView; anything else fails the
        // cast.
        return (RecyclerView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
    }

    static List<String> titlesShown(PlayerActivity screen) {
        List<String> titles = new ArrayList<>();
        RecyclerView grid = grid(screen);
        // Only rows already attached count, so the list grows as layout proceeds; each row must be
        // a TextView.
        for (int i = 0; i < grid.getChildCount(); i++) {
            titles.add(((TextView) grid.getChildAt(i)).getText().toString());
        }
        return titles;
    }

    private static View track(PlayerActivity screen, int position) {
        // Precondition: the row at position is laid out, otherwise
        // findViewHolderForAdapterPosition returns null and this throws NullPointerException.
        return grid(screen).findViewHolderForAdapterPosition(position).itemView;
    }

    private PlayerActivity startWithTracks(int count) {
        // setup() takes the activity through create, start and resume; the wait then runs services
        // and the looper until exactly count titles are shown, for example 3 in the tests here.
        PlayerActivity screen = Robolectric.buildActivity(type).setup().get();
        TestServices.await(() -> titlesShown(screen).size() == count);
        return screen;
    }

    /**
     * Long-presses a track and waits for what ends the info request: dialog 2 or a toast.
     */
    private String trackInfo(PlayerActivity screen, int position) {
        // Both shadows are cleared so that the checks below see only what this press produced.
        ShadowDialog.reset();
        ShadowToast.reset();
        track(screen, position).performLongClick();
        // The progress dialog must be up as soon as the press returns, before any waiting.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        // The request is over once a toast exists or the latest dialog is something other than the
        // progress dialog.
        TestServices.await(() -> ShadowToast.getLatestToast() != null
                || !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A toast wins; otherwise the latest dialog is taken to be an AlertDialog and its message
        // is returned.
        return ShadowToast.getLatestToast() != null ? ShadowToast.getTextOfLatestToast()
                : shadowOf((AlertDialog) dialog).getMessage().toString();
    }

    @Test
    public void theFirstStartExpandsThePlaylistFromTheTrackArraysShowsAndSavesIt() throws Exception {
        ActivityController<? extends PlayerActivity> controller = Robolectric.buildActivity(type).setup();
        PlayerActivity screen = controller.get();
        TestServices.await(() -> titlesShown(screen).size() == 3);
        // With no saved file and cleared playlists, the rows match R.array.track_titles in order.
        assertEquals(Arrays.asList(app.getResources().getStringArray(R.array.track_titles)), titlesShown(screen));
        assertTrue(grid(screen).getLayoutManager() instanceof ColumnGridLayoutManager);

        // The file is written asynchronously, so its existence is awaited before it is read back.
        File saved = app.getFileStreamPath(screen.playlistFileName());
        TestServices.await(saved::exists);
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.read(app, saved.getName());
        assertEquals(app.getString(R.string.playlist_id), loader.getPlaylist(app).id);
        assertEquals(3, loader.getPlaylist(app).tracks.size());
        controller.pause().stop().destroy();
    }

    @Test
    public void theNextStartLoadsTheSavedPlaylistAndATapPlaysATrack() throws Exception {
        // An empty file is enough: the path exists, and below the shadow player is given media
        // info of 1000 ms duration and no preparation delay.
        File song = new File(app.getFilesDir(), "song.mp3");
        song.createNewFile();
        Playlist playlist = new Playlist("saved", "Saved");
        playlist.tracks.add(new AudioItem("Song", song.getPath(), "A song on the device", "music"));
        playlist.tracks.add(new AudioItem("Stream", "http://localhost/stream.mp3", "A stream", "music"));
        playlist.tracks.add(new AudioItem("Gone", "gone.mp3", "Nowhere", "music"));
        // Written under the class's simple name plus ".playlist", the name the screen reads on
        // start, so the three saved titles appear instead of the resource arrays.
        new Playlist.PlaylistLoader(playlist).write(app, type.getSimpleName() + ".playlist");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song.getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));

        PlayerActivity screen = startWithTracks(3);
        assertEquals(Arrays.asList("Song", "Stream", "Gone"), titlesShown(screen));

        track(screen, 0).performClick();
        // Tapping a row sets the player's data source to the track's path; the wait below then
        // needs playback to have begun.
        assertEquals(DataSource.toDataSource(song.getPath()), shadowOf(screen.mediaPlayer).getDataSource());
        TestServices.await(screen.mediaPlayer::isPlaying);

        track(screen, 2).performClick();
        // "gone.mp3" names no file, so the screen records an error that mentions the path.
        assertTrue(lookupError.apply(screen).contains("gone.mp3"));
    }

    @Test
    public void aLongPressShowsTheTrackInfoOrSaysItCouldNotBeRead() throws Exception {
        File song = new File(app.getFilesDir(), "song.mp3");
        song.createNewFile();
        File broken = new File(app.getFilesDir(), "broken.mp3");
        broken.createNewFile();
        Playlist playlist = new Playlist("saved", "Saved");
        playlist.tracks.add(new AudioItem("Song", song.getPath(), "A song on the device", "music"));
        playlist.tracks.add(new AudioItem("Stream", "http://localhost/stream.mp3", "A stream", "music"));
        playlist.tracks.add(new AudioItem("Broken", broken.getPath(), "Unreadable", "music"));
        new Playlist.PlaylistLoader(playlist).write(app, type.getSimpleName() + ".playlist");
        // The song gets an artist and a year, and the stream has no metadata, so its Artist line
        // is empty. The broken file throws IllegalArgumentException when set as a data source.
        ShadowMediaMetadataRetriever.addMetadata(song.getPath(), MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Artist");
        ShadowMediaMetadataRetriever.addMetadata(song.getPath(), MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken.getPath()), new IllegalArgumentException());
        PlayerActivity screen = startWithTracks(3);

        String info = trackInfo(screen, 0);
        assertTrue(info, info.contains("Title: Song") && info.contains("Artist: The Artist"));
        // Either a year line or an empty genre line passes, so the check does not depend on which
        // fields a screen prints.
        assertTrue(info, info.contains("Year: 1999") || info.contains("Genre: \n"));

        info = trackInfo(screen, 1);
        assertTrue(info, info.contains("Title: Stream") && info.contains("Artist: \n"));

        // The broken track ends in a toast, whose text must equal the unable_to_get_track_info
        // string.
        assertEquals(app.getString(R.string.unable_to_get_track_info), trackInfo(screen, 2));
    }
}
