/*
 * Runs a screen that lists a playlist of audio tracks and drives their playback, caching, sharing
 * and use as ringtone, notification or alarm sounds. In onCreate the playlist is either built
 * straight from bundled resource arrays or requested from Audio522787_PlaylistManager, which
 * answers later through local broadcasts. onStart binds AudioService and AudioCacheService and
 * registers the broadcast receivers; the service connections then hand the playlist to the player,
 * may start a track, and reconcile each row's cache state on a background task. Button clicks,
 * seek bar moves and context menu picks become intents sent to the services, while state, position
 * and text broadcasts from the player update the controls. onStop saves the playlist when it is
 * expandable, unbinds both services and unregisters every receiver, so the sequence runs again on
 * the next start.
 */
package com.Solsabex.Sounds.Notification.Effects.Music.Ringtones;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * One activity instance is both the click listener for every player control and the item-click and
 * context-menu listener handed to PlaylistAdapter, so list rows and buttons all report back into
 * the methods below. Most state lives in plain fields shared by the UI callbacks, the two service
 * connections and the broadcast receivers, all of which run on the main thread; only CacheSyncTask
 * reads the fields from a background thread.
 */
public class Audio522787 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    // Dialog IDs
    private static final int ID_TRACK_INFO_DIALOG = 2;
    private static final int ID_GETTING_TRACK_INFO_DIALOG = 3;

    private static boolean controlsEnabled = true;
    /**
     * Static, so one helper is shared by every instance of this activity; isParentReachable asks
     * it whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentHelper parentHelper = new AndromoActivity.ParentHelper();

    /**
     * Set in onCreate before anything else touches it; updatePlayerViews, playTrack and the
     * receivers call recyclerView.getAdapter() without a null check, so the list must exist before
     * any of them run.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Non-null only after onCreateOptionsMenu ran with refreshNeeded true; showRefreshProgress and
     * hideRefreshProgress swap its action view between a spinner layout and none.
     */
    private MenuItem refreshMenuItem;

    /**
     * Assigned when the audio service connects and cleared only in onDestroy, so after a
     * disconnect it can still point at the old service; nearly every caller checks it for null
     * before use.
     */
    private AudioService audioService;
    /**
     * serviceBindRequested stops onStart from binding twice while a bind is pending, and onStop
     * unbinds only when it is set; serviceBound is cleared on disconnect and makes playTrack bind
     * again.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * While this is null (cache service not yet connected), download, delete and progress actions
     * fall back to starting AudioCacheService with an intent instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private CacheControl cacheLoadTask;
    /**
     * A new sync task is created on every cache service connection and cancelled in onStop so it
     * does not report back to a stopped screen.
     */
    private CacheSyncTask cacheSyncTask;

    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Refreshed from the player preferences in onStart each time the screen becomes visible.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Control views are looked up lazily and cached; onStop nulls trackTitleView and seekBar so
     * the next use finds them again in the current layout.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Kept and reused by showToast so a second message replaces the text of the toast already
     * showing instead of queuing another one.
     */
    private Toast toast = null;
    /**
     * Both colours are overwritten by applyThemeColors; the shuffle and repeat indicators use
     * activeColor when their mode is on and inactiveColor when it is off.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    private int toolbarColor;

    // Instance state
    volatile String lastBad7Html;
    /**
     * Track-info state: showingTrackInfo is true while the info dialog should be on screen,
     * gettingTrackInfoItem is the item whose details are being fetched, and lastBad7Html holds the
     * URL that isNewHtml compares against. All three are written to the instance state bundle and
     * read back in onCreate, so a rotation reopens the same dialog or restarts the same lookup.
     */
    boolean showingTrackInfo;
    AudioItem gettingTrackInfoItem;
    /**
     * True only on a fresh launch that did not come from a notification; whichever of
     * onServiceConnected or refreshPlaylistView first has both a playlist and a service starts
     * track 0 and clears it.
     */
    private boolean startPlayback;
    private boolean blinkVisible = false;
    /**
     * Mirror of the text last put into the title view, kept even when the view is missing; other
     * code compares it with the no_track string to decide whether the title may be replaced.
     */
    private String statusText;
    /**
     * Records that a refresh spinner was asked for before the options menu existed;
     * onCreateOptionsMenu shows it once the refresh item is available.
     */
    private boolean needProgressWhenActionReady;
    /**
     * Decides whether the refresh menu item is kept; it is true exactly when the playlist is
     * expandable, and both flags are saved across recreation.
     */
    private boolean refreshNeeded;
    private boolean playlistExpandable;

    // Context menu items
    private boolean ringtoneMenuEnabled = true;
    /**
     * These flags gate two places: whether onCreateItemContextMenu adds the matching entry and
     * whether onContextItemSelected acts on its group id, so disabling one removes both the entry
     * and its handling.
     */
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;

    // Options menu sharing
    private boolean optionsShareEnabled = true;

    // Requests deferred until permission is granted
    private int pendingRequestType = -1;
    /**
     * The sound type (1 ringtone, 2 notification, 3 alarm) and track position waiting on a
     * permission answer; -1 means nothing is pending. They are set before any permission prompt
     * and reset once the request finishes or is refused.
     */
    private int pendingTrackIndex = -1;

    private boolean configRetained;

    private int lastRotation = -1;
    /**
     * Created with the activity on the main thread, so runnables posted to it run on the UI
     * thread; track-info callbacks use it to touch dialogs safely.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Position of this activity's class in the activity_000_classes array, filled in onCreate; -1
     * when no entry matches, and it is passed to ActivityNames when building fallback share text.
     */
    int parentIndex = -1;

    /**
     * The playlist this screen shows. It may be replaced by the service's own instance when both
     * describe the same list, or by the manager's instance after a load or expand, so several
     * components can end up holding the same object.
     */
    private Playlist playlist;

    /**
     * Texts shown in the track info dialog, filled by fillTrackInfo and stored in the instance
     * state so the dialog can be rebuilt after recreation without fetching again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;

    private View trackInfoView;
    /**
     * The lookup that fills the track info; cancelling the progress dialog or destroying the
     * activity cancels it and sets this back to null.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Track position taken from the launching intent's AutoPlayTrack extra; -1 means no track was
     * requested, and it is reset to -1 after its first use.
     */
    private int autoPlayTrack = -1;

    /**
     * Receives the audio service after onStart binds it, then syncs the controls with the player
     * and reconciles which playlist the service holds before any auto-play is attempted.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder only keeps a reference to the service; if it yields null,
            // updatePlayerViews below shows the empty controls and the null checks skip the rest.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Runs before the null check because updatePlayerViews handles a missing service
            // itself by showing an empty seek bar and the no_track title.
            updatePlayerViews();
            // A paused player sends no new state broadcast on connect, so the blinking time has to
            // be started here for the screen to show the pause.
            if ((audioService != null)
                    && isPlayingThisPlaylist()
                    && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                // make sure the ui reflects the player
                startBlinking();
            }
            if ((playlist != null) && (audioService != null)) {
                Playlist managedPlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, is simply given ours and pointed at
                // index 0, so the first play request has something to play.
                if ((managedPlaylist == null) || (managedPlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.currentTrackIndex = 0;
                    audioService.setInternalIndex(false);
                } else if (playlist.matches(managedPlaylist)) {
                    playlist = managedPlaylist;
                    audioService.currentTrackIndex = 0;
                    audioService.setInternalIndex(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(managedPlaylist);
                    }
                }

                // autoPlayTrack, taken from the launching intent, wins over startPlayback. Both
                // are cleared so that refreshPlaylistView does not start the track a second time.
                // As in refreshPlaylistView, a track starts only when the service is stopped, or
                // paused on another playlist, so playback already running is not interrupted.
                boolean mayStart = audioService.isStopped()
                        || (audioService.isPaused() && !playlist.matches(audioService.getPlaylist()));
                // Example: launched with AutoPlayTrack 3 while the service is stopped, mayStart is
                // true and track 3 plays; if the same playlist is already paused, nothing starts
                // and the request is dropped anyway.
                if (autoPlayTrack >= 0) {
                    if (mayStart) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    startPlayback = false;
                } else if (startPlayback) {
                    if (mayStart) {
                        playTrack(0);
                    }
                    startPlayback = false;
                }
            }
            // Done last because getShuffleMode and getRepeatMode can fall back to the playlist or
            // service that were just settled.
            updateModeButtons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its old reference until onDestroy, and
            // playTrack binds again when it sees serviceBound false.
            serviceBound = false;
        }
    };

    /**
     * Receives the cache service, makes sure the shared cache file is the one loaded, merges this
     * screen's own cache file into it, and then starts the sync that matches row states to files
     * on storage.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            AudioCacheService cacheService = audioCacheService;
            String cacheFilename = "audio_cache.dat";
            if (cacheFilename.length() > 0) {
                // Cache file selection: with no cache loaded, the shared file is switched in with
                // false; with a cache loaded under no name, it is switched in with true; with a
                // different named file loaded, that file is saved and released first. Example: if
                // another screen left another file loaded, it is saved, released, and the shared
                // file takes its place.
                if (cacheService.cache != null) {
                    if (!cacheFilename.equals(cacheService.currentFilename)) {
                        if ((cacheService.currentFilename == null) || (cacheService.currentFilename.length() <= 0)) {
                            cacheService.switchCache(cacheFilename, true);
                        } else {
                            cacheService.saveFile(cacheService.currentFilename);
                            cacheService.releaseCache(cacheService.currentFilename);
                            cacheService.switchCache(cacheFilename, false);
                        }
                    }
                } else {
                    cacheService.switchCache(cacheFilename, false);
                }
            }
            // Merge this activity's own cache file into the shared one
            String activityCacheFilename = "Audio522787_cache.dat";
            // The activity's own cache file is merged into the shared cache at most once, as
            // recorded by isNotFound, and never when it is already the loaded file. The loader is
            // told to delete it after merging.
            if ((activityCacheFilename.length() > 0)
                    && !AudioCacheService.isNotFound(cacheService, activityCacheFilename)
                    && !activityCacheFilename.equals(cacheService.currentFilename)) {
                // The merge runs as a separate start of AudioCacheLoader, so it happens alongside
                // the binding rather than inside this callback.
                Intent intent = new Intent(cacheService, AudioCacheLoader.class);
                intent.putExtra("com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.extra.FILENAME",
                        activityCacheFilename);
                intent.putExtra("com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.extra.MERGE_AND_DELETE", true);
                cacheService.startService(intent);
            }
            // The task reads its activity field in doInBackground, so the field must be set before
            // execute.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio522787.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // cacheLoadTask is dropped along with the flag; audioCacheService itself keeps its
            // last reference.
            cacheBound = false;
            cacheLoadTask = null;
        }
    };

    /**
     * Each run shows or hides the current-time label and flips blinkVisible, so consecutive runs
     * alternate; startBlinking posts it with the interval held by DelayedRunnable.
     */
    private DelayedRunnable blinker = new DelayedRunnable(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Refreshes the seek bar and current time, and while the player is playing it schedules itself
     * again one second later. The loop stops on the first run that finds the service gone, the
     * seek bar nulled (as onStop does) or playback no longer running.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }

            int pos = audioService.getCurrentPosition();
            // The service reports -1 when it has no position; the time label then falls back to
            // 0:00.
            if (pos != -1) {
                seekBar.setProgress(pos);
                setCurrentTimeText(TimeFormat.format(pos));
            } else {
                seekBar.setProgress(pos);
                setCurrentTimeText("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    /**
     * Handles the player's local broadcasts; every one is ignored unless the service is playing
     * this screen's playlist, so another playlist's playback never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Only process state change if this playlist is active
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra(
                        "com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.extra.STATE");
                intent.getIntExtra("com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYER_TYPE", 0);
                // The STATE extra must be the name of a PlaybackState constant, since valueOf
                // throws for any other string.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing: shows the new title and the pause button and resets the time to
                    // 0:00 before the track has a position.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // onStop nulls the cached seek bar, so it is looked up again here before
                        // being reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);

                        stopBlinking();
                        // The title is cleared after a stop unless it already shows the no_track
                        // text.
                        if ((statusText != null)
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                    case Playing:
                        updatePlayerViews();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }

                // Row icons depend on the player state, so every state change redraws the whole
                // list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.broadcast.POSITION_CHANGED".equals(action)) {
                // Position broadcasts carry milliseconds, for example 65000, which TimeFormat
                // turns into the time label while the seek bar jumps to the same value.
                if (seekBar != null) {
                    int pos = intent.getIntExtra(
                            "com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormat.format(pos));
                }
            } else if ("com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {
                // This local statusText hides the field of the same name, which is why the field
                // is reached through Audio522787.this below. An empty text becomes no_track, and a
                // new text is blanked while the player is stopped and the title shows something
                // other than no_track.
                String statusText = intent.getStringExtra(
                        "com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.extra.NOW_PLAYING_TEXT");
                if ((statusText == null) || (statusText.length() == 0)) {
                    statusText = getString(R.string.no_track);
                } else {
                    // Don't reset the title to a new song that we haven't pressed play on
                    if ((audioService != null)
                            && (audioService.getState() == AudioService.PlaybackState.Stopped)
                            && (Audio522787.this.statusText != null)
                            && !Audio522787.this.statusText.equals(getString(R.string.no_track))) {
                        statusText = "";
                    }
                }
                setTrackTitleText(statusText);
            } else if ("com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.broadcast.ERROR".equals(action)) {
                // Only a non-null error message replaces the title; an error without a message
                // leaves the controls as they were.
                String errorText = intent.getStringExtra(
                        "com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setTrackTitleText(errorText);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Reacts to the playlist manager's replies: a loaded or expanded playlist replaces the current
     * one, a failed load triggers an expand from the bundled resources, and expand results or
     * errors end the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.Audio522787.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // startNewTrack is true only when the service exists and either has no playlist or
                // already holds one matching ours; that also guarantees audioService is non-null
                // where startNewTrack is used below.
                boolean startNewTrack;
                if ((audioService == null)
                        || ((audioService.getPlaylist() != null)
                        && !audioService.getPlaylist().matches(playlist))) {
                    startNewTrack = false;
                } else {
                    startNewTrack = true;
                }

                // The modes are read before the playlist is replaced, so they come from the saved
                // preferences or the previous playlist rather than from the file just loaded, and
                // are then stamped onto the loaded list.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist managedPlaylist = Audio522787_PlaylistManager.getCurrentPlaylist();
                if (managedPlaylist != null) {
                    playlist = managedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateModeButtons();

                    // Only the loaded branch saves; the expand request already asks the manager to
                    // save after expanding.
                    savePlaylist();
                    if (startNewTrack) {
                        audioService.setPlaylist(playlist);
                        audioService.currentTrackIndex = 0;
                    }

                    // A playlist is loaded, now prepare the controls for playback.
                    updatePlayerViews();
                    if ((audioService != null)
                            && isPlayingThisPlaylist()
                            && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        startBlinking();
                    }
                }
            } else if ("com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.Audio522787.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
            } else if ("com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.Audio522787.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean startNewTrack;
                if ((audioService == null)
                        || ((audioService.getPlaylist() != null)
                        && !audioService.getPlaylist().matches(playlist))) {
                    startNewTrack = false;
                } else {
                    startNewTrack = true;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist managedPlaylist = Audio522787_PlaylistManager.getCurrentPlaylist();
                if (managedPlaylist != null) {
                    playlist = managedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateModeButtons();

                    if (startNewTrack) {
                        audioService.setPlaylist(playlist);
                        audioService.currentTrackIndex = 0;
                    }
                }

                // The spinner is hidden even when the manager returned no playlist, so the refresh
                // never stays stuck on screen.
                hideRefreshProgress();
            } else if ("com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.Audio522787.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.Audio522787.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // The status extra must name an ExpandStatus constant, otherwise valueOf throws;
                // only ERROR_EXPANDING needs the spinner removed.
                String status = intent.getStringExtra(
                        "com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.STATUS");
                if (status != null) {
                    ExpandStatus estatus = ExpandStatus.valueOf(status);
                    switch (estatus) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Brings the cache state of each playlist item in line with the files on
     * storage and with the player state.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by the cache service connection before execute; the background thread reads the
         * playlist, services and helpers through it.
         */
        Audio522787 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if ((playlist != null) && (activity.audioCacheService != null)) {
                String externalStorageState = Environment.getExternalStorageState();
                // Storage counts as readable when mounted either read-write or read-only, because
                // here the files only need to exist.
                boolean storageReadable = "mounted".equals(externalStorageState)
                        || "mounted_ro".equals(externalStorageState);
                boolean online = ConnectionCheck.isAvailable();
                if (activity.audioService != null) {
                    // Rows can be marked as playing only when the service is playing this very
                    // playlist; otherwise the current item is the empty item and no row counts as
                    // current.
                    boolean playingThis = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (playingThis) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    int size = activity.playlist.size();
                    for (int i = 0; (i < size) && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String uri = audioItem.uri;
                        boolean isCurrent;
                        // Rows are matched to the current item by normalised URI ignoring case, so
                        // two spellings of the same address still count as the same track.
                        if ((currentItem != null) && (audioItem.uri != null) && (currentItem.uri != null)) {
                            isCurrent = AudioItem.normalizeUri(audioItem.uri)
                                    .equalsIgnoreCase(AudioItem.normalizeUri(currentItem.uri));
                        } else {
                            isCurrent = false;
                        }
                        if (activity.audioCacheService.containsItem(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            // Reconciles the downloaded flag with storage: a flagged entry whose
                            // file is missing loses the flag, and an entry in state DOWNLOADED
                            // gets the flag when the file exists or drops back to NONE when it
                            // does not.
                            if (cacheItem.downloaded) {
                                if (!(storageReadable && activity.cacheFileExists(cacheItem.filename))) {
                                    activity.audioCacheService.setItemFlag(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (storageReadable && activity.cacheFileExists(cacheItem.filename)) {
                                    activity.audioCacheService.setItemFlag(uri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // A queued entry starts downloading only while a connection is
                            // available and the item is downloadable and not a live stream. A row
                            // still marked PLAYING or STREAMING that is not the current track is
                            // set to STOPPED.
                            if (online && (state == CacheItem.CacheState.QUEUED)) {
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    activity.audioCacheService.downloadFile(audioItem.uri);
                                }
                            } else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
                                    && (!playingThis || !isCurrent)) {
                                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The current row takes the player's live state: STREAMING or PLAYING
                        // while playing, PAUSED while paused; in any other state the row is left
                        // untouched.
                        if (playingThis && isCurrent) {
                            CacheItem.CacheState newState;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    newState = CacheItem.CacheState.STREAMING;
                                } else {
                                    newState = CacheItem.CacheState.PLAYING;
                                }
                            } else {
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                newState = CacheItem.CacheState.PAUSED;
                            }
                            activity.audioCacheService.setItemStatus(uri, newState);
                            changed = true;
                        }
                    }
                } else {
                    // Without a player only the downloaded flags are reconciled with storage;
                    // playing states are not touched.
                    int size = activity.playlist.size();
                    for (int i = 0; (i < size) && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }
                        String uri = audioItem.uri;
                        if (activity.audioCacheService.containsItem(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            if (cacheItem.downloaded) {
                                if (storageReadable && activity.cacheFileExists(cacheItem.filename)) {
                                    continue;
                                }
                                activity.audioCacheService.setItemFlag(uri, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (storageReadable && activity.cacheFileExists(cacheItem.filename)) {
                                    activity.audioCacheService.setItemFlag(uri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Nothing is redrawn when the task was cancelled or made no change.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Always yields "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * A fixed preferences file for the shuffle and repeat modes, separate from the per-activity
     * preferences that hold the list position.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.AudioActivity",
                MODE_PRIVATE);
    }

    /**
     * Falls back to the playlist, then the service, then SEQUENTIAL, but only when no preferences
     * object exists; when one exists the saved value, or SEQUENTIAL as its default, is returned
     * and the fallbacks are skipped.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Same lookup order as getShuffleMode, with OFF as the default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            // The stored name must match a ShuffleMode constant, since valueOf throws for anything
            // else.
            return Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return null;
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            // The stored name must match a RepeatMode constant, since valueOf throws for anything
            // else.
            return Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }
        return null;
    }

    /**
     * Scrolls to the row saved by saveListPosition, or to row 0 when nothing was saved.
     */
    private void restoreListPosition() {
        int listIndex = 0;
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager == null) {
            return;
        }
        // The first fully visible row is stored; when no row is fully visible the result is -1 and
        // row 0 is stored instead. The playlist's player state and current index are written
        // alongside it, and commit writes synchronously.
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == -1) {
            listIndex = 0;
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", listIndex);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * True only when both the service and a playlist exist and the service's playlist matches
     * ours.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null)
                && (playlist != null)
                && playlist.matches(audioService.getPlaylist());
    }

    /**
     * From Android 6.0 the app needs the system's write-settings grant to change sounds; older
     * versions have no such grant and report true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * A missing telephony service is treated as having telephony; only a reported phone type of
     * none returns false, which hides the ringtone entry and refuses ringtone requests.
     */
    private boolean hasTelephony() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephony == null) || (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Only a read-write mount counts here, unlike the sync task, which accepts read-only storage.
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * The name is resolved inside the cache service's directory; a null or empty name, or an
     * unbound cache service, returns false without touching storage.
     */
    private boolean cacheFileExists(String filename) {
        return (audioCacheService != null) && (filename != null) && (filename.length() > 0)
                && new File(audioCacheService.getCacheDirectory(), filename).exists();
    }

    /**
     * With the refresh item present the spinner layout replaces its icon at once; otherwise the
     * request is only remembered.
     */
    private void showRefreshProgress() {
        boolean showForRequest;
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            showForRequest = false;
        } else {
            showForRequest = true;
        }

        // If the menu is not ready, the progress is shown once the menu is created.
        needProgressWhenActionReady = showForRequest;
    }

    /**
     * Clears any remembered request too, so a later menu creation does not bring the spinner back.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }

        needProgressWhenActionReady = false;
    }

    /**
     * Brings the seek bar, times, title and play/pause buttons in line with the player. Without a
     * service or while another playlist plays, everything is reset to the empty state; otherwise
     * the duration, position and title come from the service and the per-second refresh starts if
     * playing.
     */
    private void updatePlayerViews() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        if ((audioService == null)
                || !isPlayingThisPlaylist()) {
            // Show an empty seekbar
            seekBar.setEnabled(false);
            // Also redraws the rows, so nothing in the list keeps looking active after playback
            // moved elsewhere.
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");

            setTrackTitleText(getString(R.string.no_track));

            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }

        seekBar.setEnabled(true);
        // Duration and position are only meaningful once the player is prepared; before that the
        // bar just sits at 0.
        if (audioService.isPrepared()) {
            seekBar.setMax(audioService.getDuration());
            // The title is only replaced when it is unset or still shows no_track, so an error or
            // other message already shown is kept.
            if ((trackTitleView == null)
                    || (statusText == null)
                    || statusText.equals(getString(R.string.no_track))) {
                setTrackTitleText(audioService.getNowPlayingText());
            }

            int pos = audioService.getCurrentPosition();
            String text;
            if (pos != -1) {
                seekBar.setProgress(pos);
                text = TimeFormat.format(pos);
            } else {
                seekBar.setProgress(0);
                text = "0:00";
            }
            setCurrentTimeText(text);

            // The service reports -1 for an unknown duration, which shows as 0:00.
            int totalTime = audioService.getDuration();
            if (totalTime != -1) {
                text = TimeFormat.format(totalTime);
            } else {
                text = "0:00";
            }
            setTotalTimeText(text);

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        } else {
            seekBar.setProgress(0);
        }

        // A new listener is installed on every call. Seeks are sent only for user drags and only
        // while this playlist is playing, but the time label follows the thumb in either case.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (!fromUser) {
                    // ignore programmatic updates
                    return;
                }
                if (audioService == null) {
                    return;
                }

                if (isPlayingThisPlaylist()) {
                    audioService.seekTo(progress);
                }
                setCurrentTimeText(TimeFormat.format(progress));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * The manager saves the playlist it holds in its static field, so the field is set before the
     * save request starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.Audio522787.PlaylistManager.action.SAVE",
                null, this, Audio522787_PlaylistManager.class);
        intent.putExtra("com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.FILENAME",
                "Audio522787_playlist.json");
        Audio522787_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking() {
        if (blinker != null) {
            // The running flag keeps repeated calls from posting the blinker more than once.
            if (!blinker.running) {
                blinker.handler.postDelayed(blinker.runnable, blinker.intervalMillis);
                blinker.running = true;
            }
        }
    }

    private void stopBlinking() {
        // The label is forced back to visible so stopping never leaves the time hidden; with no
        // time view nothing is stopped.
        if ((blinker != null)
                && (currentTimeView != null)) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updateModeButtons() {
        updateShuffleButton(getShuffleMode());
        updateRepeatButton(getRepeatMode());
    }

    /**
     * Hands the given playlist to the audio service, keeping the track that is
     * currently played selected in it.
     */
    private void updateServicePlaylist(Playlist newPlaylist) {
        // Without a service or a new playlist nothing is handed over.
        if ((audioService == null) || (newPlaylist == null)) {
            return;
        }
        // With no playlist in the service there is nothing to reconcile, and the new playlist is
        // simply set.
        Playlist localPlaylist = audioService.getPlaylist();
        if (localPlaylist != null) {
            Playlist.ensureInitialized();
            Playlist current = playlist;
            // same stays true when our playlist is the service's own object or equal to it field
            // by field; then only the player state is copied.
            boolean same = true;
            if (current != localPlaylist) {
                if (current != null) {
                    if (!ObjectUtils.equal(localPlaylist.name, current.name)
                            || !ObjectUtils.equal(localPlaylist.id, current.id)
                            || !ObjectUtils.equal(localPlaylist.title, current.title)
                            || !ObjectUtils.equal(localPlaylist.folder, current.folder)
                            || !ObjectUtils.equal(localPlaylist.shuffleMode, current.shuffleMode)
                            || !ObjectUtils.equal(localPlaylist.expandMode, current.expandMode)
                            || !ObjectUtils.equal(localPlaylist.repeatMode, current.repeatMode)
                            || !ObjectUtils.equal(localPlaylist.activityClassName, current.activityClassName)
                            || !ObjectUtils.equal(localPlaylist.items, current.items)
                            || !ObjectUtils.equal(localPlaylist.shuffleOrder, current.shuffleOrder)) {
                        same = false;
                    }
                } else {
                    same = false;
                }
            }
            if (!same) {
                // When the lists differ and the service's playlist does not match the new one, the
                // method returns without handing over, so the service keeps playing its own list.
                if (!localPlaylist.matches(newPlaylist)) {
                    return;
                }
                // The service's current index is kept when its item is the one being played.
                // Otherwise the playing item is searched in the new list first by equality, then
                // by URI ignoring case. Example: playing a track at index 5 of the old list that
                // sits at index 2 of the new one gives 2.
                int trackIndex = localPlaylist.getCurrentIndex();
                if ((trackIndex == -1) || !AudioItem.isSame(
                        localPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                    AudioItem currentItem = audioService.getCurrentItem();
                    trackIndex = -1;
                    if (currentItem != null) {
                        if (newPlaylist.items != null) {
                            for (int i = 0, size = newPlaylist.items.size(); i < size; i++) {
                                if (currentItem.equals(newPlaylist.items.get(i))) {
                                    trackIndex = i;
                                    break;
                                }
                            }
                        }
                        if (trackIndex == -1) {
                            String trackUri = currentItem.uri;
                            if ((newPlaylist.items != null) && (trackUri != null)) {
                                for (int i = 0, size = newPlaylist.items.size(); i < size; i++) {
                                    if (trackUri.equalsIgnoreCase(newPlaylist.items.get(i).uri)) {
                                        trackIndex = i;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
                // A track not found leaves -1, which isValidIndex rejects, so the new list keeps
                // its own current index.
                if (newPlaylist.isValidIndex(trackIndex)) {
                    newPlaylist.setCurrentIndex(trackIndex);
                }
            }
            // The new list records the service's state so a later save stores whether it was
            // playing.
            newPlaylist.playerState = audioService.getState();
        }
        audioService.setPlaylist(newPlaylist);
        audioService.currentTrackIndex = 0;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onItemClick(int position) {
        if (position < 0) return;
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            // A null item still gets a header, but the track info entry is only added for a real
            // item.
            if (audioItem == null) {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            } else {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0,
                        R.string.audio_context_menu_track_info);
            }
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio522787_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The base activity uses these class names to work out the navigation parent.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        int id;

        if (view == null) return;
        id = view.getId();
        if (id == R.id.play) {
            // Play hands our playlist to the service and asks it to play the current index, or 0
            // when there is no playlist; without a service the click does nothing.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.currentTrackIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra("com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.extra.TRACK_INDEX",
                        (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // When the service is not playing this playlist, previous and next only move the local
            // cursor and redraw the rows, so the next play starts from the new position; otherwise
            // the service changes the track.
            if (!isPlayingThisPlaylist()) {
                if (playlist == null) {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                } else {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else {
                Intent intent = new Intent(audioService.getPrevAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.next) {
            if (!isPlayingThisPlaylist()) {
                if (playlist == null) {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                } else {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else {
                Intent intent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new
            // mode.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, one step per click.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only when playing is reported and this playlist is the one in the
        // service; otherwise play shows. Example: with another playlist playing, a true argument
        // still shows the play button.
        boolean active;
        if (playing && isPlayingThisPlaylist()) {
            active = true;
        } else {
            active = false;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (active) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (active) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Layout order matters: the controls stub is inflated before the buttons are looked up,
        // and the list is created before the playlist is built, since refreshPlaylistView and the
        // receivers use it.
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio522787_activity_title);
        ViewStub vstub;

        vstub = (ViewStub) findViewById(R.id.music_controls);
        if (vstub != null) {
            vstub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated root keeps the id from its own layout.
            vstub.setInflatedId(View.NO_ID);
            // If inflation produced no view, the stub is hidden so no empty space remains.
            if (vstub.inflate() == null) {
                vstub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button;
        button = (ImageButton) findViewById(R.id.stop);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes do not resize the list itself, so layout passes can be skipped when rows
        // change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The class name is compared with each array entry prefixed by the package name and a dot;
        // the first match becomes parentIndex, and none leaves -1.
        if (parentIndex == -1) {
            String[] classNames = getResources().getStringArray(
                    R.array.activity_000_classes);
            String activityName = getClass().getName();
            String packagePrefix = getPackageName() + ".";

            int index = -1;

            for (int i = 0, len = classNames.length; i < len; i++) {
                if (activityName.equals(packagePrefix + classNames[i])) {
                    index = i;
                    break;
                }
            }
            parentIndex = index;
        }
        boolean resumeTrackInfo = false;
        // Restores what onSaveInstanceState stored: track-info state, title text, spinner request
        // and expansion flags. A saved lookup item means the progress dialog will resume its
        // lookup.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Resume track info dialog
            lastBad7Html = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable(
                    "GettingTrackInfo");
            if (gettingTrackInfoItem != null) {
                resumeTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitleText(statusText);
            }

            needProgressWhenActionReady = savedInstanceState.getBoolean(
                    "StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null) {
            // AutoPlayTrack picks a track to start once a service and playlist are ready;
            // fromNotification suppresses the default start of track 0.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        // Only auto-play if never started
        startPlayback = (savedInstanceState == null)
                && !fromNotification;
        // While the manager is already loading or expanding, no new request is sent; its answer
        // arrives through the playlist receiver, and only an expand shows the spinner.
        if (Audio522787_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this);
                refreshNeeded = playlistExpandable;
            }

            if (Audio522787_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        } else {
            // An expandable playlist is loaded from its saved file; if that fails the receiver
            // expands it from resources.
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                refreshNeeded = true;
                long maxAge;
                // maxAge is 0 when the track-info dialog or a pending lookup is being restored.
                // Otherwise it is one day.
                if (showingTrackInfo
                        || resumeTrackInfo) {
                    // Zero is passed to loadPlaylist as the maximum age; DAY_IN_MILLIS is used
                    // otherwise.
                    maxAge = 0L;
                } else {
                    maxAge = DateUtils.DAY_IN_MILLIS;
                }
                loadPlaylist(maxAge);

            } else {
                // A non-expandable playlist is built synchronously from the bundled resource
                // arrays, with the saved modes and this class's name, and shown at once.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.id = "Audio522787/playlist_0";
                builder.state = Playlist.Builder.ExpandState.BUNDLED;

                Resources res = getResources();
                builder.setTracks(
                        res.getStringArray(R.array.Audio522787_track_files),
                        res.getStringArray(R.array.Audio522787_track_titles),
                        res.getStringArray(R.array.Audio522787_track_descriptions),
                        res.getStringArray(R.array.Audio522787_track_types));

                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.activityClassName = getClass().getName();
                playlist = builder.build();

                this.refreshPlaylistView();
            }
        }

        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // The rotation at creation is recorded.
            lastRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take the colour from the toolbar theme until the real swatch
        // arrives.
        applyThemeColors(-1);
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int menuItemColor) {
        // -1 means no background colour was found, so the controls keep their own background; the
        // menu item colour is applied either way.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(menuItemColor);
    }

    private void applyThemeColors(int menuItemColor) {
        // -1 is the sentinel for "use the theme": the colour is read from the toolbar theme, and
        // when no theme resolves, activeColor keeps its current value. inactiveColor is then
        // derived from activeColor, and the shuffle and repeat indicators start in it.
        if (menuItemColor == -1) {
            // Not applied yet
            int themeResId = ThemeUtils.resolveResourceId(this,
                    R.attr.toolbar_theme);
            if (themeResId != 0) {
                menuItemColor = ThemeUtils.getMenuItemColor(ThemeUtils.getThemeAttributes(this, themeResId));
                activeColor = menuItemColor;
            }
        } else {
            activeColor = menuItemColor;
        }
        inactiveColor = activeColor;
        int themeResId = ThemeUtils.resolveResourceId(this,
                R.attr.toolbar_theme);
        if (themeResId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeAttributes(this, themeResId),
                    activeColor);
        }
        ImageView icon;
        icon = (ImageView) findViewById(R.id.play);
        if (icon != null) icon.setColorFilter(
                activeColor,
                PorterDuff.Mode.SRC_IN);
        icon = (ImageView) findViewById(R.id.pause);
        if (icon != null) icon.setColorFilter(
                activeColor,
                PorterDuff.Mode.SRC_IN);
        TextView label;
        label = (TextView) findViewById(R.id.track_title);
        if (label != null) label.setTextColor(
                activeColor);
        label = (TextView) findViewById(R.id.time_current);
        if (label != null) label.setTextColor(
                activeColor);
        icon = (ImageView) findViewById(R.id.prev);
        if (icon != null) icon.setColorFilter(
                activeColor,
                PorterDuff.Mode.SRC_IN);
        icon = (ImageView) findViewById(R.id.next);
        if (icon != null) icon.setColorFilter(
                activeColor,
                PorterDuff.Mode.SRC_IN);
        icon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (icon != null) icon.setColorFilter(
                inactiveColor,
                PorterDuff.Mode.SRC_IN);
        icon = (ImageView) findViewById(R.id.indicator_repeat);
        if (icon != null) icon.setColorFilter(
                inactiveColor,
                PorterDuff.Mode.SRC_IN);
        label = (TextView) findViewById(R.id.time_total);
        if (label != null) label.setTextColor(
                activeColor);
    }

    /**
     * The manager decides whether the saved file is recent enough for the given age in
     * milliseconds and replies with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent(
                "com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.Audio522787.PlaylistManager.action.LOAD",
                null, this, Audio522787_PlaylistManager.class);
        intent.putExtra("com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.FILENAME",
                "Audio522787_playlist.json");
        intent.putExtra("com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        startService(intent);
    }

    private void refreshPlaylistView() {
        // Creates the adapter once and afterwards only swaps its playlist, then restores the
        // scroll position. Auto-play happens here only when the service is already bound;
        // otherwise onServiceConnected handles it.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                // Like the connection callback, a track starts only when the player is stopped, or
                // paused on another playlist. Example: paused on this same playlist, the request
                // is dropped.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!startPlayback) {
                    // Without a start request the method ends before startPlayback would be
                    // cleared, which makes no difference since it is already false.
                    return;
                }
                boolean samePlaylist = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            startPlayback = false;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case ID_TRACK_INFO_DIALOG:
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case ID_GETTING_TRACK_INFO_DIALOG:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling aborts the lookup and removes the dialog, so the next showDialog
                // creates a fresh one and runs a new lookup.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(ID_GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == ID_TRACK_INFO_DIALOG) {
            if (showingTrackInfo && (trackInfoView != null)) {

                // An empty title shows the track_has_no_title text; for the other sections an
                // empty value hides the heading, divider line and text together.
                TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    title.setText(((trackInfoTitle == null) || (trackInfoTitle.length() == 0))
                            ? getString(R.string.track_has_no_title) : trackInfoTitle);
                }
                View artistH = trackInfoView.findViewById(R.id.artist_heading);
                View artistS = trackInfoView.findViewById(R.id.artist_line);
                TextView artistT = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist == null) || (trackInfoArtist.length() == 0)) {
                    if (artistH != null) artistH.setVisibility(View.GONE);
                    if (artistS != null) artistS.setVisibility(View.GONE);
                    if (artistT != null) artistT.setVisibility(View.GONE);
                } else {
                    if (artistH != null) artistH.setVisibility(View.VISIBLE);
                    if (artistS != null) artistS.setVisibility(View.VISIBLE);
                    if (artistT != null) {
                        artistT.setText(trackInfoArtist);
                        artistT.setVisibility(View.VISIBLE);
                    }
                }

                View albumH = trackInfoView.findViewById(R.id.album_heading);
                View albumS = trackInfoView.findViewById(R.id.album_line);
                TextView albumT = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum == null) || (trackInfoAlbum.length() == 0)) {
                    if (albumH != null) albumH.setVisibility(View.GONE);
                    if (albumS != null) albumS.setVisibility(View.GONE);
                    if (albumT != null) albumT.setVisibility(View.GONE);
                } else {
                    if (albumH != null) albumH.setVisibility(View.VISIBLE);
                    if (albumS != null) albumS.setVisibility(View.VISIBLE);
                    if (albumT != null) {
                        albumT.setText(trackInfoAlbum);
                        albumT.setVisibility(View.VISIBLE);
                    }
                }

                View yearH = trackInfoView.findViewById(R.id.year_heading);
                View yearS = trackInfoView.findViewById(R.id.year_line);
                TextView yearT = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear == null) || (trackInfoYear.length() == 0)) {
                    if (yearH != null) yearH.setVisibility(View.GONE);
                    if (yearS != null) yearS.setVisibility(View.GONE);
                    if (yearT != null) yearT.setVisibility(View.GONE);
                } else {
                    if (yearH != null) yearH.setVisibility(View.VISIBLE);
                    if (yearS != null) yearS.setVisibility(View.VISIBLE);
                    if (yearT != null) {
                        yearT.setText(trackInfoYear);
                        yearT.setVisibility(View.VISIBLE);
                    }
                }

                View shoutcastH = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastS = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastT = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast == null) || (trackInfoShoutcast.length() == 0)) {
                    if (shoutcastH != null) shoutcastH.setVisibility(View.GONE);
                    if (shoutcastS != null) shoutcastS.setVisibility(View.GONE);
                    if (shoutcastT != null) shoutcastT.setVisibility(View.GONE);
                } else {
                    if (shoutcastH != null) shoutcastH.setVisibility(View.VISIBLE);
                    if (shoutcastS != null) shoutcastS.setVisibility(View.VISIBLE);
                    if (shoutcastT != null) {
                        shoutcastT.setText(trackInfoShoutcast);
                        shoutcastT.setVisibility(View.VISIBLE);
                    }
                }

                View descriptionH = trackInfoView.findViewById(R.id.description_heading);
                View descriptionS = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionT = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription == null) || (trackInfoDescription.length() == 0)) {
                    if (descriptionH != null) descriptionH.setVisibility(View.GONE);
                    if (descriptionS != null) descriptionS.setVisibility(View.GONE);
                    if (descriptionT != null) descriptionT.setVisibility(View.GONE);
                } else {
                    if (descriptionH != null) descriptionH.setVisibility(View.VISIBLE);
                    if (descriptionS != null) descriptionS.setVisibility(View.VISIBLE);
                    if (descriptionT != null) {
                        descriptionT.setText(trackInfoDescription);
                        descriptionT.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new text has been laid out;
                        // scrolling right away would be lost.
                        final ScrollView scrollView = (ScrollView) trackInfoView
                                .findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        } else if (id == ID_GETTING_TRACK_INFO_DIALOG) {
            // No item to look up, for example after it was cleared, means the dialog is removed
            // through a posted runnable rather than inside this callback.
            final AudioItem item = gettingTrackInfoItem;
            if (item == null) {
                if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(ID_GETTING_TRACK_INFO_DIALOG);
                        }
                    });
                }
            } else if (item.type.isLiveStream()) {
                // A live stream is looked up remotely only when isNewHtml accepts its URL;
                // otherwise empty stream info is shown at once.
                if (isNewHtml(item.uri)) {
                    gettingTrackInfoItem = item;

                    TrackInfoTask.Callback remoteCallback = new TrackInfoTask.Callback() {
                        @Override
                        public void onFinish(StreamInfo streamInfo) {
                            showTrackInfo(item, streamInfo);
                        }
                    };

                    RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(remoteCallback);
                    trackInfoTask = remoteTask;
                    remoteTask.execute(item.uri);
                } else {
                    showTrackInfo(item, StreamInfo.empty());
                }
            } else {
                // Read from metadata
                gettingTrackInfoItem = item;

                // Files are read for metadata: assets through a file descriptor, anything else by
                // its URI. Both report back through showTrackInfo.
                TrackInfoTask.Callback metadataCallback = new TrackInfoTask.Callback() {
                    @Override
                    public void onFinish(StreamInfo streamInfo) {
                        showTrackInfo(item, streamInfo);
                    }
                };

                if (item.isAsset()) {
                    AssetTrackInfoTask assetTask = new AssetTrackInfoTask(metadataCallback);
                    trackInfoTask = assetTask;
                    try {
                        String filename = item.uri;
                        // Asset paths are prefixed with the playlist folder. Example: folder
                        // "tracks" and uri "a.mp3" open "tracks/a.mp3".
                        String prefix = playlist.folder;
                        if ((prefix != null) && !"".equals(prefix)) {
                            filename = prefix + "/" + filename;
                        }
                        assetTask.execute(getAssets().openFd(filename));
                    } catch (IOException e) {
                        e.printStackTrace();
                        // If the asset cannot be opened, the lookup state is cleared and empty
                        // info is shown, posted so it runs after this callback ends.
                        trackInfoTask = null;
                        gettingTrackInfoItem = null;
                        if (uiHandler != null) {
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(item, StreamInfo.empty());
                                }
                            });
                        }
                    }
                } else {
                    StreamTrackInfoTask streamTask = new StreamTrackInfoTask(metadataCallback);
                    trackInfoTask = streamTask;
                    streamTask.execute(item.uri);
                }
            }
        }
    }

    private String getTrackDescription(AudioItem audioItem) {
        // Builds share text. With a title it gives the title plus whichever of album, artist and
        // year exist in parentheses, then the URI for remote items; with no title, the URI is
        // used. Example: title "Rain", artist "Duo", year "1999", no album gives "Rain (Duo,
        // 1999)". The result always goes through the listening_to format string.
        String description = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if ((title == null) || (title.length() == 0)) {
                // Try file name or URL
                title = audioItem.uri;
                if ((title == null) || (title.length() == 0)) {
                    description = "";
                } else {
                    description = audioItem.uri;
                }
            } else {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));
                if (hasAlbum || hasArtist || hasYear) {
                    description = title + " (";
                    if (hasAlbum) {
                        description += album;
                        if (hasArtist) {
                            description += ", " + artist;
                        }
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasArtist) {
                        description += artist;
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasYear) {
                        description += year;
                    }
                    description += ")";
                } else {
                    description = title;
                }
                if (audioItem.isRemote()) {
                    if (description.length() > 0) {
                        description = description + " ";
                    }
                    description = description + audioItem.uri;
                }
            }
        }

        description = getString(R.string.listening_to, description);
        return description;
    }

    private void fillTrackInfo(AudioItem audioItem, StreamInfo streamInfo) {
        // Only the very StreamInfo.empty() instance counts as no information; any other instance
        // is read. A song title is added after two line breaks, and the stream block lists status,
        // listeners, peaks, maximum and bitrate one per line.
        String shoutcastText;
        if ((streamInfo == null)
                || (streamInfo == StreamInfo.empty())) {
            shoutcastText = "";
            trackInfoTitle = audioItem.title;
        } else {
            String sep = System.getProperty("line.separator");
            if (streamInfo.getSongTitle().length() > 0) {
                trackInfoTitle = audioItem.title + sep + sep
                        + streamInfo.getSongTitle();
            } else {
                trackInfoTitle = audioItem.title;
            }
            // A non-zero status is shown as online and zero as offline.
            shoutcastText = getString((streamInfo.status != 0)
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)
                    + sep
                    + getString(R.string.metadata_current_listeners,
                        streamInfo.currentListeners,
                        streamInfo.uniqueListeners)
                    + sep
                    + getString(R.string.metadata_peak_listeners,
                        streamInfo.peakListeners)
                    + sep
                    + getString(R.string.metadata_max_listeners,
                        streamInfo.maxListeners)
                    + sep
                    + getString(R.string.metadata_bitrate,
                        streamInfo.bitrate);
        }
        trackInfoShoutcast = shoutcastText;
        // Artist, album and year are always cleared, so those sections stay hidden in the dialog.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    private void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo) {
        // Can be called from a lookup callback; the lookup state is cleared at once, and the
        // dialog work is posted to the UI thread.
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (uiHandler == null) {
            return;
        }

        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(ID_GETTING_TRACK_INFO_DIALOG);
                fillTrackInfo(audioItem, streamInfo);
                trackInfoScrollY = 0;
                // So that it gets shown when recreated
                showingTrackInfo = true;
                // showingTrackInfo is set first so onPrepareDialog, which checks it, fills the
                // view for this show.
                showDialog(ID_TRACK_INFO_DIALOG);
                isNewHtml(audioItem.uri);
            }
        });
    }

    private boolean isNewHtml(String url) {
        // A null URL is never new; any other URL is new unless it equals lastBad7Html.
        return (url != null) && !url.equals(lastBad7Html);
    }

    private void setAsSound(int trackIndex, int soundType) {

        if (!isStorageMounted()) {
            Toast.makeText(this, getString(
                    R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem audioItem;
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist.isValidIndex(trackIndex)) {
            audioItem = playlist.getItem(trackIndex);
        } else {
            audioItem = null;
        }
        if (audioItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
        } else if (audioItem.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                    getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
        } else if (!hasTelephony()
                && (soundType == RingtoneManager.TYPE_RINGTONE)) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
        } else {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.AUDIO_ITEM",
                    audioItem);
            intent.putExtra("com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.AUDIO_FOLDER",
                    playlist.folder);
            intent.putExtra("com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.RINGTONE_TYPE",
                    soundType);
            startService(intent);
        }
    }

    private String getSoundTypeName(int soundType) {
        // Only the three RingtoneManager types are accepted; any other value throws, so callers
        // must pass one of those.
        int soundTypeNameResId;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                soundTypeNameResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                soundTypeNameResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                soundTypeNameResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(soundTypeNameResId);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (optionsShareEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (needProgressWhenActionReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                int id = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                int id;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    private void expandPlaylist() {
        // The manager starts from an empty playlist carrying only id, modes and owner class,
        // expands it from the resource arrays named by id, and saves it to the playlist file. It
        // replies with PLAYLIST_EXPANDED, and the spinner shows meanwhile.
        Intent intent = new Intent(
                "com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.Audio522787.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio522787_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.id = "Audio522787/playlist_0";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();
        Audio522787_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio522787_track_files);
        intent.putExtra("com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio522787_track_titles);
        intent.putExtra("com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio522787_track_descriptions);
        intent.putExtra("com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio522787_track_types);
        intent.putExtra("com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.FILENAME",
                "Audio522787_playlist.json");
        intent.putExtra("com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        showRefreshProgress();
    }

    /*
     * Context menu management
     */

    private void showConfirmDialog(String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share the same listener, which tells them apart by the which argument;
        // dismissing the dialog calls cancelListener instead.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void setSoundWithPermission(int ringtoneType, int trackIndex) {
        // The sound type doubles as the permission request code, so onRequestPermissionsResult
        // knows which sound to set. Example: notification is 2, and a grant for code 2 sets
        // TYPE_NOTIFICATION for pendingTrackIndex.
        pendingRequestType = ringtoneType;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
            // When the system says a reason should be shown, the request only happens after the
            // user confirms; refusing or dismissing clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio522787.this,
                                                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);
                                        break;
                                    default:
                                        pendingRequestType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        } else {
            // With storage permission already granted, the type is mapped to its RingtoneManager
            // constant and set at once.
            switch (ringtoneType) {
                case 1:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
        // Opens the system screen where the user grants write-settings access to this package;
        // onActivityResult with request code 0x32 then continues with the storage permission step.
        pendingRequestType = ringtoneType;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse(
                                        "package:com.Solsabex.Sounds.Notification.Effects.Music.Ringtones"));
                                startActivityForResult(intent, 0x32);
                                break;
                            default:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0]
                        == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0]
                        == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0]
                        == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Setting a sound runs a chain: system write-settings access first, then storage
            // permission, then setAsSound.
            case 1:
                if (!ringtoneMenuEnabled) break;
                if (canWriteSettings()) {
                    setSoundWithPermission(1, trackIndex);
                } else {
                    requestWriteSettingsPermission(1, trackIndex);
                }
                break;
            case 2:
                if (!notificationMenuEnabled) break;
                if (canWriteSettings()) {
                    setSoundWithPermission(2, trackIndex);
                } else {
                    requestWriteSettingsPermission(2, trackIndex);
                }
                break;
            case 3:
                if (!alarmMenuEnabled) break;
                if (canWriteSettings()) {
                    setSoundWithPermission(3, trackIndex);
                } else {
                    requestWriteSettingsPermission(3, trackIndex);
                }
                break;
            case 4: {
                if (!shareMenuEnabled) break;
                // A share needs a playlist and an item at that row; getTrackDescription provides
                // the text.
                Intent shareIntent = null;
                AudioItem audioItem;
                if (this.playlist == null) {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                } else if ((audioItem = this.playlist.getItem(trackIndex)) == null) {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                } else {
                    String share = getTrackDescription(audioItem);
                    if (share.length() == 0) {
                        share = getString(R.string.listening_to,
                                ActivityNames.getTitle(this, parentIndex));
                    }

                    shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, share);
                }
                if (shareIntent != null) {
                    startActivity(shareIntent);
                }
                break;
            }
            case 6: {
                // Stores the item and shows the progress dialog, whose prepare step starts the
                // lookup.
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        gettingTrackInfoItem = audioItem;
                        showDialog(ID_GETTING_TRACK_INFO_DIALOG);
                    }
                }
                break;
            }
            case 11: {
                // Downloads the track and then plays it: the play intent carries the row, playlist
                // id, manager prefix, title and a pending intent that reloads the saved playlist,
                // and is wrapped in a pending intent the cache runs once the file is there. Each
                // pending intent gets a new request code from UniqueIds so they do not replace one
                // another.
                AudioItem audioItem;
                if ((playlist == null)
                        || ((audioItem = playlist.getItem(trackIndex)) == null)
                        || !audioItem.isDownloadable()
                        || audioItem.type.isLiveStream()) {
                    break;
                }
                int requestId = UniqueIds.next();
                String requestTitle = audioItem.title;
                Intent audioIntent = new Intent("com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.audio.action.PLAY",
                        null, this, AudioService.class);
                audioIntent.putExtra("com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.extra.TRACK_INDEX",
                        trackIndex);
                audioIntent.putExtra("com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYER_TYPE", 0);
                if (playlist != null) {
                    audioIntent.putExtra("com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYLIST_ID",
                            playlist.id);
                }
                audioIntent.putExtra("com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYLIST_MANAGER_PREFIX",
                        Audio522787_PlaylistManager.getPrefix());
                if ((requestTitle != null) && !requestTitle.isEmpty()) {
                    audioIntent.putExtra("com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.extra.TITLE",
                            requestTitle);
                }
                Intent loadIntent = Audio522787_PlaylistManager.createLoadIntent(this,
                        "Audio522787_playlist.json");
                audioIntent.putExtra("com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, UniqueIds.next(), loadIntent, 0));
                PendingIntent autoplayIntent = PendingIntent.getService(this, requestId, audioIntent, 0);
                if (autoplayIntent == null) {
                    Toast.makeText(this,
                            R.string.error_unable_to_start_audio_service,
                            Toast.LENGTH_LONG).show();
                    break;
                }
                // With the cache service bound it is called directly; otherwise the same request
                // is sent as a DOWNLOAD intent.
                if (audioCacheService != null) {
                    audioCacheService.download(audioItem.uri, false, true, autoplayIntent);
                } else {
                    Intent requestIntent = new Intent("com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                    requestIntent.putExtra("com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI",
                            audioItem.uri);
                    requestIntent.putExtra("com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY", true);
                    requestIntent.putExtra("com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY_INTENT",
                            autoplayIntent);
                    startService(requestIntent);
                }
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case 12: {
                AudioItem audioItem;
                // Downloads without playing; rows that are missing, not downloadable or live
                // streams are skipped.
                if ((playlist == null)
                        || ((audioItem = playlist.getItem(trackIndex)) == null)
                        || !audioItem.isDownloadable()
                        || audioItem.type.isLiveStream()) {
                } else if (audioCacheService == null) {
                    Intent intent = new Intent("com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI",
                            audioItem.uri);
                    intent.putExtra("com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.extra.AUTOPLAY", false);
                    startService(intent);
                } else {
                    audioCacheService.downloadFile(audioItem.uri);
                }
                break;
            }
            case 13: {
                // Cancel a queued or running download
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        AudioCacheService cacheService = audioCacheService;
                        String uri = audioItem.uri;
                        if ((cacheService.cache != null) && (uri != null) && (uri.length() > 0)) {
                            // Only queued or downloading entries have something to cancel; the
                            // request carries the URI, the time and the current cache file name.
                            CacheItem.CacheState state = cacheService.cache.getState(uri);
                            if ((state == CacheItem.CacheState.QUEUED) || (state == CacheItem.CacheState.DOWNLOADING)) {
                                Intent intent = new Intent("com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.FileDownloader.action.CANCEL",
                                        null, cacheService.getApplicationContext(), FileDownloader.class);
                                intent.putExtra("com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI",
                                        uri);
                                intent.putExtra("com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.extra.TIMESTAMP",
                                        System.currentTimeMillis());
                                intent.putExtra("com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.extra.AUDIO_CACHE_FILENAME",
                                        cacheService.currentFilename);
                                cacheService.startService(intent);
                            }
                        }
                    }
                }
                break;
            }
            case 14:
            case 15:
                // Both group ids simply play the row.
                playTrack(trackIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause and stop apply only when this row is the current track of the playlist the
                // service is playing; otherwise the request does nothing.
                if ((audioService != null) && (playlist != null)
                        && playlist.matches(audioService.getPlaylist())
                        && playlist.isCurrentIndex(trackIndex)) {
                    audioService.currentTrackIndex = 0;
                    audioService.setInternalIndex(false);
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 17:
                if ((audioService != null) && (playlist != null)
                        && playlist.matches(audioService.getPlaylist())
                        && playlist.isCurrentIndex(trackIndex)) {
                    audioService.currentTrackIndex = 0;
                    audioService.setInternalIndex(false);
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 18: {
                // Rewind: the current track is sought to 0 in the player and its saved progress
                // reset; other rows only have their saved progress reset, which needs the cache
                // service.
                if ((audioService != null) && (playlist != null)) {
                    boolean changedPosition = false;
                    if (playlist.matches(audioService.getPlaylist())
                            && playlist.isCurrentIndex(trackIndex)) {
                        audioService.currentTrackIndex = 0;
                        audioService.setInternalIndex(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getItemUri(trackIndex), 0);
                        }
                        changedPosition = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemProgress(playlist.getItemUri(trackIndex), 0);
                        changedPosition = true;
                    }

                    if (changedPosition) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // Deletes the cached file, directly when the cache service is bound or
                        // through a DELETE intent otherwise.
                        if (audioCacheService == null) {
                            Intent intent = new Intent(
                                    "com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.extra.FROM_URI",
                                    audioItem.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteFile(audioItem.uri);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /*
     * Instance state saving
     */

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // All saved values are read in onCreate instead, so nothing is done here beyond the base
        // behaviour.
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Keys match the ones onCreate reads. The info dialog's scroll offset is taken from the
        // live view, so the reopened dialog scrolls back to it.
        super.onSaveInstanceState(savedInstanceState);
        if (gettingTrackInfoItem != null) {
            // remember where we were with this item
            savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBad7Html);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo
                && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady",
                needProgressWhenActionReady);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /*
     * Life cycle methods
     */

    @Override
    public void onStart() {
        // Receivers are registered only when null because onStop unregisters them and sets them to
        // null, so each start registers each receiver exactly once. All of them listen on the
        // local broadcast manager, so only broadcasts from inside the app arrive.
        super.onStart();

        // A bind is requested only when none is bound or pending; the connection callback does the
        // rest.
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound
                && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.broadcast.STATE_CHANGED");
            filter.addAction("com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.broadcast.POSITION_CHANGED");
            filter.addAction("com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.broadcast.TRACK_CHANGED");
            filter.addAction("com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }
        if (playlistReceiver == null) {
            // Register for the broadcasts emitted by the playlist manager.
            IntentFilter filter = new IntentFilter(
                    "com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.Audio522787.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.Audio522787.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.Audio522787.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.Audio522787.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.Audio522787.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            localBroadcastManager.registerReceiver(playlistReceiver, filter);
        }
        // Binds the cache service on each start where it is not bound; its connection launches the
        // sync task.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // Shows the empty controls until the service connects and fills them in.
        updatePlayerViews();
    }

    @Override
    public void onStop() {
        // The playlist is saved only when expandable and the manager is not already saving or
        // expanding it.
        super.onStop();
        if (playlistExpandable) {
            if (!Audio522787_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        // Cancelled before unbinding so the task does not keep working against services that are
        // going away.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Nulling the cached views makes the progress loop stop at its next run, since it ends
        // when seekBar is null.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    protected void onRestart() {
        // On return to an expandable screen the manager's last status decides the refresh:
        // EXPANDED triggers a new expand, and SAVED reloads the saved file with a one-day maximum
        // age.
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            ExpandStatus expandStatus = Audio522787_PlaylistManager.readStatus(this);
            if (ExpandStatus.EXPANDED == expandStatus) {
                expandPlaylist();
            } else if (ExpandStatus.SAVED == expandStatus) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Stops any running lookup so its callback does not post dialogs for a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change in progress; onPause clears the mark again.
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Return from the write-settings screen: if access is now granted and a request is
        // pending, the storage step runs; otherwise the pending request is dropped.
        if (requestCode == 0x32) {
            if (canWriteSettings()) {
                if ((pendingRequestType != -1) && (pendingTrackIndex != -1)) {
                    setSoundWithPermission(pendingRequestType, pendingTrackIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /*
     * Menu handling
     */

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Share prefers the now-playing text and, for remote items, the URI from the service;
        // without a prepared player it describes the playlist's current item, and with nothing at
        // all it names this screen.
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.share: {
                String share = "";
                if ((audioService != null) && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if ((trackTitle != null)
                            && (trackTitle.length() > 0)
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        share = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.isRemote()) {
                            if (share.length() > 0) {
                                share += " ";
                            }
                            share += audioItem.uri;
                        }
                    }
                } else {
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        share = getTrackDescription(playlist.getCurrentItem());
                    }
                }
                if (share.length() == 0) {
                    share = getString(R.string.listening_to,
                            ActivityNames.getTitle(this, parentIndex));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, share);
                startActivity(sendIntent);
                break;
            }
            case R.id.refresh:
                // The list position is saved first so restoreListPosition puts the list back in
                // place once the expanded playlist arrives.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                        .show();
                break;
            case R.id.shuffle_mode_off:
                // Shuffle menu picks fall through to super as unhandled after the mode is set.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                // Repeat menu picks apply only with a playlist; without one they go to super.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            default:
                handled = false;
        }
        if (handled) {
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String text) {
        // Applies the mode to our playlist, reshuffling it when turned on, and then to the
        // service's. The service copies our order when the sizes agree or its list is empty, and
        // reshuffles otherwise. Example: 10 items in our order and 10 in the service copies it; 10
        // against 8 reshuffles. The mode is saved and a toast shown only when text is given.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService == null) {
            servicePlaylist = null;
        } else {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean copied = false;
                if ((playlist == null)
                        || (playlist.shuffleOrder == null)) {
                    // No shuffle order to copy
                } else if ((servicePlaylist.items == null)
                        || (servicePlaylist.items.size() == 0)
                        || (playlist.shuffleOrder.size() == servicePlaylist.items.size())) {
                    servicePlaylist.shuffleOrder
                            = new ArrayList<>(playlist.shuffleOrder);
                    copied = true;
                }
                if (!copied) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleButton(shuffleMode);

        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if ((text != null)
                && (text.length() > 0)) {
            showToast(text);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String text) {
        // The service is told through its own setter, the playlist's field is set directly, and
        // the mode is saved to preferences for the next start.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatButton(repeatMode);

        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((text != null)
                && (text.length() > 0)) {
            showToast(text);
        }
    }

    private void updateShuffleButton(Playlist.ShuffleMode shuffleMode) {
        // SEQUENTIAL and any unknown mode use inactiveColor, and SHUFFLE uses activeColor.
        ImageButton shuffleButton;

        shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatButton(Playlist.RepeatMode repeatMode) {
        // ONE_TRACK switches to the repeat-one icon; OFF and ALL_TRACKS use the plain icon. OFF
        // uses inactiveColor, ONE_TRACK and ALL_TRACKS activeColor.
        ImageView repeatButton;

        repeatButton = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatButton != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setTotalTimeText(String text) {
        // Looked up on first use and cached.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTrackTitleText(String text) {
        // statusText is updated even when the view is missing, so the saved state and later
        // comparisons see the latest title.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void showToast(String message) {
        // Empty or null messages are ignored.
        if ((message == null)
                || (message.length() == 0)) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        // The list position is saved on every pause so restoreListPosition can return to it.
        super.onPause();
        saveListPosition();
        configRetained = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    private void playTrack(int trackIndex) {
        // Sets the playlist's current index first, so the index changes even when nothing plays.
        // Without an adapter item or a service it stops there. Otherwise the service gets our
        // playlist and a play intent for the row, the title view is looked up again, and the
        // service is bound again if the connection was lost, or the controls are refreshed.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem playItem = null;
        if (adapter != null) {
            playItem = (AudioItem) adapter.getItem(trackIndex);
        }

        if ((playItem == null)
                || (audioService == null)) {
            return;
        }
        audioService.setPlaylist(playlist);
        audioService.currentTrackIndex = 0;
        audioService.setInternalIndex(false);

        Intent intent = new Intent(audioService.getPlayAction(),
                null, this, audioService.getClass());
        intent.putExtra("com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.extra.TRACK_INDEX", trackIndex);
        startService(intent);

        trackTitleView = null;

        if (!serviceBound) {
            serviceBindRequested = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            updatePlayerViews();
        }
    }
}
