/*
 * Serialises playlist load, expansion and save requests through one IntentService worker, with a
 * cancel path that skips the queue. A load reads a PlaylistFile, checks its age and, if not
 * cancelled, publishes the playlist. An expansion rebuilds the current playlist with tracks from
 * string-array resources and may save it, and a save writes the current playlist. The current
 * playlist lives in a static field shared across instances, while the in-flight PlaylistFile and
 * PlaylistBuilder sit in volatile fields that cancellation can reach. Each status change is stored
 * in shared preferences before the matching broadcast.
 */
package com.garnetro.doctorandroid89;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.garnetro.doctorandroid89.Playlist.PlaylistBuilder;
import com.garnetro.doctorandroid89.Playlist.PlaylistFile;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Runs queued intents one at a time on a worker thread. onStartCommand runs on the main thread, so
 * a cancel request can reach the work already in progress. Results are reported through
 * LocalBroadcastManager.
 */
public class PlaylistManager extends IntentService {
    /**
     * EXTRA_FILENAME is read from requests and is also put on the LOADED, SAVED, NOT_LOADED and
     * ERROR broadcasts.
     */
    public static final String EXTRA_FILENAME = "com.example.doctorandroid89.PlaylistManager.extra.FILENAME";
    /**
     * This and the next three hold string-array resource ids for an expansion; their arrays are
     * parallel, with one entry per track.
     */
    public static final String EXTRA_FILES_RES_ID = "com.example.doctorandroid89.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.example.doctorandroid89.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.doctorandroid89.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.doctorandroid89.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = "com.example.doctorandroid89.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Put on NOT_LOADED and ERROR broadcasts as the name of a PlaylistStatus.
     */
    public static final String EXTRA_STATUS = "com.example.doctorandroid89.PlaylistManager.extra.STATUS";
    /**
     * A boolean; an expansion saves its result only when this is true and the filename is not
     * empty.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.doctorandroid89.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * A long in milliseconds; when a load request lacks it, DEFAULT_MAX_AGE_MILLISECS applies.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.example.doctorandroid89.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Result actions are sent through LocalBroadcastManager with CATEGORY_DEFAULT, so only
     * receivers registered in this process get them.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.example.doctorandroid89.Audioplayer_1614285905_1d07018a78.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.example.doctorandroid89.Audioplayer_1614285905_1d07018a78.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.example.doctorandroid89.Audioplayer_1614285905_1d07018a78.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.example.doctorandroid89.Audioplayer_1614285905_1d07018a78.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR = "com.example.doctorandroid89.Audioplayer_1614285905_1d07018a78.PlaylistManager.broadcast.ERROR";
    /**
     * Request actions: CANCEL takes effect in onStartCommand, and the other three run on the
     * worker in onHandleIntent.
     */
    private static final String ACTION_LOAD = "com.example.doctorandroid89.Audioplayer_1614285905_1d07018a78.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.example.doctorandroid89.Audioplayer_1614285905_1d07018a78.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.example.doctorandroid89.Audioplayer_1614285905_1d07018a78.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.example.doctorandroid89.Audioplayer_1614285905_1d07018a78.PlaylistManager.action.CANCEL";
    /**
     * One private preference file holding the single status entry that setStatus writes and
     * getStatus reads.
     */
    private static final String SHARED_PREFERENCES_NAME = "com.example.doctorandroid89.Audioplayer_1614285905_1d07018a78.PlaylistManager";
    /**
     * Used as the whole preference key, not combined with anything.
     */
    private static final String STATUS_PREFIX = "STATUS";
    /**
     * The default maximum playlist age is 24 h (24 × 60 × 60 × 1000 ms).
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000;

    /**
     * This is static so it outlives any one service instance. It is replaced only after a load or
     * expansion succeeds and is not cancelled.
     */
    private static Playlist currentPlaylist = null;
    /**
     * These fields are volatile because the main thread writes them (cancel, onDestroy) while the
     * worker thread reads them.
     */
    private volatile boolean cancelled;
    /**
     * The file operation in flight. It is replaced at the start of each load and save and never
     * cleared, so a later cancel also marks one that already finished.
     */
    private volatile PlaylistFile playlistFile;
    /**
     * The last expansion's builder, assigned before building and kept afterwards.
     */
    private volatile PlaylistBuilder playlistBuilder;
    /**
     * The last value given to setStatus; onDestroy and the broadcasts read it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set in onCreate, which runs before any intent reaches the worker.
     */
    private LocalBroadcastManager broadcaster;

