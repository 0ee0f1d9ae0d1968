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

/*
 * 
 Service to manage playlists. It can load/save and expand a playlist. The service class keeps in memory only one
 playlist at a time. 
 
 The service is designed to avoid blocking the main thread, so most of its actions are run on the intent service 
 handling thread. The service cannot process multiple parallel requests, the actions requested with the provided 
 intents (load, save, expand, cancel) are always run in sequence.
 
 External classes can send intents to the service to load, save, expand, or cancel actions. The class exposes 
 static methods to retrieve information about the current status of the service. 
 
 The service broadcasts the following actions:
 
 com.belridor.kpoplengkap.Audio622479.PlaylistManager.broadcast.PLAYLIST_LOADED
 com.belridor.kpoplengkap.Audio622479.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED
 com.belridor.kpoplengkap.Audio622479.PlaylistManager.broadcast.PLAYLIST_EXPANDED
 com.belridor.kpoplengkap.Audio622479.PlaylistManager.broadcast.PLAYLIST_SAVED
 com.belridor.kpoplengkap.Audio622479.PlaylistManager.broadcast.ERROR 

 */

public class Audio622479_PlaylistManager extends IntentService {

	// constants used to define the PlaylistManager service actions which can be sent with an intent
	static final String ACTION_PREFIX = "com.belridor.kpoplengkap.Audio622479.PlaylistManager.";
	/**
	 * Only intents whose action is one of these four are handled by onHandleIntent. Any other
	 * action is ignored.
	 */
	static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	// Constants used to define the service actions which are broadcasted
	public static final String BROADCAST_PREFIX = "com.belridor.kpoplengkap.Audio622479.PlaylistManager." + "broadcast.";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

	// constants used to define the extra data which can be sent with an intent to the PlaylistManager service
	private static final String EXTRA_PREFIX = "com.belridor.kpoplengkap.PlaylistManager.extra.";
	/**
	 * A load intent carries both of these extras. An expand or save intent uses FILENAME as the
	 * target of the save.
	 */
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	// extras used by the expand action
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	// extras used in the load, save, expand broadcasts
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

	// Playlist maximum age: number of days and corresponding milliseconds
	// used as default when a load intent carries no maximum age
	// to indicate the maximum age of the playlist before discarding it
	public static final long MAX_AGE_DAYS = 1;
	/**
	 * 1 * 24 * 60 * 60 * 1000 = 86,400,000 ms.
	 */
	public static final long MAX_AGE_MILLISECS = MAX_AGE_DAYS * 24 * 60 * 60 * 1000;

	// the PlaylistManager service is supposed to load/save or expand one playlist at a time
	// the loaded playlist is stored here
	private static Playlist loadedPlaylist = null;

	// keeps track of the current status of the service
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// flag to check if the playlist store thread has been cancelled
	private volatile boolean cancelled;

	// PlaylistStore object to load/save the playlist
	private volatile Playlist.PlaylistLoader playlistStore;

	// PlaylistExpander object to expand the playlist
	private volatile Playlist.PlaylistExpander expander;

	// BroadcastManager to broadcast servicer actions
	private LocalBroadcastManager broadcastManager;

	// Shared prefs name - to store the playlist manager status
	private static final String SHARED_PREFS_NAME = "com.belridor.kpoplengkap.Audio622479.PlaylistManager";

	// Shared prefs keys
	private static final String SHARED_PREFS_STATUS = "STATUS";

