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
import android.content.res.AssetManager;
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
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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
 * The activity is its own click listener for the player control buttons and also the item-click
 * and context-menu callback for PlaylistAdapter; refreshAdapter passes this in all three roles
 * when it builds the adapter.
 */
public class Audio619880 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator {
    /**
     * -1 means the source id has not been resolved yet; onCreate fills it from
     * AppInfo.getSourceId, and the share actions pass it to AppInfo.getSourceName when there is no
     * track text to share.
     */
    int sourceId = -1;
    /**
     * Codes 1 to 3 have two jobs: they pick the sound type in setSoundWithPermission and are also
     * the request codes of the storage permission request, so onRequestPermissionsResult can tell
     * which assignment to finish. Code 50 is the activity-result code of the system write-settings
     * screen.
     */
    private static final int REQUEST_CODE_SET_RINGTONE = 1;
    private static final int REQUEST_CODE_SET_NOTIFICATION = 2;
    private static final int REQUEST_CODE_SET_ALARM = 3;
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
    /**
     * The sound action and track position waiting on a permission answer; -1 in either field means
     * nothing is pending. They are set before any dialog or permission request and reset to -1
     * once the action runs or the user declines.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;

    static {
        flag = true;
    }

    /**
     * Returns "audio_event": the lowercased type name followed by a fixed suffix.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Overwritten with PodcastPreferences.getPlaybackType in every onStart.
     */
    private PlaybackType streamType = PlaybackType.STREAM;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Toast toast = null;
    private String statusText;
    /**
     * Both colors hold a fixed starting value until applyToolbarColors runs in onCreate and again
     * from onToolbarSwatchReady; the shuffle and repeat indicator updates read them to pick a tint
     * for the current mode.
     */
    private int primaryColor = -536870913;
    private int accentColor = -536870913;
    private int toolbarColor;
    private boolean serviceBound = false;
    private boolean serviceStartRequested = false;
    private SeekBar seekBar;
    /**
     * These switches decide which context menu entries onCreateItemContextMenu adds, and
     * onContextItemSelected checks them again before acting; showShareButton decides whether the
     * toolbar share action is pinned or removed.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    private boolean showShareButton = true;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Tracks which visibility the next blink tick applies; it is inverted on every tick.
     */
    private boolean titleVisible = false;
    private final Handler uiHandler = new Handler();
    /**
     * Each tick flips timeCurrentView between visible and invisible, so the elapsed time blinks
     * while playback is paused. The blinker is started when the service reports Paused for this
     * playlist and stopped through stopTitleBlink, which also leaves the label visible.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // The label is looked up lazily by setCurrentTimeText and is null again after nothing
            // has cached it, so a tick before that does nothing.
            if (timeCurrentView != null) {
                // The view takes the current flag value and the flag is then inverted, so
                // consecutive ticks alternate between shown and hidden.
                if (titleVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                titleVisible = !titleVisible;
            }
        }
    });
    /**
     * Polls the service for the playback position once a second and mirrors it on the seek bar and
     * the elapsed time label. It reposts itself only while the service reports playing, so the
     * polling ends by itself on pause or stop; refreshPlaybackUi starts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Without a connected service there is nothing to poll, and returning here also ends
            // the repost chain.
            if (audioService == null) {
                return;
            }
            // onStop sets seekBar to null, so a tick that fires after the activity stops skips the
            // update and does not reschedule itself.
            if (seekBar != null) {
                int position = audioService.getPosition();
                // getPosition returns -1 when there is no position; the progress is still set to
                // -1, which ProgressBar clamps to its minimum, and the label shows "0:00".
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                // Rescheduling through the seek bar's own post queue ties the callback to that
                // view; when playback is not running, the chain ends here.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };
    /**
     * Display rotation captured at the end of onCreate; -1 until then.
     */
    private int lastRotation = -1;
    /**
     * Track position from the launching intent's "AutoPlayTrack" extra, -1 when absent. It is
     * consumed once, by onServiceConnected or by refreshAdapter, whichever first has both the
     * playlist and the service, and then reset to -1.
     */
    private int autoPlayIndex = -1;
    /**
     * Asks for track 0 to start once both the playlist and the service are available; onCreate
     * resets it to false and both consumers clear it after use.
     */
    private boolean pendingAutoPlay;
    private AudioService audioService;
    /**
     * Handles the connection to the audio service: it takes the service instance out of the
     * binder's serviceRef, reconciles the activity's playlist with whatever the service is already
     * holding, and runs any pending auto-play request.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The cast assumes the service hands back a ServiceBinder; a different binder type
            // would throw ClassCastException here.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // The UI is refreshed before the playlists are reconciled, so the seek bar and title
            // first reflect the service's current state.
            refreshPlaybackUi();
            // Blinking resumes only if the service is paused on the same playlist this activity
            // shows; for any other playlist the controls stay idle.
            if (audioService != null && isPlayingPlaylist()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (titleBlinker != null) {
                        titleBlinker.start();
                    }
                }
            }
            // Reconciles the two playlists. If the service has none or an empty one, it gets this
            // activity's playlist. If it already holds the same playlist (isSameAs), the activity
            // adopts the service's instance so the list shows the live current index and state,
            // and the adapter is pointed at it. If it holds a different playlist, that playlist
            // keeps playing untouched.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    // playerType 0 and setAutoStart(false) accompany each hand-over of this
                    // activity's playlist, as they do in playTrack.
                    audioService.playerType = 0;
                    audioService.setAutoStart(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 0;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playlist);
                    }
                }
                // Auto-play is consumed here if refreshAdapter has not already done so; unlike
                // refreshAdapter, this path starts the track without first checking whether the
                // service is stopped or paused.
                if (autoPlayIndex >= 0) {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
            // The indicators show the effective modes, so a saved preference wins over the modes
            // stored in the playlist or the service.
            updateShuffleIndicator(getEffectiveShuffleMode());
            updateRepeatIndicator(getEffectiveRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its last reference until
            // onDestroy sets it to null.
            serviceBound = false;
        }
    };
    private AudioCacheApi trackInfoLoader;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    /**
     * Handles the connection to the audio cache service: it takes the service from the binder,
     * selects "audio_cache.dat" on it, then calls mergeAndDelete with this activity's own cache
     * file name. While audioCacheService is null, the context menu falls back to sending
     * start-service intents to AudioCacheService.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio619880_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Dropping the loader on disconnect means nothing keeps using it against a service
            // that is gone.
            cacheServiceBound = false;
            trackInfoLoader = null;
        }
    };
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * The trackInfo fields hold the text that onPrepareDialog puts into the track-info dialog (id
     * 2). showTrackInfo fills them, and onSaveInstanceState and onCreate carry them across
     * recreation so a dialog that was showing is refilled from them.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose metadata is being fetched while progress dialog 3 is shown; non-null means a
     * lookup is requested or running. It is saved under "GettingTrackInfo" so a recreated activity
     * restarts the lookup.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running metadata lookup; cancelled when the progress dialog is cancelled and in
     * onDestroy, and cleared by showTrackInfo when a result arrives.
     */
    PendingTrackTask trackInfoTask;
    /**
     * Compared against item URIs by hasChanged; volatile makes a write from any thread visible to
     * the UI thread. It is saved under the key "LastBad7Html".
     */
    volatile String lastFailedUrl;
    /**
     * True when the track resources need expanding by the playlist manager; it decides whether
     * onCreate loads the saved playlist file, whether onRestart reloads it and whether onStop
     * saves it.
     */
    private boolean playlistExpandable;
    private boolean isRetainingInstance;
    /**
     * The toolbar refresh item, or null before the menu exists or when no refresh action is
     * needed. progressWhenReady records that the animation was requested while the item did not
     * exist yet, so onCreateOptionsMenu can start it later.
     */
    private MenuItem refreshMenuItem;
    private boolean progressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set when the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    private View trackInfoView;
    /**
     * True while the track-info dialog is up; cleared by its OK and cancel handlers and carried
     * across recreation so that dialog can be refilled.
     */
    boolean showingTrackInfo;
    /**
     * The list the adapter shows. PlaylistManagerReceiver replaces it with the manager's playlist,
     * and onServiceConnected may swap it for the service's own instance when both are the same
     * playlist.
     */
    private Playlist playlist;
    /**
     * Background pass that reconciles cache entries with the list; onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;

    private static boolean flag;
    /**
     * Shared by all instances; isParentReachable asks it with the key "material".
     */
    private static AndromoActivity.ParentChecker parentReachability = new AndromoActivity.ParentChecker();

