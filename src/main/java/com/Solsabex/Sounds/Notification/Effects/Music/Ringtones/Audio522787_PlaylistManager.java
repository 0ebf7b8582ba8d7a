/*
 * Runs playlist work on an IntentService worker thread: loading a saved playlist from a file,
 * expanding the current playlist with four string-array resources, and saving it back to a file.
 * Callers send ACTION_ intents, and each handler moves an ExpandStatus that is kept both in a
 * field and in private shared preferences, so the static helpers can read progress from other
 * components. Each outcome is then reported by a local broadcast. The loaded or expanded playlist
 * is kept in a static field shared across the process and is also passed to AudioService.
 * ACTION_CANCEL is acted on in onStartCommand, on the main thread, so it can flag and cancel work
 * the worker thread is still running.
 */
package com.Solsabex.Sounds.Notification.Effects.Music.Ringtones;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio522787_PlaylistManager extends IntentService {
	
	static final String ACTION_CANCEL 	= "com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.Audio522787.PlaylistManager.action.CANCEL";
	static final String ACTION_LOAD 	= "com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.Audio522787.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND 	= "com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.Audio522787.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE 	= "com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.Audio522787.PlaylistManager.action.SAVE";
	
	static final String BROADCAST_PLAYLIST_LOADED 		= "com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.Audio522787.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED 	= "com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.Audio522787.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED 	= "com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.Audio522787.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED 		= "com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.Audio522787.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR 				= "com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.Audio522787.PlaylistManager.broadcast.ERROR";
	
	static final String EXTRA_FILENAME 		= "com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLIS= "com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_FILES_RES_ID 		= "com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.FILES_RES_ID"; 
	static final String EXTRA_TITLES_RES_ID 	= "com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.TITLES_RES_ID"; 
	static final String EXTRA_DESCRIPTIONS_RES_ID 	= "com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.DESCRIPTIONS_RES_ID"; 
	static final String EXTRA_TRACK_TYPES_RES_ID 	= "com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.TRACK_TYPES_RES_ID"; 
	static final String EXTRA_STATUS			= "com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID 		= "com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * The worker thread writes these in onHandleIntent, and the main thread reads or cancels them
	 * in onStartCommand and onDestroy, hence volatile. savePlaylist also reuses playlistLoader for
	 * writing.
	 */
	private volatile Playlist.Builder playlistExpander;
	private volatile Playlist.PlaylistLoader playlistLoader;
	/**
	 * Static, so it outlives each service instance. ACTION_EXPAND and ACTION_SAVE work on whatever
	 * an earlier successful load or expand left here, and they see null before any success.
	 */
	private static Playlist currentPlaylist; // last loaded or expanded playlist
	/**
	 * In-memory copy of the last value written by setStatus, mirrored in the STATUS preference;
	 * broadcasts report its name.
	 */
	private volatile ExpandStatus status = ExpandStatus.UNKNOWN;
	
	private LocalBroadcastManager broadcaster;
	/**
	 * Only ever set to true, in onStartCommand, and nothing resets it, so it stays set for the
	 * rest of this instance's life.
	 */
	private volatile boolean cancelled;

	public Audio522787_PlaylistManager() {
		super("Audio522787_PlaylistManager");
	}

	/**
	 * A max age of 0 means no age limit in loadPlaylist, so a load built here accepts a saved
	 * playlist of any age; an intent without this extra gets one day instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent(ACTION_LOAD, 
				null, context, Audio522787_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE_MILLIS, 0L);
		
		return i;
	}
	
	/**
	 * Returns a playlist only when the file loads, the loader is not cancelled and the save time
	 * passes the age test. Other outcomes return null with the status set to STALE, NOT_FOUND or
	 * ERROR_LOADING, except cancellation, which leaves the status as the caller set it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {

		Playlist result = null;
		
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			
			try {

				// Taken before load, so age is measured from when loading started.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled()) {
					
					if (playlistLoader.state != Playlist.PlaylistLoader.LoadState.FAILED) {
					
						// Example: maxAgeMillis is one day, 86,400,000, and the file was saved
						// 90,000,000 ms before now, so savedOn exceeds the limit and the status
						// becomes STALE. A negative savedOn, meaning a save time later than now,
						// is also rejected unless there is no limit.
						long savedOn = now - playlistLoader.savedAt;
						// Do not use saved playlist if too old
						if  (maxAgeMillis <= 0 // no age limit
								|| ((savedOn >= 0) 
								&& (savedOn <= maxAgeMillis))) {
							result = new Playlist(playlistLoader, this);
							setStatus(ExpandStatus.FRESH);
							
							// Notify AudioService of playlist
							AudioService.onPlaylistLoaded(result);
						} else {
							setStatus(ExpandStatus.STALE);
						}
					} else {
						setStatus(ExpandStatus.ERROR_LOADING);
					}
				}
				
			} catch (FileNotFoundException e) {
				setStatus(ExpandStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(ExpandStatus.ERROR_LOADING);
			}
		}
		
		return result;
	}
	
	/**
	 * Reads the last status stored in the shared preferences.
	 */
	static ExpandStatus readStatus(ContextWrapper context) {
		
		ExpandStatus result = ExpandStatus.UNKNOWN;
		String KEY = "STATUS";
		// Must match the preferences file name and key used by writeStatusPref. A stored string
		// that is not an ExpandStatus constant name makes valueOf throw IllegalArgumentException.
		SharedPreferences sp = context.getSharedPreferences("com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.Audio522787.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null && sp.contains(KEY)) {
			result = ExpandStatus.valueOf(sp.getString(KEY,  ExpandStatus.UNKNOWN.name())); 
		}
		
		return result;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == ExpandStatus.EXPANDING);
	}
	
	/**
	 * These helpers see only the last persisted value, so they report progress as of the latest
	 * setStatus call.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		ExpandStatus status = readStatus(context);
		return (status == ExpandStatus.LOADING) || (status == ExpandStatus.EXPANDING);
	}	
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		ExpandStatus status = readStatus(context);
		return (status == ExpandStatus.SAVING) || (status == ExpandStatus.EXPANDING);
	}
	
	public static String getPrefix()
	{
		// Same text as the preferences file name, plus a trailing dot.
		return "com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.Audio522787.PlaylistManager.";
	}
	
	static Playlist getCurrentPlaylist() {

		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		
		// The loader is skipped while SAVING because savePlaylist reuses playlistLoader for
		// writing. Loader and expander are cancelled only when PENDING or RUNNING.
		if ((status != ExpandStatus.SAVING) 
				&& (playlistLoader != null) 
				&& ((playlistLoader.state == Playlist.PlaylistLoader.LoadState.PENDING) 
						|| (playlistLoader.state == Playlist.PlaylistLoader.LoadState.RUNNING))) {
			playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (playlistExpander != null 
				&& ((playlistExpander.state == Playlist.Builder.ExpandState.PENDING)
						|| (playlistExpander.state == Playlist.Builder.ExpandState.RUNNING) 
						)) {	
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Set before validation, so isLoadingOrExpanding reports true for the whole
				// request until a later status overwrites it.
				setStatus(ExpandStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLIS, DEFAULT_MAX_AGE_MILLISECS);
				// An empty or missing name is rejected without touching storage; broadcastError
				// adds the filename only when it is non-null.
				if ((filename == null) || "".equals(filename)) {
					setStatus(ExpandStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					
					Playlist newPlaylist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation wins over a result: a playlist already loaded and passed to
					// AudioService is then neither stored in currentPlaylist nor broadcast as
					// loaded.
					if (cancelled || ((playlistLoader != null) && playlistLoader.isCancelled())
							|| ((playlistExpander != null) && playlistExpander.isCancelled())) {
						setStatus(ExpandStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (newPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = newPlaylist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
						broadcaster.sendBroadcast(broadcastIntent);
					} else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status name tells receivers why, such as STALE, NOT_FOUND or
						// ERROR_LOADING as set by loadPlaylist.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				}
				
			} else if (ACTION_EXPAND.equals(action)) {
				
				setStatus(ExpandStatus.EXPANDING);
				
				Playlist p = getCurrentPlaylist();
				String playlistId = null;
				Playlist newPlaylist = null;
				// Expanding needs a playlist from an earlier load or expand; without one the
				// request ends with ERROR_EXPANDING and an error broadcast carrying no ids.
				if (p != null) {
					playlistId = p.id;
				
					// All four ids must name string arrays. The default 0 names no resource, and
					// getStringArray would then throw Resources.NotFoundException.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0); 
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty check. If the save flag is set,
					// savePlaylist then rejects it and reports ERROR_SAVING after the expanded
					// broadcast.
					boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// A cancel that arrived before this point skips expansion. The later
					// !cancelled check then keeps ERROR_EXPANDING from overwriting this status.
					if (cancelled) {
						setStatus(ExpandStatus.CANCELLED_EXPANDING);
						broadcastError(null, p.id);
					} else if (p != null) { // expand the loaded playlist with the resource arrays

						Resources r = this.getResources();
						if (r != null) {
							this.playlistExpander = new Playlist.Builder(p.id, p.name);
							
							if (playlistExpander != null) {
								
								String[] tracksFiles = r.getStringArray(filesResId);
								String[] titles = r.getStringArray(titlesResId);
								String[] descriptions = r.getStringArray(descriptionsResId);
								String[] trackTypes = r.getStringArray(trackTypesResId);
								
								// Copied from the current playlist onto the builder before expand
								// and build, so build receives p's track position, repeat mode,
								// ratings and shuffle mode.
								this.playlistExpander.currentTrack = p.currentTrack;
								this.playlistExpander.repeatMode = p.repeatMode;
								this.playlistExpander.ratings = p.ratings;
								this.playlistExpander.shuffleMode = p.shuffleMode;
								
								newPlaylist = playlistExpander
										.expand(tracksFiles, titles, descriptions, trackTypes)
										.build();
							}
						}
					}
				
					// Need to check that we have a newly created, non-null playlist to run savePlaylist(),
					// as this means we successfully expanded the playlist and nothing else occurred
					// (e.g., user pressed cancel)
					if ((playlistExpander != null) && playlistExpander.isCancelled()) {
						setStatus(ExpandStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (newPlaylist != null) {
						setStatus(ExpandStatus.EXPANDED);
						
						// AudioService is told before the broadcast and before any save.
						AudioService.onPlaylistExpanded(newPlaylist);
						
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = newPlaylist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
						broadcaster.sendBroadcast(broadcastIntent);
						// Saving runs in the same request, so the status moves on from EXPANDED to
						// SAVING and then to SAVED or ERROR_SAVING, with a second broadcast.
						if (saveAfterExpanding) {
							savePlaylist(newPlaylist, filename);
						}
					} else if (!cancelled) {
						setStatus(ExpandStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
					
				} else {
					setStatus(ExpandStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				
			} else if (ACTION_SAVE.equals(action)) {	
				// Saves whatever playlist is current; a null playlist or a missing filename ends
				// in ERROR_SAVING.
				setStatus(ExpandStatus.SAVING);
				Playlist p = getCurrentPlaylist();
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(p, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}
	
	@Override
	 public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			} 
			if (playlistExpander != null) {	
				playlistExpander.cancel();
			}
			stopSelf();
		} 			
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Writes p through a PlaylistLoader built from it and returns early on success with SAVED. A
	 * null playlist, a null or empty filename, or an IOException falls through to ERROR_SAVING and
	 * an error broadcast.
	 */
	private void savePlaylist(Playlist p, String filename) {
		if ((p != null) && (filename != null) && !"".equals(filename)) {
			setStatus(ExpandStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(p);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, filename);
				setStatus(ExpandStatus.SAVED);
				broadcastSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Missing playlist or filename, or saving failed
			setStatus(ExpandStatus.ERROR_SAVING);
			broadcastError(filename, null);
	}

	/**
	 * Updates the field first so broadcasts sent afterwards carry the new name, then persists it
	 * for the static readers. commit writes synchronously on the calling worker thread.
	 */
	private void setStatus(ExpandStatus newStatus) {
		status = newStatus;
		writeStatusPref("STATUS", status );
	}	
	
    private void writeStatusPref(String key, ExpandStatus status) {

    	SharedPreferences sp = this.getSharedPreferences("com.Solsabex.Sounds.Notification.Effects.Music.Ringtones.Audio522787.PlaylistManager", Context.MODE_PRIVATE);
    	if (sp != null) {
    		SharedPreferences.Editor editor = sp.edit();
    		if (editor != null) {
    			editor.putString(key, status.name());
    			editor.commit();
    		}
    	}

    }	
 
	/**
	 * Sent only after save returns without an IOException.
	 */
	private void broadcastSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(broadcastIntent); 
	}
    
	/**
	 * Always includes the current status name, so callers set the status first; filename and
	 * playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}
}
