/*
 * Receives control actions through onStartCommand and calls from the bound screen through
 * ServiceBinder, all on the main thread. A PLAY for a playlist the service does not hold fires the
 * intent's PendingIntent so that playlist gets loaded, then waits for it. The playlist manager
 * delivers loaded and expanded playlists through the static callbacks, which post to the main
 * thread and find the service through instance. playIndex creates a MediaPlayer for each track and
 * prepares it asynchronously; its listeners move on through advance or stop through fail. Every
 * change passes through setState, which updates playlist.playerState, broadcasts the new state and
 * enters or leaves the foreground.
 */
package com.Solsabex.Sounds.Notification.Effects.Music.Ringtones;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

/**
 * Plays the tracks of one playlist with a MediaPlayer, driven by the PLAY/PAUSE/STOP/PREV/NEXT
 * actions and bound by the player screen. Each state change goes into the playlist's playerState
 * and out as a local broadcast; while a track is loaded the service is in the foreground.
 */
public class AudioService extends Service {

    /**
     * Preparing lasts from playIndex until the prepared listener runs. Playing and Paused always
     * have a non-null, prepared mediaPlayer. Stopped means the player has been released.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String ACTION_PLAY = "com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.audio.action.STOP";
    private static final String ACTION_PREV = "com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.audio.action.PREV";
    private static final String ACTION_NEXT = "com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.audio.action.NEXT";

    private static final String EXTRA_TRACK_INDEX = "com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = "com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = "com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.extra.STATE";
    private static final String EXTRA_SEEK_POSITION = "com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = "com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.extra.ERROR_MESSAGE";

    private static final String BROADCAST_STATE_CHANGED = "com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.broadcast.ERROR";

    private static final String CHANNEL_ID = "audio_playback";

    /** The running instance, for the playlist manager's calls (main thread only). */
    private static AudioService instance;

    /** Written by the screen (always 0): this service plays by the playlist's own index. */
    public int currentTrackIndex;

    private Playlist playlist;
    /**
     * Only setState writes this field, so the playlist's mirror and the broadcasts always match
     * it.
     */
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * null whenever no track is loaded. A new player is created for each track and released on the
     * next one.
     */
    private MediaPlayer mediaPlayer;
    /** What the player holds, so a PLAY can tell a resume from a new track. */
    private int playerIndex = -1;
    /**
     * Kept with playerIndex so playTrack can check that the index still points at the same track.
     */
    private AudioItem playerItem;
    /** A PAUSE while preparing: the prepared track then stays paused. */
    private boolean pauseWhenPrepared;

    /** A PLAY waiting for its playlist to be loaded by the playlist manager. */
    private String pendingPlaylistId;
    /**
     * Meaningful only while pendingPlaylistId is non-null. It may be -1 when the PLAY carried no
     * index.
     */
    private int pendingTrackIndex;