    /**
     * Builds the share text for an item: the title followed by the non-empty ones of artist, album
     * and year in parentheses, then the URI for remote items; with no title it uses the bare URI.
     * The result is formatted into the listening_to string. Example: title "Song", artist
     * "Artist", album "Best", no year gives "Song (Artist, Best)".
     */
    private String getNowPlayingText(AudioItem item) {
        String album;
        String year;
        String nowPlayingText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                album = item.album;
                year = item.year;
                // Empty strings count as missing, just like null, so an empty field never leaves a
                // stray comma.
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // The parentheses appear only if at least one part exists; a title alone stays
                // bare.
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                // Remote items get their URI appended after a space, so the shared text carries
                // the link to the stream.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                nowPlayingText = title;
            } else {
                album = item.uri;
                if (album != null && album.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Records the pending action, then checks the storage write permission. If it is missing, the
     * permission is requested, after a confirmation dialog when the system says a rationale should
     * be shown; onRequestPermissionsResult finishes the job. If it is already granted, the
     * matching sound type is applied at once and the pending state is cleared. The request code
     * passed to the permission request is the sound type itself.
     */
    private void setSoundWithPermission(int requestType, int trackIndex) {
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // shouldShowRequestPermissionRationale is true after an earlier denial that was not
            // marked as final, which is the case where an explanation is shown before asking
            // again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is read from pendingRequestType when the button
                                // is pressed, and onRequestPermissionsResult maps it back to a
                                // sound type.
                                ActivityCompat.requestPermissions(Audio619880.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            // The negative button and any other choice abandon the request so that
                            // no stale pending action remains.
                            default:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                // Dismissing with back or a tap outside the dialog also abandons the request.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), listener,
                        cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
            }
        } else {
            // A type other than the three known codes applies nothing, but the pending state below
            // is still cleared.
            switch (requestType) {
                case REQUEST_CODE_SET_RINGTONE:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_CODE_SET_NOTIFICATION:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_CODE_SET_ALARM:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist file; maxAgeMillis travels
     * as the MAX_AGE_MILLISECS extra. The outcome arrives as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver, and the latter makes the activity
     * expand the playlist from resources.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.belridor.kpoplengkap.Audio619880.PlaylistManager.action.LOAD", null,
                this, Audio619880_PlaylistManager.class);
        intent.putExtra("com.belridor.kpoplengkap.PlaylistManager.extra.FILENAME", "Audio619880_playlist.json");
        intent.putExtra("com.belridor.kpoplengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Receives the result of a metadata lookup and shows it. The field updates and the dialog
     * calls are posted to uiHandler, which is created with the activity on the main thread, so a
     * caller on any thread may use this method. The task and pending item are cleared at once, so
     * onSaveInstanceState does not restart a finished lookup.
     */
    void showTrackInfo(final AudioItem item, final TrackInfoResult result) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed, not just dismissed, so onCreateDialog builds
                    // a fresh one with a new cancel listener the next time.
                    removeDialog(3);
                    String newShoutcast = "";
                    String newTitle = "";
                    String newArtist = "";
                    String newAlbum = "";
                    String newYear = "";
                    // A null result, or the very instance returned by TrackInfoResult.empty(),
                    // shows just the title; other results also fill the status block below.
                    if (result == null || result == TrackInfoResult.empty()) {
                        newTitle = item.title;
                    } else {
                        String lineSeparator = System.getProperty("line.separator");
                        String resultDescription = result.getDescription();
                        // A non-empty description goes below the title after two line separators,
                        // that is one blank line.
                        if (resultDescription.length() > 0) {
                            newTitle = item.title + lineSeparator + lineSeparator + resultDescription;
                        } else {
                            newTitle = item.title;
                        }
                        // The status text has five lines: online or offline, current and unique
                        // listeners, peak listeners, max listeners and bitrate, each from a
                        // formatted string resource.
                        newShoutcast = getString(result.online != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline) +
                                lineSeparator +
                                getString(R.string.metadata_current_listeners, result.currentListeners,
                                        result.uniqueListeners) + lineSeparator +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) +
                                lineSeparator +
                                getString(R.string.metadata_max_listeners, result.maxListeners) +
                                lineSeparator +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    // Artist, album and year are set to empty on this path, so onPrepareDialog
                    // hides those rows.
                    trackInfoTitle = newTitle;
                    trackInfoShoutcast = newShoutcast;
                    trackInfoArtist = newArtist;
                    trackInfoAlbum = newAlbum;
                    trackInfoYear = newYear;
                    trackInfoDescription = item.description;
                    // Each new result opens scrolled to the top; onSaveInstanceState captures the
                    // real offset only while the dialog is showing.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // A managed dialog is built by onCreateDialog on first use and filled by
                    // onPrepareDialog on every show, which is where these fields are read.
                    showDialog(2);
                    hasChanged(item.uri);
                }
            });
        }
    }

    // Hands a loaded playlist to the service, carrying over the track the service is positioned on
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // Acts only when both the service and the loaded playlist exist. If the service already
        // holds a playlist that differs from the activity's, and the loaded list is not the same
        // playlist either, the service is left alone. Otherwise the loaded list takes over the
        // service's current track: the service's index is kept if the loaded list has the same
        // track there, else the current item is searched by item and then by URI. Example: the
        // service plays track X at index 3 and the loaded list has X at 5, so index 5 becomes
        // current.
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(loadedPlaylist)) {
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // -1 means the service has no current position, so the loaded list has to be
                    // searched.
                    if (currentIndex == -1 ||
                            !AudioItem.isSameTrack(loadedPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            currentIndex = loadedPlaylist.indexOf(item);
                            if (currentIndex == -1) {
                                currentIndex = loadedPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index the loaded list does not contain (-1 from a failed search, for
                    // example) leaves that list's own current index unchanged.
                    if (loadedPlaylist.isValidIndex(currentIndex)) {
                        loadedPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The service's playback state is copied so the adapter rows show the same state
                // the service is in.
                loadedPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Reached also when the service had no playlist at all; the loaded list is then handed
            // over as is.
            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 0;
        }
    }

    /**
     * Applies the mode to the activity's playlist and to the service's, shuffling both when
     * SHUFFLE is chosen. The service's list is not shuffled again when it holds the same tracks as
     * the activity's list, which was just shuffled. The mode is then shown on the indicator, saved
     * under PLAYLIST_MODE and announced with an optional toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !servicePlaylist.hasSameTracks(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the next getSavedShuffleMode call reads the new
                // value.
                editor.commit();
            }
        }
        // The options menu passes null here, so choosing from the menu changes the mode without a
        // toast.
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * SHUFFLE keeps the current icon and tints it primaryColor; SEQUENTIAL and any other mode
     * reset the shuffle icon and tint it accentColor, so an active mode stands out from an
     * inactive one.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator =
                (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int color;
            switch (shuffleMode) {
                case SHUFFLE:
                    color = primaryColor;
                    break;
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    color = accentColor;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the mode to the service and to the activity's playlist, then updates the indicator,
     * saves it under REPEAT_MODE and shows an optional toast; a null or empty message skips the
     * toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Each repeat mode picks an icon and a tint: OFF uses the plain repeat icon with accentColor,
     * ONE_TRACK uses the repeat-one icon with primaryColor, and ALL_TRACKS uses the plain icon
     * with primaryColor. Any other value falls back to the OFF look. The SRC_IN tint applied after
     * the switch is the one left on the view.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    color = accentColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(
                            ThemeUtils.getColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The same listener serves both buttons and tells them apart by the which argument; dismissing
     * by back or an outside tap calls cancelListener instead, so callers handle all three exits.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder
                (this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The pause button is shown only when the service is playing and holds this activity's
     * playlist; otherwise play is shown. Exactly one of the two is visible, and both views are
     * looked up lazily and cached.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPauseButton = (isPlaying && isPlayingPlaylist());

        if (null == playButton) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (null == pauseButton) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True when the URL is non-null and differs from lastFailedUrl; while lastFailedUrl is null,
     * any non-null URL counts as changed. onPrepareDialog uses it to decide whether a live item's
     * metadata is downloaded.
     */
    private boolean hasChanged(String newUrl) {
        return newUrl != null && !newUrl.equals(lastFailedUrl);
    }

    /**
     * On API 23 and later, writing system settings needs a grant from a system screen, not a
     * runtime dialog. OK opens ACTION_MANAGE_WRITE_SETTINGS for this package with request code 50,
     * and the pending action stays stored until onActivityResult checks the result and resumes
     * through setSoundWithPermission.
     */
    private void requestWriteSettingsPermission(int requestType, int trackIndex) {
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent writeSettingsIntent = new Intent(
                                Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The "package:" URI points the settings screen at this application's own
                        // entry.
                        writeSettingsIntent.setData(Uri.parse("package:com.belridor.kpoplengkap"));
                        startActivityForResult(writeSettingsIntent, REQUEST_CODE_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), listener,
                cancelListener);
    }

    /**
     * A single Toast is reused, so a quick series of messages replaces the shown text instead of
     * queueing one toast after another.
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
     * Recomputes the control colors. -1 means the primary color comes from the toolbar theme's
     * contrast color; if there is no theme, the previous primaryColor is kept. Any other value is
     * used directly. The accent starts equal to primary and becomes a blend of the theme style and
     * primary when a toolbar theme exists. Play, pause, previous, next, the title and both time
     * labels get the primary color, and the two indicators get the accent.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int toolbarThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                primaryColor = ThemeUtils.getContrastColor(
                        ThemeUtils.getThemeStyle(this, toolbarThemeResId));
            }
        } else {
            primaryColor = color;
        }

        // Without a toolbar theme the accent stays equal to primary, so the indicators look the
        // same in every mode.
        accentColor = primaryColor;
        int toolbarThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            accentColor = ThemeUtils.blendColors(
                    ThemeUtils.getThemeStyle(this, toolbarThemeResId), primaryColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackNameTextView =
                (TextView) findViewById(R.id.track_title);
        if (trackNameTextView != null) {
            trackNameTextView.setTextColor(primaryColor);
        }
        TextView currentTimeTextView =
                (TextView) findViewById(R.id.time_current);
        if (currentTimeTextView != null) {
            currentTimeTextView.setTextColor(primaryColor);
        }
        ImageView prevButton = (ImageView)
                findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView)
                findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = (ImageView)
                findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView)
                findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotalTextView =
                (TextView) findViewById(R.id.time_total);
        if (timeTotalTextView != null) {
            timeTotalTextView.setTextColor(primaryColor);
        }
    }

    /**
     * Guards run in this order: external storage mounted, playlist present, valid index, item not
     * live, and telephony present for ringtones. Each failure shows a long toast and stops. On
     * success the item, the playlist folder and the sound type go to SetRingtoneService, which
     * reports back through SetRingtoneReceiver broadcasts.
     */
    private void setAsSound(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    // Live items are rejected with a message that names the sound type through
                    // getSoundTypeName.
                    if (item.kind.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG)
                                .show();
                        return;
                    }
                    // Only the ringtone needs telephony; notification and alarm sounds are allowed
                    // on devices without a phone radio.
                    if (!hasPhoneService() &&
                            ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.belridor.kpoplengkap.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.belridor.kpoplengkap.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.belridor.kpoplengkap.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The view is looked up on first use and cached; a layout without it makes this a silent
     * no-op.
     */
    private void setCurrentTimeText(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    /**
     * Cached lazily like the elapsed time label; a missing view makes this a no-op.
     */
    private void setTotalTimeText(String time) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(time);
        }
    }

    /**
     * Moves the playlist to the track, then confirms through the adapter that the position holds
     * an item. It hands the playlist to the service and starts the service's play action with
     * TRACK_INDEX. Nothing happens before the service has connected, because audioService is still
     * null then. If the binding was lost, it binds again and the connection callback refreshes the
     * UI; otherwise the UI is refreshed here.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(trackIndex);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 0;
                audioService.setAutoStart(false);
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra("com.belridor.kpoplengkap.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                // Clearing the cached title view makes refreshPlaybackUi take the service's
                // now-playing text instead of keeping the old title.
                trackTitleView = null;
                if (!serviceBound) {
                    serviceStartRequested = true;
                    bindService(intent, audioConnection, BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * Maps the three RingtoneManager types to their display names; any other value throws
     * IllegalArgumentException, so callers pass only those three constants.
     */
    private String getSoundTypeName(int ringtoneType) {
        int stringId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(stringId);
    }

    /**
     * The text is stored in statusText even when the view is missing, because onSaveInstanceState
     * saves it and other methods compare it with the no_track text.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Rebuilds the playlist from resources through the playlist manager. The descriptor, with a
     * fixed id, the effective modes and this activity's class name, is passed through the
     * manager's static setCurrentPlaylist, and the intent carries the resource array ids plus
     * SAVE_AFTER_EXPANDING. The refresh animation runs until a PLAYLIST_EXPANDED or
     * ERROR_EXPANDING broadcast stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.belridor.kpoplengkap.Audio619880.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio619880_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Audio619880/playlist_1067125_796455_619880";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getEffectiveShuffleMode();
        builder.repeatMode = getEffectiveRepeatMode();
        builder.activityClassName = getClass().getName();
        // The descriptor has to be set before startService, since the intent itself carries only
        // resource ids and the file name.
        Audio619880_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.belridor.kpoplengkap.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio619880_track_files);
        intent.putExtra("com.belridor.kpoplengkap.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio619880_track_titles);
        intent.putExtra("com.belridor.kpoplengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio619880_track_descriptions);
        intent.putExtra("com.belridor.kpoplengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio619880_track_types);
        intent.putExtra("com.belridor.kpoplengkap.PlaylistManager.extra.FILENAME", "Audio619880_playlist.json");
        intent.putExtra("com.belridor.kpoplengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on the first call, with this activity as click listener and context menu
     * creator; later calls only swap in the current playlist. After restoring the scroll position
     * it consumes any auto-play request, but plays only if the service is stopped, or paused on
     * another playlist, so playback already running is not interrupted. The request is cleared
     * whether or not a track started.
     */
    private void refreshAdapter() {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio619880));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayIndex >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isPlayingPlaylist = playlist.isSameAs(servicePlaylist);
                // Example: the service is paused on this same playlist, so isPlayingPlaylist is
                // true and the condition fails; the request is dropped and the paused track stays
                // as it is.
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingPlaylist)) {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
                pendingAutoPlay = false;
            } else if (pendingAutoPlay) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isPlayingPlaylist = playlist.isSameAs(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingPlaylist)) {
                    playTrack(0);
                }
                pendingAutoPlay = false;
            }
        }
    }

    /**
     * Modes live in a file named after a shared audio activity key, while the list position is
     * stored through getPreferences, a file private to this activity class.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.belridor.kpoplengkap.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The saved preference wins. Because getSavedRepeatMode supplies OFF as its default, it
     * returns null only when no preferences object comes back, and only then are the playlist, the
     * service and finally OFF tried.
     */
    private Playlist.RepeatMode getEffectiveRepeatMode() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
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

    /**
     * Same order as the repeat mode: preference, playlist, service, then SEQUENTIAL; in practice
     * the preference default of SEQUENTIAL is used whenever nothing is saved.
     */
    private Playlist.ShuffleMode getEffectiveShuffleMode() {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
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
     * Reads REPEAT_MODE, defaulting to OFF. valueOf throws IllegalArgumentException on text that
     * is not a constant name, and setRepeatMode writes only name() values.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            String repeatModeName =
                    prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }
        return repeatMode;
    }

    /**
     * Reads PLAYLIST_MODE, defaulting to SEQUENTIAL; setShuffleMode writes the name() of the
     * chosen mode.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            String playlistMode = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(playlistMode);
        }
        return shuffleMode;
    }

    /**
     * Scrolls to the first fully visible row saved by saveListPosition, or to row 0 if nothing was
     * saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, the playlist's playback state name and its current
     * index. findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, and
     * that is stored as 0.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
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
                        editor.putString("playerState",
                                playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is connected, a playlist exists and the service holds the same
     * playlist (isSameAs); most UI updates and broadcast handling depend on it.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Apps targeting API 23 and later need the special write-settings grant checked here; earlier
     * versions grant it at install, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * A missing TelephonyManager counts as capable; PHONE_TYPE_NONE, as on a device without a
     * phone radio, does not.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(
                Context.TELEPHONY_SERVICE);
        return telephony == null ||
                telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * True only for the MEDIA_MOUNTED state, which means read and write access; a read-only mount
     * fails.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * If the refresh item exists, its action view is expanded now; otherwise progressWhenReady
     * makes onCreateOptionsMenu start the animation once the item exists.
     */
    private void startRefreshAnimation() {
        boolean delayStart = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            delayStart = false;
        }
        progressWhenReady = delayStart;
    }

    /**
     * Also clears the deferred request, so a menu created later does not start the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Re-finds the seek bar and, when the service is missing or holds another playlist, resets the
     * controls to the idle "no track" look and redraws the list. Otherwise it sets the seek bar's
     * maximum to the track duration, fills the title and both time labels once the player is
     * prepared, starts progress polling while playing, installs the seek listener and shows the
     * right play or pause button. A layout without a seek bar skips all of this.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            } else {
                seekBar.setEnabled(true);
            }

            if (audioService.isPrepared()) {
                seekBar.setMax(audioService.getDuration());
                // The title is replaced only when nothing useful is shown: no cached view, no
                // text, or the no_track text. Text already set by a broadcast is kept.
                if (trackTitleView == null ||
                        statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                String timeText = "0:00";
                if (position != -1) {
                    seekBar.setProgress(position);
                    timeText = TimeFormat.format(position);
                } else {
                    seekBar.setProgress(0);
                }
                setCurrentTimeText(timeText);
                int total = audioService.getDuration();
                timeText = "0:00";
                // getDuration returns -1 when unknown, and then the total label stays at "0:00".
                if (total != -1) {
                    timeText = TimeFormat.format(total);
                }
                setTotalTimeText(timeText);
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }

            // The listener is installed again on each refresh, replacing the previous one.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress,
                                              boolean fromUser) {
                    // setProgress calls made by the poller and the broadcast receiver arrive with
                    // fromUser false, so they never loop back into seekTo.
                    if (fromUser) {
                        if (audioService != null) {
                            // When the service is playing another playlist, the drag moves only
                            // the label and playback is unaffected.
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }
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
    }

    /**
     * The playlist is handed to the manager through its static setCurrentPlaylist before the SAVE
     * intent is sent, because the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.belridor.kpoplengkap.Audio619880.PlaylistManager.action.SAVE", null,
                this, Audio619880_PlaylistManager.class);
        intent.putExtra("com.belridor.kpoplengkap.PlaylistManager.extra.FILENAME", "Audio619880_playlist.json");
        Audio619880_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Acts only when the time label has been cached; it forces the label visible so stopping
     * mid-blink never leaves it hidden.
     */
    private void stopTitleBlink() {
        if (titleBlinker != null) {
            if (timeCurrentView != null) {
                titleBlinker.stop();
                timeCurrentView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio619880_activity_title);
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
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the key "material".
        return parentReachability.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1) for a row that is no longer bound,
     * are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0)
            return;
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id encodes the action and its item id encodes the track position, and
     * onContextItemSelected decodes both. The track-info entry is added only for a non-null item,
     * and the ringtone entry only on devices with telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, Menu.NONE,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (showRingtoneMenu && hasPhoneService()) {
                menu.add(1, position, Menu.NONE,
                        R.string.audio_context_menu_ringtone);
            }
            if (showNotificationMenu) {
                menu.add(2, position, Menu.NONE,
                        R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmMenu) {
                menu.add(3, position, Menu.NONE,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (showShareMenu) {
                menu.add(4, position, Menu.NONE,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Handles only the write-settings screen (code 50). If the grant is now present, the pending
     * action resumes through setSoundWithPermission, which may still ask for storage permission,
     * so write settings are checked first and storage second. Without the grant, the pending
     * action is dropped. Every result is also passed to super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingRequestType, pendingTrackIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches clicks on the control buttons and indicators by view id; clicks on other views
     * fall through with no effect.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                // Play hands this activity's playlist to the service and plays its current index,
                // or 0 without a playlist, so the button switches the service away from any other
                // playlist it held.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    intent.putExtra("com.belridor.kpoplengkap.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.belridor.kpoplengkap.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // With the service on this playlist, previous and next are service actions that
                // change the playing track. Otherwise only the playlist's current index moves and
                // the list is redrawn, with no playback.
                if (isPlayingPlaylist()) {
                    Intent backIntent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(backIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between the two modes; any mode other than SEQUENTIAL counts as on and
                // switches back to SEQUENTIAL.
                Playlist.ShuffleMode shuffleMode =
                        getEffectiveShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode =
                        getEffectiveRepeatMode();
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast
                // naming the new mode.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * The item id is the track position set in onCreateItemContextMenu, and -1 defers to super.
     * The group id picks the action. Handled groups return true and unknown groups go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id != -1) {
            switch (item.getGroupId()) {
                // Groups 1 to 3 check the write-settings grant first; without it the user is asked
                // for it, and the action resumes from onActivityResult.
                case 1:
                    if (showRingtoneMenu) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(REQUEST_CODE_SET_RINGTONE, id);
                        } else {
                            requestWriteSettingsPermission(REQUEST_CODE_SET_RINGTONE, id);
                        }
                    }
                    break;
                case 2:
                    if (showNotificationMenu) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(REQUEST_CODE_SET_NOTIFICATION, id);
                        } else {
                            requestWriteSettingsPermission(REQUEST_CODE_SET_NOTIFICATION, id);
                        }
                    }
                    break;
                case 3:
                    if (showAlarmMenu) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(REQUEST_CODE_SET_ALARM, id);
                        } else {
                            requestWriteSettingsPermission(REQUEST_CODE_SET_ALARM, id);
                        }
                    }
                    break;
                // Sharing sends plain text built by getNowPlayingText; the app's source name is
                // used only if that text comes out empty.
                case 4:
                    if (showShareMenu) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(id);
                            if (audioItem != null) {
                                String title = getNowPlayingText(audioItem);
                                if (title.length() == 0) {
                                    title = getString(R.string.listening_to,
                                            AppInfo.getSourceName(this, sourceId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, title);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                    .show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                // Stores the item and shows progress dialog 3; onPrepareDialog then starts the
                // lookup that matches the item kind.
                case 6:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(id);
                        if (trackItem != null) {
                            pendingTrackInfoItem = trackItem;
                            showDialog(3);
                        }
                    }
                    break;
                // For remote, non-live tracks: builds a pending service intent that plays this
                // track with the playlist id, the manager prefix, an optional title and a pending
                // load intent for the playlist file, then asks the cache to download the track
                // with that intent attached for auto-play. Each PendingIntent gets its own request
                // code from NotificationIds.next(), because PendingIntents with equal request
                // codes and matching intents are reused with flag 0.
                case 11:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(id);
                        if (trackItem != null) {
                            if (trackItem.isRemote() &&
                                    !trackItem.kind.isLive()) {
                                Intent actionIntent = null;
                                int actionIntentId = NotificationIds.next();
                                String trackTitle = trackItem.title;
                                actionIntent =
                                        new Intent("com.belridor.kpoplengkap.audio.action.PLAY", null,
                                                this, AudioService.class);
                                actionIntent.putExtra("com.belridor.kpoplengkap.extra.TRACK_INDEX", id);
                                actionIntent.putExtra("com.belridor.kpoplengkap.extra.PLAYER_TYPE", 0);
                                actionIntent.putExtra("com.belridor.kpoplengkap.extra.PLAYLIST_ID",
                                        playlist.id);
                                actionIntent
                                        .putExtra("com.belridor.kpoplengkap.extra.PLAYLIST_MANAGER_PREFIX",
                                                Audio619880_PlaylistManager.getPrefix());
                                if (trackTitle != null && !trackTitle.isEmpty()) {
                                    actionIntent.putExtra("com.belridor.kpoplengkap.extra.TITLE",
                                            trackTitle);
                                }
                                Intent loadIntent =
                                        Audio619880_PlaylistManager.createLoadIntent(this, "Audio619880_playlist.json");
                                PendingIntent loadPendingIntent = PendingIntent.getService(this,
                                        NotificationIds.next(),
                                        loadIntent, 0);
                                actionIntent.putExtra(
                                        "com.belridor.kpoplengkap.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                                PendingIntent actionPendingIntent =
                                        PendingIntent.getService(this, actionIntentId,
                                                actionIntent, 0);
                                if (actionPendingIntent != null) {
                                    // A connected cache service is called directly; otherwise a
                                    // DOWNLOAD intent carrying the same URI and auto-play intent
                                    // starts it.
                                    if (audioCacheService != null) {
                                        audioCacheService.download(trackItem.uri, false, true,
                                                actionPendingIntent);
                                    } else {
                                        Intent intent = new Intent("com.belridor.kpoplengkap.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.belridor.kpoplengkap.extra.FROM_URI", trackItem.uri);
                                        intent.putExtra("com.belridor.kpoplengkap.extra.AUTOPLAY", true);
                                        intent.putExtra("com.belridor.kpoplengkap.extra.AUTOPLAY_INTENT",
                                                actionPendingIntent);
                                        startService(intent);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;
                // Queues a download for remote, non-live tracks with AUTOPLAY false, directly or
                // through a start intent.
                case 12:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(id);
                        if (trackItem != null) {
                            if (trackItem.isRemote() &&
                                    !trackItem.kind.isLive()) {
                                if (audioCacheService != null) {
                                    audioCacheService.downloadItem(trackItem.uri);
                                } else {
                                    Intent intent =
                                            new Intent("com.belridor.kpoplengkap.AudioCache.action.DOWNLOAD", null,
                                                    getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.belridor.kpoplengkap.extra.FROM_URI",
                                            trackItem.uri);
                                    intent.putExtra("com.belridor.kpoplengkap.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                // Cancelling needs the connected cache service; without it the choice does
                // nothing.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem trackItem = playlist.getItem(id);
                        if (trackItem != null) {
                            audioCacheService.cancelDownload(trackItem.uri);
                        }
                    }
                    break;
                // Pause, and stop in group 17, act only when the service holds this playlist and
                // the chosen row is its current track.
                case 16:
                    if (audioService != null && playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        boolean isPlayingPlaylist = playlist.isSameAs(servicePlaylist) && playlist.isCurrentIndex(id);
                        if (isPlayingPlaylist) {
                            audioService.playerType = 0;
                            audioService.setAutoStart(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        boolean isPlayingPlaylist = playlist.isSameAs(servicePlaylist) && playlist.isCurrentIndex(id);
                        if (isPlayingPlaylist) {
                            audioService.playerType = 0;
                            audioService.setAutoStart(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;
                // For the current track of the playing playlist, the service seeks to 0; in either
                // case the cache priority is set to 0 when the cache service is connected. The
                // flag records whether something changed, so the list is redrawn only then.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean urlsOnly = false;
                        Playlist servicePlaylist = audioService.getPlaylist();
                        boolean isPlayingPlaylist = playlist.isSameAs(servicePlaylist) && playlist.isCurrentIndex(id);
                        if (isPlayingPlaylist) {
                            audioService.playerType = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemPriority(playlist.getItemUri(id), 0);
                            }
                            urlsOnly = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemPriority(playlist.getItemUri(id), 0);
                            urlsOnly = true;
                        }
                        if (urlsOnly) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Both groups play the chosen track the same way a row tap does.
                case 14:
                case 15:
                    playTrack(id);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Deletes the cached copy through the connected cache service, or through a DELETE
                // intent when it is not connected.
                case 19:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(id);
                        if (trackItem != null) {
                            if (audioCacheService == null) {
                                Intent intent = new Intent("com.belridor.kpoplengkap.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.belridor.kpoplengkap.extra.FROM_URI",
                                        trackItem.uri);
                                startService(intent);
                            } else {
                                audioCacheService.deleteItem(trackItem.uri);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Builds the controls and the list, restores dialog and title state, and reads the auto-play
     * extra. If the manager is not already loading or expanding, an expandable playlist is loaded
     * from its saved file and any other playlist is built straight from resources and shown. If
     * the manager is busy, its broadcast will deliver the list, and the refresh animation resumes
     * when it is expanding. The volume keys, ads, rotation and colors are set up last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio619880_activity_title);
        ViewStub controlsStub =
                (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated controls keep the id given in their own layout.
            controlsStub.setInflatedId(-1);
            View controlsView = controlsStub.inflate();
            if (controlsView == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
        if (null == playButton) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (null == pauseButton) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton =
                (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton =
                (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicator =
                (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator =
                (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list's size does not depend on its contents, so adapter changes skip a full
        // relayout.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (sourceId == -1) {
            sourceId = AppInfo.getSourceId(this);
        }
        boolean isShowingOrLoadingInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // True when the track-info dialog was showing or a lookup was in flight at the moment
            // of recreation; this makes the playlist load below accept no cached age.
            isShowingOrLoadingInfo = showingTrackInfo;
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            isShowingOrLoadingInfo = (pendingTrackInfoItem != null) ||
                    isShowingOrLoadingInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription =
                    savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent, meaning no auto-play.
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        boolean isExpanding = false;
        pendingAutoPlay = false;
        isExpanding = Audio619880_PlaylistManager.isLoadingOrExpanding(this);
        if (!isExpanding) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio619880_track_types,
                    R.array.Audio619880_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Max age 0 while restoring track-info state; otherwise 86400000 ms, which is one
                // day.
                loadPlaylist(isShowingOrLoadingInfo ? 0L : 86400000L);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Audio619880/playlist_1067125_796455_619880";
                Playlist.PlaylistExpander resourceBuilder = builder.withResources(this, R.array.Audio619880_track_files,
                        R.array.Audio619880_track_titles, R.array.Audio619880_track_descriptions,
                        R.array.Audio619880_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getEffectiveShuffleMode();
                resourceBuilder.repeatMode = getEffectiveRepeatMode();
                resourceBuilder.activityClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshAdapter();
            }
        } else {
            // On a fresh launch while the manager is busy, expandability is computed here so the
            // refresh item appears; after recreation the saved flags are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio619880_track_types,
                        R.array.Audio619880_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio619880_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        final WindowManager windowManager =
                (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 selects theme-derived colors until onToolbarSwatchReady supplies real ones.
        applyToolbarColors(-1);
    }

    /**
     * Builds the two managed dialogs: 2 is the track-info dialog, whose inflated view is kept in
     * trackInfoView for onPrepareDialog and onSaveInstanceState, and 3 is an indeterminate
     * progress dialog whose cancel aborts the lookup. The framework recreates shown managed
     * dialogs after recreation and calls onPrepareDialog again, which is why their state is
     * restored in onCreate.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int id) {
                        showingTrackInfo = false;
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                };
                Dialog d = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, listener)
                        .setOnCancelListener(cancelListener)
                        .create();
                dialog = d;
                break;
            }
            case 3: {
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling aborts a running lookup and removes the dialog so it is
                        // rebuilt fresh next time; with no task, cancelling only dismisses it.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                };
                pd.setOnCancelListener(cancelListener);
                dialog = pd;
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Pins or removes the share action, and keeps the refresh item only when needRefreshAction is
     * set, starting any deferred animation once the item exists. The three-argument super call
     * lets the base class finish the menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareButton) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            // The item has to be assigned before startRefreshAnimation, or that call would defer
            // again instead of expanding it.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running lookup and drops the service reference; the binding itself was already
     * released in onStop.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Share builds its text from the service when it is prepared and not showing no_track, adding
     * the URI of a remote current item; otherwise it uses the playlist's current item, and finally
     * the app's source name. Shuffle choices return false after applying, and repeat choices are
     * handled only with a playlist. Anything not handled goes to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                        .show();
                break;
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.share: {
                String nowPlaying = "";
                if (audioService != null && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += currentItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        nowPlaying = getNowPlayingText(currentItem);
                    }
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppInfo.getSourceName(this, sourceId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                break;
            }
            // handled stays false after the mode is applied, so super also receives these items.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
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
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The scroll position and current track are saved each time the activity leaves the
     * foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        isRetainingInstance = false;
    }

    /**
     * For dialog 2, fills the title, using a "no title" text when it is empty, and shows or hides
     * each optional group of heading, divider and text by whether its field is non-empty. For
     * dialog 3, starts the lookup for the pending item: a live item is downloaded unless its URL
     * equals lastFailedUrl, an asset is read through AssetTagTask, and any other item goes through
     * TrackLoadTask. With no pending item, a no-info runnable is posted.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText =
                        (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    String title = getString(R.string.track_has_no_title);
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        title = trackInfoTitle;
                    }
                    titleText.setText(title);
                }
                View artistHeading =
                        trackInfoView.findViewById(R.id.artist_heading);
                View artistLine =
                        trackInfoView.findViewById(R.id.artist_line);
                TextView artistText =
                        (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading =
                        trackInfoView.findViewById(R.id.album_heading);
                View albumLine =
                        trackInfoView.findViewById(R.id.album_line);
                TextView albumText =
                        (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading =
                        trackInfoView.findViewById(R.id.year_heading);
                View yearLine =
                        trackInfoView.findViewById(R.id.year_line);
                TextView yearText =
                        (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading =
                        trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine =
                        trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText =
                        (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading =
                        trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine =
                        trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText =
                        (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted, so it runs after layout; scrolling before the
                            // text is measured would be clamped to 0.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            if (pendingTrackInfoItem != null) {
                final AudioItem item = pendingTrackInfoItem;
                if (item.kind.isLive()) {
                    // A live URL equal to lastFailedUrl skips the download and shows the empty
                    // result at once.
                    if (hasChanged(item.uri)) {
                        pendingTrackInfoItem = item;
                        Downloader task = new Downloader(new Audio619880_TrackListener(this, item));
                        trackInfoTask = task;
                        task.execute(item.uri);
                    } else {
                        TrackInfoResult result = TrackInfoResult.empty();
                        showTrackInfo(item, result);
                    }
                } else {
                    pendingTrackInfoItem = item;
                    if (item.isAsset()) {
                        final AssetTagTask task = new AssetTagTask(new Audio619880_DetailsListener(this, item));
                        trackInfoTask = task;
                        try {
                            String path = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // A non-empty playlist folder prefixes the asset path: folder "music"
                            // and URI "a.mp3" open "music/a.mp3"; a null or empty folder uses the
                            // URI as is.
                            if ((folder != null) && (folder.equals("") == false)) {
                                path = folder + "/" + path;
                            }
                            AssetManager am = getAssets();
                            AssetFileDescriptor afd = am.openFd(path);
                            task.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        new Audio619880_ShowItemInfo(Audio619880.this, item).run();
                                        String message = getString(R.string.metadata_not_available);
                                        Toast.makeText(Audio619880.this,
                                                message, Toast.LENGTH_SHORT)
                                                .show();
                                    }
                                });
                            }
                        }
                    } else {
                        final TrackLoadTask task = new TrackLoadTask(new Audio619880_DetailsListener(this, item));
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                }
            } else {
                if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public final void run() {
                            new Audio619880_NoTrackInfo(Audio619880.this).run();
                        }
                    });
                }
            }
        }
    }

    /**
     * Checks the submenu entries that match the effective shuffle and repeat modes; an unexpected
     * repeat mode checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenuItem != null) {
            SubMenu shuffleModeSubMenu = shuffleModeMenuItem.getSubMenu();
            if (shuffleModeSubMenu != null) {
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
                int subItemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = shuffleModeSubMenu.findItem(subItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null) {
            SubMenu repeatModeSubMenu = repeatModeMenuItem.getSubMenu();
            if (repeatModeSubMenu != null) {
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                int subItemId = 0;
                switch (repeatMode) {
                    case OFF:
                        subItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        subItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        subItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        subItemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem item = repeatModeSubMenu.findItem(subItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 map back to the three sound types and, on a grant, apply them to
     * pendingTrackIndex. An empty grantResults array, which the system delivers when the request
     * was interrupted, counts as a denial. The pending state is cleared for every code, including
     * those passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_CODE_SET_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_CODE_SET_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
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

    /**
     * For expandable playlists, reads the manager's last status: EXPANDED runs the expansion
     * again, SAVED reloads the file with a one-day max age, and other statuses leave the list as
     * it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.resume();
            PlaylistStatus status = Audio619880_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        isRetainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track-info dialog, title and refresh state under the keys onCreate reads back. The
     * scroll offset is read from the live view only while dialog 2 is showing; otherwise the key
     * is not written and restoring falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds to AudioService with the START action at most once per start; serviceStartRequested
     * also covers binds made by playTrack. The three local receivers are registered only when
     * their fields are null, so a second onStart without onStop does not register them twice. The
     * final refresh shows idle controls until the service connects.
     */
    @Override
    public void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getPlaybackType(this);
        if (!serviceBound && !serviceStartRequested) {
            serviceStartRequested = true;
            Intent svcIntent = new Intent("com.belridor.kpoplengkap.audio.action.START",
                    null, this, AudioService.class);
            svcIntent.putExtra("com.belridor.kpoplengkap.extra.PLAYER_TYPE", 0);
            bindService(svcIntent, audioConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.belridor.kpoplengkap.broadcast.STATE_CHANGED");
            filter.addAction("com.belridor.kpoplengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.belridor.kpoplengkap.broadcast.POSITION_CHANGED");
            filter.addAction("com.belridor.kpoplengkap.broadcast.TRACK_CHANGED");
            filter.addAction("com.belridor.kpoplengkap.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.belridor.kpoplengkap.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.belridor.kpoplengkap.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.belridor.kpoplengkap.Audio619880.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.belridor.kpoplengkap.Audio619880.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.belridor.kpoplengkap.Audio619880.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.belridor.kpoplengkap.Audio619880.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.belridor.kpoplengkap.Audio619880.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            boolean isSavingOrExpanding = Audio619880_PlaylistManager.isSavingOrExpanding(this);
            if (!isSavingOrExpanding) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding is skipped when no bind was requested, since unbindService throws
        // IllegalArgumentException for a connection that is not bound.
        if (serviceStartRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStartRequested = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Blinking starts again when the service connects after the next start.
        stopTitleBlink();
        // Clearing the cached views makes the next start look them up again, and a null seekBar
        // stops a pending progress tick from rescheduling itself.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * A vibrant color of -1 keeps the control bar's background; details goes to
     * applyToolbarColors, where -1 means theme-derived colors.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int details) {
        if (vibrantColor != -1) {
            toolbarColor = vibrantColor;
            LinearLayout musicControlsLayout =
                    (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(details);
    }

    /**
     * Turns service broadcasts into UI updates, but ignores all of them while the service holds
     * another playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.belridor.kpoplengkap.broadcast.STATE_CHANGED".equals(action)) {
                String stateName =
                        intent.getStringExtra("com.belridor.kpoplengkap.extra.STATE");
                intent.getIntExtra("com.belridor.kpoplengkap.extra.PLAYER_TYPE", 0);
                // valueOf throws on a null or unknown state name. After any known state the list
                // is redrawn so rows show the new per-track state.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing shows the pause button and resets the position before any progress
                    // arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    // Pausing shows play and starts the elapsed time blink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;
                    // On stop the title is blanked unless it already shows the no_track text,
                    // which is kept.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.belridor.kpoplengkap.broadcast.POSITION_CHANGED".equals(action)) {
                // A missing SEEK_POSITION extra moves the bar to 0.
                if (seekBar != null) {
                    int seekPosition = 0;
                    seekPosition =
                            intent.getIntExtra("com.belridor.kpoplengkap.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    String timeText = TimeFormat.format(seekPosition);
                    setCurrentTimeText(timeText);
                }
            } else if ("com.belridor.kpoplengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes no_track. While the service is stopped and a title other than
                // no_track is shown, the text is blanked instead. Example: a stopped service sends
                // "Song" while the title is "Song", and the title becomes "".
                String title =
                        intent.getStringExtra("com.belridor.kpoplengkap.extra.NOW_PLAYING_TEXT");
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    title = "";
                }
                setTrackTitle(title);
            } else if ("com.belridor.kpoplengkap.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.belridor.kpoplengkap.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a null message leaves it unchanged.
                String msg = intent.getStringExtra("com.belridor.kpoplengkap.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies the playlist manager's results. A loaded or expanded list replaces the activity's
     * list, gets the effective modes, is synced with the service and shown; a failed load falls
     * back to expanding from resources; an expansion error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.belridor.kpoplengkap.Audio619880.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // applyToService is decided before the list is replaced. Since && binds tighter
                // than ||, it is false when there is no service, or when the service holds a
                // non-null playlist different from the old activity list; it stays true when the
                // service has no playlist.
                boolean applyToService = true;
                if (audioService == null || audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSameAs(playlist)) {
                    applyToService = false;
                }
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
                Playlist loadedPlaylist = Audio619880_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getEffectiveShuffleMode());
                    updateRepeatIndicator(getEffectiveRepeatMode());
                    // Saving right after a load writes the list back to the file with the modes
                    // just applied.
                    savePlaylist();
                    if (applyToService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingPlaylist() &&
                            (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }

                }
            } else if ("com.belridor.kpoplengkap.Audio619880.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The saved file could not be used, so the list is rebuilt from resources.
                expandPlaylist();
            } else if ("com.belridor.kpoplengkap.Audio619880.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as a load, except the list is not saved here, because
                // expandPlaylist already requested SAVE_AFTER_EXPANDING. The animation stops even
                // if no playlist came back.
                boolean applyToService = true;
                if (audioService == null || audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSameAs(playlist)) {
                    applyToService = false;
                }
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
                Playlist loadedPlaylist = Audio619880_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getEffectiveShuffleMode());
                    updateRepeatIndicator(getEffectiveRepeatMode());
                    if (applyToService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.belridor.kpoplengkap.Audio619880.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.belridor.kpoplengkap.Audio619880.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status name is parsed with valueOf, which throws on an unknown name; only
                // ERROR_EXPANDING stops the animation.
                String status = intent.getStringExtra("com.belridor.kpoplengkap.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus managerStatus =
                            PlaylistStatus.valueOf(status);
                    switch (managerStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.belridor.kpoplengkap.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.belridor.kpoplengkap.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Reconciles cache entries with the files on disk and with playback, on a background thread.
     * For each track with a cache entry, a flagged entry loses its flag when its file is gone, and
     * a DOWNLOADED entry is flagged when its file exists or reset to NONE when it does not. With
     * the service present, QUEUED entries are downloaded when prefetch is on, stale PLAYING or
     * STREAMING entries become STOPPED, and the current track is marked STREAMING, PLAYING or
     * PAUSED. Returns whether anything changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio619880 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            // Without a playlist or a connected cache service there is nothing to reconcile, and
            // false is returned.
            if (activity.playlist == null || activity.audioCacheService == null) {
                if (activity.playlist != null) {
                    AudioCacheService cacheService = activity.audioCacheService;
                }
                return false;
            }
            boolean keepDownloads = CachePrefs.isCacheEnabled();
            boolean autoDownload = CachePrefs.isPrefetchEnabled();
            if (activity.audioService != null) {
                // Playback states are touched only when the service holds this playlist; otherwise
                // AudioItem.empty() replaces the current track as the comparison target.
                boolean safeToDoUi = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                AudioItem currentTrack = null;
                if (safeToDoUi) {
                    currentTrack = activity.audioService.getCurrentItem();
                } else {
                    currentTrack = AudioItem.empty();
                }
                int playlistSize = activity.playlist.size();
                String url;
                AudioItem item;
                for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                    item = activity.playlist.getItem(i);
                    if (item != null) {
                        url = item.uri;
                        boolean isCurrentTrack = item.isSameTrackAs(currentTrack);
                        if (activity.audioCacheService.containsItem(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(url);
                            if (cacheItem.flagged) {
                                // fileExists is false whenever keepDownloads is off, so turning
                                // caching off clears every flag on the next pass.
                                boolean fileExists = keepDownloads &&
                                        (activity.audioCacheService != null) &&
                                        (cacheItem.path != null) &&
                                        (cacheItem.path.length() > 0) &&
                                        new File(activity.audioCacheService.getItemPath(cacheItem.path)).exists();
                                if (!fileExists) {
                                    activity.audioCacheService.setItemFlag(url, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileExists = keepDownloads &&
                                        (activity.audioCacheService != null) &&
                                        (cacheItem.path != null) &&
                                        (cacheItem.path.length() > 0) &&
                                        new File(activity.audioCacheService.getItemPath(cacheItem.path)).exists();
                                if (fileExists) {
                                    activity.audioCacheService.setItemFlag(url, true);
                                } else {
                                    activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            if (autoDownload && (state == CacheItem.CacheState.QUEUED)) {
                                if (item.isRemote() && !item.kind.isLive()) {
                                    activity.audioCacheService.downloadItem(item.uri);
                                }
                            } else {
                                if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                    // Only the current track of the playing playlist keeps a
                                    // PLAYING or STREAMING state; any other entry in those states
                                    // becomes STOPPED.
                                    if (!(safeToDoUi && isCurrentTrack)) {
                                        activity.audioCacheService.setItemState(url,
                                                CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                        }
                        // Setting the current track's state counts as a change even when it was
                        // already the same.
                        if (safeToDoUi && isCurrentTrack) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemState(url,
                                            CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setItemState(url,
                                            CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemState(url,
                                        CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                // Without the audio service only the file checks run; continue skips the change
                // mark for flagged entries whose file still exists and for entries in any other
                // state.
                int size = activity.playlist.size();
                for (int i = 0; i < size && !isCancelled(); ++i) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item != null) {
                        String url = item.uri;
                        if (activity.audioCacheService.containsItem(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(url);
                            if (cacheItem.flagged) {
                                boolean fileExists = keepDownloads &&
                                        (activity.audioCacheService != null) &&
                                        (cacheItem.path != null) &&
                                        (cacheItem.path.length() > 0) &&
                                        new File(activity.audioCacheService.getItemPath(cacheItem.path)).exists();
                                if (!fileExists) {
                                    activity.audioCacheService.setItemFlag(url, false);
                                } else {
                                    continue;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileExists = keepDownloads &&
                                        (activity.audioCacheService != null) &&
                                        (cacheItem.path != null) &&
                                        (cacheItem.path.length() > 0) &&
                                        new File(activity.audioCacheService.getItemPath(cacheItem.path)).exists();
                                if (fileExists) {
                                    activity.audioCacheService.setItemFlag(url, true);
                                } else {
                                    activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                                }
                            } else {
                                continue;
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
            // The background result is a boxed Boolean; a cancelled task never redraws the list.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
