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
import android.support.v7.app.AlertDialog;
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

public class Audio619802 extends AndromoActivity implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuCreator, View.OnClickListener {
    // Dialog IDs
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

    // Request codes used when setting a track as ringtone, notification sound or alarm sound
    private static final int REQUEST_CODE_SET_RINGTONE = 1;
    private static final int REQUEST_CODE_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_CODE_SET_ALARM_SOUND = 3;
    private static final int REQUEST_CODE_WRITE_SETTINGS_PERMISSION = 50;

    // Checks whether the parent activity can be reached
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    // Action bar color
    private int toolbarColor;

    // Broadcast manager
    private LocalBroadcastManager broadcastManager;

    // Source ID used to get the source name when sharing
    int sourceId = -1;

    // Receives broadcasts from audio service
    private AudioServiceReceiver audioServiceReceiver;

    // Receives broadcasts from ringtone service
    private SetRingtoneReceiver ringtoneReceiver;

    // Receives broadcasts from playlist manager
    private PlaylistManagerReceiver playlistReceiver;

    // Request code and item index used when requesting permissions for setting items as ringtone,
    // as notification sound or as alarm sound
    private int pendingRequestCode = -1;
    /**
     * -1 means no pending set-as request. Every exit from the permission flow restores this value.
     */
    private int pendingTrackIndex = -1;

    // Options used for playing tracks with this activity
    private PlaybackType playerType = PlaybackType.STREAM;

    // View holding track info in the track info dialog
    private View trackInfoView;

    // Used for displaying messages in toasts
    private Toast toast = null;

    // Title or status shown in the UI
    private String statusText;

    // Color of UI highlights (in seek bar, etc.) based on current theme and toolbar color
    private int activeColor = 0xdfffffff;

    // Color of UI items that are not expected to change often (shuffle and repeat indicators)
    private int inactiveColor = 0xdfffffff;

    // Playlist displayed by this activity (later compared to playlist maintained by service)
    private Playlist playlist;

    // Whether the service is bound and whether a bind has been requested
    private boolean serviceBound = false;
    /**
     * serviceBinding is true from bindService until onStop. It prevents a second bind while the
     * first is pending.
     */
    private boolean serviceBinding = false;

    // Service used to play tracks
    private AudioService audioService;

    // Whether the cache service is bound
    private boolean cacheBound;

    // Service used to cache tracks and save cache info file
    private AudioCacheService audioCacheService;

    // Whether handling ringtone file types from context menu is enabled
    private boolean ringtoneEnabled = true;
    /**
     * These flags control both the context menu entries and their handlers.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;

    // Whether the menu has a share item that should always be displayed
    private boolean shareMenuVisible = true;

    // Whether the playlist is expanded by the playlist manager
    private boolean playlistExpandable;

    // Whether to start playing the first track once the list and service are ready
    private boolean refreshPending;

    // Whether the activity is going to be re-created immediately because the configuration changed
    private boolean configChanging;

    // List of tracks shown in a scrollable RecyclerView
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // Refresh action menu item (null if removed from the menu)
    private MenuItem refreshMenuItem;

    // Whether to show refresh progress once the refresh menu item is available
    private boolean progressPending;

    // Whether the refresh menu item is shown
    private boolean refreshNeeded;

    // Track to play automatically when the activity starts (-1 for none)
    private int autoPlayTrack = -1;

    // Display rotation when the activity was created
    private int lastRotation = -1;

    // Whether the track info dialog is showing
    boolean showingTrackInfo;

    // If showingTrackInfo is true, the following have info about the current track
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // Scroll position in track info dialog (useful for restoring after config changes)
    int trackInfoScrollY;

    // Item whose track info is being fetched
    AudioItem pendingItem;

    // Task that fetches track info
    PendingTrackTask trackInfoTask;

    // Track URL whose status page lookup failed; track info for it is shown without looking it up again
    volatile String lastBadHtml;

    // Playback controls and updates
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView titleText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private boolean blinkVisible = false;
    private final Handler mainHandler = new Handler();

    // Task that synchronizes shared cache with the items in the current playlist
    private CacheSyncTask cacheSyncTask;

    // Pending cache task
    private AudioCacheApi queuedCacheTask;

    /**
     * Get text that should be shown for the specified track.
     *
     * @param item  audio item
     * @return track description
     */
    private String describeTrack(AudioItem item) {
        // For example, title "Song" with artist "A" and year "2001" gives "Song (A, 2001)". Title
        // "Song" with none of the three gives "Song".
        final String separator = ", ";
        String desc = "";

        if (null != item) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                // Build a comma-separated list of strings to put between parentheses
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);

                // If there are parenthetical strings to add, do so
                if (haveArtist || haveAlbum || haveYear) {
                    // The separator is written only between parts that are present, so a missing
                    // artist never leaves a leading ", ".
                    desc = title + " (";
                    if (haveArtist) {
                        desc += artist;
                        if (haveAlbum) {
                            desc += separator + album;
                        }
                        if (haveYear) {
                            desc += separator + year;
                        }
                    } else if (haveAlbum) {
                        desc += album;
                        if (haveYear) {
                            desc += separator + year;
                        }
                    } else if (haveYear) {
                        desc += year;
                    }
                    desc += ")";
                } else {
                    desc = title;
                }

