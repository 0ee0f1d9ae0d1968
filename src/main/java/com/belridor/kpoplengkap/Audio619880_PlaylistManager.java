package com.belridor.kpoplengkap;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves playlists on a background worker thread.
 * This is off-loaded to a Service, which can be started from an Activity via
 * startService(). A playlist is expanded before it is saved when
 * EXTRA_SAVE_AFTER_EXPANDING is set.
 * Intents are used to communicate with the Activity. When a status update
 * needs to be sent to the Activity, it broadcasts an Intent with relevant info.
 */
public class Audio619880_PlaylistManager extends IntentService {
	private static final String PREFS_FILENAME = "com.belridor.kpoplengkap.Audio619880.PlaylistManager";
	/**
	 * Actions and broadcasts use this prefix, which getPrefix() returns; extras use
	 * PLAYLIST_EXTRA, so extra keys do not start with getPrefix().
	 */
	private static final String PLAYLIST = "com.belridor.kpoplengkap.Audio619880.PlaylistManager.";
	private static final String PLAYLIST_EXTRA = "com.belridor.kpoplengkap.PlaylistManager.";
	private static final long MILLISECS_PER_DAY = 86400000L;	// 1000 * 60 * 60 * 24

	public static final String ACTION_LOAD = PLAYLIST + "action.LOAD";
	public static final String ACTION_CANCEL = PLAYLIST + "action.CANCEL";
	public static final String ACTION_EXPAND = PLAYLIST + "action.EXPAND";
	public static final String ACTION_SAVE = PLAYLIST + "action.SAVE";

	public static final String BROADCAST_PLAYLIST_LOADED =
			PLAYLIST + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
			PLAYLIST + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED =
			PLAYLIST + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED =
			PLAYLIST + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR =
			PLAYLIST + "broadcast.ERROR";

	public static final String EXTRA_FILENAME =
			PLAYLIST_EXTRA + "extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS =
			PLAYLIST_EXTRA + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS =
			PLAYLIST_EXTRA + "extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID =
			PLAYLIST_EXTRA + "extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID =
			PLAYLIST_EXTRA + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID =
			PLAYLIST_EXTRA + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID =
			PLAYLIST_EXTRA + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID =
			PLAYLIST_EXTRA + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING =
			PLAYLIST_EXTRA + "extra.SAVE_AFTER_EXPANDING";

	/**
	 * Volatile because onStartCommand runs on the main thread while onHandleIntent runs on the
	 * worker thread, and cancellation crosses between them.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager lbc;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static so it outlives this service instance: LOAD and EXPAND store it, and EXPAND and SAVE
	 * in later intents read it back.
	 */
	private static Playlist currentPlaylist;
	private volatile Playlist.PlaylistLoader storage;
	private volatile boolean cancelled;

	/** A custom Constructor is required to specify a name for the Service */
	public Audio619880_PlaylistManager() { super("Audio619880_PlaylistManager"); }

	/** @return the prefix shared by the actions and broadcasts of this Service */
	public static String getPrefix() {
		return PLAYLIST;
	}

