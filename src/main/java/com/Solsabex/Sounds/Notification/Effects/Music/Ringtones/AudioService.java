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
import android.os.Parcelable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of one playlist with a MediaPlayer. Started with the PLAY/PAUSE/STOP/PREV/NEXT
 * actions, bound by the player screen (action START) to read its state. Every state change is
 * stored in the playlist's playerState and broadcast through LocalBroadcastManager. While a track
 * is playing or paused the service is in the foreground with a notification.
 */
public class AudioService extends Service {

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

    /** The running instance, set in onCreate and cleared in onDestroy (main thread only). */
    private static AudioService instance;

    /** The track index used instead of the playlist's own while internal-index mode is on. */
    public int currentTrackIndex;
    private boolean internalIndex;

    private Playlist playlist;
    private PlaybackState state = PlaybackState.Stopped;
    private MediaPlayer mediaPlayer;
    /** Index and item the media player holds, so a PLAY can tell a resume from a new track. */
    private int playerIndex = -1;
    private AudioItem playerItem;
    /** Set by PAUSE while preparing: the prepared track is then paused instead of started. */
    private boolean pauseWhenPrepared;
    private boolean foreground;

    /** A PLAY waiting for its playlist to be loaded by the playlist manager. */
    private String pendingPlaylistId;
    private int pendingTrackIndex = -1;

    private LocalBroadcastManager broadcaster;