                // If the item should be shared, add its URL
                if (item.isRemote()) {
                    if (desc.length() > 0) {
                        desc += " ";
                    }
                    desc += item.uri;
                }
            } else {
                // Without a title, the URI alone is the description. The shareable check is
                // skipped, so the URI is not added twice.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    desc = item.uri;
                }
            }
        }

        // Return the description prefixed with the "Listening to..." string
        desc = getString(R.string.listening_to, desc);

        // The result always passes through the listening_to format, even for a null item. In that
        // case the argument is empty.
        return desc;
    }

    /**
     * Request permissions required to save ringtone sound and then set the track as the device's
     * ringtone, notification sound or alarm.
     *
     * @param requestCode specifies into what the track should be set as
     * @param trackIndex  index of the track
     */
    private void requestStoragePermissionAndSet(int requestCode, int trackIndex) {
        // Save these variables so they can be accessed from the callback
        pendingRequestCode = requestCode;
        // The values are kept in fields because the dialog, permission and activity-result
        // callbacks run later and need them.
        pendingTrackIndex = trackIndex;

        // Has the user declined permission before?
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Ask for permission
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The explanation dialog comes first only when the user has already declined once.
                // The same listener handles both buttons, so it switches on which.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestCode is one of the REQUEST_CODE_SET_*
                                        // values, so onRequestPermissionsResult can tell which
                                        // sound type to set.
                                        ActivityCompat.requestPermissions(Audio619802.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;

                                    // Cancel, and any other button, clear the pending request.
                                    // onActivityResult then cannot restart the flow.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Reset variables used when checking permissions to prevent
                                        // the set ringtone flow from being erroneously started
                                        // when onActivityResult() executes
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Reset variables used when checking permissions to prevent
                                // the set ringtone flow from being erroneously started
                                // when onActivityResult() executes
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            }
            // No explanation needed, we can request the permission.
            else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }

        // Start the set ringtone flow for the file of the desired type
        else {
            // Set the track as the device's ringtone, notification sound or alarm
            switch (requestCode) {
                // An unknown request code sets nothing, but the pending values are still cleared.
                case REQUEST_CODE_SET_RINGTONE:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_CODE_SET_NOTIFICATION_SOUND:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_CODE_SET_ALARM_SOUND:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Reset variables used when checking permissions
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Start loading the saved playlist.
     *
     * @param maxAgeMillis maximum age the playlist can be in milliseconds
     */
    private void loadPlaylist(long maxAgeMillis) {
        // Ask the playlist manager to load the saved playlist
        Intent intent = new Intent("com.belridor.kpoplengkap.Audio619802.PlaylistManager.action.LOAD", null, this, Audio619802_PlaylistManager.class);
        // The file name must be the same one used in expandPlaylist, savePlaylist and the download
        // load intent.
        intent.putExtra("com.belridor.kpoplengkap.PlaylistManager.extra.FILENAME", "Audio619802_playlist.json");
        intent.putExtra("com.belridor.kpoplengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Show track info for the specified track.
     *
     * @param item   audio item
     * @param result track info from the stream's server
     */
    private void showTrackInfo(final AudioItem item, final TrackInfoResult result) {
        // Clear variables used when getting info about a track
        trackInfoTask = null;
        // These are cleared before posting, so a new lookup can begin while the dialog is still
        // being built.
        pendingItem = null;

        // Show dialog
        if (null != mainHandler) {
            // The work is posted to mainHandler, which was created on the activity's thread. The
            // dialog and the trackInfo fields are therefore always touched on that thread.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Release the progress dialog
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);

                    // If the request completed, use the updated data
                    if (result != null && result != TrackInfoResult.empty()) {
                        String lineSep = System.getProperty("line.separator");

                        // Build a description using all info from the server
                        String desc = "";

                        // Full track title followed by description
                        String title = item.title;
                        // getDescription must not return null here. A non-empty description is
                        // placed after the title with a blank line between them.
                        if (result.getDescription().length() > 0) {
                            desc = title + lineSep + lineSep + result.getDescription();
                        } else {
                            desc = title;
                        }
                        trackInfoTitle = desc;

                        // Shoutcast-specific metadata
                        // Streaming status (online or offline)
                        desc = getString(((result.online != 0)
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline));
                        // The status lines are joined by the platform line separator. The bitrate
                        // line is last and has no separator after it.
                        desc += lineSep;

                        // Listener count and number of unique listeners
                        desc += getString(R.string.metadata_current_listeners,
                                result.currentListeners, result.uniqueListeners);
                        desc += lineSep;

                        // Peak listeners
                        desc += getString(R.string.metadata_peak_listeners, result.peakListeners);
                        desc += lineSep;

                        // Maximum listeners
                        desc += getString(R.string.metadata_max_listeners, result.maxListeners);
                        desc += lineSep;

                        // Bit rate
                        desc += getString(R.string.metadata_bitrate, result.bitrate);
                        trackInfoShoutcast = desc;
                    } else {
                        // Show the title from the list item
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // No tag info is available for streams
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    // Set list item description so the track info dialog box can display it
                    trackInfoDescription = item.description;

                    // Show the track info dialog box
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewTrackInfo(item.uri);
                }
            });
        }
    }

    /**
     * Record new state of shuffle indicator.
     *
     * @param mode shuffle mode
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton btn = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            int color = inactiveColor;
            // SEQUENTIAL resets the icon and uses the inactive color. SHUFFLE keeps the current
            // icon and uses the active color. Any other mode resets the icon, applies the inactive
            // color and returns.
            switch (mode) {
                case SEQUENTIAL:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    break;

                case SHUFFLE:
                    color = activeColor;
                    break;

                default:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    btn.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
                    return;
            }
            btn.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Set the shuffle mode of the current playlist when the user is responding to option items.
     * Also saves the mode in shared preferences.
     *
     * @param mode  shuffle mode
     * @param toast toast to display (or null)
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toast) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The list is shuffled again on every switch to SHUFFLE, so turning shuffle off
                // and on gives a new order.
                playlist.shuffle(); // Re-shuffles if user toggles repeatedly
            }
        }

        // Get playlist in service if playing
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        // If there is one, set the new mode
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service playlist is shuffled only when it does not have the same tracks as this
            // playlist, or when there is no activity playlist.
            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                    ((playlist == null) || (!servicePlaylist.hasSameTracks(playlist)))) {
                servicePlaylist.shuffle();
            }
        }

        // Update UI and shared preferences to reflect changed mode
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the mode is stored before getShuffleMode reads
                // it again.
                editor.commit();
            }
        }

        // Send toast if there is one
        if ((toast != null) && (toast.length() > 0)) {
            showToast(toast);
        }
    }

    /**
     * Record the new state of repeat indicator.
     *
     * @param mode repeat mode
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView btn = (ImageView)findViewById(R.id.indicator_repeat);
        if (btn != null) {
            int color = inactiveColor;

            // ONE_TRACK and ALL_TRACKS use the active color with their own icons. OFF and any
            // other mode use the inactive color and return early.
            switch (mode) {
                case ONE_TRACK:
                    color = activeColor;
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    break;

                case ALL_TRACKS:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    btn.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;

                case OFF:
                default:
                    btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    btn.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
                    return;
            }
            btn.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Update the shuffle and repeat indicators to the current modes.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Set new state of repeat UI controls.
     *
     * @param mode  new repeat mode
     * @param toast repeat status text
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
        // If there is a service, tell it the new repeat mode
        if (audioService != null) {
            // Repeat mode is pushed to the service as well, so it also applies to tracks the
            // service advances to on its own.
            audioService.setRepeatMode(mode);
        }

        // If there is a playlist, tell it the new repeat mode
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // Update UI and shared preferences to reflect changed mode
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        // Send toast if there is one
        if ((toast != null) && (toast.length() > 0)) {
            showToast(toast);
        }
    }

    /**
     * Show a dialog with a message and OK and Cancel buttons.
     *
     * @param message               message that explains the request
     * @param actionListener        handles choices, typically for canceling or applying an action
     * @param cancelListener        handles cancel events
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener actionListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // The same listener is attached to both buttons. Callers must switch on the button id.
        AlertDialog dlg = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, actionListener)
                .setNegativeButton(android.R.string.cancel, actionListener)
                .setOnCancelListener(cancelListener)
                .create();
        dlg.show();
    }

    /**
     * Show either the play or the pause button.
     *
     * @param playing true if playback is active
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean enable = playing;
        // The pause button is shown only when playing and the service holds this playlist. Exactly
        // one of play and pause is visible.
        if (enable && !isCurrentPlaying()) {
            enable = false;
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (enable) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (enable) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Check whether the URL differs from the last one whose track info lookup failed.
     *
     * @param badHtml track URL
     * @return true if the URL is not null and not the last failed one
     */
    private boolean isNewTrackInfo(String badHtml) {
        return badHtml != null && !badHtml.equals(lastBadHtml);
    }

    /**
     * Request write settings permission.
     * <p/>
     * API Level 23 (Marshmallow) and later require the user to allow modifying system settings
     * before the ringtone, notification sound or alarm sound can be set.
     *
     * @param requestCode action to take after getting permission
     * @param trackIndex  index of the track
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        // Save these variables so they can be accessed from the callback
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Jump to Settings Activity
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the write-settings page for this app only.
                                intent.setData(Uri.parse("package:com.belridor.kpoplengkap"));
                                // The result arrives in onActivityResult under
                                // REQUEST_CODE_WRITE_SETTINGS_PERMISSION. The flow then continues
                                // using the pending values.
                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS_PERMISSION);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Reset variables used when checking permissions writing settings
                                // to prevent the set ringtone flow from being erroneously started
                                // when onActivityResult() executes
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Reset variables used when checking permissions writing settings to
                        // prevent the set ringtone flow from being erroneously started when
                        // onActivityResult() executes
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Show toast text.
     *
     * @param text text to show
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            // A single Toast is reused, so quick messages replace one another instead of queuing
            // up.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Sync the player controls with the toolbar color or, if the toolbar color is -1,
     * with a color based on the toolbar theme.
     *
     * @param toolbarColor ARGB of the Toolbar, or -1 to use calculated toolbar color
     */
    private void applyToolbarColors(int toolbarColor) {
        // If there is no toolbar color, use the theme color
        if (-1 == toolbarColor) {
            // -1 is the "derive from theme" marker. As ARGB, -1 is 0xFFFFFFFF (opaque white), so a
            // plain white color cannot be passed as a specific color.
            toolbarColor = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            // If no toolbar theme resolves (0), activeColor keeps its previous value. At first
            // that is 0xdfffffff, which is white at alpha 0xdf (223/255, about 87%).
            if (toolbarColor != 0) {
                toolbarColor = ThemeUtils.getContrastColor(ThemeUtils.getThemeStyle(this, toolbarColor));
                activeColor = toolbarColor;
            }
        }
        // If the toolbar has a specific color, use that
        else {
            activeColor = toolbarColor;
        }

        // Highlight active music player controls with toolbar color
        inactiveColor = activeColor;
        // inactiveColor equals activeColor unless a toolbar theme resolves, in which case it is
        // derived from that theme.
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.blendColors(ThemeUtils.getThemeStyle(this, toolbarTheme), activeColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Set the selected track as the device's ringtone, notification sound or alarm.
     *
     * @param trackIndex  index of the track
     * @param setAsType   specifies whether to set the track as ringtone, notification or alarm
     */
    private void setAsRingtone(int trackIndex, int setAsType) {
        // The checks run in this order: storage mounted, playlist present, valid index, not a live
        // stream, and phone capability for the ringtone type only.
        if (isExternalStorageMounted()) {
            // Get playlist item
            if (playlist != null) {
                // If the index is valid, get the item
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }

                // Set the ringtone if possible
                if (item != null) {
                    if (item.kind.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(setAsType)), Toast.LENGTH_LONG).show();
                    } else if (!isPhoneCapable() && setAsType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The setting itself happens in SetRingtoneService. Its outcome comes back
                        // as a broadcast to SetRingtoneReceiver.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.belridor.kpoplengkap.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.belridor.kpoplengkap.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.belridor.kpoplengkap.SetRingtoneService.RINGTONE_TYPE", setAsType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(setAsType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Update the total time UI for the current or next track.
     *
     * @param text total time text
     */
    private void setTotalTimeText(String text) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(text);
        }
    }

    /**
     * Play the specified track using the current playlist.
     *
     * @param trackIndex index of the track
     */
    private void playTrackAt(int trackIndex) {
        // The current index is set before the item is fetched, so the playlist already points at
        // the chosen track.
        if (playlist != null) {
            // Set current track
            playlist.setCurrentIndex(trackIndex);
        }

        // Get the selected item to play
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // Adapter positions must be the same as playlist indices for this lookup.
        AudioItem item = (adapter != null) ? adapter.getItem(trackIndex) : null;

        // Play the item if there is one
        if (item != null && audioService != null) {
            // The service is given this playlist before the play intent, and TRACK_INDEX selects
            // the track within it.
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.belridor.kpoplengkap.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Invalidate the title view so it is looked up again
            titleText = null;

            // Bind to the service if not bound yet...
            if (!serviceBound) {
                // serviceBinding stops onStart from binding a second time. The seek UI is updated
                // later from onServiceConnected.
                serviceBinding = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
                return;
            }
            // ...otherwise update the seek bar
            updateSeekUi();
        }
    }

    /**
     * Update the current time UI for the current or next track.
     *
     * @param text current time text
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(text);
        }
    }

    /**
     * Get tag used in analytics event messages.
     *
     * @return analytics tag
     */
    private static String getEventTag() {
        // This returns "audio_event".
        return ("Audio".toLowerCase() + "_event");
    }

    /**
     * Get text describing type of ringtone (ringtone, notification or alarm).
     *
     * @param ringtoneType ringtone type number based on RingtoneManager constant
     * @return localized ringtone type name
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int id = 0;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;

            default:
                // Only the three RingtoneManager types are accepted. Every caller passes one of
                // them.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(id);
    }

    /**
     * Update the title text UI for the current or next track.
     *
     * @param text title or status text
     */
    private void setTrackTitle(String text) {
        statusText = text;

        if (titleText == null) {
            titleText = (TextView) findViewById(R.id.track_title);
        }
        if (titleText != null) {
            titleText.setText(text);
        }
    }

    /**
     * Expand the playlist and save the result.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.belridor.kpoplengkap.Audio619802.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio619802_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        // This key must match the one in onCreate, or the expanded and resource-built playlists
        // will not be treated as the same list.
        builder.id = "Audio619802" + "/" + "playlist_1067125_796455_619802";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();
        // The playlist is stored through the static setter before the intent is sent.
        Audio619802_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.belridor.kpoplengkap.PlaylistManager.extra.FILES_RES_ID", R.array.Audio619802_track_files);
        intent.putExtra("com.belridor.kpoplengkap.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio619802_track_titles);
        intent.putExtra("com.belridor.kpoplengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio619802_track_descriptions);
        intent.putExtra("com.belridor.kpoplengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio619802_track_types);
        intent.putExtra("com.belridor.kpoplengkap.PlaylistManager.extra.FILENAME", "Audio619802_playlist.json");
        intent.putExtra("com.belridor.kpoplengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Refresh progress stays on until PLAYLIST_EXPANDED, an ERROR_EXPANDING status or onStop
        // hides it.
        showRefreshItem();
    }

    /**
     * Refresh the list UI with the current playlist.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView != null) {
            // Refresh the list UI with resources from the specified playlist
            if (recyclerView.getAdapter() == null) {
                // The adapter is created once. Later calls only swap its playlist.
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio619802));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Scroll to the previous position of the list
            restoreScrollPosition();

            // If the requested track is not currently playing, play it now
            if ((playlist != null) && (audioService != null)) {
                // Handle it if an auto-play was requested
                if (autoPlayTrack >= 0) {
                    // Auto-play starts only when the service is stopped, or when it is paused on
                    // another playlist. A service that is playing, or paused on this playlist, is
                    // left alone.
                    boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && (!isSamePlaylist))) {
                        playTrackAt(autoPlayTrack);
                    }
                    // The auto-play request is cleared whether or not it played, so it fires at
                    // most once.
                    autoPlayTrack = -1;
                }

                // Otherwise, handle it if playing the first track was requested
                else if (refreshPending) {
                    boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && (!isSamePlaylist))) {
                        playTrackAt(0);
                    }
                } else {
                    // Without an auto-play or refresh request there is nothing to clear, so the
                    // method returns early.
                    return;
                }
                // If either the playlist or the service is still missing, the requests stay set.
                // onServiceConnected then handles them.
                refreshPending = false;
            }
        }
    }

    /**
     * Get shared preferences used by this activity.
     *
     * @return shared preferences
     */
    private SharedPreferences getPrefs() {
        // Every activity that uses this same file name shares the shuffle and repeat modes.
        return getSharedPreferences("com.belridor.kpoplengkap.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Determine the repeat mode based on the following order of precedence: 1) saved value,
     * 2) value from current playlist, 3) value from the service.
     *
     * @return repeat mode
     */
    private Playlist.RepeatMode getRepeatMode() {
        // loadRepeatPref defaults to OFF whenever preferences exist. The playlist and service
        // fallbacks apply only when getPrefs returns null.
        Playlist.RepeatMode curRepeatMode = loadRepeatPref();
        if (curRepeatMode == null) {
            if (playlist != null) {
                curRepeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                curRepeatMode = audioService.getRepeatMode();
            } else {
                curRepeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return curRepeatMode;
    }

    /**
     * Determine the shuffle mode based on the following order of precedence: 1) saved value,
     * 2) value from current playlist, 3) value from the service.
     *
     * @return shuffle mode
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode curShuffleMode = loadShufflePref();
        if (curShuffleMode == null) {
            if (playlist != null) {
                curShuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                curShuffleMode = audioService.getShuffleMode();
            } else {
                curShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return curShuffleMode;
    }

    /**
     * Get repeat mode from shared preferences.
     *
     * @return stored repeat mode, or null if there are no preferences
     */
    private Playlist.RepeatMode loadRepeatPref() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String repeatModeString = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            // The stored string must be a RepeatMode name. valueOf throws on anything else, and
            // setRepeatMode stores mode.name().
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeString);
        }

        return repeatMode;
    }

    /**
     * Get shuffle mode from shared preferences.
     *
     * @return stored shuffle mode, or null if there are no preferences
     */
    private Playlist.ShuffleMode loadShufflePref() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String shuffleModeString = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeString);
        }

        return shuffleMode;
    }

    /**
     * Scroll the list to the position saved in the previous session.
     */
    private void restoreScrollPosition() {
        // Get index that was displayed first in the previous session
        SharedPreferences prefs = getPreferences(0);
        // getPreferences(0) is a file private to this activity class and separate from getPrefs.
        // The position is keyed "listIndex".
        if (prefs != null) {
            int linePosition = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(linePosition);
            }
        }
    }

    /**
     * Save the index of the first completely visible list row and the codes representing playback
     * state and current track number, if any, for later restore.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int itemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION (-1) is returned when no row is fully visible, for example with an empty
            // list. It is stored as 0.
            if (itemPosition == RecyclerView.NO_POSITION) {
                itemPosition = 0;
            }

            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", itemPosition);
                    if (playlist != null) {
                        // The playback state and current index are saved alongside the list
                        // position.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Determine whether the service is playing the playlist of this activity.
     *
     * @return true if the service has the same playlist as this activity
     */
    private boolean isCurrentPlaying() {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Check if app has permission to write system settings.
     *
     * @return true unless the API level is 23 or later and write settings permission was not granted
     */
    private boolean canWriteSettings() {
        // Below API 23, the manifest permission is enough to write settings.
        return (Build.VERSION.SDK_INT >= 23) ? Settings.System.canWrite(this) : true;
    }

    /**
     * Determine whether this is a cell phone or just a WiFi-only device.
     *
     * @return true if device capable of receiving phone calls
     */
    private boolean isPhoneCapable() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as phone-capable, so the ringtone option is not
        // hidden.
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Check whether external storage (SD card) is mounted.
     *
     * @return true if external storage is mounted, otherwise false
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Check whether a cached file exists for the specified cache file name.
     *
     * @param fileName cache file name
     * @return true if the cache service is available and the file exists
     */
    private boolean cachedFileExists(String fileName) {
        // A null or empty name returns false without touching the file system.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    /**
     * Show refresh progress in the refresh menu item, or remember to do so once the menu
     * item is available.
     */
    private void showRefreshItem() {
        // If the refresh menu item is available, update it now
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            // The pending flag is cleared once the item has shown progress.
            progressPending = false;
        }

        // No menu item available, so remember to update it when the menu is created
        else {
            // onCreateOptionsMenu checks this flag, and it survives restarts as
            // "StartProgressWhenActionReady".
            progressPending = true;
        }
    }

    /**
     * Restore the refresh menu item after the playlist was refreshed or after an error.
     */
    private void hideRefreshItem() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * Update the SeekBar with current track info.
     */
    private void updateSeekUi() {
        // The seek bar is looked up on every call because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaying()) {
                // Enable in case it was disabled
                seekBar.setEnabled(true);

                // Update seek bar
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when none is set or the placeholder is showing.
                    // Status or error text stays in place.
                    if (titleText == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    String display;
                    // -1 means the position is unknown, and it shows as "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        display = TimeFormat.format(position);
                    } else {
                        seekBar.setProgress(0);
                        display = "0:00";
                    }
                    setCurrentTimeText(display);
                    int duration = audioService.getDuration();
                    display = duration != -1 ? TimeFormat.format(duration) : "0:00";
                    setTotalTimeText(display);

                    // Start playback progress updates after a delay if still playing
                    if (audioService.isPlaying()) {
                        // The progress updater starts here and then schedules itself again every
                        // second while playing.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Register listener to track seek bar updates
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek the service. The programmatic setProgress calls
                        // also arrive here, but with fromUser false.
                        if (fromUser) {
                            if (audioService != null) {
                                if (isCurrentPlaying()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormat.format(progress));
                            }
                        }
                    }
                });

                // Update Play/Pause button based on current playback state
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Disable the seek bar
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                // Display blank for various stuff
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));

                // Stop blinking the current time text
                stopBlinking();

                // Refresh the adapter to update the playback status icons for all items
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // The whole list is refreshed so every row's playback status icon is cleared.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Save the current playlist to preserve its playback state.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.belridor.kpoplengkap.Audio619802.PlaylistManager.action.SAVE", null, this, Audio619802_PlaylistManager.class);
        intent.putExtra("com.belridor.kpoplengkap.PlaylistManager.extra.FILENAME", "Audio619802_playlist.json");
        // The playlist is stored through the static setter before the SAVE intent is sent.
        Audio619802_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stop making the current time text blink.
     */
    private void stopBlinking() {
        if (progressBlinker != null && currentTimeText != null) {
            progressBlinker.stop();
            // Visibility is forced back on, because the blinker may have stopped on an invisible
            // tick.
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Pass the new playlist to the service, keeping the current track and playback state if the
     * service is playing the same playlist.
     *
     * @param newPlaylist updated playlist
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                // There are three outcomes. If the service still holds a playlist equal to the old
                // activity playlist, only the playback state is copied. If it holds a different
                // playlist, the method returns and the service is left alone. If it holds the same
                // playlist in a changed form, the current track is looked up again in the new
                // list.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // Do not change the playlist in the service if it is another playlist
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // If the track is the same in the updated playlist, use its index
                    int updatedTrackIndex = servicePlaylist.getCurrentIndex();
                    // The service's own index is kept only while the item at that index is still
                    // the item it is playing. Otherwise the playing item is searched for in the
                    // new list, first as an item and then by its URI. For example, if the playing
                    // track moves from index 2 to index 5 after a refresh, the index becomes 5.
                    if (updatedTrackIndex == -1 || !AudioItem.isSameTrack(newPlaylist.getItem(updatedTrackIndex), audioService.getCurrentItem())) {
                        // Otherwise look for the current track in the updated playlist
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            updatedTrackIndex = newPlaylist.indexOf(item);
                            if (updatedTrackIndex == -1) {
                                updatedTrackIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            updatedTrackIndex = -1;
                        }
                    }
                    // If the track is still in the updated playlist, make it the current track
                    if (newPlaylist.isValidIndex(updatedTrackIndex)) {
                        // If the track is not found, the index stays -1 and is not applied. In
                        // that case the new playlist keeps whatever current index it already had.
                        newPlaylist.setCurrentIndex(updatedTrackIndex);
                    }
                }
                // The new playlist takes over the service's playback state, so the list and the
                // controls stay in step with what is actually playing.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 0;
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return (false);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return (getString(R.string.Audio619802_activity_title));
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ("Audio");
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                // If possible, play the selected item
                if (null != audioService) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Without a playlist, track 0 is requested.
                    intent.putExtra("com.belridor.kpoplengkap.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.belridor.kpoplengkap.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventTag();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                // If possible, pause playback
                if (null != audioService) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                // If possible, stop playback
                if (null != audioService) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // If possible, skip to the previous item in the playlist
                if (isCurrentPlaying()) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // When the service is not on this playlist, prev and next only move the local
                    // cursor. Nothing starts playing.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                // If possible, skip to the next item in the playlist
                if (isCurrentPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(intent);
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
                // Toggle the shuffle setting
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    // The toggle reads the saved mode, so the indicator and preferences decide the
                    // next state.
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycle through the repeat options
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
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
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuVisible) {
            final MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // If refresh is enabled, keep the refresh menu item so it can be updated later
        if (refreshNeeded) {
            // The refresh item is kept only when refresh is needed. Otherwise it is removed and
            // showRefreshItem falls back to the pending flag.
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Progress requested before the menu existed is applied now.
            if (progressPending) {
                showRefreshItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return (super.onCreateOptionsMenu(inflater, menu, false));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();

        if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
            handled = true;
        } else if (id == R.id.refresh) {
            saveListPosition();
            expandPlaylist();

            getEventTag();
            getActivityTitleForAnalytics();
            handled = true;
        } else if (id == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            // The shuffle items return false, so the superclass also receives them.
            handled = false;
        } else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
        } else if (id == R.id.repeat_mode_off) {
            // The repeat items are ignored without a playlist and fall through to the superclass.
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        } else if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        } else if (id == R.id.share) {
            // Get text to share
            String desc = "";
            // Share text is chosen in this order: the service's now-playing text plus a shareable
            // URI, then the activity's current item, then the source name.
            if (audioService != null && audioService.isPrepared()) {
                String nowPlaying = audioService.getNowPlayingText();
                if ((nowPlaying != null) && (nowPlaying.length() > 0) && (!nowPlaying.equals(getString(R.string.no_track)))) {
                    desc = getString(R.string.listening_to, nowPlaying);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if ((currentItem != null) && currentItem.isRemote()) {
                    if (desc.length() > 0) {
                        desc += " ";
                    }
                    desc += currentItem.uri;
                }
            } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                // Get description of what the user is listening to
                desc = describeTrack(playlist.getCurrentItem());
            }

            // If there is nothing else to share, describe the source
            if (desc.length() == 0) {
                desc = getString(R.string.listening_to, AppInfo.getSourceName(this, sourceId));
            }

            // Share the text using an Intent
            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, desc);
            startActivity(intent);
            handled = true;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Set option based on the current shuffle mode
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                menuItem = subMenu.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        // Set option based on repeat mode
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                // The OFF option is the default, so any mode other than ONE_TRACK or ALL_TRACKS
                // checks it.
                int id = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                menuItem = subMenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handle results from permission dialog.
     *
     * @param requestCode  code sent with permission request
     * @param permissions  permissions that were requested
     * @param grantResults permissions that were granted or denied
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_SET_RINGTONE:
                // If permission was granted, set the track as the device's ringtone
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // grantResults is empty when the request was interrupted, so the length is
                    // checked first.
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_CODE_SET_NOTIFICATION_SOUND:
                // If permission was granted, set the track as the device's notification sound
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_CODE_SET_ALARM_SOUND:
                // If permission was granted, set the track as the device's alarm sound
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                // Allow superclass to handle Permission request response
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // Clear variables used when checking permissions
        pendingRequestCode = -1;
        // The pending values are cleared after every result, including results handled by the
        // superclass.
        pendingTrackIndex = -1;
    }

    /**
     * Handle the return from the write settings screen and possibly continue
     * the flow to set an audio file as the device's ringtone, notification or alarm.
     *
     * @param requestCode request code passed to startActivityForResult
     * @param resultCode  result code passed by sub-Activity
     * @param data        the data passed by the sub-Activity
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_WRITE_SETTINGS_PERMISSION:
                // The user may come back without granting, so canWrite is checked again.
                if (canWriteSettings()) {
                    // Both pending values must still be set. Cancelling the dialog resets them to
                    // -1.
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        // Check storage permission then proceed with set as ringtone logic
                        requestStoragePermissionAndSet(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    // Reset variables used when checking permissions
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Create broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Prepare display
        setToolbarTitle(R.string.Audio619802_activity_title);

        // Inflate the playback controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // Set the controls layout
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID makes the inflated root keep the id from its own layout instead of taking the
            // stub's id. onToolbarSwatchReady looks up the player by R.id.music_controls.
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Set click listeners for play and pause buttons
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

        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // Get the RecyclerView and layout manager
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Adapter changes do not resize the RecyclerView itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Get the source ID if not set yet
        if (sourceId == -1) {
            sourceId = AppInfo.getSourceId(this);
        }

        // Restore state if there was a config change
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            // gettingTrackInfo is true if the dialog was showing or a lookup was in flight. This
            // selects a max age of 0 for loadPlaylist.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            gettingTrackInfo = showingTrackInfo;
            // The key "LastBad7Html" must match the one written in onSaveInstanceState exactly.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A lookup that was still running is restored as pendingItem, so it can start again
            // when the progress dialog is shown again. Its presence also counts as
            // gettingTrackInfo.
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                gettingTrackInfo = true;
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
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // If the caller requested an auto-play, get the requested track index
        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no auto-play. refreshPlaylistAdapter or onServiceConnected consumes the
            // value.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        refreshPending = false;
        // If the playlist manager is not loading, load the saved playlist or build it now
        if (!Audio619802_PlaylistManager.isLoading(this)) {
            // If the playlist is expandable, load the saved playlist
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio619802_track_types, R.array.Audio619802_track_files);
            // While the manager is loading, no second load is started. The playlist arrives
            // through PlaylistManagerReceiver instead.
            if (playlistExpandable) {
                refreshNeeded = true;
                // The saved playlist may be up to 86,400,000 ms old (1000 × 60 × 60 × 24 = 24
                // hours). While track info was showing or being fetched, 0 is passed instead.
                loadPlaylist((!showingTrackInfo && !gettingTrackInfo) ? 86400000L : 0L);
            }

            // Otherwise, read playlist from resources
            else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Audio619802" + "/" + "playlist_1067125_796455_619802";
                builder = builder.withResources(this, R.array.Audio619802_track_files, R.array.Audio619802_track_titles, R.array.Audio619802_track_descriptions, R.array.Audio619802_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.activityClassName = getClass().getName();
                playlist = builder.build();
                refreshPlaylistAdapter();
            }
        }
        // If there is a refresh operation in progress, display the progress icon
        else {
            // On a fresh start these flags are computed. After a restore they come from the
            // bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio619802_track_types, R.array.Audio619802_track_files);
                refreshNeeded = playlistExpandable;
            }

            if (Audio619802_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        // Let the user set volume for the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Request an ad in the content section
        LinearLayout adView = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.load(this, adView);

        // Determine current screen rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Update player colors based on theme
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dlg = null;

        switch (id) {
            case DIALOG_TRACK_INFO:
                // The view is kept so onPrepareDialog and onSaveInstanceState can reach its
                // children.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dlg = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear showingTrackInfo, so a closed dialog is
                                // not restored.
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

            case DIALOG_TRACK_INFO_PROGRESS:
                dlg = new ProgressDialog(this);
                ((ProgressDialog) dlg).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dlg).setIndeterminate(true);
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the lookup and removes the dialog, so the next showing
                        // builds it fresh.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });
                break;

            default:
                dlg = super.onCreateDialog(id);
                break;
        }

        return (dlg);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Show track info if available
        if (id == DIALOG_TRACK_INFO) {
            // Each section's heading, divider line and text share one visibility. Empty text hides
            // all three.
            if (showingTrackInfo && trackInfoView != null) {
                // Show title
                TextView entry = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (entry != null) {
                    entry.setText((((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle : getString(R.string.track_has_no_title)));
                }

                // Display or hide artist info
                int visibility = View.GONE;
                View headingEntry = trackInfoView.findViewById(R.id.artist_heading);
                View otherEntry = trackInfoView.findViewById(R.id.artist_line);
                TextView infoEntry = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    visibility = View.VISIBLE;
                    if (infoEntry != null) {
                        infoEntry.setText(trackInfoArtist);
                        infoEntry.setVisibility(View.VISIBLE);
                    }
                }
                if (headingEntry != null) {
                    headingEntry.setVisibility(visibility);
                }
                if (otherEntry != null) {
                    otherEntry.setVisibility(visibility);
                }
                if (visibility != View.VISIBLE) {
                    if (infoEntry != null) {
                        infoEntry.setVisibility(visibility);
                    }
                }

                // Display or hide album info
                visibility = View.GONE;
                headingEntry = trackInfoView.findViewById(R.id.album_heading);
                otherEntry = trackInfoView.findViewById(R.id.album_line);
                infoEntry = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    visibility = View.VISIBLE;
                    if (infoEntry != null) {
                        infoEntry.setText(trackInfoAlbum);
                        infoEntry.setVisibility(View.VISIBLE);
                    }
                }
                if (headingEntry != null) {
                    headingEntry.setVisibility(visibility);
                }
                if (otherEntry != null) {
                    otherEntry.setVisibility(visibility);
                }
                if (visibility != View.VISIBLE) {
                    if (infoEntry != null) {
                        infoEntry.setVisibility(visibility);
                    }
                }

                // Display or hide year info
                visibility = View.GONE;
                headingEntry = trackInfoView.findViewById(R.id.year_heading);
                otherEntry = trackInfoView.findViewById(R.id.year_line);
                infoEntry = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    visibility = View.VISIBLE;
                    if (infoEntry != null) {
                        infoEntry.setText(trackInfoYear);
                        infoEntry.setVisibility(View.VISIBLE);
                    }
                }
                if (headingEntry != null) {
                    headingEntry.setVisibility(visibility);
                }
                if (otherEntry != null) {
                    otherEntry.setVisibility(visibility);
                }
                if (visibility != View.VISIBLE) {
                    if (infoEntry != null) {
                        infoEntry.setVisibility(visibility);
                    }
                }

                // Show Shoutcast info if available
                visibility = View.GONE;
                headingEntry = trackInfoView.findViewById(R.id.shoutcast_heading);
                otherEntry = trackInfoView.findViewById(R.id.shoutcast_line);
                infoEntry = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    visibility = View.VISIBLE;
                    if (infoEntry != null) {
                        infoEntry.setText(trackInfoShoutcast);
                        infoEntry.setVisibility(View.VISIBLE);
                    }
                }
                if (headingEntry != null) {
                    headingEntry.setVisibility(visibility);
                }
                if (otherEntry != null) {
                    otherEntry.setVisibility(visibility);
                }
                if (visibility != View.VISIBLE) {
                    if (infoEntry != null) {
                        infoEntry.setVisibility(visibility);
                    }
                }

                // Display or hide description
                headingEntry = trackInfoView.findViewById(R.id.description_heading);
                otherEntry = trackInfoView.findViewById(R.id.description_line);
                infoEntry = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (headingEntry != null) {
                        headingEntry.setVisibility(View.VISIBLE);
                    }
                    if (otherEntry != null) {
                        otherEntry.setVisibility(View.VISIBLE);
                    }
                    if (infoEntry != null) {
                        infoEntry.setText(trackInfoDescription);
                        infoEntry.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // scrollTo is posted so it runs after layout. Called before layout, the
                        // scroll would be clamped against content that has no height yet.
                        if (scrollView != null) {
                            // Restore the scroll position once the view is laid out
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingEntry != null) {
                        headingEntry.setVisibility(View.GONE);
                    }
                    if (otherEntry != null) {
                        otherEntry.setVisibility(View.GONE);
                    }
                    if (infoEntry != null) {
                        infoEntry.setVisibility(View.GONE);
                    }
                }
            }
        }

        // Start track info request
        else if (id == DIALOG_TRACK_INFO_PROGRESS) {
            // This dialog is prepared every time showDialog is called for it, so each showing
            // starts a new lookup for pendingItem. That includes a showing restored after a
            // configuration change.
            final AudioItem item = pendingItem;
            if (item != null) {
                // Live streams get their info from the stream's server
                if (item.kind.isLive()) {
                    // A live stream whose status lookup already failed is not fetched again. Its
                    // info is shown straight away from the list item, using the empty result.
                    if (isNewTrackInfo(item.uri)) {
                        pendingItem = item;

                        TrackInfoCallback callback = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(TrackInfoResult result) {
                                // Remember the URL so the lookup is not repeated for it
                                if (result == null || result == TrackInfoResult.empty()) {
                                    // Only the most recent failing URL is remembered. A failure on
                                    // a second stream replaces the first one, so the first stream
                                    // will be looked up again next time.
                                    lastBadHtml = item.uri;
                                }
                                showTrackInfo(item, result);
                            }
                        };

                        Downloader downloader = new Downloader(callback);
                        trackInfoTask = downloader;
                        downloader.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, TrackInfoResult.empty());
                    return;
                }

                // Get tag info for an asset or another file
                pendingItem = item;
                TrackDetailsListener callback = new TrackDetailsListener() {
                    @Override
                    public void onDetails(final TrackDetails details) {
                        final String title = (details != null) ? details.title : null;
                        final String artist = (details != null) ? details.artist : "";
                        final String album = (details != null) ? details.album : "";
                        final String year = (details != null) ? details.year : "";
                        trackInfoTask = null;
                        pendingItem = null;
                        if (mainHandler != null) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);

                                    // An empty tag title falls back to the list item's title.
                                    trackInfoTitle = (title != null && title.length() > 0) ? title : item.title;
                                    trackInfoArtist = artist;
                                    trackInfoAlbum = album;
                                    trackInfoYear = year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;

                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                    }
                };

                if (item.isAsset()) {
                    AssetTagTask assetTask = new AssetTagTask(callback);
                    trackInfoTask = assetTask;
                    try {
                        String uri = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // The asset path is built from the playlist folder and the item URI. For
                        // example, folder "songs" with URI "a.mp3" gives "songs/a.mp3", and a null
                        // or empty folder, or no playlist yet, gives the URI alone.
                        String path = (folder != null && !"".equals(folder)) ? folder + "/" + uri : uri;
                        // openFd throws an IOException when the asset is missing or is stored
                        // compressed in the package. The catch below handles both cases.
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingItem = null;
                        if (mainHandler != null) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(item, TrackInfoResult.empty());
                                }
                            });
                        }
                        return;
                    }
                }

                TrackLoadTask task = new TrackLoadTask(callback);
                trackInfoTask = task;
                task.execute(new String[]{item.uri});
                return;
            }

            // There is no item to look up, so close the progress dialog
            if (mainHandler != null) {
                // There is no item to look up, for example after a restore without a pending
                // lookup. The dismissal is posted so that it runs after the current showDialog
                // call returns.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                });
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int titleColor) {
        // If there is a background color, use it for the player controls
        if (-1 != backgroundColor) {
            // -1 means there is no swatch color, and the player background is left unchanged.
            toolbarColor = backgroundColor;
            LinearLayout player = (LinearLayout) findViewById(R.id.music_controls);
            if (player != null) {
                player.setBackgroundColor(toolbarColor);
            }
        }

        // Match the player colors to the toolbar title color
        applyToolbarColors(titleColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Save the list position
        saveListPosition();

        configChanging = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Resume ads and refresh the playlist
        if (playlistExpandable) {
            // Only expandable playlists are refreshed. EXPANDED expands again from resources, and
            // SAVED reloads with the 24-hour limit.
            AdLoader.resume();

            PlaylistStatus status = Audio619802_PlaylistManager.loadStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Get current player type for playing tracks
        playerType = PodcastPreferences.getPlaybackType(this);

        // Bind to the audio service
        if (!serviceBound && !serviceBinding) {
            // Both flags are checked, so a bind already started by playTrackAt is not repeated.
            serviceBinding = true;
            Intent intent = new Intent("com.belridor.kpoplengkap.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.belridor.kpoplengkap.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }

        // Register the audio service receiver
        if (audioServiceReceiver == null) {
            // Receivers are registered only between onStart and onStop. Updates missed while
            // stopped are caught up by updateSeekUi and onServiceConnected.
            IntentFilter intentFilter = new IntentFilter("com.belridor.kpoplengkap.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.belridor.kpoplengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.belridor.kpoplengkap.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.belridor.kpoplengkap.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.belridor.kpoplengkap.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // Register ringtone receiver
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.belridor.kpoplengkap.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.belridor.kpoplengkap.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // Register playlist manager receiver
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.belridor.kpoplengkap.Audio619802.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.belridor.kpoplengkap.Audio619802.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.belridor.kpoplengkap.Audio619802.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.belridor.kpoplengkap.Audio619802.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.belridor.kpoplengkap.Audio619802.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Update the seek bar with progress info
        updateSeekUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Save the playlist if the playlist manager is not saving it already
        if (playlistExpandable && (!Audio619802_PlaylistManager.isSaving(this))) {
            // The save is skipped while the manager is already saving.
            savePlaylist();
        }

        // Cancel cache sync task
        if (cacheSyncTask != null) {
            // The cache sync task is cancelled here, and its loop checks isCancelled.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the service
        if (serviceBinding) {
            // A bind still pending, or lost to a disconnect, is released too.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Unregister audio service receiver
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Unregister ringtone receiver
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Unregister playlist manager receiver
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Blinking starts again when the service connects after the next start.
        stopBlinking();
        // Views are looked up again when the activity starts
        titleText = null;
        // The cached views are cleared so they are looked up again, which also ends the
        // progressUpdater chain.
        seekBar = null;

        // This also clears progressPending.
        hideRefreshItem();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return (super.onRetainCustomNonConfigurationInstance());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The item is saved only while a lookup is running. Its presence marks the lookup for
        // restart.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Save scroll position
        if (showingTrackInfo && (trackInfoView != null)) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                // The scroll offset is read from the live view only while the dialog shows.
                // Otherwise the restore defaults to 0.
                trackInfoScrollY = scroller.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Preserve the current track title, which could be a status string (e.g., No track)
        outState.putString("StatusText", statusText);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return (true);
    }

    @Override
    protected boolean isDetailActivity() {
        return (false);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return (parentChecker.isReachable(this, "material"));
    }

    @Override
    public void onDestroy() {
        // The running lookup is cancelled when the activity is destroyed.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adView = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.load(this, adView);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The menu item id carries the track index and the group id carries the action.
        // populateContextMenu adds the groups 6, 1, 2, 3 and 4 with itemId set to the row index.
        // Groups 11 to 19 are handled here in the same way, so an action number must be the same
        // in both places.
        int index = item.getItemId();
        if (index != -1) {
            // If the user selected the track info menu item, show track info
            int groupId = item.getGroupId();
            // For group 6, showDialog triggers onPrepareDialog, which starts the track info lookup
            // for pendingItem.
            if (groupId == 6) {
                // Get item to look up information about
                if (playlist != null) {
                    // An index that is out of range for getItem simply skips the lookup here if
                    // getItem returns null.
                    AudioItem infoItem = playlist.getItem(index);
                    if (infoItem != null) {
                        pendingItem = infoItem;
                        showDialog(DIALOG_TRACK_INFO_PROGRESS);
                    }
                }
            }

            // Otherwise handle the selected action for the track
            else {
                switch (groupId) {
                    case 1:
                        // Set item as ringtone
                        if (ringtoneEnabled) {
                            // Do we have permission to change system settings?
                            if (canWriteSettings()) {
                                // On API 23 and later the write-settings permission is obtained
                                // first, and the storage permission is checked afterwards in
                                // onActivityResult.
                                requestStoragePermissionAndSet(REQUEST_CODE_SET_RINGTONE, index);
                            } else {
                                requestWriteSettingsPermission(REQUEST_CODE_SET_RINGTONE, index);
                            }
                        }
                        break;

                    case 11:
                        // Download the item and play it when the download is ready
                        if (playlist != null) {
                            AudioItem trackItem = playlist.getItem(index);
                            // Only remote items that are not live streams can be downloaded.
                            if ((trackItem != null) && trackItem.isRemote() && (!trackItem.kind.isLive())) {
                                // Two separate NotificationIds values are used as request codes.
                                // The play and load PendingIntents both target services, and with
                                // the same request code they could match and replace each other.
                                int taskId = NotificationIds.next();
                                String title = trackItem.title;
                                Intent playIntent = new Intent("com.belridor.kpoplengkap.audio.action.PLAY", null, this, AudioService.class);

                                playIntent.putExtra("com.belridor.kpoplengkap.extra.TRACK_INDEX", index);
                                playIntent.putExtra("com.belridor.kpoplengkap.extra.PLAYER_TYPE", 0);

                                playIntent.putExtra("com.belridor.kpoplengkap.extra.PLAYLIST_ID", playlist.id);
                                playIntent.putExtra("com.belridor.kpoplengkap.extra.PLAYLIST_MANAGER_PREFIX", Audio619802_PlaylistManager.getActionPrefix());

                                if (title != null && (!title.isEmpty())) {
                                    playIntent.putExtra("com.belridor.kpoplengkap.extra.TITLE", title);
                                }

                                Intent loadIntent = Audio619802_PlaylistManager.createLoadIntent(this, "Audio619802_playlist.json");
                                PendingIntent intent = PendingIntent.getService(this, NotificationIds.next(), loadIntent, 0);
                                playIntent.putExtra("com.belridor.kpoplengkap.extra.PLAYLIST_LOAD_INTENT", intent);

                                PendingIntent playIntentPending = PendingIntent.getService(this, taskId, playIntent, 0);
                                if (playIntentPending != null) {
                                    // When the cache service is bound it is called directly.
                                    // Otherwise the same URI and autoplay data go out as a
                                    // DOWNLOAD intent.
                                    if (audioCacheService != null) {
                                        audioCacheService.download(trackItem.uri, false, true, playIntentPending);
                                    } else {
                                        Intent downloadIntent = new Intent("com.belridor.kpoplengkap.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.belridor.kpoplengkap.extra.FROM_URI", trackItem.uri);
                                        downloadIntent.putExtra("com.belridor.kpoplengkap.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.belridor.kpoplengkap.extra.AUTOPLAY_INTENT", playIntentPending);

                                        startService(downloadIntent);
                                    }

                                    getEventTag();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;

                    case 12:
                        // Cache the item in the background
                        if (playlist != null) {
                            AudioItem trackItem = playlist.getItem(index);
                            if ((trackItem != null) && trackItem.isRemote() && (!trackItem.kind.isLive())) {
                                if (audioCacheService != null) {
                                    audioCacheService.downloadItem(trackItem.uri);
                                } else {
                                    Intent intent = new Intent("com.belridor.kpoplengkap.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.belridor.kpoplengkap.extra.FROM_URI", trackItem.uri);
                                    intent.putExtra("com.belridor.kpoplengkap.extra.AUTOPLAY", false);

                                    startService(intent);
                                }
                            }
                        }
                        break;

                    case 13:
                        // Cancel downloading of the selected item
                        if ((playlist != null) && (audioCacheService != null)) {
                            AudioItem trackItem = playlist.getItem(index);
                            if (trackItem != null) {
                                audioCacheService.cancelDownload(trackItem.uri);
                            }
                        }
                        break;

                    case 14:
                    case 15:
                        // Play the selected track
                        playTrackAt(index);
                        getEventTag();
                        getActivityTitleForAnalytics();
                        break;

                    case 16:
                        // Pause playback if the track is in the playlist the service is playing
                        if (audioService != null && playlist != null) {
                            // Pause, stop and rewind act only when the service is playing this
                            // playlist and the row is editable.
                            boolean isEditable = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                            if (isEditable) {
                                audioService.playerType = 0;
                                audioService.setAutoStart(false);

                                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                        break;

                    case 17:
                        // Stop playback if the track is in the playlist the service is playing
                        if (audioService != null && playlist != null) {
                            boolean isEditable = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                            if (isEditable) {
                                audioService.playerType = 0;
                                audioService.setAutoStart(false);

                                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                        break;

                    case 18:
                        // Move the track back to its start
                        if (audioService != null && playlist != null) {
                            boolean needsRefresh = false;

                            boolean isEditable = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                            if (isEditable) {
                                audioService.playerType = 0;
                                audioService.setAutoStart(false);

                                audioService.seekTo(0);
                                if (audioCacheService != null) {
                                    audioCacheService.setItemPriority(playlist.getItemUri(index), 0);
                                }
                                needsRefresh = true;
                            }

                            // Track is not in the playlist the service is playing, so only update the cache
                            else if (audioCacheService != null) {
                                // When the service is not on this playlist, only the cache
                                // priority is reset.
                                audioCacheService.setItemPriority(playlist.getItemUri(index), 0);
                                needsRefresh = true;
                            }

                            // Refresh the list if something changed
                            if (needsRefresh) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;

                    case 19:
                        // Delete the selected item
                        if (playlist != null) {
                            AudioItem trackItem = playlist.getItem(index);
                            if ((trackItem != null)) {
                                // Deletion goes through an intent when the cache service is not
                                // bound.
                                if (audioCacheService == null) {
                                    Intent intent = new Intent("com.belridor.kpoplengkap.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.belridor.kpoplengkap.extra.FROM_URI", trackItem.uri);
                                    startService(intent);
                                } else {
                                    audioCacheService.deleteItem(trackItem.uri);
                                }
                            }
                        }
                        break;

                    case 2:
                        // Set item as notification sound
                        if (notificationEnabled) {
                            // Do we have permission to change system settings?
                            if (canWriteSettings()) {
                                requestStoragePermissionAndSet(REQUEST_CODE_SET_NOTIFICATION_SOUND, index);
                            } else {
                                requestWriteSettingsPermission(REQUEST_CODE_SET_NOTIFICATION_SOUND, index);
                            }
                        }
                        break;

                    case 3:
                        // Set item as alarm sound
                        if (alarmEnabled) {
                            // Do we have permission to change system settings?
                            if (canWriteSettings()) {
                                requestStoragePermissionAndSet(REQUEST_CODE_SET_ALARM_SOUND, index);
                            } else {
                                requestWriteSettingsPermission(REQUEST_CODE_SET_ALARM_SOUND, index);
                            }
                        }
                        break;

                    case 4:
                        // Share selected item
                        if (shareEnabled) {
                            Intent intent = null;
                            if (playlist != null) {
                                AudioItem trackItem = playlist.getItem(index);
                                if (trackItem != null) {
                                    String desc = describeTrack(trackItem);

                                    // If there's nothing better to share, describe the source
                                    if (desc.length() == 0) {
                                        // When the description is empty, the share text describes
                                        // the source instead.
                                        desc = getString(R.string.listening_to, AppInfo.getSourceName(this, sourceId));
                                    }

                                    // Share the text using an Intent
                                    intent = new Intent(android.content.Intent.ACTION_SEND);
                                    intent.setType("text/plain");
                                    intent.putExtra(Intent.EXTRA_TEXT, desc);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (intent != null) {
                                startActivity(intent);
                            }
                        }
                        break;

                    default:
                        // Unknown groups go to the superclass and return its result. Groups
                        // handled here return true even when their action was skipped.
                        return super.onContextItemSelected(item);
                }
            }
            return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getEventTag();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int itemIndex) {
        // Without a playlist or a valid index, no entries are added.
        if (playlist != null && playlist.isValidIndex(itemIndex)) {
            // Get the item associated with the selected item
            AudioItem listItem = playlist.getItem(itemIndex);
            if (listItem != null) {
                menu.setHeaderTitle(listItem.title);
                // The track info entry is added only when the row has an item. The ringtone entry
                // is added only on phone-capable devices, which matches the check in
                // setAsRingtone.
                menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled) {
                // Ringtones are only for phones
                if (isPhoneCapable()) {
                    // Set as ringtone
                    menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationEnabled) {
                // Set as notification sound
                menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                // Set as alarm sound
                menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Handle responses from service used to set selected track as the ringtone.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * Receive broadcasts from the ringtone service.
         *
         * @param context context
         * @param intent  additional data
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean ringtoneSet = "com.belridor.kpoplengkap.SetRingtoneService.RINGTONE_SET".equals(action);
            boolean error = "com.belridor.kpoplengkap.SetRingtoneService.ERROR".equals(action);
        }
    }

    /**
     * Handle responses from playlist manager service used to save the playlist and get updated playlist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean playlistLoaded = "com.belridor.kpoplengkap.Audio619802.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
            boolean playlistNotLoaded = "com.belridor.kpoplengkap.Audio619802.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action);
            boolean playlistExpanded = "com.belridor.kpoplengkap.Audio619802.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action);
            boolean error = "com.belridor.kpoplengkap.Audio619802.PlaylistManager.broadcast.ERROR".equals(action);

            // If the load completed successfully, refresh the list UI with the latest data
            if (playlistLoaded) {
                boolean reloadSelectedPlaylist = false;

                // Hand the playlist to the service only if the service has no playlist or the same one
                if (audioService != null) {
                    // This is evaluated before playlist is replaced, so it compares the service's
                    // playlist with the old activity playlist. The new playlist is handed to the
                    // service only if the service had none or had this same list.
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)) {
                        reloadSelectedPlaylist = true;
                    }
                }

                // Pick up changes in the repeat mode and shuffle setting
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Modes come from the preferences first. They overwrite whatever modes were stored
                // with the loaded or expanded playlist.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Get the loaded playlist and show it
                Playlist newPlaylist = Audio619802_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service is synced before the adapter refresh, because
                    // refreshPlaylistAdapter decides on auto-play by comparing against the
                    // service's playlist.
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();
                    // The loaded playlist is saved again so that the modes applied above are
                    // persisted with it.
                    savePlaylist();

                    // Update playlist stored in service
                    if (reloadSelectedPlaylist) {
                        // reloadSelectedPlaylist can only be true when audioService was non-null
                        // above, so it is not checked again here.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }

                    updateSeekUi();

                    // Start blinking if the service is paused on this playlist
                    if (audioService != null && isCurrentPlaying()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (progressBlinker != null) {
                                progressBlinker.start();
                            }
                        }
                    }
                }
            }

            // Otherwise the playlist needs to be expanded
            else if (playlistNotLoaded) {
                // A playlist that could not be loaded is built again from the resource arrays.
                expandPlaylist();
            }

            // If it expanded, show the updated playlist
            else if (playlistExpanded) {
                boolean reloadSelectedPlaylist = false;

                // Hand the playlist to the service only if the service has no playlist or the same one
                if (audioService != null) {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)) {
                        reloadSelectedPlaylist = true;
                    }
                }

                // Pick up changes in the repeat mode and shuffle setting
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Get the expanded playlist and show it
                Playlist newPlaylist = Audio619802_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();

                    // Update playlist stored in service
                    if (reloadSelectedPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 0;
                    }
                }
                // The refresh progress ends after every expansion broadcast, even when no playlist
                // was returned.
                hideRefreshItem();
            }

            // Handle an error
            else if (error) {
                String status = intent.getStringExtra("com.belridor.kpoplengkap.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException unless the STATUS extra is the exact
                    // name of a PlaylistStatus constant.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            // Restore the refresh item if the playlist could not be expanded
                            hideRefreshItem();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Handle messages from audio cache service.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * Receive broadcasts from the audio cache service.
         *
         * @param context context
         * @param intent  additional data
         */
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Keeps the media cache synchronized with the items in the current playlist
     * and tracks what tracks are streaming or playing.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * This field must be assigned before execute.
         */
        Audio619802 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean itemChanged = false;

            // The activity field must be set before the task runs. The loop reads the activity's
            // playlist and services from the background thread.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean enabled = CachePrefs.isCacheEnabled();
                boolean prefetch = CachePrefs.isPrefetchEnabled();

                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service is on another playlist, the empty item is used, so no row
                    // counts as current.
                    AudioItem currentItem = (samePlaylist) ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int itemCount = activity.playlist.size();
                    // isCancelled is checked on every item, so a cancel from onStop ends the scan
                    // early.
                    for (int index = 0; index < itemCount && (!isCancelled()); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String audioUri = item.uri;
                            boolean isCurrentItem = item.isSameTrackAs(currentItem);

                            // If the item is outdated, toggle flag or set state to NONE
                            if (activity.audioCacheService.containsItem(audioUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(audioUri);

                                // If the item is pinned but the file was removed, uncheck the pinned flag
                                if (cacheItem.flagged) {
                                    // A pinned item stays pinned only while caching is enabled and
                                    // its cache file still exists.
                                    boolean isPinned = enabled && activity.cachedFileExists(cacheItem.path);
                                    if (!isPinned) {
                                        activity.audioCacheService.setItemFlag(audioUri, false);
                                        itemChanged = true;
                                    }
                                }

                                // Otherwise if the item was downloaded, pin it if its file is still
                                // there or set its state to NONE otherwise
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A downloaded item becomes pinned if its file exists and goes
                                    // back to NONE if it does not. Either way it counts as a
                                    // change.
                                    boolean isCached = enabled && activity.cachedFileExists(cacheItem.path);
                                    if (isCached) {
                                        activity.audioCacheService.setItemFlag(audioUri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(audioUri, CacheItem.CacheState.NONE);
                                    }
                                    itemChanged = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // If prefetching is on, download queued remote items
                                if (prefetch && (state == CacheItem.CacheState.QUEUED)) {
                                    // Prefetching downloads only queued items that are remote and
                                    // not live.
                                    if (item.isRemote() && (!item.kind.isLive())) {
                                        activity.audioCacheService.downloadItem(item.uri);
                                    }
                                }

                                // If the item is no longer playing or streaming but its state is saved
                                // as playing or streaming, set it to STOPPED now
                                else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                                    // A stored PLAYING or STREAMING state left over from earlier
                                    // playback becomes STOPPED unless this item is the one the
                                    // service is on.
                                    if ((!samePlaylist) || (!isCurrentItem)) {
                                        activity.audioCacheService.setItemState(audioUri, CacheItem.CacheState.STOPPED);
                                        itemChanged = true;
                                    }
                                }
                            }

                            // If the item is playing, streaming or paused, mark it so
                            if (samePlaylist && isCurrentItem) {
                                // The current item's state is rewritten on every run, so it always
                                // counts as changed while it is playing or paused.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemState(audioUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemState(audioUri, CacheItem.CacheState.PLAYING);
                                    }
                                    itemChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemState(audioUri, CacheItem.CacheState.PAUSED);
                                    itemChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the service, only the pinned and downloaded states are reconciled.
                    // No playback states are touched.
                    int itemCount = activity.playlist.size();
                    for (int index = 0; index < itemCount && (!isCancelled()); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String audioUri = item.uri;

                            // If the item is outdated, toggle flag or set state to NONE
                            if (activity.audioCacheService.containsItem(audioUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(audioUri);

                                // If the item is pinned but the file was removed, uncheck the pinned flag
                                if (cacheItem.flagged) {
                                    boolean isPinned = enabled && activity.cachedFileExists(cacheItem.path);
                                    if (!isPinned) {
                                        activity.audioCacheService.setItemFlag(audioUri, false);
                                        itemChanged = true;
                                    }
                                }

                                // Otherwise if the item was downloaded, pin it if its file is still
                                // there or set its state to NONE otherwise
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isCached = enabled && activity.cachedFileExists(cacheItem.path);
                                    if (isCached) {
                                        activity.audioCacheService.setItemFlag(audioUri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(audioUri, CacheItem.CacheState.NONE);
                                    }
                                    itemChanged = true;
                                }
                            }
                        }
                    }
                }
            }

            return (itemChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object result) {
            // doInBackground always returns a Boolean, so this cast does not fail.
            boolean changed = (Boolean) result;

            // Refresh UI if the task was not canceled and something changed
            if (!isCancelled()) {
                if (changed && (activity.recyclerView != null)) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Receives broadcasts from the audio service about playback.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Receive broadcasts from the audio service.
         *
         * @param context context
         * @param intent  additional data
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service is playing this activity's playlist.
            // Playback started from another playlist therefore never changes these controls.
            if (!isCurrentPlaying()) {
                return;
            }
            boolean error = "com.belridor.kpoplengkap.broadcast.ERROR".equals(action);

            if ("com.belridor.kpoplengkap.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.belridor.kpoplengkap.extra.STATE");
                intent.getIntExtra("com.belridor.kpoplengkap.extra.PLAYER_TYPE", 0);

                // The STATE extra must be the name of a PlaybackState constant. valueOf throws on
                // null or on any other string.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        // Update track title
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        // Show pause button, stop blinking and clear the seek bar
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        // Update seek bar with current track duration and position
                        updateSeekUi();

                        // Show pause button and stop blinking
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Stopped:
                        // Clear seek bar info, show play button and stop blinking
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // When playback stops, a real title is blanked, but the no_track
                        // placeholder is left in place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Paused:
                        // Show play button and start blinking the current time
                        updatePlayPauseButtons(false);
                        // A pause starts the blinker, and the Preparing, Playing and Stopped
                        // states stop it.
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                        break;

                    default:
                        break;
                }

                // Refresh the adapter to update the playback status icons for all items
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

            // Update the seek bar with the new position
            else if ("com.belridor.kpoplengkap.broadcast.POSITION_CHANGED".equals(action)) {
                // seekBar may be null after onStop until updateSeekUi looks it up again.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.belridor.kpoplengkap.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);

                    String timeText = TimeFormat.format(position);
                    setCurrentTimeText(timeText);
                }
            }

            // Update the title text
            else if ("com.belridor.kpoplengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.belridor.kpoplengkap.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows the no_track placeholder.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null) {
                    // Clear the title if playback is stopped and a title is showing
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                            (statusText != null && (!statusText.equals(getString(R.string.no_track))))) {
                        // While stopped, a new now-playing text is replaced by a blank title,
                        // unless the placeholder is currently showing.
                        text = "";
                    }
                }
                setTrackTitle(text);
            }

            else if (error) {
                // Display error message
                String errorMessage = intent.getStringExtra("com.belridor.kpoplengkap.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Connection to the audio service.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        /**
         * Keep the audio service for playing tracks.
         *
         * @param className component name of the service
         * @param binder    service binder
         */
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Get the service object from the binder
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            // Binding is done, and updateSeekUi can now enable the controls.
            serviceBound = true;
            updateSeekUi();

            // Start blinking if the service is paused on this playlist
            if (audioService != null && isCurrentPlaying()) {
                // A service already paused on this playlist resumes the blinking.
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (progressBlinker != null) {
                        progressBlinker.start();
                    }
                }
            }

            // Give the service this playlist, or take the service's if it is the same playlist
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // The service either gets this playlist, if it has none or an empty one, or
                // supplies its own instance, if it holds the same playlist. Adopting the service's
                // instance means both sides share one current index and one playback state. A
                // different, non-empty playlist in the service is left as it is.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 0;
                    audioService.setAutoStart(false);
                } else {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // Auto-play the track requested by the intent
                if (autoPlayTrack >= 0) {
                    // An auto-play requested in onCreate runs here when the playlist was ready
                    // before the service connected. Clearing refreshPending makes sure the first
                    // track is not also played.
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                }

                // Otherwise play the first track if that was requested
                else if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }

            // Pick up changes in the repeat and shuffle modes
            updateModeIndicators();
        }

        /**
         * Called when the connection to the service is lost.
         *
         * @param className component name of the service
         */
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared. The audioService reference is kept.
            serviceBound = false;
        }
    };

    /**
     * Connection to the audio cache service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        /**
         * Keep the audio cache service for saving tracks and saving cache info file.
         *
         * @param className component name of the service
         * @param binder    service binder
         */
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Get the service object from the binder
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();

            // cacheBound tracks the connection. queuedCacheTask is cleared when the connection is
            // lost.
            cacheBound = true;

            // Set up the cache info files
            audioCacheService.selectFile("audio_cache.dat");
            // The shared cache info file is selected first. The activity-specific file named after
            // "Audio619802" is handed over only after that.
            audioCacheService.mergeAndDelete("Audio619802" + "_cache.dat");
        }

        /**
         * Called when the connection to the audio cache service is lost.
         *
         * @param className component name of the service
         */
        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            queuedCacheTask = null;
        }
    };

    /**
     * Makes the current time text blink while playback is paused.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeText != null) {
                // Each tick flips the visibility. stopBlinking forces the text back to visible,
                // because it may stop on an invisible tick.
                if (blinkVisible) {
                    currentTimeText.setVisibility(View.VISIBLE);
                } else {
                    currentTimeText.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Updates the seek bar and current time while playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                // If there is a seek bar, update it
                if (seekBar != null) {
                    // A position of -1 means the service has no position, and the time shows
                    // "0:00".
                    int position = audioService.getPosition();
                    String timeText;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeText = TimeFormat.format(position);
                        setCurrentTimeText(timeText);
                    } else {
                        seekBar.setProgress(position);
                        timeText = "0:00";
                        setCurrentTimeText(timeText);
                    }

                    // Update again later if still playing
                    if (audioService.isPlaying()) {
                        // The updater schedules itself again every 1000 ms while playing. The
                        // chain ends once playback stops or seekBar is cleared in onStop.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

}