    public PlaylistManager() {
        super("PlaylistManager");
    }

    /**
     * Replaces the playlist that the next expand or save starts from.
     */
    static void setCurrentPlaylist(final Playlist playlist_) {
        currentPlaylist = playlist_;
    }

    /**
     * The playlist that later expand and save requests use, or null if none was published yet.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // Récupère une instance de LocalBroadcastManager :
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread. After a cancel's stopSelf the worker may still be inside an
     * operation, so this only flags the in-flight objects for the work to notice.
     */
    @Override
    public void onDestroy() {
        // Si l'enregistrement est en cours, on le laisse se terminer :
        if(status != PlaylistStatus.SAVING) {
            // A running save is left to finish, but a running read is marked as cancelled.
            if(playlistFile != null && (playlistFile.state == PlaylistFile.FileState.STARTED || playlistFile.state == PlaylistFile.FileState.RUNNING)) {
                // Only a file still STARTED or RUNNING is flagged, so a FAILED read keeps FAILED.
                playlistFile.state = PlaylistFile.FileState.CANCELLED;
            }
        }
        // Si l'expension est en cours, on l'arrête :
        if(playlistBuilder != null && (playlistBuilder.state == PlaylistBuilder.BuilderState.STARTED || playlistBuilder.state == PlaylistBuilder.BuilderState.RUNNING)) {
            // addTracks stops before its next track, and the worker then reports
            // CANCELLED_EXPANDING.
            playlistBuilder.cancel();
        }
        super.onDestroy();
    }