	/** @see android.app.Service#onCreate() */
	@Override
	public void onCreate() {
		super.onCreate();
		lbc = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Called when the service is destroyed.
	 * We could have been loading or expanding at this point. Tell any
	 * running operations to stop.
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// A save in progress is never cancelled here; only reads and writes outside SAVING are
		// marked CANCELLED.
		if (status != PlaylistStatus.SAVING && storage != null && (storage.isRunning() ||
								   storage.isPending())) {
			storage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	/**
	 * Handles intents sent to the IntentService, which run in the background on
	 * a worker thread.
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		String action = null;

		if (intent != null) {
			action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day when the extra is absent; createLoadIntent sends 0, which
				// turns the age check off.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
												  MILLISECS_PER_DAY);
				// A null or empty name reports ERROR_LOADING without touching storage; a null name
				// leaves EXTRA_FILENAME out of the error broadcast.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAge);
				// Checked after loading returns, so a cancel that arrived mid-load suppresses the
				// result even if a playlist was read.
				if (cancelled || (storage != null && storage.isCancelled()) ||
								 (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					sendError(filename, null);
					return;
				}
				if (playlist == null) {
					// Loading failed; the status already tells why.
					Intent toSend = new Intent();
					toSend.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					toSend.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist.
					toSend.putExtra(EXTRA_STATUS, status.name());
					toSend.putExtra(EXTRA_FILENAME, filename);
					lbc.sendBroadcast(toSend);
					return;	// Failure status is handled
				}

				// Success!
				Intent toSend = new Intent();
				toSend.setAction(BROADCAST_PLAYLIST_LOADED);
				toSend.addCategory(Intent.CATEGORY_DEFAULT);
				// Stored before broadcasting, so a receiver calling getCurrentPlaylist sees the
				// new playlist.
				setCurrentPlaylist(playlist);	// Store for further processing
				toSend.putExtra(EXTRA_FILENAME, filename);
				toSend.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				lbc.sendBroadcast(toSend);
				return;	// Success!

			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = getCurrentPlaylist();
				if (playlist == null) {
					// Nothing to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendError(null, null);
					return;
				}
				// Kept because playlist is reassigned or nulled below, and the error broadcasts
				// still need the ID.
				final String playlistId = playlist.id;
				// All four IDs must be supplied; 0 is not a valid resource ID, and getStringArray
				// throws Resources.NotFoundException for it.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(
												  EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(
												EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing filename is null, not "", so it passes this test; savePlaylist then
				// rejects it with ERROR_SAVING.
				boolean toSave = (!"".equals(filename) && intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING, false));
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendError(null, playlist.id);
					return;
				}else if (playlist != null) {
					// Make sure we have access to the Resources
					final Resources resources = getResources();
					if (resources != null) {
						expander = new Playlist.PlaylistExpander(playlist.id ,
																 playlist.title);
						if( expander != null) {
							// Fetch the string arrays from their resource IDs
							final String[] files = resources.getStringArray(filesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descs = resources.getStringArray(
													   descriptionsResId);
							final String[] trackTypes = resources.getStringArray(
														    trackTypesResId);

							// Carry the playlist's settings over to the expander
							expander.source = playlist.source;
							expander.folder = playlist.folder;
							expander.format = playlist.format;
							expander.options = playlist.options;

							playlist = expander.addTracks(files, titles, descs, trackTypes)
												  .build();
						} else {
							playlist = null;
						}
					} else {
						playlist = null;
					}
				}

				// Tested before the null check, so a cancel during expansion reports
				// CANCELLED_EXPANDING even when expand returned a playlist.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendError(null, playlistId);
					return;
				} else if (playlist == null) {
					// Something went wrong!
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendError(null, playlistId);
					return;	// Failure status is handled
				} else {
					setStatus(PlaylistStatus.EXPANDED);

					// Update the Playlist that is managed by the Audio Service
					AudioService.onPlaylistExpanded(playlist);

					// Success!
					if (playlist != null) {
						Intent toSend = new Intent();
						toSend.setAction(BROADCAST_PLAYLIST_EXPANDED);
						toSend.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(playlist);	// Store for further processing
						toSend.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						lbc.sendBroadcast(toSend);
					}

					// If we are already set up to save, keep going!
					if (toSave) {
						savePlaylist(playlist, filename);
					}
					return;
				}

			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever the last LOAD or EXPAND stored; if nothing is stored,
				// savePlaylist reports ERROR_SAVING.
				Playlist playlist = getCurrentPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
				return;

			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand().
			}
		}
	}

	/**
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel ensures that the current operation doesn't broadcast a
		// result, and stops itself, before the part of the operation that sends
		// the result has been reached. If it is already here, nothing happens.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// Acting here rather than in onHandleIntent matters: onStartCommand runs at once,
			// while a queued CANCEL intent would only run after the current job.
			this.cancelled = true;
			if (storage != null)
				storage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			if (expander != null)
				expander.cancel();
			stopSelf();
		}
		// Still queues the intent; onHandleIntent ignores CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}

	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

	/** @return the currentPlaylist */
	static Playlist getCurrentPlaylist() { return currentPlaylist; }

	static PlaylistStatus readStatus(ContextWrapper cw) {
		final PlaylistStatus DEFAULT_STATUS = PlaylistStatus.UNKNOWN;
		PlaylistStatus result = DEFAULT_STATUS;
		// If no status was ever written, the result is UNKNOWN.
		SharedPreferences prefs = cw.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);

		if (prefs != null && prefs.contains("STATUS"))
			result = PlaylistStatus.valueOf(prefs.getString("STATUS",
													   DEFAULT_STATUS.name()));
		return result;
	}

	static boolean isExpanding(ContextWrapper cw) {
		return (readStatus(cw) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus s = readStatus(cw);
		return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
	}

	/**
	 * Reads the persisted status, so it works from an Activity without a reference to this
	 * service.
	 */
	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus s = readStatus(cw);
		return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
	}

	/** A <code>Context</code> must be supplied to this method!!
	 * @return an <code>Intent</code> for use by the Activity to start this
	 * Service for loading a Playlist
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent result =
			new Intent(ACTION_LOAD, null, context,
					   Audio619880_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 disables the staleness check, so any saved file loads.
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return result;
	}

	/**
	 * Loads the specified file from storage, provided it is not older than the
	 * specified maxAgeMillisecs.
	 * @param filename
	 * @param maxAgeMillisecs
	 * @return Playlist if a new, fully-initialized playlist, or null if not
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		long lastModified;
		long now;
		long filesAge;
		Playlist result = null;

		storage = new Playlist.PlaylistLoader();
		if (storage == null) {
			return null;
		}

		// Attempt to load the Playlist from persistent storage, and handle
		// any failure
		try {
			now = System.currentTimeMillis();
			storage.load(this, filename);

			// If loading was cancelled or failed, discard it.
			if (storage.isCancelled() || storage.hasFailed()) {
				if (storage.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				return null;
			} else {
				lastModified = storage.timestamp;
				// Example: now 10,000 and lastModified 4,000 give an age of 6,000 ms, which is
				// STALE under a 5,000 ms limit. A negative age, meaning a file dated in the
				// future, is also stale.
				filesAge = now - lastModified;
				// A positive maximum age rejects files that are too old
				if (maxAgeMillisecs > 0 &&
							(filesAge < 0 || filesAge > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}

				// Convert what was read into a Playlist
				result = storage.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService gets the loaded playlist here, before the LOAD broadcast and before
				// setCurrentPlaylist runs.
				AudioService.onPlaylistLoaded(result);
				return result;
			}
		} catch (FileNotFoundException ex) {
			// It doesn't exist!
			setStatus(PlaylistStatus.NOT_FOUND);
			return null;
		} catch (IOException ex) {
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
			return null;
		}
	}

	/** Saves the given Playlist to persistent storage
	 * @param playlist
	 * @param fileName
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist == null || fileName == null ||
				"".equals(fileName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendError(fileName, null);
			return;
		} else {
			setStatus(PlaylistStatus.SAVING);
		}

		// Replaces the loader, so a later cancel through onStartCommand targets this save;
		// onDestroy leaves it alone while the status is SAVING.
		storage = new Playlist.PlaylistLoader(playlist);
		if (storage == null) {
			return;
		}

		try {
			storage.save(this, fileName);
			setStatus(PlaylistStatus.SAVED);
			sendPlaylistSaved(fileName);
			return;
		} catch (IOException ex) {
			ex.printStackTrace();
			// Fall through to error handler
		}
		// Fell through if an IOException occurred
		setStatus(PlaylistStatus.ERROR_SAVING);
		sendError(fileName, null);
	}

	private void sendPlaylistSaved(String filename) {
		Intent toSend = new Intent();
		toSend.setAction(BROADCAST_PLAYLIST_SAVED);
		toSend.addCategory(Intent.CATEGORY_DEFAULT);
		toSend.putExtra(EXTRA_FILENAME, filename);
		lbc.sendBroadcast(toSend);
	}

	/**
	 * Sends a command to the UI Thread so that an Activity can respond to an
	 * undesirable status of the background thread. The command includes the
	 * status of the thread, the filename of the playlist it was trying to fetch
	 * (if applicable) and the playlist ID of the playlist it was trying to
	 * modify (if applicable).
	 * @param filename
	 * @param playlistId
	 */
	private void sendError(String filename, String playlistId) {
		Intent toSend = new Intent();
		toSend.setAction(BROADCAST_ERROR);
		toSend.addCategory(Intent.CATEGORY_DEFAULT);
		toSend.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			toSend.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			toSend.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		lbc.sendBroadcast(toSend);
	}

	private void writeStatusPref(String key, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit() writes synchronously, so readStatus sees the new value as soon as
				// setStatus returns.
				editor.commit();
			}
		}
	}

	/**
	 * Updates both the in-memory copy, which is used by the broadcasts, and the persisted copy,
	 * which is used by readStatus.
	 */
	private void setStatus(PlaylistStatus newPlaylistStatus) {
		status = newPlaylistStatus;
		writeStatusPref("STATUS", newPlaylistStatus);
	}
}
