/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * recording each step's status both in a field and in private SharedPreferences so other
 * components can poll it through the static is-methods. A LOAD reads a file through a
 * PlaylistLoader. An EXPAND adds tracks from four string-array resources to the static current
 * playlist through a PlaylistExpander. A SAVE writes the current playlist to a file. Results go
 * out as local broadcasts and, for load and expand, also to AudioService, while a CANCEL is caught
 * in onStartCommand on the main thread, which flags the volatile fields the worker checks between
 * steps.
 */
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio619802_PlaylistManager extends IntentService {
	/**
	 * Action and broadcast names are built as this prefix plus "action.X" or "broadcast.X"; the
	 * extra keys use a different string and do not start with it.
	 */
	private static final String ACTION_PREFIX = "com.belridor.kpoplengkap.Audio619802.PlaylistManager.";
	
	/**
	 * The preferences file holds one key, "STATUS", storing the enum constant's name.
	 */
	private static final String PREFS_NAME = "com.belridor.kpoplengkap.Audio619802.PlaylistManager"; 
	
    /**
     * Written by a CANCEL on the main thread and read by the worker; nothing in this class resets
     * it, so it stays set for the rest of this service instance's life.
     */
    private volatile boolean cancelled; 
    
    /**
     * Last status set; the error and not-loaded broadcasts read it, so setStatus must run before
     * they are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Static, so it outlives a single service instance and is shared with callers of the static
     * accessors.
     */
    private static Playlist currentPlaylist;
    
    /**
     * Replaced on each load or save and marked CANCELLED from the main thread, hence volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    
    private volatile Playlist.PlaylistExpander expander;

    private LocalBroadcastManager broadcastManager;
    
    public Audio619802_PlaylistManager() {
        super("Audio619802_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check, unlike the 24-hour default used when the extra
     * is absent.
     */
    static Intent createLoadIntent(Context c, String filename) {
    	Intent intent = new Intent(ACTION_PREFIX + "action.LOAD", null, c, Audio619802_PlaylistManager.class);
	    intent.putExtra("com.belridor.kpoplengkap.PlaylistManager.extra.FILENAME", filename);
	    intent.putExtra("com.belridor.kpoplengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    	
    	return intent;
    }
    
    private Playlist loadPlaylist(String filename, long max_age_millisecs) {
    	loader = new Playlist.PlaylistLoader();
    	
    	Playlist playlist = null;
    	
    	if (loader != null) {
    		try {
    			// Taken before the load, so the age is measured from the start of this request.
    			long now = System.currentTimeMillis();
    			
   				loader.load(this, filename);

   				// Returns null; a file that holds no playlist sets ERROR_LOADING.
   				if (loader.isCancelled() || loader.hasFailed()) {
   					if (loader.hasFailed())
   						setStatus(PlaylistStatus.ERROR_LOADING);
   					return playlist;
   				}
   				
   				long age = now - loader.timestamp; 

    			// Example: now 10000, timestamp 4000, max 5000 gives age 6000, which exceeds 5000,
    			// so STALE; a timestamp later than now gives a negative age and is also STALE.
    			if ((max_age_millisecs > 0L) && ((age < 0L) || (age > max_age_millisecs))) {
    				setStatus(PlaylistStatus.STALE);
    				
    				return playlist;
    			}
    			
    			playlist = loader.readPlaylist(this);
    			
				setStatus(PlaylistStatus.FRESH);
								
				AudioService.onPlaylistLoaded(playlist);
    		} catch (FileNotFoundException notfound_e) {
    			setStatus(PlaylistStatus.NOT_FOUND);
    		} catch (IOException e) {
    			e.printStackTrace();
    			
    			setStatus(PlaylistStatus.ERROR_LOADING);
    		}
    	}
    	
    	return playlist;
    }
    
    /**
     * Returns UNKNOWN when no status was ever saved; Enum.valueOf throws IllegalArgumentException
     * if the stored name matches no constant.
     */
    static PlaylistStatus loadStatus(ContextWrapper contextWrapper) {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	
   		if ((prefs != null) && prefs.contains("STATUS")) {
   			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    	}
    	
    	return status;
    }
    
    public static String getActionPrefix() {
    	return  ACTION_PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }
    
    /**
     * Only the success path returns early; a null playlist, null or empty filename, or an
     * IOException all fall through to ERROR_SAVING and an error broadcast carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	if ((playlist != null) && (filename != null) && !"".equals(filename)) {
    		setStatus(PlaylistStatus.SAVING);
    		
        	loader = new Playlist.PlaylistLoader(playlist);
        	
	    	if (loader != null) {
	   			try {
	   				loader.save(this, filename);
	   				
					setStatus(PlaylistStatus.SAVED);
	    				
					broadcastPlaylistSaved(filename);
					
					return;
	   			} catch (IOException e) {
	   				e.printStackTrace();
	   				// and continue below
	   			}
	    	}
    	} 
    	
		setStatus(PlaylistStatus.ERROR_SAVING);
    
		broadcastError(filename, null);
    }
    
    /**
     * Updates the field and the stored preference together so in-process readers and pollers see
     * the same value.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	
    	saveStatusPref("STATUS", status);
    }
    
    private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.belridor.kpoplengkap.PlaylistManager.extra.FILENAME", filename);
	    broadcastManager.sendBroadcast(intent);
    }
    
    private void saveStatusPref(String key, PlaylistStatus status) {
	   	SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			
			if (editor != null) {
				editor.putString(key, status.name());

				// commit writes synchronously, so the new status is stored before setStatus
				// returns; this runs on the worker thread.
				editor.commit();
			}
		}
    }
    
    /**
     * The STATUS extra comes from the current field; filename and id extras are added only when
     * non-null.
     */
    private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		
		intent.setAction(ACTION_PREFIX + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.belridor.kpoplengkap.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.belridor.kpoplengkap.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.belridor.kpoplengkap.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent);
    }
    

    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    static boolean isExpanding(ContextWrapper contextWrapper) {
    	return loadStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * EXPANDING counts as loading here, and isSaving below also counts it.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
    	PlaylistStatus status = loadStatus(contextWrapper);
    	
    	return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSaving(ContextWrapper contextWrapper) {
    	PlaylistStatus status = loadStatus(contextWrapper);
    	
    	return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }
    
    @Override 
    public void onCreate() {
        super.onCreate();

        // Set before any intent is handled, since every broadcast path uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
    	// A save in progress is left running; only a load or an expansion still running or pending
    	// is cancelled.
    	if (status != PlaylistStatus.SAVING) {
	    	if (loader != null) {
	    		if (loader.isRunning() || loader.isPending()) {
	    			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
	    		}
	    	}
    	}
    	
    	if (expander != null) {
    		if (expander.isRunning() || expander.isPending()) {
    			expander.cancel();
    		}
    	}
    	
    	super.onDestroy();
    }
    
    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if ((ACTION_PREFIX + "action.LOAD").equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
            	
            	String filename = intent.getStringExtra("com.belridor.kpoplengkap.PlaylistManager.extra.FILENAME");
            	
                // Absent extra defaults to 86400000 ms, which is 24 hours.
                long max_age_millisecs = intent.getLongExtra("com.belridor.kpoplengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

            	if ((filename != null) && !"".equals(filename)) {
	            	Playlist playlist = loadPlaylist(filename, max_age_millisecs);
	            
	            	// Any of the three cancellation sources sends the request to CANCELLED_LOADING
	            	// instead of a result broadcast.
	            	if (!cancelled && ((loader == null) || !loader.isCancelled()) && ((expander == null) || !expander.isCancelled())) {
			        	if (playlist != null) {
					    	Intent bintent = new Intent();
					    	bintent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
					    	bintent.addCategory(Intent.CATEGORY_DEFAULT);
					    	// The shared playlist is replaced only on a successful, uncancelled
					    	// load.
					    	currentPlaylist = playlist;
					    	bintent.putExtra("com.belridor.kpoplengkap.PlaylistManager.extra.FILENAME", filename);
					    	bintent.putExtra("com.belridor.kpoplengkap.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					    	broadcastManager.sendBroadcast(bintent);
					    	return;
			        	} else {
				    		// Carries the status that explains the failure: STALE, NOT_FOUND or
				    		// ERROR_LOADING.
				    		Intent bintent = new Intent();
				    		bintent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
				    		bintent.addCategory(Intent.CATEGORY_DEFAULT);
				    		bintent.putExtra("com.belridor.kpoplengkap.PlaylistManager.extra.STATUS", status.name());
				    		bintent.putExtra("com.belridor.kpoplengkap.PlaylistManager.extra.FILENAME", filename);
				    		broadcastManager.sendBroadcast(bintent);
				    		return;
			        	}
	            	} else {
	            		setStatus(PlaylistStatus.CANCELLED_LOADING);
	            	}
    			} else {
	        		setStatus(PlaylistStatus.ERROR_LOADING);
    			}
            	
	    		// Reached for a cancelled load or an empty or missing filename; the status field
	    		// tells receivers which.
	    		broadcastError(filename, null);
            	
            } else if ((ACTION_PREFIX + "action.EXPAND").equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	
            	// Expansion works on the playlist from the last load or expand; with none, it
            	// fails as ERROR_EXPANDING with no id.
            	Playlist playlist = currentPlaylist;
            	String playlistId = null;
            	
        		if (playlist != null) {
        			playlistId = playlist.id;
        			
	            	// A missing extra leaves 0, which getStringArray rejects with
	            	// Resources.NotFoundException.
	            	final int filesResId = intent.getIntExtra("com.belridor.kpoplengkap.PlaylistManager.extra.FILES_RES_ID", 0);
	            	final int titlesResId = intent.getIntExtra("com.belridor.kpoplengkap.PlaylistManager.extra.TITLES_RES_ID", 0);
	            	final int descriptionsResId = intent.getIntExtra("com.belridor.kpoplengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
	            	final int trackTypesResId = intent.getIntExtra("com.belridor.kpoplengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
	            	
	            	String saveFilename = intent.getStringExtra("com.belridor.kpoplengkap.PlaylistManager.extra.FILENAME");
	            
	            	// Only an empty string is excluded here; a null filename still enables saving,
	            	// and savePlaylist then reports ERROR_SAVING.
	            	boolean saveWhenExpanded = !"".equals(saveFilename) && intent.getBooleanExtra("com.belridor.kpoplengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
	            	
	            	if (cancelled) {
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		
	            		broadcastError(null, playlistId);
	            		return;
	            	} else if (playlist != null) {
			        	Resources resources = getResources();
			        	if (resources != null) {
			            	expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
			            
			            	if (expander != null) {
						    	// The four arrays are passed together to addTracks as parallel
						    	// per-track lists.
						    	String[] playlistFiles = resources.getStringArray(filesResId);
						    	String[] playlistTitles = resources.getStringArray(titlesResId);
						    	String[] playlistDescriptions = resources.getStringArray(descriptionsResId);
						    	String[] playlistTrackTypes = resources.getStringArray(trackTypesResId);

						    	// Copies the source playlist's metadata so the expanded playlist
						    	// keeps it.
						    	expander.source = playlist.source;
						    	expander.folder = playlist.folder;
						    	expander.format = playlist.format;
						    	expander.options = playlist.options;
						    	
				        		playlist = expander.addTracks(playlistFiles, playlistTitles, playlistDescriptions, playlistTrackTypes).build();				        		
			            	} else {
			            		playlist = null;
			            	}
			        	} else {
			        		playlist = null;
			        	}
		        	}
        		
	            	// Checked after building because a CANCEL can arrive while tracks are being
	            	// added.
	            	if ((expander != null) && expander.isCancelled()) {
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            		
	            		broadcastError(null, playlistId);
	            		
	            		return;
	            	}

		        	if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						AudioService.onPlaylistExpanded(playlist);
						
				    	if (playlist != null) {
				    		Intent bintent = new Intent();
				    		bintent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
				    		bintent.addCategory(Intent.CATEGORY_DEFAULT);
				    		// The expanded playlist replaces the shared one, so a later SAVE or
				    		// EXPAND uses it.
				    		currentPlaylist = playlist;
				    		bintent.putExtra("com.belridor.kpoplengkap.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
				    		broadcastManager.sendBroadcast(bintent);
						}
						
		            	// Saving runs after the expanded broadcast, so PLAYLIST_EXPANDED always
		            	// precedes PLAYLIST_SAVED or an error.
		            	if (saveWhenExpanded) {	
		            		savePlaylist(playlist, saveFilename);
		            	}
		        	} else {
		        		setStatus(PlaylistStatus.ERROR_EXPANDING);
		        		
		        		broadcastError(null, playlistId);
		        	}
	        	} else {
	        		setStatus(PlaylistStatus.ERROR_EXPANDING);
	        		
	        		broadcastError(null, null);
	        	}

            } else if ((ACTION_PREFIX + "action.SAVE").equals(action)) {
            	// savePlaylist sets SAVING again itself; with no current playlist it ends in
            	// ERROR_SAVING.
            	setStatus(PlaylistStatus.SAVING);
            	
            	savePlaylist(currentPlaylist, intent.getStringExtra("com.belridor.kpoplengkap.PlaylistManager.extra.FILENAME"));
            	
            } else if ((ACTION_PREFIX + "action.CANCEL").equals(action)) {
            	// cancelling is handled in onStartCommand
            }
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            
            // Handled here on the main thread because the worker may be busy with an earlier
            // request and would only see the CANCEL after it finishes.
            if ((ACTION_PREFIX + "action.CANCEL").equals(action)) {
            	cancelled = true;

            	if (loader != null) {
	    			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            	}

            	if (expander != null) {
            		expander.cancel();
            	}
            	
            	// The service stops once the worker returns and the queue is done; onDestroy then
            	// cancels anything still running.
            	stopSelf();
            }
        }
        
    	// The superclass still queues the intent, so a CANCEL also reaches onHandleIntent, where
    	// it matches no branch that acts.
    	return super.onStartCommand(intent, flags, startId);
    }
}