    private final MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            if (mp != mediaPlayer) {
                return;
            }
            if (pauseWhenPrepared) {
                pauseWhenPrepared = false;
                setState(PlaybackState.Paused);
            } else {
                mp.start();
                setState(PlaybackState.Playing);
            }
        }
    };

    private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            if (mp != mediaPlayer) {
                return;
            }
            // advance applies the repeat mode and the shuffle order; false means the end.
            if ((playlist != null) && advancePlaylist(Playlist.AdvanceReason.COMPLETED)) {
                playIndex(currentIndex());
            } else {
                stopPlayback();
                stopSelf();
            }
        }
    };

    private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            if (mp == mediaPlayer) {
                fail(playerItem);
            }
            // Handled: no onCompletion follows.
            return true;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        instance = this;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        state = PlaybackState.Stopped;
        if (playlist != null) {
            playlist.playerState = PlaybackState.Stopped;
        }
        if (foreground) {
            stopForeground(true);
            foreground = false;
        }
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = (intent != null) ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            handlePlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            clearPending();
            stopPlayback();
            stopSelf();
        } else if (ACTION_PREV.equals(action)) {
            if (playlist != null) {
                // At the start with repeat off previous() keeps the index: the track restarts.
                previousInPlaylist();
                playIndex(currentIndex());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                if (advancePlaylist(Playlist.AdvanceReason.MANUAL)) {
                    playIndex(currentIndex());
                } else {
                    stopPlayback();
                    stopSelf();
                }
            }
        }
        // A killed service is not restarted: the screen starts playback again itself.
        return START_NOT_STICKY;
    }

    /*
     * Called by the playlist manager on its worker thread.
     */

    /**
     * Hands a freshly loaded playlist to the running service. A PLAY waiting for this playlist is
     * played; otherwise it is adopted only when the service holds no playlist with items.
     */
    static void onPlaylistLoaded(final Playlist loaded) {
        if (loaded == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service != null) {
                    service.playlistLoaded(loaded);
                }
            }
        });
    }

    /**
     * Keeps the service's playlist in line with the modes of the manager's playlist. That one may
     * hold no items, so it only replaces a service playlist that has none either.
     */
    static void onPlaylistExpanded(final Playlist expanded) {
        if (expanded == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service != null) {
                    service.playlistExpanded(expanded);
                }
            }
        });
    }

    private void playlistLoaded(Playlist loaded) {
        if ((pendingPlaylistId != null) && pendingPlaylistId.equals(loaded.id)) {
            int index = pendingTrackIndex;
            clearPending();
            if ((playlist == null) || (loaded.size() > 0) || (playlist.size() == 0)) {
                setPlaylist(loaded);
            }
            playTrack(index);
        } else if ((playlist == null) || ((playlist.size() == 0) && (loaded.size() > 0))) {
            setPlaylist(loaded);
        }
    }

    private void playlistExpanded(Playlist expanded) {
        if ((playlist == null) || (playlist == expanded) || !playlist.matches(expanded)) {
            return;
        }
        if ((playlist.size() == 0) && (expanded.size() > 0)) {
            setPlaylist(expanded);
            return;
        }
        playlist.shuffleMode = expanded.shuffleMode;
        playlist.repeatMode = expanded.repeatMode;
        playlist.activityClassName = expanded.activityClassName;
    }

    /*
     * Actions
     */

    private void handlePlay(Intent intent) {
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        if ((playlistId != null) && ((playlist == null) || !playlistId.equals(playlist.id))) {
            // The index belongs to another playlist: have it loaded and play it once it is here.
            Parcelable loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (loadIntent instanceof PendingIntent) {
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;
                try {
                    ((PendingIntent) loadIntent).send();
                } catch (PendingIntent.CanceledException e) {
                    clearPending();
                }
            }
            return;
        }
        clearPending();
        playTrack(index);
    }

    /**
     * Resumes the paused track when index is -1 or that track's index, else plays index (an
     * invalid one falls back to the current index, then to 0).
     */
    private void playTrack(int index) {
        if ((playlist == null) || (playlist.size() == 0)) {
            return;
        }
        if ((state == PlaybackState.Paused) && (mediaPlayer != null)
                && ((index == -1)
                || ((index == currentIndex()) && (index == playerIndex)
                && AudioItem.isSame(playlist.getItem(index), playerItem)))) {
            mediaPlayer.start();
            setState(PlaybackState.Playing);
            return;
        }
        if (!playlist.isValidIndex(index)) {
            index = currentIndex();
            if (!playlist.isValidIndex(index)) {
                index = 0;
            }
        }
        playIndex(index);
    }

    private void playIndex(int index) {
        if ((playlist == null) || !playlist.isValidIndex(index)) {
            stopPlayback();
            return;
        }
        selectIndex(index);
        AudioItem item = playlist.getItem(index);

        releasePlayer();
        pauseWhenPrepared = false;
        playerIndex = index;
        playerItem = item;
        setState(PlaybackState.Preparing);
        broadcastNowPlayingText();
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));

        MediaPlayer mp = new MediaPlayer();
        mediaPlayer = mp;
        mp.setOnPreparedListener(preparedListener);
        mp.setOnCompletionListener(completionListener);
        mp.setOnErrorListener(errorListener);
        try {
            if (item.uri == null) {
                throw new IOException("no uri");
            }
            if (item.isAsset()) {
                String path = ((playlist.folder != null) && (playlist.folder.length() > 0))
                        ? playlist.folder + "/" + item.uri
                        : item.uri;
                AssetFileDescriptor afd = getAssets().openFd(path);
                try {
                    mp.setDataSource(afd);
                } finally {
                    afd.close();
                }
            } else {
                mp.setDataSource(item.uri);
            }
            mp.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail(item);
        }
    }

    private void pause() {
        if (state == PlaybackState.Playing) {
            if (mediaPlayer != null) {
                mediaPlayer.pause();
            }
            setState(PlaybackState.Paused);
        } else if (state == PlaybackState.Preparing) {
            pauseWhenPrepared = true;
        }
    }

    private void stopPlayback() {
        releasePlayer();
        pauseWhenPrepared = false;
        setState(PlaybackState.Stopped);
    }

    /**
     * Stops, then reports the error: the screen blanks the title on Stopped and shows the error
     * text in its place, so the error must come second.
     */
    private void fail(AudioItem item) {
        stopPlayback();
        String name = null;
        if (item != null) {
            name = ((item.title != null) && (item.title.length() > 0)) ? item.title : item.uri;
        }
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.audio_playback_error,
                (name != null) ? name : ""));
        broadcast(intent);
        if (pendingPlaylistId == null) {
            stopSelf();
        }
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            MediaPlayer mp = mediaPlayer;
            mediaPlayer = null;
            mp.release();
        }
        playerIndex = -1;
        playerItem = null;
    }

    private void clearPending() {
        pendingPlaylistId = null;
        pendingTrackIndex = -1;
    }

    /*
     * Track index: the playlist's own, or currentTrackIndex in internal-index mode.
     */

    private int currentIndex() {
        if (internalIndex) {
            return currentTrackIndex;
        }
        return (playlist != null) ? playlist.getCurrentIndex() : -1;
    }

    private void selectIndex(int index) {
        playlist.setCurrentIndex(index);
        if (internalIndex) {
            currentTrackIndex = index;
        }
    }

    private boolean advancePlaylist(Playlist.AdvanceReason reason) {
        if (internalIndex) {
            playlist.setCurrentIndex(currentTrackIndex);
        }
        boolean moved = playlist.advance(reason);
        if (internalIndex) {
            currentTrackIndex = playlist.getCurrentIndex();
        }
        return moved;
    }

    private void previousInPlaylist() {
        if (internalIndex) {
            playlist.setCurrentIndex(currentTrackIndex);
        }
        playlist.previous();
        if (internalIndex) {
            currentTrackIndex = playlist.getCurrentIndex();
        }
    }

    /*
     * State, broadcasts and the foreground notification
     */

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        broadcast(intent);
        updateForeground();
    }

    private void broadcastNowPlayingText() {
        Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * In the foreground while playing or paused; a track being prepared after another only
     * updates the notification. Stopped leaves the foreground.
     */
    private void updateForeground() {
        if ((state == PlaybackState.Playing) || (state == PlaybackState.Paused)
                || ((state == PlaybackState.Preparing) && foreground)) {
            startForeground(R.id.audio_playback_notification, buildNotification());
            foreground = true;
        } else if ((state == PlaybackState.Stopped) && foreground) {
            stopForeground(true);
            foreground = false;
        }
    }

    private Notification buildNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (manager != null) {
                manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                        getString(R.string.audio_playback_channel_name),
                        NotificationManager.IMPORTANCE_LOW));
            }
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText())
                .setOngoing(true)
                .setOnlyAlertOnce(true);

        // A tap opens the playlist's screen, or the app's launch activity when it names none.
        Intent intent;
        String className = (playlist != null) ? playlist.activityClassName : null;
        if ((className != null) && (className.length() > 0)) {
            intent = new Intent();
            intent.setClassName(this, className);
        } else {
            intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        }
        if (intent != null) {
            intent.putExtra("fromNotification", true);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        return builder.build();
    }

    /*
     * Called by the player screen
     */

    public void setInternalIndex(boolean internal) {
        internalIndex = internal;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Makes p the playlist the service plays from; the track the player holds goes on until the
     * next action. p takes the service's state.
     */
    public void setPlaylist(Playlist p) {
        if ((playlist != null) && (playlist != p) && !playlist.matches(p)) {
            playlist.playerState = PlaybackState.Stopped;
        }
        playlist = p;
        if (p != null) {
            p.playerState = state;
        }
    }

    /**
     * The playlist's current item while a track is prepared, playing or paused; null when stopped.
     */
    public AudioItem getCurrentItem() {
        if ((playlist == null) || (state == PlaybackState.Stopped)) {
            return null;
        }
        return playlist.getItem(currentIndex());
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

    /**
     * A track is loaded: playing or paused.
     */
    public boolean isPrepared() {
        return (state == PlaybackState.Playing) || (state == PlaybackState.Paused);
    }

    public boolean isStreaming() {
        AudioItem item = getCurrentItem();
        return (item != null) && item.isRemote();
    }

    /**
     * Position in ms, -1 when no track is prepared.
     */
    public int getCurrentPosition() {
        if (!isPrepared() || (mediaPlayer == null)) {
            return -1;
        }
        return mediaPlayer.getCurrentPosition();
    }

    /**
     * Duration in ms, -1 when unknown (nothing prepared, or a live stream).
     */
    public int getDuration() {
        if (!isPrepared() || (mediaPlayer == null)) {
            return -1;
        }
        int duration = mediaPlayer.getDuration();
        return (duration > 0) ? duration : -1;
    }

    /**
     * Seeks the prepared track and broadcasts the new position.
     */
    public void seekTo(int millis) {
        if (!isPrepared() || (mediaPlayer == null)) {
            return;
        }
        mediaPlayer.seekTo(millis);
        Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        intent.putExtra(EXTRA_SEEK_POSITION, millis);
        broadcast(intent);
    }

    /**
     * The title of the track being prepared, played or paused; "" when none.
     */
    public String getNowPlayingText() {
        if ((state == PlaybackState.Stopped) || (playerItem == null) || (playerItem.title == null)) {
            return "";
        }
        return playerItem.title;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        if ((playlist == null) || (playlist.shuffleMode == null)) {
            return Playlist.ShuffleMode.SEQUENTIAL;
        }
        return playlist.shuffleMode;
    }

    public Playlist.RepeatMode getRepeatMode() {
        if ((playlist == null) || (playlist.repeatMode == null)) {
            return Playlist.RepeatMode.OFF;
        }
        return playlist.repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public String getPlayAction() {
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
