/*
 * Presents a playlist of audio tracks, drives playback through a bound AudioService and offers
 * per-track actions such as setting a ringtone, sharing, downloading and showing track details.
 * The playlist is either built at once from resource arrays or, when expandable, loaded, expanded
 * and saved by Audio622479_PlaylistManager, whose broadcasts PlaylistManagerReceiver adopts into
 * the shared playlist field. onStart binds the service and registers local receivers, and onStop
 * saves, unbinds and unregisters them; in between, AudioServiceReceiver keeps the seek bar, title,
 * buttons and list in step with playback. Shuffle and repeat modes persist in shared preferences,
 * and permission flows keep their pending action and track index in fields.
 */
package com.belridor.kpoplengkap;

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
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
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

/**
 * The activity serves as click listener for the player controls and, through the PlaylistAdapter
 * built in refreshPlaylistView, as both the row click listener and the row context-menu builder,
 * so a row tap ends in onItemClick and a long press in onCreateItemContextMenu and then
 * onContextItemSelected.
 */
public class Audio622479 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator {
    // Shared preferences
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    /**
     * Both mode keys are stored in the preferences file returned by getAppPreferences, not in the
     * per-activity preferences used for the list position. Their values are enum constant names,
     * written with name() and read back with valueOf.
     */
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    /**
     * A single static checker is shared by every instance and is asked by isParentReachable
     * whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Assigned in onCreate. Many later methods call recycler.getAdapter() without a null check, so
     * they depend on onCreate having run first.
     */
    protected RecyclerView recycler = null;
    protected LinearLayoutManager layoutManager = null;
    /**
     * Starts as WHITE, and onCreate replaces it with AppInfo.getSourceId when it still holds that
     * value. It is later passed to AppInfo.getSourceName to build the fallback share text.
     */
    int accentColor = Color.WHITE;
    // Instance state keys
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    /**
     * These keys name the values that onSaveInstanceState writes and onCreate reads back, so that
     * the track info dialog, the refresh spinner and the title survive recreation of the activity.
     */
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_LAST_BAD_HTML = "LastBad7Html";
    private static final String KEY_START_PROGRESS_WHEN_ACTION_READY =
            "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String KEY_STATUS_TEXT = "StatusText";
    // Dialog IDs
    static final int DIALOG_TRACK_INFO = 2;
    /**
     * Passed to showDialog and removeDialog. onCreateDialog builds each dialog once, and
     * onPrepareDialog runs before every showing, which is where the track info fetch is started
     * and the result view is filled.
     */
    static final int DIALOG_GETTING_TRACK_INFO = 3;
    // Context menu groups
    private static final int CONTEXT_GROUP_RINGTONE = 1;
    /**
     * A context menu item's group id selects the action in onContextItemSelected, while its item
     * id carries the playlist index of the track it applies to. The group values must therefore
     * stay distinct from each other.
     */
    private static final int CONTEXT_GROUP_NOTIFICATION = 2;
    private static final int CONTEXT_GROUP_ALARM = 3;
    private static final int CONTEXT_GROUP_SHARE = 4;
    private static final int CONTEXT_GROUP_TRACK_INFO = 6;
    private static final int CONTEXT_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_GROUP_DOWNLOAD = 12;
    private static final int CONTEXT_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_GROUP_PLAY = 14;
    private static final int CONTEXT_GROUP_PLAY_CACHED = 15;
    private static final int CONTEXT_GROUP_PAUSE = 16;
    private static final int CONTEXT_GROUP_STOP = 17;
    private static final int CONTEXT_GROUP_REWIND = 18;
    private static final int CONTEXT_GROUP_DELETE_CACHED_FILE = 19;
    // Related to saving playlist state
    private static final String PREF_LIST_INDEX = "listIndex";
    /**
     * Written by saveListPosition into the per-activity preferences next to the list index,
     * recording the playback state name and the current track index of the playlist.
     */
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_CURRENT_TRACK = "currentTrack";
    // Request codes for permission requests
    private static final int REQUEST_WRITE_PERMISSION_RINGTONE = 1;
    /**
     * The ringtone, notification and alarm codes are used both as runtime permission request codes
     * and as values of pendingRequestCode, so onRequestPermissionsResult and checkWritePermission
     * can tell which sound type to set.
     */
    private static final int REQUEST_WRITE_PERMISSION_NOTIFICATION = 2;
    private static final int REQUEST_WRITE_PERMISSION_ALARM = 3;
    /**
     * Used with startActivityForResult for the system write-settings screen and must differ from
     * the permission codes above; onActivityResult checks for this value before resuming the
     * pending action.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS_PERMISSION = 50;
    // Maximum age of the saved playlist before it is reloaded
    private static final long UPDATE_INTERVAL_MILLISECS = DateUtils.DAY_IN_MILLIS;
    /**
     * Set when showRefreshAction runs before the refresh menu item exists; onCreateOptionsMenu
     * then starts the spinner once the item has been found.
     */
    private boolean startProgressWhenActionReady = false;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh menu item or removes it. It is true
     * only for expandable playlists.
     */
    private boolean needRefreshAction = false;
    // Dialog details
    AudioItem gettingTrackInfoForItem = null;
    /**
     * Inflated in onCreateDialog for the track info dialog. onPrepareDialog fills its fields and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView = null;
    // Permission request stuff
    private int pendingRequestCode = -1;
    // The track index we're using when requesting WRITE permission
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlaybackType streamType = PlaybackType.STREAM;
    // Whether the ringtone option is offered
    private boolean ringtoneAllowed = true;
    // Whether the notification sound option is offered
    private boolean notificationAllowed = true;
    // Whether the alarm sound option is offered
    private boolean alarmAllowed = true;
    // Whether sharing a track is offered
    private boolean shareAllowed = true;
    // Whether sharing from the options menu is offered
    private boolean shareMenuAllowed = true;
    // Toggles the current-time view while paused
    private boolean labelVisible = false;
    // Play the first track once the playlist is ready
    private boolean autoPlayPending = false;
    /**
     * Created while the activity is constructed, so runnables posted to it run on the main thread;
     * showTrackInfo and onPrepareDialog use it to dismiss and show dialogs.
     */
    private final Handler handler = new Handler();
    // Display rotation at creation
    private int rotation = -1;
    /**
     * Track index taken from the launching intent's "AutoPlayTrack" extra, where -1 means none. It
     * is consumed once, either in onServiceConnected or in refreshPlaylistView, whichever finds
     * both playlist and service present.
     */
    private int autoPlayTrack = -1;
    // View references
    private SeekBar seekbar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * The last text passed to setTrackTitle, kept even when the title view is missing. It is saved
     * under KEY_STATUS_TEXT and compared with the no_track string to decide whether a title is
     * already showing.
     */
    private String currentTitle;
    // Set when the instance is retained across a configuration change
    private boolean retained;
    // The playlist
    private Playlist playlist = null;
    /**
     * Local broadcasts stay inside the app process; the receivers are registered on this manager
     * in onStart and unregistered in onStop.
     */
    private LocalBroadcastManager broadcastManager;
    // Broadcast receivers
    private AudioServiceReceiver audioReceiver = null;
    private SetRingtoneReceiver ringtoneReceiver = null;
    private PlaylistManagerReceiver playlistReceiver = null;
    /**
     * Cancelled and cleared in onStop so that a running sync does not outlive the visible
     * activity.
     */
    private CacheSyncTask cacheTask = null;
    private AudioCacheApi boundSession = null;
    private boolean cacheBound = false;
    // Colour theme stuff
    private int toolbarColor = 0;
    private int colorNormal = 0xDFFFFFFF;
    private int colorActive = 0xDFFFFFFF;
    /**
     * A single Toast is reused so a new message replaces the text of the one on screen instead of
     * queueing another toast behind it.
     */
    private Toast toast = null;
    // The menu items
    private MenuItem refreshItem = null;
    // Track info retrieval stuff
    boolean showingTrackInfo = false;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The running metadata fetch for the track info dialog. onDestroy and cancelling the progress
     * dialog cancel it, and showTrackInfo clears it when a result arrives.
     */
    PendingTrackTask metadataTask = null;
    /**
     * hasNewHtml compares a live stream address with this value; it is saved and restored across
     * recreation under KEY_LAST_BAD_HTML.
     */
    volatile String lastBadHtml = null;
    /**
     * Scroll offset of the track info dialog, captured in onSaveInstanceState and applied by
     * onPrepareDialog after layout. showTrackInfo resets it to 0 for new results.
     */
    int trackInfoScrollY = 0;
    /**
     * True when the track resources can be expanded, which selects the playlist-manager path in
     * onCreate, onStop and onRestart instead of building the list from resources.
     */
    private boolean playlistExpandable = false;
    // Service binding stuff
    // Service bound or not
    private boolean serviceBound = false;
    // Are we currently trying to bind to service
    private boolean bindRequested = false;
    /**
     * Taken from the binder in onServiceConnected and cleared only in onDestroy, not on unbinding;
     * most callers therefore test for null before sending intents to the service.
     */
    private AudioService audioService = null;
    private AudioCacheService cacheService = null;
    // Toggles the current-time view while paused
    private BlinkTimer blinkRunnable = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(labelVisible ? View.VISIBLE : View.INVISIBLE);
                labelVisible = !labelVisible;
            }
        }
    });
    // Updates progress bar from service time
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // The runnable reschedules itself one second later only while the service reports
            // playing, so the loop ends on its own after a pause or stop; updatePlaybackUi starts
            // it again when playback resumes.
            if (audioService != null) {
                if (seekbar != null) {
                    int currentPosition = audioService.getPosition();
                    // getPosition returns -1 when no position is available; the label is then
                    // reset to 0:00 instead of being formatted from -1.
                    if (currentPosition != -1) {
                        seekbar.setProgress(currentPosition);
                        setCurrentTime(TimeFormat.format(currentPosition));
                    } else {
                        seekbar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekbar.postDelayed(progressRunnable, 1000);
                    }
                    return;
                }
                isLoggingEnabled();
            }
        }
    };
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The service comes from the binder's serviceRef through get(), so audioService can be
            // null here, and the checks below allow for that.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            isLoggingEnabled();
            // When the service is already paused on this activity's playlist, for example after
            // returning to the screen, the time label starts blinking at once.
            if ((audioService != null) && serviceHasPlaylist() &&
                    (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                startBlinking();
            }
            if ((playlist != null) && (audioService != null)) {
                // Check if service has existing playlist
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no tracks takes this activity's playlist. A service already
                // holding a list keeps it unless isSameAs reports it as this list, in which case
                // the activity adopts the service's instance so its current index and state match
                // playback.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    // Update service with local playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setAutoStart(isCachingEnabled());
                } else {
                    // Service already has a playlist, adopt it if it matches ours
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 0;
                        audioService.setAutoStart(isCachingEnabled());
                        isCachingEnabled();
                        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                isCachingEnabled();
                // A specific requested track wins over the generic pending flag; both are cleared
                // once used so that reconnecting later does not restart playback.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else {
                    if (autoPlayPending) {
                        playTrackAt(0);
                        autoPlayPending = false;
                    }
                }
            }
            // The icons are refreshed even when no playlist exists yet, reading the modes from
            // preferences through getShuffleMode and getRepeatMode.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; bindRequested and audioService keep their values
            // until onStop or onDestroy reset them.
            serviceBound = false;
        }
    };
    // Element for cache management
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The shared cache file "audio_cache.dat" is selected first, and this activity's own
            // cache file is then passed to mergeAndDelete by name.
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            // Select cache file
            cacheService.selectFile("audio_cache.dat");
            // Merge in this activity's cache file
            cacheService.mergeAndDelete("Audio622479_cache.dat");
            isCachingEnabled();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clears the bound flag and the session reference so that later code does not reach
            // the cache through this connection.
            cacheBound = false;
            boundSession = null;
            isCachingEnabled();
        }
    };

    private static boolean isCachingEnabled() {
        return false;
    }

    private static boolean isLoggingEnabled() {
        return false;
    }

    private static boolean isStateLoggingEnabled() {
        return true;
    }

    private static boolean isTextLoggingEnabled() {
        return true;
    }

    /**
     * True only when a service is bound, a local playlist exists and isSameAs reports the
     * service's list as this one; most playback controls and every broadcast handler depend on
     * this check.
     */
    private boolean serviceHasPlaylist() {
        // Returns true if the service is using this activity's playlist
        return ((audioService != null) && (playlist != null) &&
                playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Returns false without touching the file system when no cache service is bound or the name is
     * null or empty; otherwise it resolves the name to a path through the service and checks that
     * the file exists.
     */
    private boolean cacheFileExists(String fileName) {
        return (cacheService != null) && (fileName != null) && (fileName.length() > 0) &&
                new File(cacheService.getItemPath(fileName)).exists();
    }

    /**
     * Builds share text from a track. With title "Song", artist "A" and year "2000" on a
     * non-remote item the inner text is "Song (A, 2000)"; a remote item gets its address appended
     * after a space. Without a title the address alone is used, and the result is always passed
     * through the listening_to format string.
     */
    private String buildTrackTitle(AudioItem item) {
        String title = "";

        if (item != null) {
            String s = item.title;
            if ((s != null) && (s.length() > 0)) {
                boolean haveArtist = false;
                boolean haveAlbum = false;
                boolean haveYear = false;
                String artist = item.artist;
                if ((artist != null) && (artist.length() > 0)) {
                    haveArtist = true;
                }
                String album = item.album;
                if ((album != null) && (album.length() > 0)) {
                    haveAlbum = true;
                }
                String year = item.year;
                if ((year != null) && (year.length() > 0)) {
                    haveYear = true;
                }
                // If we have at least one metadata item
                if (haveArtist || haveAlbum || haveYear) {
                    s += " (";
                    if (haveArtist) {
                        s += artist;
                        if (haveAlbum) {
                            s += ", " + album;
                        }
                        if (haveYear) {
                            s += ", " + year;
                        }
                    } else {
                        if (haveAlbum) {
                            s += album;
                            if (haveYear) {
                                s += ", " + year;
                            }
                        } else {
                            if (haveYear) {
                                s += year;
                            }
                        }
                    }
                    s += ")";
                }
                // Append the address for remote items
                if (item.isRemote()) {
                    if (s.length() > 0) {
                        s += " ";
                    }
                    s += item.uri;
                }
                title = s;
            } else {
                // No title, use internet address
                s = item.uri;
                if ((s != null) && (s.length() > 0)) {
                    title = item.uri;
                }
            }
        }
        return getString(com.belridor.kpoplengkap.R.string.listening_to, title);
    }

    /**
     * The request code and track index are stored first because the permission answer arrives
     * later in onRequestPermissionsResult. If the permission is missing and no rationale is
     * needed, the system prompt is shown directly; if a rationale is needed, a confirm dialog
     * comes first; if it is already granted, the sound is set at once and the pending values are
     * cleared.
     */
    private void checkWritePermission(final int requestCode, int trackIndex) {
        // Save arguments in case we have to request permission
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // Check permission
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission yet
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
                return;
            } else {
                // Explain need for this permission and request again
                showConfirmDialog(
                        getString(com.belridor.kpoplengkap.R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The same listener serves the OK and Cancel buttons, so the
                                // button constant decides between requesting the permission and
                                // dropping the pending action; the stored pendingRequestCode is
                                // used because the dialog outlives this call.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // User chooses "OK"
                                        ActivityCompat.requestPermissions(Audio622479.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;
                                    default:
                                        // User chooses "Cancel"
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            }
        } else {
            // We have permission
            switch (requestCode) {
                case REQUEST_WRITE_PERMISSION_RINGTONE:
                    setAsRingtoneType(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_WRITE_PERMISSION_NOTIFICATION:
                    setAsRingtoneType(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_WRITE_PERMISSION_ALARM:
                    setAsRingtoneType(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Reset these as we've finished
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
            return;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing a maximum age in
     * milliseconds; onCreate passes 0 while track info is involved, and onRestart passes one day.
     * The outcome arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by
     * PlaylistManagerReceiver.
     */
    private void loadPlaylistFromStorage(long maxAge) {
        // Ask the playlist manager to load the saved playlist

        Intent pmIntent = new Intent(
                "com.belridor.kpoplengkap.Audio622479.PlaylistManager.action.LOAD",
                null, this, Audio622479_PlaylistManager.class);
        pmIntent.putExtra("com.belridor.kpoplengkap.PlaylistManager.extra.FILENAME",
                "Audio622479_playlist.json");
        pmIntent.putExtra("com.belridor.kpoplengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(pmIntent);
    }

    /**
     * Receives a metadata result, clears the references to the finished fetch, and posts to the
     * main thread to swap the progress dialog for the track info dialog. The dialog fields are set
     * before showDialog because onPrepareDialog reads them to fill the view.
     */
    void showTrackInfo(final AudioItem item, final TrackInfoResult result) {

        // Can discard these references
        metadataTask = null;
        gettingTrackInfoForItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String title = "";
                    String description = "";
                    // A null result, or the very instance returned by TrackInfoResult.empty()
                    // (compared by reference), means no stream details, so only the item title is
                    // shown.
                    if ((result == null) || (result == TrackInfoResult.empty())) {
                        // Unable to get track info
                        title = item.title;
                        description = "";
                    } else {
                        // Get new strings
                        String newLine = System.getProperty("line.separator");
                        if (result.getDescription().length() > 0) {
                            title = item.title + newLine + newLine + result.getDescription();
                        } else {
                            title = item.title;
                        }
                        // The status block starts with offline when the result's online value is 0
                        // and online for any other value, followed by one line each for current
                        // and unique listeners, peak listeners, maximum listeners and bitrate,
                        // separated by the platform line separator.
                        String info = getString(result.online == 0 ?
                                com.belridor.kpoplengkap.R.string.metadata_status_offline : com.belridor.kpoplengkap.R.string.metadata_status_online);
                        info += newLine + getString(
                                com.belridor.kpoplengkap.R.string.metadata_current_listeners,
                                result.currentListeners, result.uniqueListeners);
                        info += newLine + getString(
                                com.belridor.kpoplengkap.R.string.metadata_peak_listeners,
                                result.peakListeners);
                        info += newLine + getString(
                                com.belridor.kpoplengkap.R.string.metadata_max_listeners,
                                result.maxListeners);
                        info += newLine + getString(
                                com.belridor.kpoplengkap.R.string.metadata_bitrate,
                                result.bitrate);
                        description = info;
                    }
                    trackInfoTitle = title;
                    trackInfoShoutcast = description;
                    // Artist, album and year are blanked so the dialog shows only the title, the
                    // stream status block and the item's own description.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Sets the mode on the local playlist and reshuffles it when switching to shuffle, then
     * applies the mode to the service's playlist. The service list is reshuffled separately only
     * when no local list exists or its tracks differ from the local ones. The mode is then stored
     * in preferences and the optional status toast shown.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String status) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if ((playlist == null) || (servicePlaylist.hasSameTracks(playlist) == false)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences settings = getAppPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                // commit writes synchronously, so getShuffleMode reads the new value immediately
                // afterwards, for example in onPrepareOptionsMenu.
                editor.commit();
            }
        }
        if (status != null && status.length() > 0) {
            showToast(status);
        }
    }

    /**
     * SEQUENTIAL and unknown modes show the shuffle drawable tinted with colorActive, while
     * SHUFFLE keeps the current drawable and uses colorNormal; the button is looked up afresh on
     * each call.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        int color = Color.WHITE;
        ImageButton shuffleButton = (ImageButton) findViewById(
                com.belridor.kpoplengkap.R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(com.belridor.kpoplengkap.R.drawable.ic_shuffle_black_24dp));
                    color = colorActive;
                    break;
                case SHUFFLE:
                    color = colorNormal;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(com.belridor.kpoplengkap.R.drawable.ic_shuffle_black_24dp));
                    color = colorActive;
                    shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF uses the plain repeat icon with colorActive, ONE_TRACK the single-track icon with
     * colorNormal, and ALL_TRACKS the plain icon; in that case the primary-colour filter set first
     * is replaced by colorNormal at the end, so only colorNormal remains.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        int color = Color.WHITE;
        ImageView view = (ImageView) findViewById(com.belridor.kpoplengkap.R.id.indicator_repeat);
        if (view != null) {
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(com.belridor.kpoplengkap.R.drawable.ic_repeat_black_24dp));
                    color = colorActive;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(com.belridor.kpoplengkap.R.drawable.ic_repeat_one_black_24dp));
                    color = colorNormal;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(com.belridor.kpoplengkap.R.drawable.ic_repeat_black_24dp));
                    color = ThemeUtils.getColor(this, com.belridor.kpoplengkap.R.attr.colorPrimary);
                    view.setColorFilter(color);
                    color = colorNormal;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(com.belridor.kpoplengkap.R.drawable.ic_repeat_black_24dp));
                    color = colorActive;
                    view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the mode to the service and the local playlist, updates the icon, persists the enum
     * name, and shows the status text only when it is non-empty; the menu handlers pass null to
     * skip the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String status) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences settings = getAppPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (status != null && status.length() > 0) {
            showToast(status);
        }
    }

    /**
     * Both buttons share one listener, which must check the button constant; dismissing without a
     * button goes to the separate cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        final android.support.v7.app.AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Despite its name, animate acts as the playing flag: the pause button is shown and play
     * hidden only when it is true and the service holds this playlist, and in every other case
     * play is shown and pause hidden.
     */
    private void updatePlayPauseButtons(boolean animate) {
        // Update play/pause buttons

        boolean serviceOkay = animate && serviceHasPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(com.belridor.kpoplengkap.R.id.play);
        }
        if (playButton != null) {
            if (serviceOkay) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(com.belridor.kpoplengkap.R.id.pause);
        }
        if (pauseButton != null) {
            if (serviceOkay) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns false for a null address and true when no earlier address is recorded or the address
     * differs from lastBadHtml; onPrepareDialog fetches a live stream page only when this is true.
     */
    private boolean hasNewHtml(String html) {
        if (html == null) {
            return false;
        }
        return (lastBadHtml == null) || (html.equals(lastBadHtml) == false);
    }

    /**
     * Used when settings cannot be written yet: after a confirm dialog the system write-settings
     * screen opens for this package, and its result returns to onActivityResult with code 50,
     * which then moves on to the storage permission check with the saved values.
     */
    private void checkWriteSettingsPermission(final int requestCode, int trackIndex) {
        // Save parameters to use if we receive permission
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // Explain need for this permission then request it
        showConfirmDialog(
                getString(com.belridor.kpoplengkap.R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // User chose "OK"
                                Intent permissionIntent = new Intent(
                                        android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                permissionIntent.setData(Uri.parse(
                                        "package:com.belridor.kpoplengkap"));
                                startActivityForResult(permissionIntent,
                                        REQUEST_CODE_WRITE_SETTINGS_PERMISSION);
                                break;
                            default:
                                // User chose "Cancel"
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
        return;
    }

    /**
     * Keeps the service's current track when a fresh copy of the same playlist arrives. If the
     * service's list is not equal to the local one and isSameAs does not match the new list, the
     * service keeps its own list untouched. Otherwise the service's index is kept when the new
     * list holds the same track there, and is searched by item and then by address when it does
     * not. The service's playback state is copied, and the new list is handed over.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Hands the new playlist to the service, keeping the current track if it's the same list
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Example: the service is playing the track at index 3, and the reloaded list
                    // has that track at index 5. isSameTrack fails at index 3, indexOf finds 5,
                    // and the new list's current index becomes 5; if the track is gone, the index
                    // stays -1 and is not applied.
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1) || !AudioItem.isSameTrack(newPlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    /**
     * Empty or null messages are ignored, and the shared toast is created on first use with an
     * empty text.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The view is looked up lazily and cached; if the layout has no total-time view, the call does
     * nothing.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(com.belridor.kpoplengkap.R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Color.WHITE is the int -1, so onCreate's call takes the first branch and derives colorNormal
     * from the contrast of the toolbar theme, leaving colorNormal unchanged if no toolbar theme is
     * defined. colorActive starts equal to colorNormal and is blended with the toolbar style when
     * a theme exists. Controls and labels then get colorNormal, and the shuffle and repeat
     * indicators colorActive.
     */
    private void applyThemeColors(int newColor) {
        int color = newColor;
        if (newColor == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, com.belridor.kpoplengkap.R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getContrastColor(ThemeUtils.getThemeStyle(this, toolbarTheme));
                colorNormal = color;
            }
        } else {
            colorNormal = color;
        }
        colorActive = colorNormal;
        int toolbarTheme = ThemeUtils.getThemeResId(this, com.belridor.kpoplengkap.R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            colorActive = ThemeUtils.blendColors(ThemeUtils.getThemeStyle(this, toolbarTheme), colorNormal);
        }
        ImageView view = (ImageView) findViewById(com.belridor.kpoplengkap.R.id.play);
        if (view != null) {
            view.setColorFilter(colorNormal, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(com.belridor.kpoplengkap.R.id.pause);
        if (view != null) {
            view.setColorFilter(colorNormal, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(com.belridor.kpoplengkap.R.id.track_title);
        if (textView != null) {
            textView.setTextColor(colorNormal);
        }
        textView = (TextView) findViewById(com.belridor.kpoplengkap.R.id.time_current);
        if (textView != null) {
            textView.setTextColor(colorNormal);
        }
        view = (ImageView) findViewById(com.belridor.kpoplengkap.R.id.prev);
        if (view != null) {
            view.setColorFilter(colorNormal, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(com.belridor.kpoplengkap.R.id.next);
        if (view != null) {
            view.setColorFilter(colorNormal, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(com.belridor.kpoplengkap.R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(colorActive, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(com.belridor.kpoplengkap.R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(colorActive, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(com.belridor.kpoplengkap.R.id.time_total);
        if (textView != null) {
            textView.setTextColor(colorNormal);
        }
    }

    /**
     * Returns the stored repeat mode and falls back to the playlist, then the service, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // Return currently selected repeat mode

        // First try from shared preferences
        Playlist.RepeatMode result = loadRepeatPref();
        // Given loadRepeatPref's default, this fallback is used only when getAppPreferences returns
        // null.
        if (result == null) {
            // Never set before, use system value
            if (playlist != null) {
                result = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    result = audioService.getRepeatMode();
                } else {
                    result = Playlist.RepeatMode.OFF;
                }
            }
        }
        return result;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Return currently selected shuffle mode

        // First try from shared preferences
        Playlist.ShuffleMode result = loadShufflePref();
        // loadShufflePref returns SEQUENTIAL when no value is stored, so the playlist and service
        // fallbacks apply only when no preferences object is available.
        if (result == null) {
            // Never set before, use system value
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    result = audioService.getShuffleMode();
                } else {
                    result = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return result;
    }

    /**
     * Reads the stored name with OFF as the default; valueOf throws IllegalArgumentException if
     * the stored string is not a RepeatMode constant name.
     */
    private Playlist.RepeatMode loadRepeatPref() {
        Playlist.RepeatMode result = null;
        SharedPreferences settings = getAppPreferences();
        if (settings != null) {
            result = Playlist.RepeatMode.valueOf(settings.getString(
                    PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        return result;
    }

    /**
     * Reads the stored name with SEQUENTIAL as the default; valueOf throws
     * IllegalArgumentException for a name that is not a ShuffleMode constant.
     */
    private Playlist.ShuffleMode loadShufflePref() {
        Playlist.ShuffleMode result = null;
        SharedPreferences settings = getAppPreferences();
        if (settings != null) {
            result = Playlist.ShuffleMode.valueOf(settings.getString(
                    PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return result;
    }

    /**
     * The playlist object is handed over through the manager's static setLoadedPlaylist instead of
     * the intent, and the intent carries only the action and the file name to write.
     */
    private void savePlaylist() {
        Intent pmIntent = new Intent("com.belridor.kpoplengkap.Audio622479.PlaylistManager.action.SAVE", null,
                this, Audio622479_PlaylistManager.class);
        pmIntent.putExtra("com.belridor.kpoplengkap.PlaylistManager.extra.FILENAME", "Audio622479_playlist.json");
        Audio622479_PlaylistManager.setLoadedPlaylist(playlist);
        startService(pmIntent);
    }

    /**
     * All shuffle and repeat settings go to this named private file, so any code opening the same
     * name shares these modes.
     */
    private SharedPreferences getAppPreferences() {
        // Returns app shared preferences object

        return getSharedPreferences("com.belridor.kpoplengkap.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Reads the index saved by saveListPosition from the per-activity preferences, defaulting to
     * 0, and scrolls the list there; refreshPlaylistView calls it after the adapter is set so the
     * position refers to the current rows.
     */
    private void restoreListPosition() {
        // Restore saved list index if present

        int listIndex = 0;
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            listIndex = settings.getInt(PREF_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, so 0 is
     * stored instead. The playback state and current track index are written in the same commit
     * only when a playlist exists.
     */
    private void saveListPosition() {
        // Save current list index in shared preferences

        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, listIndex);
                    // Also save current player status and track
                    if (playlist != null) {
                        editor.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * On Android 6.0 and later, writing system settings such as the ringtone needs explicit user
     * approval, which Settings.System.canWrite reports; earlier versions always allow it.
     */
    private boolean canWriteSettings() {
        // Return true if we have permission to write settings, e.g. ringtone

        boolean hasPermission = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hasPermission = Settings.System.canWrite(this);
        } else {
            hasPermission = true;
        }
        return hasPermission;
    }

    /**
     * A device without a telephony manager is treated as a phone; otherwise any phone type other
     * than PHONE_TYPE_NONE counts. The ringtone action is only offered and only carried out on
     * phones.
     */
    private boolean isPhone() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * True only when the primary external storage is in the MEDIA_MOUNTED state, which
     * setAsRingtoneType needs before handing a track to SetRingtoneService.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * On return from the write-settings screen, the pending action is resumed through
     * checkWritePermission only if both pending values are set, which then also checks storage
     * permission; a refusal clears the pending values.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Called when child activity has finished
        // We launch child activity to request write settings permission

        if (requestCode == REQUEST_CODE_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                    checkWritePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(com.belridor.kpoplengkap.R.string.Audio622479_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(com.belridor.kpoplengkap.R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Asks the shared static checker with the "material" key whether the parent screen can be
     * reached.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands the local playlist to the service and starts it at the playlist's current index,
     * or 0 without a playlist. Pause and stop just send service actions. Previous and next go
     * through the service when it holds this playlist; otherwise they only move the local cursor
     * and repaint the list. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back
     * to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == com.belridor.kpoplengkap.R.id.play) {
                if (audioService != null) {
                    // Give service playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    // Start or resume playback
                    Intent playIntent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    playIntent.putExtra("com.belridor.kpoplengkap.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.belridor.kpoplengkap.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getEventAction();
                    getActivityTitleForAnalytics();
                }
            } else if (id == com.belridor.kpoplengkap.R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == com.belridor.kpoplengkap.R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == com.belridor.kpoplengkap.R.id.prev) {
                // When the service is not playing this list, previous only moves the local
                // playlist's current position and repaints the rows, and nothing starts playing.
                if (serviceHasPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(prevIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, com.belridor.kpoplengkap.R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == com.belridor.kpoplengkap.R.id.next) {
                if (serviceHasPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, com.belridor.kpoplengkap.R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == com.belridor.kpoplengkap.R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL counts as shuffle on, so one tap always returns
                // to sequential order.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    // Set shuffle on
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(com.belridor.kpoplengkap.R.string.audio_shuffle_is_on));
                } else {
                    // Set shuffle off
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(com.belridor.kpoplengkap.R.string.audio_shuffle_is_off));
                }
            } else if (id == com.belridor.kpoplengkap.R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        // Set repeat single track
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(com.belridor.kpoplengkap.R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        // Set repeat all
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(com.belridor.kpoplengkap.R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        // Set repeat off
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(com.belridor.kpoplengkap.R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Order matters here: the controls stub is inflated before the buttons are looked up, the
     * recycler and layout manager exist before any playlist is shown, saved state is restored
     * before the playlist source is chosen because showingTrackInfo and restored affect the load
     * age, and the theme colours are applied last to the inflated controls.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get app broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(com.belridor.kpoplengkap.R.string.Audio622479_activity_title);
        ViewStub stub = (ViewStub) findViewById(com.belridor.kpoplengkap.R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(com.belridor.kpoplengkap.R.layout.music_controls);
            // NO_ID keeps the inflated layout's own ids, so the play, pause and seek bar views can
            // be found by their ids afterwards.
            stub.setInflatedId(View.NO_ID);
            View controlsView = stub.inflate();
            if (controlsView == null) {
                // Inflation failed, hide it
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(com.belridor.kpoplengkap.R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(com.belridor.kpoplengkap.R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton) findViewById(com.belridor.kpoplengkap.R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(com.belridor.kpoplengkap.R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(com.belridor.kpoplengkap.R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(com.belridor.kpoplengkap.R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }
        recycler = (RecyclerView) findViewById(com.belridor.kpoplengkap.R.id.recycler);
        // Use this setting to improve performance if changes in content do not change the
        // layout size of the RecyclerView
        recycler.setHasFixedSize(true);
        // Create layout manager
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        if (accentColor == Color.WHITE) {
            // Replaced only while still at its initial WHITE value.
            accentColor = AppInfo.getSourceId(this);
        }
        boolean restored = false;
        // Restore instance data if present
        if (savedInstanceState != null) {
            // Find out if currently showing track info dialog
            showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            // restored becomes true when the track info dialog was showing or a fetch was running,
            // and either one makes the saved playlist load with no maximum age.
            restored = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_HTML);
            // Find out if we are currently getting track info
            gettingTrackInfoForItem =
                    (AudioItem) savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            if (gettingTrackInfoForItem != null) {
                restored = true;
            }
            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription =
                    savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY =
                    savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
            currentTitle = savedInstanceState.getString(KEY_STATUS_TEXT);
            if (currentTitle != null) {
                setTrackTitle(currentTitle);
            }
            startProgressWhenActionReady =
                    savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        }
        Intent intent = getIntent();
        if (intent != null) {
            // Read here but used only after the service connects or the playlist view refreshes,
            // whichever finds both the playlist and the service.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // Find out if playlist exists
        if (Audio622479_PlaylistManager.isLoadingOrExpanding(this) == false) {
            playlistExpandable = Playlist.isExpandable(this,
                    com.belridor.kpoplengkap.R.array.Audio622479_track_types,
                    com.belridor.kpoplengkap.R.array.Audio622479_track_files
            );
            if (playlistExpandable) {
                // Load the saved playlist
                needRefreshAction = true;
                // No maximum age while track info is shown or being fetched
                loadPlaylistFromStorage(
                        ((showingTrackInfo || restored) ? 0 : UPDATE_INTERVAL_MILLISECS)
                );
            } else {
                // Build the playlist from resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio622479/playlist_1067125_796455_622479";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
                        com.belridor.kpoplengkap.R.array.Audio622479_track_files,
                        com.belridor.kpoplengkap.R.array.Audio622479_track_titles,
                        com.belridor.kpoplengkap.R.array.Audio622479_track_descriptions,
                        com.belridor.kpoplengkap.R.array.Audio622479_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.activityClassName = getClass().getName();
                // The resource path builds the playlist synchronously with the stored modes, so
                // the list can be shown right away without waiting for a broadcast.
                playlist = resourceExpander.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        com.belridor.kpoplengkap.R.array.Audio622479_track_types,
                        com.belridor.kpoplengkap.R.array.Audio622479_track_files
                );
                needRefreshAction = playlistExpandable;
            }
            // If the manager is still expanding from an earlier instance, the spinner is
            // requested; the menu may not exist yet, so showRefreshAction may only set the pending
            // flag.
            if (Audio622479_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Load ads
        AdLoader.load(this,
                (LinearLayout) findViewById(com.belridor.kpoplengkap.R.id.contentAdLayout)
        );
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            // getRotation returns one of the Surface rotation constants.
            rotation = display.getRotation();
        }
        // Color.WHITE is -1, so this selects the theme-derived colours in applyThemeColors.
        applyThemeColors(Color.WHITE);
    }

    /**
     * The menu item's id is the track index set in onCreateItemContextMenu, and its group chooses
     * the action; an id of -1 and unknown groups are passed to the superclass, and handled groups
     * return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index != -1) {
            int group = item.getGroupId();
            switch (group) {
                case CONTEXT_GROUP_RINGTONE:
                    // Setting a sound needs two approvals: first the write-settings permission
                    // through the system screen, then the storage permission through
                    // checkWritePermission. Each branch starts at whichever one is still missing.
                    if (ringtoneAllowed) {
                        // Check we have permission to set ringtone
                        if (canWriteSettings()) {
                            checkWritePermission(REQUEST_WRITE_PERMISSION_RINGTONE, index);
                        } else {
                            checkWriteSettingsPermission(REQUEST_WRITE_PERMISSION_RINGTONE, index);
                        }
                    }
                    break;
                case CONTEXT_GROUP_NOTIFICATION:
                    if (notificationAllowed) {
                        // Check we have permission to set notification sound
                        if (canWriteSettings()) {
                            checkWritePermission(REQUEST_WRITE_PERMISSION_NOTIFICATION, index);
                        } else {
                            checkWriteSettingsPermission(
                                    REQUEST_WRITE_PERMISSION_NOTIFICATION, index);
                        }
                    }
                    break;
                case CONTEXT_GROUP_ALARM:
                    if (alarmAllowed) {
                        // Check we have permission to set alarm sound
                        if (canWriteSettings()) {
                            checkWritePermission(REQUEST_WRITE_PERMISSION_ALARM, index);
                        } else {
                            checkWriteSettingsPermission(REQUEST_WRITE_PERMISSION_ALARM, index);
                        }
                    }
                    break;
                case CONTEXT_GROUP_SHARE:
                    if (shareAllowed) {
                        Intent intent = null;
                        String message = "";
                        int messageId = 0;
                        if (playlist != null) {
                            AudioItem trackItem = playlist.getItem(index);
                            if (trackItem != null) {
                                // The share text comes from buildTrackTitle; if it were empty, the
                                // app's source name is used instead, and the text is sent through
                                // a plain-text ACTION_SEND intent.
                                message = buildTrackTitle(trackItem);
                                if (message.length() == 0) {
                                    message = getString(com.belridor.kpoplengkap.R.string.listening_to,
                                            AppInfo.getSourceName(this, accentColor));
                                }
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                            } else {
                                messageId = com.belridor.kpoplengkap.R.string.error_could_not_get_selected_item;
                                Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            messageId = com.belridor.kpoplengkap.R.string.error_no_playlist;
                            Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case CONTEXT_GROUP_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null) {
                            // The item is stored before showDialog because onPrepareDialog reads
                            // gettingTrackInfoForItem to start the fetch; the stored item is also
                            // saved across recreation.
                            gettingTrackInfoForItem = trackItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                case CONTEXT_GROUP_PLAY:
                case CONTEXT_GROUP_PLAY_CACHED:
                    // Play current item
                    playTrackAt(index);
                    getEventAction();
                    getActivityTitleForAnalytics();
                    break;
                case CONTEXT_GROUP_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        // Only remote tracks that are not live streams can be downloaded; live
                        // streams have no file to store.
                        if ((trackItem != null) && trackItem.isRemote() && !trackItem.kind.isLive()) {
                            // Each PendingIntent gets a fresh request code from
                            // NotificationIds.next(), so two downloads started for different
                            // tracks do not resolve to the same PendingIntent and overwrite each
                            // other's extras.
                            int requestCode = NotificationIds.next();
                            String title = trackItem.title;
                            // Intent that starts playback once the download is done
                            Intent playIntent = new Intent("com.belridor.kpoplengkap.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.belridor.kpoplengkap.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.belridor.kpoplengkap.extra.PLAYER_TYPE", 0);
                            playIntent.putExtra("com.belridor.kpoplengkap.extra.PLAYLIST_ID",
                                    playlist.id);
                            playIntent.putExtra("com.belridor.kpoplengkap.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio622479_PlaylistManager.getActionPrefix());
                            if ((title != null) && !title.isEmpty()) {
                                playIntent.putExtra("com.belridor.kpoplengkap.extra.TITLE", title);
                            }
                            // The play intent also carries the playlist id, the manager's action
                            // prefix and a PendingIntent to reload the saved playlist, so the
                            // service can start this track after the download finishes even if
                            // this activity is gone.
                            Intent loadIntent = Audio622479_PlaylistManager.createLoadIntent(this,
                                    "Audio622479_playlist.json");
                            playIntent.putExtra("com.belridor.kpoplengkap.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, NotificationIds.next(), loadIntent, 0));
                            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode,
                                    playIntent, 0);
                            if (autoplayIntent != null) {
                                // When the cache service is bound, the download is requested
                                // directly; otherwise the same request is sent to
                                // AudioCacheService as an intent with the autoplay PendingIntent
                                // attached.
                                if (cacheService != null) {
                                    cacheService.download(trackItem.uri, false, true, autoplayIntent);
                                } else {
                                    Intent intent = new Intent(
                                            "com.belridor.kpoplengkap.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.belridor.kpoplengkap.extra.FROM_URI", trackItem.uri);
                                    intent.putExtra("com.belridor.kpoplengkap.extra.AUTOPLAY", true);
                                    intent.putExtra("com.belridor.kpoplengkap.extra.AUTOPLAY_INTENT",
                                            autoplayIntent);
                                    startService(intent);
                                }
                                getEventAction();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this,
                                        com.belridor.kpoplengkap.R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case CONTEXT_GROUP_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        if ((trackItem != null) && trackItem.isRemote() && !trackItem.kind.isLive()) {
                            // Without a bound cache service, the download is started through an
                            // AudioCacheService intent with autoplay false, so the track is stored
                            // but not played.
                            if (cacheService == null) {
                                Intent intent = new Intent(
                                        "com.belridor.kpoplengkap.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.belridor.kpoplengkap.extra.FROM_URI", trackItem.uri);
                                intent.putExtra("com.belridor.kpoplengkap.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                cacheService.downloadItem(trackItem.uri);
                            }
                        }
                    }
                    break;
                case CONTEXT_GROUP_CANCEL_DOWNLOAD:
                    if ((playlist != null) && (cacheService != null)) {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null) {
                            cacheService.cancelDownload(trackItem.uri);
                        }
                    }
                    break;
                // Pause and stop act only when the service holds this playlist and the chosen row
                // is its current track; autostart is turned off so the service does not resume on
                // its own.
                case CONTEXT_GROUP_PAUSE:
                    if (audioService != null) {
                        if (serviceHasPlaylist()) {
                            if (playlist.isCurrentIndex(index)) {
                                audioService.playerType = 0;
                                audioService.setAutoStart(false);
                                Intent pauseIntent = new Intent(audioService.getPauseAction(),
                                        null, this, audioService.getClass());
                                startService(pauseIntent);
                            }
                        }
                    }
                    break;
                case CONTEXT_GROUP_STOP:
                    // Stop currently playing item
                    if (audioService != null) {
                        if (serviceHasPlaylist()) {
                            if (playlist.isCurrentIndex(index)) {
                                audioService.playerType = 0;
                                audioService.setAutoStart(false);
                                // Already got a reference to the service
                                Intent stopIntent = new Intent(audioService.getStopAction(),
                                        null, this, audioService.getClass());
                                startService(stopIntent);
                            }
                        }
                    }
                    break;
                // For the current track the player seeks to 0 and the cached item's priority is
                // reset; for other rows only the cache priority is reset, which needs a bound
                // cache service. The rows are repainted whenever either happened.
                case CONTEXT_GROUP_REWIND:
                    // Reset the play position, seeking the player too if it's the current track
                    if ((audioService != null) && (playlist != null)) {
                        boolean needToReset = false;
                        if (serviceHasPlaylist() && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemPriority(playlist.getItemUri(index), 0);
                            }
                            needToReset = true;
                        } else if (cacheService != null) {
                            cacheService.setItemPriority(playlist.getItemUri(index), 0);
                            needToReset = true;
                        }
                        if (needToReset) {
                            RecyclerView.Adapter adapter =
                                    recycler.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached copy of the track, directly through the bound cache service
                // or by a DELETE intent to AudioCacheService when none is bound.
                case CONTEXT_GROUP_DELETE_CACHED_FILE:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem != null) {
                            if (cacheService == null) {
                                Intent intent = new Intent(
                                        "com.belridor.kpoplengkap.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.belridor.kpoplengkap.extra.FROM_URI", trackItem.uri);
                                startService(intent);
                            } else {
                                cacheService.deleteItem(trackItem.uri);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Load ad
        AdLoader.load(this,
                (LinearLayout) findViewById(com.belridor.kpoplengkap.R.id.contentAdLayout)
        );
    }

    /**
     * Cancels any running metadata fetch so it cannot report to a destroyed activity, and drops
     * the service reference.
     */
    @Override
    public void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        gettingTrackInfoForItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * The shuffle items apply the mode without a toast and leave handled false, so the superclass
     * also receives them. The repeat items need a playlist. Stop is reported as handled even
     * without a service.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle menu selections

        int itemId = item.getItemId();
        boolean handled = false;
        switch (itemId) {
            case com.belridor.kpoplengkap.R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case com.belridor.kpoplengkap.R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case com.belridor.kpoplengkap.R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case com.belridor.kpoplengkap.R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case com.belridor.kpoplengkap.R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case com.belridor.kpoplengkap.R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            case com.belridor.kpoplengkap.R.id.share:
                String message = "";
                // A prepared service supplies the now-playing text unless it is the no_track
                // placeholder, followed by the address of a remote current item; otherwise the
                // local playlist's current item supplies the text through buildTrackTitle.
                if ((audioService != null) && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0)) {
                        if (title.equals(getString(com.belridor.kpoplengkap.R.string.no_track)) == false) {
                            message = getString(com.belridor.kpoplengkap.R.string.listening_to, title);
                        }
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.isRemote()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += currentItem.uri;
                    }
                } else {
                    // Can we get details from last playlist item?
                    if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                        message = buildTrackTitle(playlist.getCurrentItem());
                    }
                }
                if (message.length() == 0) {
                    message = getString(com.belridor.kpoplengkap.R.string.listening_to,
                            AppInfo.getSourceName(this, accentColor));
                }
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                startActivity(intent);
                handled = true;
                break;
            case com.belridor.kpoplengkap.R.id.goto_current_track:
                Toast.makeText(this, com.belridor.kpoplengkap.R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case com.belridor.kpoplengkap.R.id.refresh:
                // Expand playlist again
                saveListPosition();
                expandPlaylist();
                getEventAction();
                getActivityTitleForAnalytics();
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saving here captures the scroll position and playback state each time the activity
        // leaves the foreground.
        saveListPosition();
        retained = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks this instance as kept across the configuration change; onPause resets the flag.
        retained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (gettingTrackInfoForItem != null) {
            outState.putParcelable(KEY_GETTING_TRACK_INFO, gettingTrackInfoForItem);
        }
        outState.putString(KEY_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll position is read from the live dialog view only while the dialog is showing;
        // otherwise the last stored value is not written.
        if (showingTrackInfo && (trackInfoView != null)) {
            View view = trackInfoView.findViewById(com.belridor.kpoplengkap.R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, startProgressWhenActionReady);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(KEY_STATUS_TEXT, currentTitle);
    }

    @Override
    public void onStart() {
        // Binds to the audio service and registers for local broadcasts

        super.onStart();

        // The playback type is read again on each start so changes made elsewhere take effect.
        streamType = PodcastPreferences.getPlaybackType(this);
        // Bind to AudioService
        if ((serviceBound == false) && (bindRequested == false)) {
            bindRequested = true;
            Intent intent = new Intent("com.belridor.kpoplengkap.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.belridor.kpoplengkap.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // Register for local broadcasts from service
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.belridor.kpoplengkap.broadcast.STATE_CHANGED");
            filter.addAction("com.belridor.kpoplengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.belridor.kpoplengkap.broadcast.POSITION_CHANGED");
            filter.addAction("com.belridor.kpoplengkap.broadcast.TRACK_CHANGED");
            filter.addAction("com.belridor.kpoplengkap.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.belridor.kpoplengkap.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.belridor.kpoplengkap.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.belridor.kpoplengkap.Audio622479.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.belridor.kpoplengkap.Audio622479.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.belridor.kpoplengkap.Audio622479.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.belridor.kpoplengkap.Audio622479.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.belridor.kpoplengkap.Audio622479.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Update playback-related buttons
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        // Unbinds from the audio service and unregisters local broadcasts

        super.onStop();

        // An expandable playlist is saved only while the manager is neither saving nor expanding,
        // so a save does not overlap work already in progress.
        if (playlistExpandable) {
            if (Audio622479_PlaylistManager.isSavingOrExpanding(this) == false) {
                // Save playlist
                savePlaylist();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbind from service
        if (bindRequested) {
            // Unbinding resets both flags so the next onStart binds again; audioService stays set
            // until onDestroy.
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        // Unregister for local broadcasts
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Blinking starts again when the service connects after the restart.
        stopBlinking();
        // The cached title and seek bar views are dropped so the next lookups find them again.
        titleView = null;
        seekbar = null;
        hideRefreshAction();
    }

    /**
     * A non-white status-bar colour becomes the background of the music controls, and the toolbar
     * colour then drives applyThemeColors, where WHITE, being -1, falls back to the theme-derived
     * colours.
     */
    @Override
    protected void onToolbarSwatchReady(int statusBar, int toolbar) {
        // Called when successfully get palette colours

        if (statusBar != Color.WHITE) {
            // Set player background color to match toolbar
            toolbarColor = statusBar;
            LinearLayout musicControls =
                    (LinearLayout) findViewById(com.belridor.kpoplengkap.R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(toolbar);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Set content view

        setContentView(com.belridor.kpoplengkap.R.layout.audio_main);
    }

    /**
     * currentTitle is updated even when the title view cannot be found, so the text can still be
     * saved and compared later.
     */
    private void setTrackTitle(String title) {
        currentTitle = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(com.belridor.kpoplengkap.R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(com.belridor.kpoplengkap.R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * track is not a live stream, and, for ringtones, that the device is a phone; each failure
     * ends in a toast. The track, the playlist folder and the RingtoneManager type are then handed
     * to SetRingtoneService.
     */
    private void setAsRingtoneType(int trackIndex, int type) {
        // Set selected item as ringtone, notification or alarm sound

        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem trackItem = null;
                if (playlist.isValidIndex(trackIndex)) {
                    trackItem = playlist.getItem(trackIndex);
                }
                if (trackItem != null) {
                    if (trackItem.kind.isLive()) {
                        // Can't do this
                        Toast.makeText(this, getString(
                                com.belridor.kpoplengkap.R.string.unable_to_set_live_stream,
                                getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
                    } else {
                        // Ringtones can only be set on devices with telephony
                        if ((isPhone() == false) && (type == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(this,
                                    com.belridor.kpoplengkap.R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                            return;
                        }
                        Intent intent = new Intent(
                                this, SetRingtoneService.class);
                        intent.putExtra(
                                "com.belridor.kpoplengkap.SetRingtoneService.AUDIO_ITEM", trackItem);
                        intent.putExtra(
                                "com.belridor.kpoplengkap.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.belridor.kpoplengkap.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this,
                            com.belridor.kpoplengkap.R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        com.belridor.kpoplengkap.R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(
                    com.belridor.kpoplengkap.R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The playlist's current index is set first, but the item is looked up through the adapter, so
     * nothing plays before refreshPlaylistView has created one. The playlist is then handed to the
     * service with autostart off, and a play intent with the index is sent.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        // Send intent to service to play track
        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        AudioItem trackItem = null;
        if (adapter != null) {
            trackItem = adapter.getItem(trackIndex);
        }
        if (trackItem != null) {
            if (audioService != null) {
                // Update service with current playlist
                audioService.setPlaylist(playlist);
                audioService.playerType = 0;
                audioService.setAutoStart(false);
                Intent playIntent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                playIntent.putExtra("com.belridor.kpoplengkap.extra.TRACK_INDEX", trackIndex);
                startService(playIntent);
                // The cached title view is dropped so the next setTrackTitle looks it up again.
                titleView = null;
                // Bind if needed
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Lowercases "Audio" and returns "audio_event".
     */
    private static String getEventAction() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display label; any other type throws
     * IllegalArgumentException, so callers must pass one of the three types.
     */
    private String getRingtoneTypeLabel(int type) {
        int labelId = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                labelId = com.belridor.kpoplengkap.R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                labelId = com.belridor.kpoplengkap.R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                labelId = com.belridor.kpoplengkap.R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(labelId);
    }

    /**
     * Each added item uses the track index as its item id, which onContextItemSelected reads back.
     * The track info entry appears only when the item exists, and the ringtone entry only on
     * phones; invalid indexes get an empty menu.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        if ((playlist != null) && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Show track info menu item
                menu.add(CONTEXT_GROUP_TRACK_INFO, index,
                        0, com.belridor.kpoplengkap.R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(com.belridor.kpoplengkap.R.string.audio_context_menu_title);
            }
            // Is device capable of setting ringtone?
            if (ringtoneAllowed && isPhone()) {
                menu.add(CONTEXT_GROUP_RINGTONE, index,
                        0,
                        com.belridor.kpoplengkap.R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(CONTEXT_GROUP_NOTIFICATION, index,
                        0,
                        com.belridor.kpoplengkap.R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(CONTEXT_GROUP_ALARM, index,
                        0, com.belridor.kpoplengkap.R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(CONTEXT_GROUP_SHARE, index,
                        0, com.belridor.kpoplengkap.R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onItemClick(int itemIndex) {
        // Negative indexes are ignored.
        if (itemIndex < 0) {
            return;
        }
        playTrackAt(itemIndex);
        getEventAction();
        getActivityTitleForAnalytics();
    }

    /**
     * The manager is seeded through the static setLoadedPlaylist with a playlist built from the
     * id, source and current modes but no tracks, and the intent carries the resource array ids to
     * fill it. SAVE_AFTER_EXPANDING makes the manager write the file, and the spinner runs until
     * PLAYLIST_EXPANDED or ERROR_EXPANDING arrives.
     */
    private void expandPlaylist() {
        Intent pmIntent = new Intent(
                "com.belridor.kpoplengkap.Audio622479.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio622479_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio622479/playlist_1067125_796455_622479";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = getClass().getName();
        Audio622479_PlaylistManager.setLoadedPlaylist(expander.build());
        pmIntent.putExtra("com.belridor.kpoplengkap.PlaylistManager.extra.FILES_RES_ID",
                com.belridor.kpoplengkap.R.array.Audio622479_track_files);
        pmIntent.putExtra("com.belridor.kpoplengkap.PlaylistManager.extra.TITLES_RES_ID",
                com.belridor.kpoplengkap.R.array.Audio622479_track_titles);
        pmIntent.putExtra("com.belridor.kpoplengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                com.belridor.kpoplengkap.R.array.Audio622479_track_descriptions);
        pmIntent.putExtra("com.belridor.kpoplengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                com.belridor.kpoplengkap.R.array.Audio622479_track_types);
        pmIntent.putExtra("com.belridor.kpoplengkap.PlaylistManager.extra.FILENAME",
                "Audio622479_playlist.json");
        pmIntent.putExtra("com.belridor.kpoplengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(pmIntent);
        showRefreshAction();
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist, then restores the scroll
     * position. A requested track is played only when the service is stopped, or paused on a
     * different list, so an active session on this list is not interrupted; autoPlayTrack is
     * cleared either way. Without a requested track, the first track plays only while
     * autoPlayPending is set.
     */
    private void refreshPlaylistView() {
        if (recycler == null) {
            return;
        }
        // Update list or create it if necessary
        if (recycler.getAdapter() == null) {
            recycler.setAdapter(new PlaylistAdapter(
                    this, this, this, playlist,
                    com.belridor.kpoplengkap.R.layout.audio_list_row_audio622479));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Now we can restore scroll position if available
        restoreListPosition();
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist =
                        playlist.isSameAs(audioService.getPlaylist());
                // Play the requested track if the service is stopped, or paused on another list
                if (audioService.isStopped() ||
                        (audioService.isPaused() && (samePlaylist == false))) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist =
                        playlist.isSameAs(audioService.getPlaylist());
                // Play the first track if the service is stopped, or paused on another list
                if (audioService.isStopped() ||
                        (audioService.isPaused() && (samePlaylist == false))) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Background job that brings each track's cache record in line with the files on disk and,
     * when a service is bound, with what is playing. Its activity field must be set before
     * execute, since every step reads through it.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        Audio622479 activity = null;

        // Gets executed in the background thread
        @Override
        protected Object doInBackground(Object... args) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            // Bring cache item states in line with the files and the player
            if ((currentPlaylist != null) && (activity.cacheService != null)) {
                AudioCacheService service = activity.cacheService;
                boolean useMediaCache = CachePrefs.isCacheEnabled();
                boolean downloadQueued = CachePrefs.isPrefetchEnabled();
                int trackCount = 0;
                if (activity.audioService != null) {
                    // When the service holds another playlist, AudioItem.empty() stands in for the
                    // current item, and isRunning is false, so no track here is marked as playing.
                    boolean isRunning = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = isRunning ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    trackCount = activity.playlist.size();
                    for (int i = 0; (i < trackCount) && (!isCancelled()); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrent = item.isSameTrackAs(currentItem);
                            // We have details of this item in cache
                            if (service.containsItem(url)) {
                                CacheItem cacheItem = service.getItem(url);
                                // A flagged record whose file is missing, or whose caching is
                                // turned off, is unflagged; an unflagged DOWNLOADED record is
                                // flagged when its file exists and caching is on, and is otherwise
                                // reset to NONE.
                                if (cacheItem.flagged) {
                                    // Cache file no longer usable
                                    if (!(useMediaCache && activity.cacheFileExists(cacheItem.path))) {
                                        service.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (useMediaCache && activity.cacheFileExists(cacheItem.path)) {
                                        service.setItemFlag(url, true);
                                    } else {
                                        // Completely remove it
                                        service.setItemState(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // Either download or stop it
                                CacheItem.CacheState state = cacheItem.state;
                                // With prefetch on, queued remote non-live tracks are started;
                                // PLAYING or STREAMING records that are not the service's current
                                // track become STOPPED.
                                if (downloadQueued &&
                                        (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isRemote() && !item.kind.isLive()) {
                                        service.downloadItem(item.uri);
                                    }
                                } else if (((state == CacheItem.CacheState.PLAYING) ||
                                        (state == CacheItem.CacheState.STREAMING)) &&
                                        (!isRunning || !isCurrent)) {
                                    // Change state to stopped playing
                                    service.setItemState(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's record follows the service: STREAMING or PLAYING
                            // while it plays, depending on isStreaming, and PAUSED while paused.
                            if (isRunning && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    // Set state to playing
                                    if (activity.audioService.isStreaming()) {
                                        service.setItemState(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        service.setItemState(url, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    // Set state to paused
                                    service.setItemState(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Service isn't running so we don't have details of what's playing
                    trackCount = activity.playlist.size();
                    for (int i = 0; (i < trackCount) && (!isCancelled()); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            // We have details of this item in cache
                            if (service.containsItem(url)) {
                                CacheItem cacheItem = service.getItem(url);
                                // Without a service only the file checks run, and continue skips
                                // the changed flag for records that are already consistent.
                                if (cacheItem.flagged) {
                                    if (useMediaCache && activity.cacheFileExists(cacheItem.path)) {
                                        // All is well, nothing to do
                                        continue;
                                    }
                                    service.setItemFlag(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (useMediaCache && activity.cacheFileExists(cacheItem.path)) {
                                        service.setItemFlag(url, true);
                                    } else {
                                        // Completely remove it
                                        service.setItemState(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.cacheService;
                }
            }
            // The Boolean result reaches onPostExecute, which repaints the list only if something
            // changed and the task was not cancelled.
            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled()) {
                if (changed && (activity.recycler != null)) {
                    RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Every broadcast is ignored unless the service holds this activity's playlist, so messages
     * about another screen's playback do not touch these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (serviceHasPlaylist()) {
                if ("com.belridor.kpoplengkap.broadcast.STATE_CHANGED".equals(action)) {
                    String stateText = intent.getStringExtra(
                            "com.belridor.kpoplengkap.extra.STATE");
                    intent.getIntExtra("com.belridor.kpoplengkap.extra.PLAYER_TYPE", 0);
                    // valueOf requires the STATE extra to name a PlaybackState constant; a missing
                    // or unknown name makes it throw.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
                    switch (state) {
                        // Preparing shows the service's text, the pause button and a zeroed
                        // position; Playing refreshes all controls; Paused shows play and blinks
                        // the time; Stopped zeroes the position and blanks the title unless it is
                        // empty or the no_track text.
                        case Preparing:
                            // Set UI for connecting
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekbar != null) {
                                seekbar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        case Playing:
                            isStateLoggingEnabled();
                            updatePlaybackUi();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;
                        case Stopped:
                            if (seekbar == null) {
                                seekbar =
                                        (SeekBar) findViewById(com.belridor.kpoplengkap.R.id.seekbar);
                            }
                            if (seekbar != null) {
                                seekbar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            if ((currentTitle == null) ||
                                    currentTitle.equals(
                                            getString(com.belridor.kpoplengkap.R.string.no_track)) == true) {
                                // Leave it as it was
                            } else {
                                // Blank it
                                setTrackTitle("");
                            }
                            break;
                    }
                    // Update the list so it paints the selected item with a different color
                    RecyclerView.Adapter adapter = recycler.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.belridor.kpoplengkap.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekbar != null) {
                        int currentPosition = intent.getIntExtra(
                                "com.belridor.kpoplengkap.extra.SEEK_POSITION", 0);
                        seekbar.setProgress(currentPosition);
                        setCurrentTime(
                                TimeFormat.format(currentPosition));
                    } else {
                        isLoggingEnabled();
                    }
                } else if ("com.belridor.kpoplengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    isTextLoggingEnabled();
                    // Just use that text
                    String nowPlayingText = intent.getStringExtra(
                            "com.belridor.kpoplengkap.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the no_track placeholder, so the title never shows blank
                    // from this path unless the stopped case below applies.
                    if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                        nowPlayingText = getString(com.belridor.kpoplengkap.R.string.no_track);
                    } else {
                        // Changing to a new blank value from something else?
                        if ((audioService != null) &&
                                (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)) {
                            if ((currentTitle == null) ||
                                    currentTitle.equals(
                                            getString(com.belridor.kpoplengkap.R.string.no_track)) == true) {
                                // Leave it as it was
                            } else {
                                // Blank it
                                nowPlayingText = "";
                            }
                        }
                    }
                    setTrackTitle(nowPlayingText);
                } else if ("com.belridor.kpoplengkap.broadcast.TRACK_CHANGED".equals(action)) {
                    // Nothing to do for track change
                } else if ("com.belridor.kpoplengkap.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra(
                            "com.belridor.kpoplengkap.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    // Receives broadcasts from audio caching service
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCachingEnabled();
        }
    }

    // Receives broadcasts from playlist manager
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The previous playlist is compared before being replaced, so currentIsPlaying means
            // the service had no list or was using the old version of this one. The loaded list
            // keeps the modes from preferences, is synced to the service, shown, saved again, and
            // handed to the service when currentIsPlaying.
            if ("com.belridor.kpoplengkap.Audio622479.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean currentIsPlaying = false;
                if ((audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist))) {
                    currentIsPlaying = true;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist =
                        Audio622479_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Hand the new playlist to the service
                    syncServicePlaylist(playlist);
                    // Keeps location in list and creates/updates adapter
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Always resave it
                    savePlaylist();
                    if (currentIsPlaying) {
                        // Update service with new playlist
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    isStateLoggingEnabled();
                    updatePlaybackUi();
                    isLoggingEnabled();
                    if (audioService != null) {
                        if (serviceHasPlaylist() && (audioService.getPlaybackState() ==
                                AudioService.PlaybackState.Paused)) {
                            // Just start the blink
                            startBlinking();
                        }
                    }
                    isCachingEnabled();
                }
            } else if ("com.belridor.kpoplengkap.Audio622479.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist, expand it
                expandPlaylist();
            } else if ("com.belridor.kpoplengkap.Audio622479.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like a loaded playlist, except that it is not saved again here, because
                // expandPlaylist asked the manager to save after expanding; the spinner is hidden
                // when this broadcast arrives.
                boolean currentIsPlaying = false;
                if ((audioService != null) &&
                        ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist))) {
                    currentIsPlaying = true;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist =
                        Audio622479_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Hand the new playlist to the service
                    syncServicePlaylist(playlist);
                    // Keeps location in list and creates/updates adapter
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (currentIsPlaying) {
                        // Update service with new playlist
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    isCachingEnabled();
                }
                hideRefreshAction();
            } else if ("com.belridor.kpoplengkap.Audio622479.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.belridor.kpoplengkap.Audio622479.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra(
                        "com.belridor.kpoplengkap.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf requires the STATUS extra to be a PlaylistStatus constant name. Only
                    // ERROR_EXPANDING stops the spinner; other statuses leave the screen
                    // unchanged.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            // Stop throbber
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Receives broadcasts from the ringtone service
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.belridor.kpoplengkap.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.belridor.kpoplengkap.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * If the menu has not been created yet, the request is remembered in
     * startProgressWhenActionReady and applied by onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenActionReady = false;
        } else {
            startProgressWhenActionReady = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenActionReady = false;
    }

    /**
     * The seek bar is looked up again on every call, since onStop drops it. Controls are live only
     * when the service holds this playlist: the bar's maximum is the duration, the position and
     * total times are shown, the title is taken from the service if none is showing, and the
     * one-second progress loop starts while playing. Otherwise everything is disabled, zeroed and
     * titled with no_track.
     */
    private void updatePlaybackUi() {
        // Updates all UI elements related to playback state

        seekbar = (SeekBar) findViewById(com.belridor.kpoplengkap.R.id.seekbar);
        if (seekbar != null) {
            if ((audioService != null) && serviceHasPlaylist()) {
                seekbar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekbar.setMax(audioService.getDuration());
                    // Show the service's text if no title is shown yet
                    if ((titleView == null) || (currentTitle == null) ||
                            currentTitle.equals(getString(com.belridor.kpoplengkap.R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekbar.setProgress(currentPosition);
                        setCurrentTime(
                                TimeFormat.format(currentPosition));
                    } else {
                        seekbar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int totalDuration = audioService.getDuration();
                    if (totalDuration != -1) {
                        setTotalTime(TimeFormat.format(totalDuration));
                    } else {
                        setTotalTime("0:00");
                    }
                    // Start UI updater to update progress bar
                    if (audioService.isPlaying()) {
                        seekbar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    // Seek bar is empty
                    seekbar.setProgress(0);
                }
                // Let the user seek
                seekbar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onProgressChanged(SeekBar seekBar,
                                                          int progress,
                                                          boolean fromUser) {
                                // Only changes made by the user seek the player, and only when the
                                // service holds this playlist; changes made by setProgress from
                                // the code report fromUser false and are ignored here.
                                if (fromUser && (audioService != null)) {
                                    if (serviceHasPlaylist()) {
                                        // Update service
                                        audioService.seekTo(progress);
                                    }
                                    setCurrentTime(TimeFormat.format(progress));
                                }
                            }
                        });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekbar.setEnabled(false);
                seekbar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(com.belridor.kpoplengkap.R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Starts the blink timer that toggles the current-time label.
     */
    private void startBlinking() {
        // Starts the track position blinking animation

        if (blinkRunnable != null) {
            blinkRunnable.start();
        }
    }

    /**
     * The timer is stopped only when the time view has been found, and the label is made visible
     * so it does not stay hidden mid-blink.
     */
    private void stopBlinking() {
        // Stops the track position blinking animation

        if ((blinkRunnable != null) && (currentTimeView != null)) {
            blinkRunnable.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Creates each dialog once per id. Cancelling the progress dialog cancels the fetch and
     * removes the dialog so a later request builds a fresh one; the track info dialog clears
     * showingTrackInfo on OK or cancel, so it is not restored after recreation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Shows given dialog

        Dialog dialog;
        android.support.v7.app.AlertDialog.Builder builder;
        android.support.v7.app.AlertDialog alert;
        switch (id) {
            case DIALOG_GETTING_TRACK_INFO:
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = (Dialog) progressDialog;
                progressDialog.setMessage(
                        getString(com.belridor.kpoplengkap.R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            gettingTrackInfoForItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(Audio622479.this);
                trackInfoView = factory.inflate(com.belridor.kpoplengkap.R.layout.audio_track_info, null);
                builder = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(com.belridor.kpoplengkap.R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                alert = builder.create();
                dialog = (Dialog) alert;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs before every showing, which is why the metadata fetch starts here. Live streams fetch
     * their status page through Downloader when hasNewHtml allows and otherwise show an empty
     * result; asset files go to AssetTagTask; other tracks go to TrackLoadTask; with no item,
     * Audio622479_NoTrackInfo runs.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_GETTING_TRACK_INFO: {
                final AudioItem item = gettingTrackInfoForItem;
                if (item != null) {
                    if (item.kind.isLive()) {
                        // Get shoutcast track info
                        if (hasNewHtml(item.uri)) {
                            gettingTrackInfoForItem = item;
                            Downloader downloader = new Downloader(new Audio622479_TrackListener(this, item));
                            metadataTask = downloader;
                            downloader.execute(new String[]{item.uri});
                            return;
                        }
                        // Page is the same as last time, show what we have
                        showTrackInfo(item, TrackInfoResult.empty());
                        return;
                    }
                    gettingTrackInfoForItem = item;
                    if (item.isAsset()) {
                        AssetTagTask assetTask = new AssetTagTask(new Audio622479_DetailsListener(this, item));
                        metadataTask = assetTask;
                        try {
                            // Asset paths are relative to the playlist folder when one is set:
                            // folder "tracks" and uri "a.mp3" open "tracks/a.mp3", while a null or
                            // empty folder opens "a.mp3" unchanged.
                            String path = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if ((folder != null) &&
                                    ("".equals(folder) == false)) {
                                path = folder + "/" + path;
                            }
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                            metadataTask = null;
                            gettingTrackInfoForItem = null;
                            // Get rid of dialog
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        new Audio622479_ShowItemInfo(Audio622479.this, item).run();
                                    }
                                });
                            }
                        }
                        return;
                    }
                    // Get it from the track itself
                    TrackLoadTask loadTask = new TrackLoadTask(new Audio622479_DetailsListener(this, item));
                    metadataTask = loadTask;
                    loadTask.execute(new String[]{item.uri});
                    return;
                }
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            new Audio622479_NoTrackInfo(Audio622479.this).run();
                        }
                    });
                }
                break;
            }
            case DIALOG_TRACK_INFO:
                // Every section follows the same rule: its heading, divider and value are shown
                // only when the field is non-empty, and all three are hidden otherwise, so stale
                // values from a previous showing never remain visible.
                if (showingTrackInfo && (trackInfoView != null)) {
                    // Set title text
                    TextView textView = (TextView) trackInfoView.findViewById(
                            com.belridor.kpoplengkap.R.id.title_text);
                    if (textView != null) {
                        textView.setText(
                                (trackInfoTitle != null) && (trackInfoTitle.length() > 0) ?
                                        trackInfoTitle :
                                        getString(com.belridor.kpoplengkap.R.string.track_has_no_title));
                    }
                    View heading = null;
                    View line = null;
                    TextView value = null;
                    // Artist heading and value
                    heading = trackInfoView.findViewById(
                            com.belridor.kpoplengkap.R.id.artist_heading);
                    line = trackInfoView.findViewById(
                            com.belridor.kpoplengkap.R.id.artist_line);
                    value = (TextView) trackInfoView.findViewById(
                            com.belridor.kpoplengkap.R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (value != null) {
                            value.setText(trackInfoArtist);
                            value.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (value != null) {
                            value.setVisibility(View.GONE);
                        }
                    }
                    // Album heading and value
                    heading = trackInfoView.findViewById(
                            com.belridor.kpoplengkap.R.id.album_heading);
                    line = trackInfoView.findViewById(
                            com.belridor.kpoplengkap.R.id.album_line);
                    value = (TextView) trackInfoView.findViewById(
                            com.belridor.kpoplengkap.R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (value != null) {
                            value.setText(trackInfoAlbum);
                            value.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (value != null) {
                            value.setVisibility(View.GONE);
                        }
                    }
                    // Year heading and value
                    heading = trackInfoView.findViewById(
                            com.belridor.kpoplengkap.R.id.year_heading);
                    line = trackInfoView.findViewById(
                            com.belridor.kpoplengkap.R.id.year_line);
                    value = (TextView) trackInfoView.findViewById(
                            com.belridor.kpoplengkap.R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (value != null) {
                            value.setText(trackInfoYear);
                            value.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (value != null) {
                            value.setVisibility(View.GONE);
                        }
                    }
                    // Shoutcast info heading and value
                    heading = trackInfoView.findViewById(
                            com.belridor.kpoplengkap.R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(
                            com.belridor.kpoplengkap.R.id.shoutcast_line);
                    value = (TextView) trackInfoView.findViewById(
                            com.belridor.kpoplengkap.R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (value != null) {
                            value.setText(trackInfoShoutcast);
                            value.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (value != null) {
                            value.setVisibility(View.GONE);
                        }
                    }
                    // Description heading and value
                    heading = trackInfoView.findViewById(
                            com.belridor.kpoplengkap.R.id.description_heading);
                    line = trackInfoView.findViewById(
                            com.belridor.kpoplengkap.R.id.description_line);
                    value = (TextView) trackInfoView.findViewById(
                            com.belridor.kpoplengkap.R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (value != null) {
                            value.setText(trackInfoDescription);
                            value.setVisibility(View.VISIBLE);
                            final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(
                                    com.belridor.kpoplengkap.R.id.scrollview);
                            if (scrollview != null) {
                                // The saved scroll offset is applied in a posted runnable so it
                                // runs after the dialog has been laid out and the content has a
                                // height to scroll within.
                                scrollview.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollview.scrollTo(
                                                0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (value != null) {
                            value.setVisibility(View.GONE);
                        }
                    }
                }
                break;
        }
    }

    /**
     * The share item is removed when share is not allowed and otherwise pinned to the action bar
     * with its icon. The refresh item is kept only when needRefreshAction is true, and a spinner
     * requested earlier starts now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Called once when before onPrepareOptionsMenu() to create menu

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(com.belridor.kpoplengkap.R.menu.audio_list_options_menu, menu);
        if (shareMenuAllowed == false) {
            menu.removeItem(com.belridor.kpoplengkap.R.id.share);
        } else {
            MenuItem item = menu.findItem(com.belridor.kpoplengkap.R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(
                            com.belridor.kpoplengkap.R.drawable.ic_share_black_24dp);
                }
            }
        }
        if (needRefreshAction) {
            // Get refresh menu item reference
            refreshItem =
                    menu.findItem(com.belridor.kpoplengkap.R.id.refresh);
            if (startProgressWhenActionReady) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(com.belridor.kpoplengkap.R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu items that match the stored shuffle and repeat modes each time the menu
     * opens; repeat defaults to the off item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Set shuffle/repeat mode menu item radio buttons
        MenuItem item =
                menu.findItem(com.belridor.kpoplengkap.R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                item = subMenu.findItem(
                        (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                                com.belridor.kpoplengkap.R.id.shuffle_mode_off :
                                com.belridor.kpoplengkap.R.id.shuffle_mode_on));
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(com.belridor.kpoplengkap.R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int itemId = com.belridor.kpoplengkap.R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        break;
                    case ONE_TRACK:
                        itemId =
                                com.belridor.kpoplengkap.R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = com.belridor.kpoplengkap.R.id.repeat_mode_all;
                        break;
                }
                item = subMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * A granted storage permission sets the sound for pendingTrackIndex with the type matching the
     * request code; an empty result array means the request was cancelled. The pending values are
     * cleared afterwards for every request code, including ones passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Called once the user has answered a permission request

        switch (requestCode) {
            case REQUEST_WRITE_PERMISSION_RINGTONE: {
                // If request is cancelled, empty arrays are returned
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtoneType(
                            pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_WRITE_PERMISSION_NOTIFICATION: {
                // If request is cancelled, empty arrays are returned
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtoneType(
                            pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_WRITE_PERMISSION_ALARM: {
                // If request is cancelled, empty arrays are returned
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtoneType(
                            pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(
                        requestCode, permissions, grantResults);
                break;
            }
        }

        // Clear these permission request vars
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on restart: an expanded but unsaved list is
        // expanded again, and a saved list is reloaded only if it is older than one day.
        if (playlistExpandable) {
            AdLoader.resume();
            PlaylistStatus status = Audio622479_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                // Expand it again
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Reload list from disk if more than refresh period old
                loadPlaylistFromStorage(UPDATE_INTERVAL_MILLISECS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