    /**
     * Called on the main thread for each startService, before super queues the intent for the
     * worker.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Arrêt en cours de travail.
        if(intent != null) {
            final String action = intent.getAction();
            // Cancel is handled here because in onHandleIntent it would wait behind the current
            // work. The flag is only ever set to true, so later intents handled by this instance
            // also see it.
            if(ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if(playlistFile != null) {
                    // A read then stops adding tracks, and a write throws before its next track,
                    // even while the status is SAVING.
                    playlistFile.state = PlaylistFile.FileState.CANCELLED;
                }
                if(playlistBuilder != null) {
                    playlistBuilder.cancel();
                }
                // stopSelf without a start id asks to end the service regardless of other start
                // requests.
                stopSelf();
            }
        }
        // The cancel intent is still queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // A null intent is ignored.
        if(intent != null) {
            final String action = intent.getAction();
            if(ACTION_LOAD.equals(action)) {
                // Set before the filename check, so even a rejected request passes through LOADING
                // in the stored status.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A value of 0 disables the age check in loadPlaylist. createLoadIntent always
                // passes 0.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                final Playlist playlist;
                // A null or empty filename is reported as ERROR_LOADING without any read.
                if(filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked after the read, so a finished read that was
                    // cancelled is reported as an error and currentPlaylist is left unchanged.
                    if(!cancelled && (playlistFile == null || !playlistFile.isCancelled()) && (playlistBuilder == null || !playlistBuilder.isCancelled())) {
                        if(playlist != null) {
                            // Only this path publishes a loaded playlist as current.
                            broadcastPlaylistLoaded(playlist, filename);
                        } else {
                            // An IOException other than a missing file also lands here, with
                            // ERROR_LOADING as the status.
                            broadcastPlaylistNotLoaded(filename);
                        }
                    } else {
                        // This replaces whatever result loadPlaylist stored, FRESH and STALE
                        // included.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if(ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Read once, so the whole expansion uses one source even if setCurrentPlaylist
                // replaces the static in the meantime.
                final Playlist sourcePlaylist = currentPlaylist;
                final boolean saveAfterExpanding;
                final Playlist expandedPlaylist;
                if(sourcePlaylist != null) {
                    // Identifiant de la liste d'origine:
                    final String sourcePlaylistId = sourcePlaylist.id;
                    // Paramètres de l'intent :
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId  = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test. savePlaylist then rejects it and reports
                    // ERROR_SAVING.
                    saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // Expansion :
                    if(cancelled) {
                        // A cancel already received skips the resources and the builder entirely.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        expandedPlaylist = null;
                    } else if(sourcePlaylist != null) {
                        final Resources resources = getResources();
                        if(resources != null) {
                            // Assigned to the field before the resources are read, so a cancel
                            // from onStartCommand or onDestroy reaches this build.
                            playlistBuilder = new PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.title);
                            if(playlistBuilder != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // This keeps a local copy so the volatile field is read only once
                                // while building.
                                final PlaylistBuilder builder = playlistBuilder;
                                // The id, title and other metadata come from the source, so the
                                // expanded playlist keeps the source id.
                                builder.description = sourcePlaylist.description;
                                builder.author = sourcePlaylist.author;
                                builder.imageName = sourcePlaylist.imageName;
                                builder.category = sourcePlaylist.category;
                                // The resource tracks form the whole list: the source playlist's
                                // own tracks are not carried over.
                                expandedPlaylist = builder.addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            } else {
                                expandedPlaylist = null;
                            }
                        } else {
                            expandedPlaylist = null;
                        }
                    } else {
                        expandedPlaylist = null;
                    }
                    // Cancellation takes precedence over any result the builder returned.
                    if(playlistBuilder != null && playlistBuilder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                    } else if(expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The source playlist is passed here, not the expanded one.
                        AudioService.onPlaylistExpanded(sourcePlaylist);
                        // Listeners get only the playlist id, which equals the source id.
                        broadcastPlaylistExpanded(expandedPlaylist);
                        if(saveAfterExpanding) {
                            // The save runs after the broadcast, so currentPlaylist already holds
                            // the expanded playlist.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else if(!cancelled) {
                        // Reached when no playlist was built and no cancel arrived; a cancel seen
                        // before building was already reported above.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                    }
                } else {
                    // There is no loaded or expanded playlist to start from, so the error carries
                    // neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if(ACTION_SAVE.equals(action)) {
                // SAVING in the status field makes onDestroy leave a running write alone; an
                // explicit cancel still stops it.
                setStatus(PlaylistStatus.SAVING);
                // This saves whatever playlist was last loaded or expanded. It may be null, which
                // gives ERROR_SAVING.
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if(ACTION_CANCEL.equals(action)) {
                // Traité dans onStartCommand().
            }
        }
    }

    /**
     * Returns null on every failure; the status it stores tells the caller which failure it was.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;
        // Assigning the field lets onStartCommand and onDestroy cancel this read.
        playlistFile = new PlaylistFile();
        if(playlistFile != null) {
            try {
                // The time is taken before reading, so age is measured from the request.
                final long now = System.currentTimeMillis();
                playlistFile.read(this, filename);
                // If the read is cancelled or FAILED, the status stays LOADING and null is
                // returned.
                if(!playlistFile.isCancelled() && playlistFile.state != PlaylistFile.FileState.FAILED) {
                    // Example: a file written 2 h ago with the default maximum gives age 7200000,
                    // below 86400000, so FRESH.
                    final long age = now - playlistFile.timestamp;
                    // A timestamp in the future (age < 0) also counts as stale. Example: max
                    // 86400000 and a file written 25 h ago gives age 90000000, so STALE and null
                    // is returned.
                    if(maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // The Playlist copies the builder's tracks, so playlistFile can be
                        // replaced later without affecting it.
                        playlist = new Playlist(playlistFile, this);
                        setStatus(PlaylistStatus.FRESH);
                        // The player hook gets the playlist here, before onHandleIntent's cancel
                        // check, while currentPlaylist changes only in broadcastPlaylistLoaded.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch(final FileNotFoundException fnfe) {
                // Caught before its superclass IOException, so a missing file is told apart from
                // other read errors.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Used by ACTION_SAVE with currentPlaylist and by expansion with the new playlist; it ends
     * with one broadcast, SAVED or ERROR, carrying the filename.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if(playlist != null) {
            if(filename != null && !"".equals(filename)) {
                setStatus(PlaylistStatus.SAVING);
                // This replaces playlistFile so a cancel now targets the write.
                playlistFile = new PlaylistFile(playlist);
                if(playlistFile != null) {
                    try {
                        // A cancel during the write throws IOException and ends in ERROR_SAVING,
                        // leaving the file's old content in place.
                        playlistFile.write(this, filename);
                        setStatus(PlaylistStatus.SAVED);
                        broadcastSaved(filename);
                        // Returning here skips the error report below.
                        return;
                    } catch (final IOException ioe) {
                        ioe.printStackTrace();
                    }
                } else {
                    return;
                }
            }
        }
        // This is reached for a null playlist, a null or empty filename, or a failed write.
        setStatus(PlaylistStatus.ERROR_SAVING);
        // filename may be null here, and broadcastError then leaves EXTRA_FILENAME out.
        broadcastError(filename, null);
    }

    private void setStatus(final PlaylistStatus status) {
        // The field is written before the preference, so for a moment it can be ahead of what
        // getStatus returns.
        this.status = status;
        // Every change is persisted so getStatus can read it from any context without a service
        // instance.
        persistStatus(STATUS_PREFIX, status);
    }

    private void persistStatus(final String key, final PlaylistStatus status) {
        final SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
        if(sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            if(editor != null) {
                // Stored by enum name, which getStatus turns back into a constant with valueOf.
                editor.putString(key, status.name());
                // commit() writes synchronously, so the value is stored before the following
                // broadcast is sent.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN until a status was first stored. After that it keeps the last one even once
     * the service ends, such as SAVED or CANCELLED_LOADING.
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
        if(sharedPreferences != null && sharedPreferences.contains(STATUS_PREFIX)) {
            // valueOf throws if the stored name is not a current constant. Renaming a
            // PlaylistStatus constant breaks reading values that were already saved.
            status = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS_PREFIX, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        // EXPANDING counts as loading too.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Unlike isLoading, LOADING does not count here; only SAVING and EXPANDING do.
     */
    static boolean isBusy(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public static String getActionPrefix() {
        // This matches the start of the ACTION_ and BROADCAST_ strings, but not the EXTRA_ keys.
        return "com.example.doctorandroid89.Audioplayer_1614285905_1d07018a78" + ".PlaylistManager.";
    }

    /**
     * Builds an explicit intent for this class; a null or empty filename is reported later as
     * ERROR_LOADING.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * A null playlist sends nothing and leaves currentPlaylist unchanged.
     */
    private void broadcastPlaylistLoaded(final Playlist playlist, final String filename) {
        if(playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // currentPlaylist is set here, so it only changes when a load is reported as
            // successful.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistExpanded(final Playlist playlist) {
        if(playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Set before the broadcast, so a receiver that calls getCurrentPlaylist already gets
            // the expanded playlist.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(intent);
        }
    }

    private void broadcastSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status gives the reason: NOT_FOUND, STALE, or LOADING when the read failed.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);

    }

    /**
     * Both arguments are optional: load and save errors carry the filename, and expansion errors
     * carry the source playlist id.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // This carries whatever status was set last, which tells listeners which operation failed.
        intent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

}