	// constructor
	public Audio622479_PlaylistManager() {
		// This name is given to the single worker thread that runs onHandleIntent for each queued
		// intent in turn.
		super("Audio622479_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String playlistXML) {

		// create the intent to load the xml playlist file
		Intent intent = new Intent(Audio622479_PlaylistManager.ACTION_LOAD, null, context, Audio622479_PlaylistManager.class);

		// add the playlist file name to the intent extra
		intent.putExtra(EXTRA_FILENAME, playlistXML);

		// accept the playlist file regardless of its age
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;

	}

	// loads the playlist from a xml file
	// maxAge controls whether the stored playlist is accepted or discarded as stale
	// (zero = no age limit)
	private Playlist loadPlaylist(String relativePathToXMLFile, long maxAge) {

		Playlist playlist = null;

		PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;

		// create a new Playlist Loader to load the selected xml files
		playlistStore = new Playlist.PlaylistLoader();

		// check that the loader was created
		if (playlistStore != null) {

			long startTime;

			try {

				// get the timestamp before loading the input file
				startTime = System.currentTimeMillis();

				// load the input file
				playlistStore.load(this, relativePathToXMLFile);

				// go on only if loading was neither cancelled nor failed
				if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {

					// calculate the age of the existing xml source file
					long ageMillis = startTime - playlistStore.timestamp;

					// use the provided maxAge bit to accept or discard the xml file
					if (maxAge > 0 && (ageMillis < 0 || ageMillis > maxAge)) {

						// A negative age means the file's timestamp is later than the start of
						// this load, and it is rejected like an old file. With a one-day limit of
						// 86,400,000 ms, a file written 25 hours earlier has an age of 90,000,000
						// ms, so it is rejected and null is returned.
						setStatus(PlaylistStatus.STALE);

						return playlist;

					}

					// instantiate the playlist object
					playlist = playlistStore.readPlaylist(this);

					setStatus(PlaylistStatus.FRESH);

					// hand the loaded playlist to the audio service
					AudioService.onPlaylistLoaded(playlist);

				} else if (playlistStore.hasFailed()) {

					// the file holds no playlist
					setStatus(PlaylistStatus.ERROR_LOADING);

				}

				return playlist;

			}

			// file not found
			catch (FileNotFoundException e) {
				readStatus = PlaylistStatus.NOT_FOUND;
			}

			catch (IOException e) {
				e.printStackTrace();
				readStatus = PlaylistStatus.ERROR_LOADING;

			}

			setStatus(readStatus);

		}

		return playlist;

	}

	/**
	 * The status is read from shared preferences rather than from a service instance, so it can be
	 * queried from any context, even while the service is not running.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {

		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences sharedPrefsAudio622479 = contextWrapper.getSharedPreferences(Audio622479_PlaylistManager.SHARED_PREFS_NAME, Context.MODE_PRIVATE);

		if (sharedPrefsAudio622479 != null && sharedPrefsAudio622479.contains(SHARED_PREFS_STATUS)) {
			// valueOf throws IllegalArgumentException if the stored string is not the name of a
			// PlaylistStatus constant.
			status = PlaylistStatus.valueOf(sharedPrefsAudio622479.getString(SHARED_PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return status;

	}

	public static String getActionPrefix() {
		return Audio622479_PlaylistManager.ACTION_PREFIX;
	}

	// sets the playlist kept in memory by the service
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {

		// A null playlist, or a null or empty filename, skips the write and goes straight to
		// ERROR_SAVING, and the error broadcast may carry a null filename.
		if (playlist != null && filename != null && !"".equals(filename)) {

			setStatus(PlaylistStatus.SAVING);

			// create the playlist store to write the new xml file
			playlistStore = new Playlist.PlaylistLoader(playlist);

			if (playlistStore == null) {
				return;
			}

			try {

				// write the xml file
				playlistStore.save(this, filename);

				setStatus(PlaylistStatus.SAVED);

				// notify the listeners that the xml file has been written
				broadcastPlaylistSaved(filename);

				// This return skips the error handling below, which is reached only on invalid
				// input or a failed write.
				return;

			}

			catch (IOException e) {
				e.printStackTrace();
			}

		}

		setStatus(PlaylistStatus.ERROR_SAVING);

		// notify the listeners about the error
		broadcastError(filename, null);

	}

	/**
	 * The field feeds the broadcasts, and the shared preference feeds the static status queries
	 * used by other components.
	 */
	private void setStatus(PlaylistStatus status) {

		// set the new status
		this.status = status;

		// store the status in permanent shared prefs
		putStatusPref(SHARED_PREFS_STATUS, status);

	}

	// ///////////////
	// BROADCAST METHODS
	// ///////////////

	private void broadcastPlaylistSaved(String filename) {

		// create the broadcast intent
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		broadcastIntent.putExtra(EXTRA_FILENAME, filename);

		// send the broadcast intent
		broadcastManager.sendBroadcast(broadcastIntent);

	}

	private void putStatusPref(String key, PlaylistStatus status) {

		SharedPreferences sharedPrefsAudio622479 = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);

		if (sharedPrefsAudio622479 != null) {

			SharedPreferences.Editor editor = sharedPrefsAudio622479.edit();

			if (editor != null) {
				editor.putString(key, status.name());
				// commit() writes synchronously, so a readStatus call right after this one sees
				// the new value.
				editor.commit();

			}

		}

	}