    /**
     * Local broadcasts reach receivers in this app process only.
     */
    private LocalBroadcastManager broadcaster;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        // Set before any command is handled, so the static callbacks can reach this service from
        // then on.
        instance = this;
    }

    @Override
    public void onDestroy() {
        // The player is released and the foreground left before instance is cleared. Posted
        // callbacks that run later find instance null and do nothing.
        stopPlayback();
        instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder for each bind; the screen calls the public methods below through it.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // An intent without an action, or a null intent, matches no branch and is ignored.
        String action = (intent != null) ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            handlePlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            // Only a playing player is paused. During preparation the request is remembered; when
            // already paused or stopped it is ignored.
            if (state == PlaybackState.Playing) {
                mediaPlayer.pause();
                setState(PlaybackState.Paused);
            } else if (state == PlaybackState.Preparing) {
                // Read by the prepared listener, and reset by releasePlayer when another track
                // loads.
                pauseWhenPrepared = true;
            }
        } else if (ACTION_STOP.equals(action)) {
            // With the pending id cleared, a playlist that arrives later does not start playback.
            // It can still become the service's playlist if the service has none.
            pendingPlaylistId = null;
            stopPlayback();
            stopSelf();
        } else if (ACTION_PREV.equals(action)) {
            // Sent only while the service holds the screen's playlist, which is empty until it is
            // expanded. At the start with repeat off previous() keeps the index: the track restarts.
            if (playlist.size() > 0) {
                playlist.previous();
                playIndex(playlist.getCurrentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            // NEXT with no playlist, or with no next track, stops playback and ends the service.
            advance(Playlist.AdvanceReason.MANUAL);
        }
        // Not restarted when killed: the screen starts playback again itself.
        return START_NOT_STICKY;
    }

    /**
     * Hands a playlist the manager loaded (on its worker thread) to the running service: it plays
     * a PLAY waiting for it, or becomes the service's playlist when the service has none.
     */
    static void onPlaylistLoaded(Playlist loaded) {
        // Posting to the main looper keeps every field access on the main thread. instance is read
        // inside the post, since the service may have ended in between.
        new Handler(Looper.getMainLooper()).post(() -> {
            AudioService service = instance;
            if (service == null) {
                return;
            }
            // A null pending id never matches. Example: a PLAY for playlist b at index 3 while a
            // plays sets pending to b and 3; once b is loaded it replaces a and track 3 starts.
            if (loaded.id.equals(service.pendingPlaylistId)) {
                service.pendingPlaylistId = null;
                service.setPlaylist(loaded);
                service.playTrack(service.pendingTrackIndex);
            } else if ((service.playlist == null) || (service.playlist.size() == 0)) {
                // Any other playlist is only adopted, without playing, when the service has no
                // playlist or an empty one.
                service.setPlaylist(loaded);
            }
        });
    }

    /**
     * Hands the playlist the manager expanded (on its worker thread) to the running service: when
     * it matches the service's own, it takes that one's place at the current index.
     */
    static void onPlaylistExpanded(Playlist expanded) {
        new Handler(Looper.getMainLooper()).post(() -> {
            AudioService service = instance;
            if ((service != null) && (service.playlist != null) && service.playlist.matches(expanded)) {
                // The current index is copied over, so the expanded playlist points at the loaded
                // track; the player is not restarted.
                expanded.setCurrentIndex(service.playlist.getCurrentIndex());
                service.setPlaylist(expanded);
            }
        });
    }

    private void handlePlay(Intent intent) {
        // -1 when the intent carries no index, which playTrack then treats as an invalid index.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // Without a playlist id the index refers to the playlist the service already holds.
        if ((playlistId != null) && ((playlist == null) || !playlistId.equals(playlist.id))) {
            // The index belongs to another playlist: have it loaded and play it once it is here.
            pendingPlaylistId = playlistId;
            pendingTrackIndex = index;
            try {
                ((PendingIntent) intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT)).send();
            } catch (PendingIntent.CanceledException e) {
                // The load request could not be sent: nothing is left pending and the current
                // playback carries on.
                pendingPlaylistId = null;
            }
            return;
        }
        // A PLAY for the current playlist cancels any earlier load that was still waiting.
        pendingPlaylistId = null;
        playTrack(index);
    }

    /**
     * Resumes the paused track when index is that track, else plays index (0 when invalid).
     */
    private void playTrack(int index) {
        // With no playlist, or an empty one, the request is ignored and the state does not change.
        if ((playlist == null) || (playlist.size() == 0)) {
            return;
        }
        // A resume needs the paused state, the same index and the same uri. After a playlist swap
        // the same index can name another track. Example: paused at 2, PLAY 2 resumes; PLAY 3, or
        // a different item now at 2, loads afresh.
        if ((state == PlaybackState.Paused) && (index == playerIndex)
                && AudioItem.isSame(playlist.getItem(index), playerItem)) {
            mediaPlayer.start();
            setState(PlaybackState.Playing);
            return;
        }
        playIndex(playlist.isValidIndex(index) ? index : 0);
    }

    private void playIndex(int index) {
        // The current index is set first, so getCurrentItem and the next PREV or NEXT work from
        // this track.
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getItem(index);

        // Releasing resets playerIndex, playerItem and pauseWhenPrepared, so they are assigned
        // after it. A PAUSE meant for the previous track therefore does not carry over.
        releasePlayer();
        playerIndex = index;
        playerItem = item;
        // setState builds the notification from getNowPlayingText, which reads playerItem, so
        // playerItem must already be set here.
        setState(PlaybackState.Preparing);
        Intent text = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        text.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
        broadcast(text);
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));

        mediaPlayer = new MediaPlayer();
        // Whether the prepared track starts or stays paused depends on whether a PAUSE arrived
        // while it was preparing.
        mediaPlayer.setOnPreparedListener(mp -> {
            if (pauseWhenPrepared) {
                setState(PlaybackState.Paused);
            } else {
                mp.start();
                setState(PlaybackState.Playing);
            }
        });
        // Completion advances with COMPLETED; NEXT uses MANUAL, and the playlist uses the reason
        // to decide what follows.
        mediaPlayer.setOnCompletionListener(mp -> advance(Playlist.AdvanceReason.COMPLETED));
        mediaPlayer.setOnErrorListener((mp, what, extra) -> {
            // item is the track this player was created for.
            fail(item);
            return true; // handled: no onCompletion follows
        });
        try {
            if (item.isAsset()) {
                // A folder "music" and a uri "a.mp3" open "music/a.mp3". With no folder, the uri
                // is used as it stands.
                String path = TextUtils.isEmpty(playlist.folder) ? item.uri : playlist.folder + "/" + item.uri;
                // The descriptor is closed when setDataSource returns; MediaPlayer allows the
                // caller to close it at that point.
                try (AssetFileDescriptor afd = getAssets().openFd(path)) {
                    mediaPlayer.setDataSource(afd);
                }
            } else {
                // Non-asset tracks, whether file paths or URLs, are passed to the player as a
                // string.
                mediaPlayer.setDataSource(item.uri);
            }
            // Returns at once. Either the prepared listener or the error listener continues later.
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            // A failure while opening, such as a missing asset or an unreadable uri, is reported
            // like a playback error.
            fail(item);
        }
    }

    /**
     * At a track's end or on NEXT: the next track by the repeat and shuffle modes, else stop.
     */
    private void advance(Playlist.AdvanceReason reason) {
        // When Playlist.advance returns true, the playlist's new current index is played. false
        // ends playback and the service.
        if ((playlist != null) && playlist.advance(reason)) {
            playIndex(playlist.getCurrentIndex());
        } else {
            stopPlayback();
            stopSelf();
        }
    }

    private void stopPlayback() {
        // The player is released before the state becomes Stopped, and that state change removes
        // the notification.
        releasePlayer();
        setState(PlaybackState.Stopped);
    }

    /**
     * Stops, then reports the error: the screen blanks the title on Stopped and shows the error
     * text in its place, so the error must come second.
     */
    private void fail(AudioItem item) {
        stopPlayback();
        Intent intent = new Intent(BROADCAST_ERROR);
        // The message names the track by its title, or by its uri when the title is empty or null.
        intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.audio_playback_error,
                TextUtils.isEmpty(item.title) ? item.uri : item.title));
        broadcast(intent);
        // The service ends after an error; the next PLAY starts it again.
        stopSelf();
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        // These are reset even when there was no player, so stale values can never let playTrack
        // resume the wrong track.
        playerIndex = -1;
        playerItem = null;
        pauseWhenPrepared = false;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // Mirrored into the playlist, so a screen holding the playlist can read the state
            // without listening for broadcasts.
            playlist.playerState = newState;
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        // The state travels by its constant name; receivers can rebuild it with
        // PlaybackState.valueOf.
        intent.putExtra(EXTRA_STATE, newState.name());
        broadcast(intent);
        // In the foreground while a track is loaded, with its title in the notification.
        if (newState == PlaybackState.Stopped) {
            stopForeground(true);
        } else {
            // Each change other than Stopped posts the notification again under the same id, which
            // refreshes its title.
            startForeground(R.id.audio_playback_notification, buildNotification());
        }
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.sendBroadcast(intent);
    }

    private Notification buildNotification() {
        // Creating a channel that already exists with the same values does nothing, so it is safe
        // to repeat on every build.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, getString(R.string.audio_playback_channel_name),
                            NotificationManager.IMPORTANCE_LOW));
        }
        // A tap opens the playlist's screen, or the app's launch activity when it names none.
        String className = (playlist != null) ? playlist.activityClassName : null;
        // setClassName resolves the name within this app's package.
        Intent intent = (className != null) ? new Intent().setClassName(this, className)
                : getPackageManager().getLaunchIntentForPackage(getPackageName());
        intent.putExtra("fromNotification", true);
        // SINGLE_TOP makes a screen already on top receive the intent instead of a second copy
        // being opened.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The fixed request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes
        // it with the latest intent.
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText())
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setContentIntent(PendingIntent.getActivity(this, 0, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .build();
    }

    /*
     * Called by the player screen
     */

    /** The screen only ever turns internal-index mode off, the one mode this service has. */
    public void setInternalIndex(boolean internal) {
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Makes p the playlist played from; the loaded track goes on until the next action.
     */
    public void setPlaylist(Playlist p) {
        // The previous playlist is marked Stopped unless it matches the new one, so a screen
        // showing it does not show it as playing.
        if ((playlist != null) && !playlist.matches(p)) {
            playlist.playerState = PlaybackState.Stopped;
        }
        playlist = p;
        if (p != null) {
            // The new playlist takes the service's current state, which may be Playing if a track
            // is still loaded.
            p.playerState = state;
        }
    }

    /** The current item while a track is loaded; null when stopped. */
    public AudioItem getCurrentItem() {
        return ((playlist == null) || isStopped()) ? null : playlist.getCurrentItem();
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** Playing or paused. */
    public boolean isPrepared() {
        return isPlaying() || isPaused();
    }

    public boolean isStreaming() {
        AudioItem item = getCurrentItem();
        // Any current item with an http or https uri counts, downloadable or not.
        return (item != null) && item.isRemote();
    }

    /** In ms, -1 when no track is prepared. */
    public int getCurrentPosition() {
        // mediaPlayer is always non-null when the state is Playing or Paused, so this call cannot
        // hit a null player.
        return isPrepared() ? mediaPlayer.getCurrentPosition() : -1;
    }

    /** In ms, -1 when unknown (nothing prepared, or a live stream). */
    public int getDuration() {
        int duration = isPrepared() ? mediaPlayer.getDuration() : -1;
        // A duration of 0 or below, which live streams report, is returned as -1.
        return (duration > 0) ? duration : -1;
    }

    public void seekTo(int millis) {
        if (isPrepared()) {
            // The broadcast carries the requested position as given, not the position the player
            // settles on.
            mediaPlayer.seekTo(millis);
            Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, millis);
            broadcast(intent);
        }
    }

    /** The loaded track's title; "" when none. */
    public String getNowPlayingText() {
        return (playerItem != null) ? playerItem.title : "";
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // Without a playlist, the modes fall back to SEQUENTIAL and OFF.
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // Ignored without a playlist. The mode is stored on the playlist, so the next advance uses
        // it.
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public String getPlayAction() {
        // These getters let the screen build control intents without knowing the action strings.
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}
