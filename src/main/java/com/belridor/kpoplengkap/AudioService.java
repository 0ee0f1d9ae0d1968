/*
 * Plays a playlist as an Android service. Start commands move through the playlist and call play,
 * which releases any old MediaPlayer and builds a new one. play points the player at an asset, a
 * cached file or the URL, then prepares it asynchronously. The MediaPlayer callbacks start
 * playback, go on to the next track on completion, or stop and report on error. Every state change
 * passes through setState, which broadcasts it. The static instance lets hooks, posted to the main
 * looper, hand a loaded playlist to the running service.
 */
package com.belridor.kpoplengkap;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of its playlist with MediaPlayer and tells the screens through local
 * broadcasts: STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED, TRACK_CHANGED, ERROR.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String ACTION = "com.belridor.kpoplengkap.audio.action.";
    private static final String BROADCAST = "com.belridor.kpoplengkap.broadcast.";
    private static final String EXTRA = "com.belridor.kpoplengkap.extra.";

    // the running service, for the PlaylistManagers' hooks
    private static volatile AudioService instance;

    // PLAYER_TYPE of the last PLAY, echoed in STATE_CHANGED
    int playerType;

    private Playlist playlist;
    private boolean autoStart;
    /**
     * Read by getRepeatMode only while no playlist is held; once one is, the playlist's own
     * repeatMode counts.
     */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * Null while nothing is prepared or preparing; release sets it back to null, and every play
     * creates a new one.
     */
    private MediaPlayer player;
    private AudioItem currentItem;
    /**
     * Set by cachedPath for a remote URL that is not cached; isStreaming also requires a state
     * other than Stopped.
     */
    private boolean streaming;
    private String nowPlayingText = "";
    private LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Published after the broadcast manager exists, so a hook posted through onPlaylistLoaded
        // finds a service that can broadcast.
        instance = this;
    }

    @Override
    public void onDestroy() {
        // Cleared before release, so a hook that runs afterwards finds no service and hands
        // nothing over.
        instance = null;
        release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        // A null intent gives a null action, which matches no branch.
        if (getPlayAction().equals(action)) {
            // The extra is optional; without it the previous playerType is kept.
            playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
            int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
            if (playlist != null) {
                // A missing or out-of-range TRACK_INDEX falls back to the current track, or to 0
                // when the current index is -1; e.g. index -1 with current 3 plays track 3.
                if (!playlist.isValidIndex(index))
                    index = Math.max(playlist.getCurrentIndex(), 0);
                // Start or resume playback
                if (state == PlaybackState.Paused && AudioItem.isSameTrack(currentItem, playlist.getItem(index))) {
                    // Paused on the same uri: the prepared player resumes where it stopped instead
                    // of being rebuilt.
                    player.start();
                    setState(PlaybackState.Playing);
                } else {
                    // Any other case rebuilds the player from the start, even for the same track
                    // when it is stopped or still preparing.
                    play(index);
                }
            }
        } else if (getPauseAction().equals(action)) {
            // Ignored while Preparing, so a track still loading starts playing once onPrepared
            // runs.
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPreviousAction().equals(action)) {
            if (playlist != null) {
                // The playlist's current index moves first and play reads it back; an empty list
                // yields a null item, and play then stops.
                playlist.previous();
                play(playlist.getCurrentIndex());
            }
        } else if (getNextAction().equals(action)) {
            if (playlist != null) {
                // MANUAL wraps past the last track whatever the repeat mode, so NEXT in a
                // non-empty list always finds a track.
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                play(playlist.getCurrentIndex());
            }
        }
        // The system does not restart the service after killing it; playback needs a new start
        // command.
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    /**
     * The service's own playlist; screens change it in place.
     */
    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Replaces the playlist without touching what is playing.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * Whether the service may start playing a playlist on its own.
     */
    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        repeatMode = mode;
        if (playlist != null)
            playlist.repeatMode = mode;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // setRepeatMode keeps both copies in step, so either answer matches the last mode set.
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public PlaybackState getPlaybackState() {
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
     * Whether the player holds a prepared track (playing or paused).
     */
    public boolean isPrepared() {
        // Preparing counts as not prepared, so position, duration and seeking stay unavailable
        // until onPrepared.
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    /**
     * Whether the current track plays from the network.
     */
    public boolean isStreaming() {
        return streaming && state != PlaybackState.Stopped;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /**
     * Position in ms, -1 when unknown.
     */
    public int getPosition() {
        try {
            // MediaPlayer throws IllegalStateException when called in a state it does not allow;
            // that is reported as -1 like any unknown position.
            return isPrepared() ? player.getCurrentPosition() : -1;
        } catch (IllegalStateException e) {
            return -1;
        }
    }

    /**
     * Duration in ms, -1 when unknown (nothing prepared, or a live stream).
     */
    public int getDuration() {
        try {
            int duration = isPrepared() && !currentItem.kind.isLive() ? player.getDuration() : -1;
            // A zero or negative duration from the player is also reported as unknown.
            return duration > 0 ? duration : -1;
        } catch (IllegalStateException e) {
            return -1;
        }
    }

    public void seekTo(int ms) {
        try {
            if (isPrepared())
                player.seekTo(ms);
        } catch (IllegalStateException e) {
            // nothing to seek
        }
    }

    /**
     * Called on a PlaylistManager's worker thread with the playlist it loaded. A service that
     * holds no playlist takes it, and plays it only when it may start on its own.
     */
    static void onPlaylistLoaded(final Playlist loaded) {
        // Posting to the main looper keeps playlist changes off the loader's worker thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                // A service that already has a playlist keeps it, and the new one is dropped.
                if (service != null && loaded != null && service.playlist == null) {
                    service.setPlaylist(loaded);
                    if (service.autoStart)
                        service.play(loaded.getCurrentIndex());
                }
            }
        });
    }

    /**
     * Called on a PlaylistManager's worker thread with the playlist it expanded; the service takes
     * it as it takes a loaded one.
     */
    static void onPlaylistExpanded(Playlist expanded) {
        onPlaylistLoaded(expanded);
    }

    private void play(int index) {
        // The old player is released first, so a missing item or a failed setup leaves no player
        // behind.
        release();
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            stop();
            return;
        }
        playlist.setCurrentIndex(index);
        currentItem = item;
        // An untitled track shows its uri instead.
        nowPlayingText = item.title.length() > 0 ? item.title : item.uri;
        broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
        broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", nowPlayingText));
        // Preparing is broadcast before the player exists; onPrepared later moves to Playing.
        setState(PlaybackState.Preparing);
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);
        try {
            streaming = false;
            if (item.isAsset()) {
                // Asset paths are relative to the playlist folder: folder "music" and uri "a.mp3"
                // open the asset "music/a.mp3", and an empty folder uses the uri as it stands.
                String path = playlist.folder != null && playlist.folder.length() > 0 ? playlist.folder + "/" + item.uri : item.uri;
                // try-with-resources closes the descriptor once setDataSource has taken its file
                // descriptor, offset and length.
                try (AssetFileDescriptor fd = getAssets().openFd(path)) {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                }
            } else {
                player.setDataSource(cachedPath(item));
            }
            // Returns at once; onPrepared or onError follows later.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // Any setup failure stops playback and broadcasts ERROR with the exception message, or
            // with the uri when there is no message.
            fail(e.getMessage() != null ? e.getMessage() : item.uri);
        }
    }

    // A remote track downloaded to the shared cache plays from its file.
    private String cachedPath(AudioItem item) {
        // A remote uri plays from its cached file only when the cache lists it and the file still
        // exists on disk. Otherwise the uri itself is used, and streaming is set for a remote one.
        AudioCacheMap cache = AudioCacheService.findCache("audio_cache.dat");
        if (item.isRemote() && cache != null && cache.hasFile(item.uri) && new File(cache.getPath(item.uri)).exists())
            return cache.getPath(item.uri);
        streaming = item.isRemote();
        return item.uri;
    }

    private void stop() {
        release();
        setState(PlaybackState.Stopped);
    }

    /**
     * With no player held this does nothing, so stop and play may call it freely.
     */
    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void fail(String message) {
        // stop broadcasts Stopped first, so screens get STATE_CHANGED before ERROR.
        stop();
        broadcast(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
    }

    private void setState(PlaybackState newState) {
        state = newState;
        broadcast(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", newState.name())
                .putExtra(EXTRA + "PLAYER_TYPE", playerType));
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        setState(PlaybackState.Playing);
    }

    /**
     * Goes on in play order and per repeat mode; stops after the last track unless it repeats.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // Under ONE_TRACK the index stays and the same track replays in a new player. Past the
        // last track without ALL_TRACKS, advance returns false and playback stops.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.TRACK_ENDED))
            play(playlist.getCurrentIndex());
        else
            stop();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail(currentItem != null ? currentItem.title : "");
        // Returning true marks the error as handled, so MediaPlayer does not call onCompletion
        // afterwards.
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        // Reports the position after the seek, or -1 when it cannot be read.
        broadcast(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", getPosition()));
    }
}