	private void broadcastError(String filename, String playlistId) {

		// create the broadcast intent
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		// add the status to the intent extra
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}

		// add the playlist id extra to the intent if provided
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		// send the broadcast intent
		broadcastManager.sendBroadcast(broadcastIntent);

	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * Like the other status checks, this reads the persisted status, so a status left behind by an
	 * earlier service instance still counts.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {

		PlaylistStatus status = readStatus(contextWrapper);

		if (status == PlaylistStatus.EXPANDING) {
			return true;
		}

		return false;

	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {

		PlaylistStatus status = readStatus(contextWrapper);

		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
			return true;
		}

		return false;

	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {

		PlaylistStatus status = readStatus(contextWrapper);

		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
			return true;
		}

		return false;

	}

	// ///////////////
	// SERVICE LIFECYCLE HANDLERS
	// ///////////////

	// service created
	@Override
	public void onCreate() {

		super.onCreate();

		// get the default instance of the LocalBroadcastManager
		// to send messages to the listeners
		broadcastManager = LocalBroadcastManager.getInstance(this);

	}

	@Override
	public void onDestroy() {

		// if we are loading the playlist or expanding it,
		// break the thread activity before killing the service
		if (status != PlaylistStatus.SAVING) {

			if (playlistStore != null) {

				// if the playlist loader thread is working
				if (playlistStore.isRunning() || playlistStore.isPending()) {

					playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;

				}

			}

		}

		// if the playlist expander thread is working
		if (expander != null) {

			if (expander.isRunning() || expander.isPending()) {

				expander.cancel();

			}

		}

		super.onDestroy();
	}

