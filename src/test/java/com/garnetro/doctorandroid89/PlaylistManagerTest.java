/*
 * Tests drive PlaylistManager as an IntentService: Robolectric builds it around one intent,
 * handles that intent, destroys it, then idles the main looper so its local broadcasts reach a
 * receiver that records them in order. The current playlist is static state shared through
 * setCurrentPlaylist and getCurrentPlaylist, so setUp clears it before every test. SAVE writes a
 * playlist to the app's private files and LOAD reads it back, so most tests first save through the
 * manager itself. Status is read afterwards through getStatus, isBusy, isLoading and isExpanding
 * from a context other than the service.
 */
package com.garnetro.doctorandroid89;

import static com.garnetro.doctorandroid89.PlaylistManager.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The playlist manager handed its intents as the host does it.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Broadcasts in arrival order. JUnit makes a new instance per test, so the list starts empty
     * and indices 0 and 1 mean the first broadcasts of that test.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        AudioCacheHost.freshBroadcastManager();
        // The current playlist is static and would otherwise carry over from an earlier test.
        setCurrentPlaylist(null);
        // Records every broadcast of the five actions the manager can send.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, AudioCacheHost.filter(BROADCAST_PLAYLIST_LOADED, BROADCAST_PLAYLIST_EXPANDED, BROADCAST_PLAYLIST_SAVED,
                BROADCAST_PLAYLIST_NOT_LOADED, BROADCAST_ERROR));
    }

    private static Intent action(String name) {
        // Builds actions from the manager's own prefix, e.g. the prefix followed by "action.SAVE",
        // so they match what it listens for.
        return new Intent(getActionPrefix() + "action." + name);
    }

    private IntentServiceController<PlaylistManager> manager(Intent intent) {
        // create() only runs onCreate; the intent is processed later by handleIntent, which leaves
        // room to send other commands first.
        return Robolectric.buildIntentService(PlaylistManager.class, intent).create();
    }

    /** Hands the manager the intent, and returns the last broadcast it sent. */
    private Intent handle(Intent intent) {
        // Expects at least one broadcast; with none, reading index size minus one throws.
        manager(intent).handleIntent().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        return broadcasts.get(broadcasts.size() - 1);
    }

    private static String status(Intent broadcast) {
        return broadcast.getStringExtra(EXTRA_STATUS);
    }

    /**
     * Fills every metadata field and one track, so tests can see which values survive a save, load
     * or expansion.
     */
    private static Playlist course() {
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("course", "Course");
        builder.description = "A course";
        builder.author = "Garnetro";
        builder.imageName = "course.png";
        builder.category = "lessons";
        return builder.addTracks(new String[] {"a.mp3"}, new String[] {"A"}, new String[] {"First"}, new String[] {"audio"}).build();
    }

    private void saved(String filename) {
        setCurrentPlaylist(course());
        // Saves through the manager itself and then clears the current playlist, so a later load
        // has to read the file from disk.
        assertEquals(BROADCAST_PLAYLIST_SAVED, handle(action("SAVE").putExtra(EXTRA_FILENAME, filename)).getAction());
        setCurrentPlaylist(null);
    }

    @Test
    public void loadSetsCurrentPlaylist() {
        saved("p1.json");
        final Intent loaded = handle(createLoadIntent(app, "p1.json"));
        assertEquals(BROADCAST_PLAYLIST_LOADED, loaded.getAction());
        assertEquals("p1.json", loaded.getStringExtra(EXTRA_FILENAME));
        assertEquals("course", loaded.getStringExtra(EXTRA_PLAYLIST_ID));
        assertEquals("Garnetro", getCurrentPlaylist().author);
        assertEquals("a.mp3", getCurrentPlaylist().tracks.get(0).file);
        // The loaded playlist is also handed to AudioService as the same object, not a copy.
        assertSame(getCurrentPlaylist(), AudioService.loadedPlaylist);
        assertEquals(PlaylistStatus.FRESH, getStatus(app));
    }

    @Test
    public void loadReportsMissingStaleAndUnnamedFiles() throws Exception {
        final Intent missing = handle(createLoadIntent(app, "none.json"));
        assertEquals(BROADCAST_PLAYLIST_NOT_LOADED, missing.getAction());
        assertEquals("NOT_FOUND", status(missing));

        saved("old.json");
        // Sleeping 5 ms makes the file older than the 1 ms maximum age passed below, so the load
        // reports STALE.
        Thread.sleep(5);
        final Intent stale = handle(action("LOAD").putExtra(EXTRA_FILENAME, "old.json").putExtra(EXTRA_MAX_AGE_MILLISECS, 1L));
        assertEquals(BROADCAST_PLAYLIST_NOT_LOADED, stale.getAction());
        assertEquals("STALE", status(stale));

        // An empty filename is reported as an error, not as a missing file.
        final Intent unnamed = handle(createLoadIntent(app, ""));
        assertEquals(BROADCAST_ERROR, unnamed.getAction());
        assertEquals("ERROR_LOADING", status(unnamed));
        assertNull(getCurrentPlaylist());
    }

    @Test
    public void badContentIsNotLoaded() throws Exception {
        try (FileOutputStream out = app.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
            // Truncated JSON, missing its closing brace, so parsing fails.
            out.write("{\"id\": \"x\"".getBytes());
        }
        assertEquals(BROADCAST_PLAYLIST_NOT_LOADED, handle(createLoadIntent(app, "bad.json")).getAction());
        assertNull(getCurrentPlaylist());
        // A failed read leaves the status LOADING.
        assertTrue(isLoading(new ContextWrapper(app)));
        assertFalse(isBusy(new ContextWrapper(app)));
    }

    @Test
    public void expandBuildsTracksFromArraysAndSaves() {
        setCurrentPlaylist(course());
        // EXPAND reads tracks from four parallel resource arrays. With the save flag it broadcasts
        // EXPANDED and then SAVED, which is why indices 0 and 1 are checked.
        handle(action("EXPAND").putExtra(EXTRA_FILES_RES_ID, R.array.playlist_files)
                .putExtra(EXTRA_TITLES_RES_ID, R.array.playlist_titles)
                .putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
                .putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types)
                .putExtra(EXTRA_FILENAME, "expanded.json").putExtra(EXTRA_SAVE_AFTER_EXPANDING, true));
        assertEquals(BROADCAST_PLAYLIST_EXPANDED, broadcasts.get(0).getAction());
        assertEquals(BROADCAST_PLAYLIST_SAVED, broadcasts.get(1).getAction());
        final Playlist expanded = getCurrentPlaylist();
        // The id and category carry over from the playlist that was current before expanding.
        assertEquals("course", expanded.id);
        assertEquals("lessons", expanded.category);
        assertEquals(2, expanded.tracks.size());
        assertEquals("Lesson 1", expanded.tracks.get(1).title);
        assertEquals("The first lesson", expanded.tracks.get(1).description);
        assertEquals(app.getResources().getStringArray(R.array.playlist_files)[1], expanded.tracks.get(1).file);

        setCurrentPlaylist(null);
        // Reloading from disk shows the saved file holds the expanded tracks, including their
        // types.
        handle(createLoadIntent(app, "expanded.json"));
        assertEquals(2, getCurrentPlaylist().tracks.size());
        assertEquals("audio", getCurrentPlaylist().tracks.get(1).type);

        setCurrentPlaylist(null);
        // With no current playlist and no array extras, expanding fails with ERROR_EXPANDING.
        assertEquals("ERROR_EXPANDING", status(handle(action("EXPAND"))));
    }

    @Test
    public void saveNeedsFilename() {
        saved("p3.json");
        assertTrue(app.getFileStreamPath("p3.json").exists());
        setCurrentPlaylist(course());
        // A playlist is current here, so the missing EXTRA_FILENAME is what makes the save fail.
        final Intent error = handle(action("SAVE"));
        assertEquals(BROADCAST_ERROR, error.getAction());
        assertEquals("ERROR_SAVING", status(error));
    }

    @Test
    public void cancelStopsLaterLoadsAndExpansions() {
        saved("p4.json");
        final IntentServiceController<PlaylistManager> loader = manager(createLoadIntent(app, "p4.json"));
        // CANCEL reaches the same instance through onStartCommand before its pending load is
        // handled. The load then broadcasts CANCELLED_LOADING and sets no playlist.
        loader.get().onStartCommand(action("CANCEL"), 0, 1);
        loader.handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("CANCELLED_LOADING", status(broadcasts.get(broadcasts.size() - 1)));
        assertNull(getCurrentPlaylist());

        // Clearing the list makes index 0 the expander's first broadcast.
        broadcasts.clear();
        setCurrentPlaylist(course());
        final IntentServiceController<PlaylistManager> expander = manager(action("EXPAND"));
        expander.get().onStartCommand(action("CANCEL"), 0, 1);
        expander.handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("CANCELLED_EXPANDING", status(broadcasts.get(0)));
    }

    @Test
    public void statusIsReadFromAnyContext() {
        saved("p5.json");
        // A plain wrapper around the application stands in for any context other than the service.
        final ContextWrapper other = new ContextWrapper(app);
        assertEquals(PlaylistStatus.SAVED, getStatus(other));
        assertFalse(isBusy(other));
        handle(createLoadIntent(app, "p5.json"));
        assertEquals(PlaylistStatus.FRESH, getStatus(other));
        assertFalse(isLoading(other));
        assertFalse(isExpanding(other));
    }
}