	@Override
	// handles the intent sent to the service
	protected void onHandleIntent(Intent intent) {

		String playlistXML;
		String action;
		Playlist myPlaylist;

		if (intent != null) {

			action = intent.getAction();

			// /////////////
			// load playlist action
			// /////////////

			if (ACTION_LOAD.equals(action)) {

				setStatus(PlaylistStatus.LOADING);

				playlistXML = intent.getStringExtra(EXTRA_FILENAME);

				// set the default max file age (one day)
				long maxAge = MAX_AGE_MILLISECS;

				// read the provided maxAge from intent extra
				maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, maxAge);

				// proceed only if we got a filename
				if (playlistXML != null && !"".equals(playlistXML)) {

					String relativePathToXMLFile = playlistXML;

					// load the playlist and save it to the member variable
					myPlaylist = loadPlaylist(relativePathToXMLFile, maxAge);

					// if the process was cancelled, bail out
					if (cancelled == false && (playlistStore == null || playlistStore.isCancelled() == false) && (expander == null || expander.isCancelled() == false)) {

						// if playlist has been loaded successfully
						if (myPlaylist != null) {

							// create the broadcast intent
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// set the playlist for the service
							loadedPlaylist = myPlaylist;

							// add the filename to the intent extra
							broadcastIntent.putExtra(EXTRA_FILENAME, playlistXML);

							// add the playlist id extra to the intent
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, myPlaylist.id);

							// send the broadcast intent
							broadcastManager.sendBroadcast(broadcastIntent);

						}

						// playlist not loaded
						else {

							// create the broadcast intent
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// add the status code to the intent extra
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());

							// add the filename to the intent extra
							broadcastIntent.putExtra(EXTRA_FILENAME, playlistXML);

							// send the broadcast intent
							broadcastManager.sendBroadcast(broadcastIntent);

						}

					} else {

						setStatus(PlaylistStatus.CANCELLED_LOADING);

						broadcastError(playlistXML, null);

					}

				} else {

					setStatus(PlaylistStatus.ERROR_LOADING);

					broadcastError(playlistXML, null);

				}

			}

			// /////////////
			// expand playlist action
			// /////////////

			else if (ACTION_EXPAND.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);

				// read the playlist
				myPlaylist = loadedPlaylist;

				if (myPlaylist != null) {

					// The id is kept so that later error broadcasts can name the playlist.
					String playlistId = myPlaylist.id;
					Resources loadedResources;
					int filesResId;
					int titlesResId;
					int descriptionsResId;
					int trackTypesResId;
					Playlist expandedPlaylist = null;
					String fileName;
					boolean savePlaylistAfterExpanding;

					// read the xml resources from the extra
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					fileName = intent.getStringExtra(EXTRA_FILENAME);
					savePlaylistAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// An empty filename turns off saving. A null filename leaves saving on, and
					// savePlaylist then reports ERROR_SAVING.
					if ("".equals(fileName)) {
						savePlaylistAfterExpanding = false;
					}

					// if the process was cancelled, bail out
					if (cancelled) {

						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						broadcastError(null, myPlaylist.id);

						return;

					}

					// if we got a playlist
					else if (myPlaylist != null) {

						// ensure resources are ready
						loadedResources = getResources();
						if (loadedResources != null) {

							// instantiate the expander
							// the xml settings are copied to this object before expansion 
							expander = new Playlist.PlaylistExpander(myPlaylist.id, myPlaylist.title);

							if (expander != null) {

								// load the correct xml resources with the expander
								String[] files = loadedResources.getStringArray(filesResId);
								String[] titles = loadedResources.getStringArray(titlesResId);
								String[] descriptions = loadedResources.getStringArray(descriptionsResId);
								String[] trackTypes = loadedResources.getStringArray(trackTypesResId);

								// initialize the expander
								// copy the xml data to the expander
								expander.source = myPlaylist.source;
								expander.folder = myPlaylist.folder;
								expander.format = myPlaylist.format;
								expander.options = myPlaylist.options;

								// expand the playlist with the resource arrays
								expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();

							}

						}

					}

					// stop here if the process was cancelled
					if (expander != null && expander.isCancelled()) {

						setStatus(PlaylistStatus.CANCELLED_EXPANDING);

						broadcastError(null, playlistId);

					} else {

						// if all went well
						if (expandedPlaylist != null) {

							setStatus(PlaylistStatus.EXPANDED);

							// notify the audio service about the expanded playlist
							AudioService.onPlaylistExpanded(expandedPlaylist);

							if (expandedPlaylist != null) {

								// create the broadcast intent
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

								// set the expanded playlist object as loaded playlist
								loadedPlaylist = expandedPlaylist;

								// add the playlist id extra to the intent
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

								// send the broadcast intent
								broadcastManager.sendBroadcast(broadcastIntent);

							}

							// save the playlist after expanding
							if (savePlaylistAfterExpanding) {
								savePlaylist(expandedPlaylist, fileName);
							}

						} else {

							setStatus(PlaylistStatus.ERROR_EXPANDING);

							broadcastError(null, playlistId);

						}

					}

				} else {

					setStatus(PlaylistStatus.ERROR_EXPANDING);

					broadcastError(null, null);

				}

			}

			// /////////////
			// save playlist action
			// /////////////

			else if (ACTION_SAVE.equals(action)) {

				// SAVING is set here even when savePlaylist rejects its arguments, so listeners
				// see SAVING followed by ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);

				savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));

			}

			// /////////////
			// OTHER ACTIONS
			// /////////////

			// the cancel action is handled in onStartCommand
			else if (ACTION_CANCEL.equals(action)) {

			}

		}

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// check if we got the cancel command
		if (intent != null) {

			if (ACTION_CANCEL.equals(intent.getAction())) {

				// set the flag to the cancelled status
				cancelled = true;

				// cancel the playlist load operation
				if (playlistStore != null) {
					playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}

				// cancel the playlist expand operation 
				if (expander != null) {
					expander.cancel();
				}

				// stop the service
				stopSelf();

			}

		}

		// return the normal started service flag
		return super.onStartCommand(intent, flags, startId);

	}

}
