/*
 * Holds tracks with a current index and decides what plays next. advance and previous walk the
 * play order: the list order, unless shuffle built a permutation that still matches the list size.
 * PlaylistExpander builds a Playlist from parallel resource or string arrays, fetching M3U entries
 * over HTTP. PlaylistLoader turns a Playlist into JSON in the files directory and back. Expander
 * and loader each keep a volatile LoadState in which cancel is final: a later finish never
 * overwrites CANCELLED.
 */
package com.belridor.kpoplengkap;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A list of tracks with a current track, a play order (sequential or shuffled) and a repeat mode.
 * Item indices are list positions; shuffling changes only the order they are played in.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaylistSource { AUTOMATIC }

    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    /**
     * Created lazily by checkConsistency and shared by every playlist for shuffling.
     */
    private static Random random;

    public String id;
    public String title = "";
    public String folder = "";
    public String format = "";
    public int options;
    public String activityClassName;
    public PlaylistSource source = PlaylistSource.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items;
    // play order when shuffled: a permutation of the item indices
    private int[] order;
    /**
     * -1 for an empty list, else an item index. setCurrentIndex does not check the range, so
     * readers go through getItem, which returns null for a bad index.
     */
    private int currentIndex;

    Playlist(List<AudioItem> items) {
        // A copy, so later changes to the caller's list leave the playlist unchanged.
        this.items = new ArrayList<AudioItem>(items);
        currentIndex = items.isEmpty() ? -1 : 0;
    }

    /**
     * Whether the arrays hold an entry whose tracks are known only after fetching it (see
     * {@link PlaylistExpander#isPlaylistEntry}); reads the two arrays only.
     */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        try {
            String[] types = context.getResources().getStringArray(typesRes);
            String[] files = context.getResources().getStringArray(filesRes);
            // Only the common length of the two arrays is checked; extra entries in the longer one
            // are ignored.
            for (int i = 0; i < Math.min(types.length, files.length); i++)
                if (PlaylistExpander.isPlaylistEntry(types[i], files[i]))
                    return true;
        } catch (Resources.NotFoundException e) {
            // a missing array means nothing to expand
        }
        return false;
    }

    /**
     * Prepares the shared state the playlists rely on; cheap and idempotent.
     */
    public static synchronized void checkConsistency() {
        if (random == null)
            random = new Random();
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    public String getItemUri(int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    public int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    /**
     * Returns the first match by uri, or -1 when none matches.
     */
    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++)
            if (items.get(i).uri.equals(uri))
                return i;
        return -1;
    }

    public boolean isSameAs(Playlist other) {
        // A null id never matches, not even against a playlist with the same null id.
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * The same playlist with the same items in the same order.
     */
    public boolean isEqualTo(Object o) {
        if (o == this)
            return true;
        // items.equals uses AudioItem.equals, so title, description and kind count too, and
        // isSameAs also requires the same non-null id.
        return o instanceof Playlist && isSameAs((Playlist) o) && items.equals(((Playlist) o).items);
    }

    /**
     * The same tracks in the same play order.
     */
    public boolean hasSameTracks(Playlist other) {
        if (other == this)
            return true;
        if (other == null || other.size() != size())
            return false;
        // Compares uris position by position, each list in its own play order, so the same items
        // shuffled differently do not match.
        for (int i = 0; i < size(); i++)
            if (!AudioItem.isSameTrack(getItem(indexAt(i)), other.getItem(other.indexAt(i))))
                return false;
        return true;
    }

    // the item index at a position of the play order
    private int indexAt(int position) {
        // The permutation is used only in SHUFFLE mode and only while it has one slot per item;
        // otherwise position and index are equal. For example, order {2,0,1} in SHUFFLE maps
        // position 0 to item 2.
        return shuffleMode == ShuffleMode.SHUFFLE && order != null && order.length == size() ? order[position] : position;
    }

    /**
     * Linear search; returns -1 when the index is not in the order, e.g. a currentIndex of -1.
     */
    private int positionOf(int index) {
        for (int i = 0; i < size(); i++)
            if (indexAt(i) == index)
                return i;
        return -1;
    }

    /**
     * A new random play order that starts with the current track.
     */
    public void shuffle() {
        // Makes sure the shared Random exists before it is used.
        checkConsistency();
        List<Integer> rest = new ArrayList<Integer>();
        for (int i = 0; i < size(); i++)
            if (i != currentIndex)
                rest.add(i);
        Collections.shuffle(rest, random);
        // The current track goes first, so the order starts with what is playing. With 4 items and
        // current 2, the rest {0,1,3} might shuffle to {3,0,1}, giving order {2,3,0,1}; with no
        // valid current index, all items are shuffled.
        if (isValidIndex(currentIndex))
            rest.add(0, currentIndex);
        order = new int[rest.size()];
        for (int i = 0; i < order.length; i++)
            order[i] = rest.get(i);
    }

    /**
     * Moves to the next track in play order. A track that ended repeats under ONE_TRACK; past the
     * last track the list wraps under ALL_TRACKS, or for a manual move, else it stays.
     *
     * @return whether there is a track to play next
     */
    public boolean advance(AdvanceReason reason) {
        if (size() == 0)
            return false;
        // Only an ended track repeats; a manual NEXT under ONE_TRACK still moves on.
        if (reason != AdvanceReason.MANUAL && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
            return true;
        // When currentIndex is not in the order, positionOf gives -1, so this starts at position
        // 0.
        int position = positionOf(currentIndex) + 1;
        if (position >= size()) {
            // With 3 tracks at the last position and repeat OFF, an ended track returns false and
            // keeps the index, while a manual move wraps to position 0.
            if (repeatMode != RepeatMode.ALL_TRACKS && reason != AdvanceReason.MANUAL)
                return false;
            position = 0;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /**
     * Moves back one track in play order; at the first track it wraps only under ALL_TRACKS.
     */
    public void previous() {
        int position = positionOf(currentIndex) - 1;
        // With 3 tracks at position 0, ALL_TRACKS goes to position 2; any other mode stays at
        // position 0.
        if (position < 0)
            position = repeatMode == RepeatMode.ALL_TRACKS ? size() - 1 : 0;
        currentIndex = indexAt(position);
    }

    /**
     * Builds playlists: from the screens' resource arrays (a template), or in a PlaylistManager,
     * from arrays whose playlist entries are fetched and expanded into their tracks.
     * <p>
     * Track types, one per entry of the *_track_types arrays:
     * <ul>
     * <li>"audio" (or empty): one track: an asset path, a file path or an http(s) URL;</li>
     * <li>"stream": a live stream's URL;</li>
     * <li>"playlist": the URL of an M3U playlist, whose tracks replace the entry. An entry with
     * no type whose file ends in .m3u or .m3u8 counts as one too.</li>
     * </ul>
     */
    public static class PlaylistExpander {
        public String id;
        public String title = "";
        public String activityClassName;
        public String folder = "";
        public String format = "";
        public int options;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final List<AudioItem> items = new ArrayList<AudioItem>();
        private volatile PlaylistLoader.LoadState state = PlaylistLoader.LoadState.PENDING;

        /**
         * Leaves id null and every other field at its default; the context is not used.
         */
        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title != null ? title : "";
        }

        static boolean isPlaylistEntry(String type, String file) {
            if ("playlist".equals(type))
                return true;
            // Query and fragment are cut before the extension test: "list.M3U8?x=1" becomes
            // "list.m3u8".
            String name = file.toLowerCase().replaceAll("[?#].*$", "");
            // The extension counts only when there is no type; an "audio" or "stream" entry keeps
            // its type even for an .m3u file.
            return (type == null || type.length() == 0) && (name.endsWith(".m3u") || name.endsWith(".m3u8"));
        }

        static AudioItem.Kind parseKind(String type) {
            // Any type other than "stream" (including "playlist", empty or unknown) gives AUDIO.
            return "stream".equals(type) ? AudioItem.Kind.LIVE_STREAM : AudioItem.Kind.AUDIO;
        }

        private static String at(String[] array, int i) {
            // A missing array or entry becomes "", so the titles, descriptions and types arrays
            // may be shorter than files.
            return array != null && i < array.length ? array[i] : "";
        }

        /**
         * Adds one track per entry of the four arrays, without fetching anything.
         */
        public PlaylistExpander withResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesRes);
            String[] titles = resources.getStringArray(titlesRes);
            String[] descriptions = resources.getStringArray(descriptionsRes);
            String[] types = resources.getStringArray(typesRes);
            // The files array sets the track count, and isPlaylistEntry is not consulted here, so
            // a playlist entry becomes one track whose uri is the playlist URL.
            for (int i = 0; i < files.length; i++)
                items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), parseKind(at(types, i))));
            return this;
        }

        /**
         * Adds the tracks of the four parallel arrays, fetching playlist entries; stops early when
         * cancelled. A playlist that cannot be fetched fails the expansion.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // Runs once; a second call, or a call after cancel, returns without adding anything.
            if (state != PlaylistLoader.LoadState.PENDING)
                return this;
            state = PlaylistLoader.LoadState.RUNNING;
            try {
                // Cancellation is checked only between entries, so a fetch in progress finishes,
                // and the items added before it stay.
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    // A playlist entry's own title is not used; each fetched track gets its own
                    // title and the entry's description.
                    if (isPlaylistEntry(at(trackTypes, i), files[i]))
                        items.addAll(fetchM3u(files[i], at(descriptions, i)));
                    else
                        items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), parseKind(at(trackTypes, i))));
                }
                finish(PlaylistLoader.LoadState.FINISHED);
            } catch (IOException e) {
                // An IOException from any fetch sets FAILED, and build then returns null, so
                // tracks already gathered are not used.
                finish(PlaylistLoader.LoadState.FAILED);
            }
            return this;
        }

        private void finish(PlaylistLoader.LoadState result) {
            // A finish after cancel leaves the state CANCELLED.
            if (state != PlaylistLoader.LoadState.CANCELLED)
                state = result;
        }

        // An M3U playlist: each URL line is a track, titled by the #EXTINF line before it, else by
        // its file name.
        private static List<AudioItem> fetchM3u(String url, String description) throws IOException {
            List<AudioItem> tracks = new ArrayList<AudioItem>();
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                // A status outside 2xx throws, which fails the whole expansion.
                if (connection.getResponseCode() / 100 != 2)
                    throw new IOException("HTTP " + connection.getResponseCode() + " " + url);
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8));
                String title = null;
                for (String line; (line = reader.readLine()) != null; ) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        // The title is the text after the first comma: "#EXTINF:123,Artist - Song"
                        // gives "Artist - Song". With no comma, indexOf gives -1 and the whole
                        // line is kept.
                        title = line.substring(line.indexOf(',') + 1).trim();
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        String uri = new URL(new URL(url), line).toString();
                        // Without an #EXTINF title, the last path segment of the resolved uri is
                        // used, e.g. "b.mp3".
                        if (title == null)
                            title = uri.substring(uri.lastIndexOf('/') + 1);
                        tracks.add(new AudioItem(uri, title, description, AudioItem.Kind.AUDIO));
                        // A title applies only to the next URL line and is then reset.
                        title = null;
                    }
                }
            } finally {
                connection.disconnect();
            }
            return tracks;
        }

        /**
         * The playlist, or null when the expansion failed.
         */
        public Playlist build() {
            // Only FAILED gives null; a cancelled or pending expander still builds a playlist from
            // the items gathered so far.
            if (state == PlaylistLoader.LoadState.FAILED)
                return null;
            // Each build makes a new Playlist with its own copy of the items, current index 0 (or
            // -1 if empty) and no shuffle order.
            Playlist playlist = new Playlist(items);
            playlist.id = id;
            playlist.title = title;
            playlist.activityClassName = activityClassName;
            playlist.folder = folder;
            playlist.format = format;
            playlist.options = options;
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            return playlist;
        }

        public void cancel() {
            state = PlaylistLoader.LoadState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoadState.CANCELLED;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoadState.RUNNING;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoadState.PENDING;
        }
    }

    /**
     * Reads and writes a playlist as JSON in the app's files directory, with the time it was
     * saved.
     */
    public static class PlaylistLoader {
        public enum LoadState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /**
         * volatile, so a cancel made on another thread is seen by the thread that loads.
         */
        volatile LoadState state = LoadState.PENDING;
        /**
         * The save time read by load; save writes the current time to the file but does not set
         * this field.
         */
        volatile long timestamp;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * @throws java.io.FileNotFoundException when there is no such file; a file that is no
         *                                       playlist fails the loader instead
         */
        public void load(Context context, String filename) throws IOException {
            // A cancelled loader stays cancelled and reads nothing.
            if (state == LoadState.CANCELLED)
                return;
            state = LoadState.RUNNING;
            StringBuilder text = new StringBuilder();
            // A missing file throws here, before any parsing, and the exception reaches the caller
            // with the state still RUNNING.
            try (InputStream in = context.openFileInput(filename)) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
                for (String line; (line = reader.readLine()) != null; )
                    text.append(line).append('\n');
            }
            try {
                JSONObject json = new JSONObject(text.toString());
                timestamp = json.getLong("timestamp");
                playlist = fromJson(json);
                finish(LoadState.FINISHED);
            } catch (JSONException | IllegalArgumentException e) {
                // IllegalArgumentException comes from Enum.valueOf on an unknown name, so a bad
                // kind, source or mode fails the load just as bad JSON does.
                finish(LoadState.FAILED);
            }
        }

        private void finish(LoadState result) {
            if (state != LoadState.CANCELLED)
                state = result;
        }

        /**
         * Returns the playlist given to the constructor or read by load, or null before either;
         * the context is not used.
         */
        public Playlist readPlaylist(Context context) {
            return playlist;
        }

        /**
         * Writes a temporary file, then renames it over the old one.
         */
        public void save(Context context, String filename) throws IOException {
            state = LoadState.RUNNING;
            String tmp = filename + ".tmp";
            // Writing to a temporary file first and then renaming keeps the old file whole if the
            // write fails partway.
            try (OutputStream out = context.openFileOutput(tmp, Context.MODE_PRIVATE)) {
                out.write(toJson(playlist, System.currentTimeMillis()).toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new IOException(e);
            }
            File target = context.getFileStreamPath(filename);
            // If the rename fails, the temporary file stays and the state remains RUNNING when the
            // IOException is thrown.
            if (!context.getFileStreamPath(tmp).renameTo(target))
                throw new IOException("Unable to write " + target);
            finish(LoadState.FINISHED);
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoadState.FAILED;
        }

        public boolean isRunning() {
            return state == LoadState.RUNNING;
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }

        /**
         * Reads the private items and order directly; the order is written even outside SHUFFLE,
         * as an empty array when there is none.
         */
        static JSONObject toJson(Playlist playlist, long timestamp) throws JSONException {
            JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items)
                items.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                        .put("description", item.description).put("artist", item.artist)
                        .put("album", item.album).put("year", item.year).put("kind", item.kind.name()));
            JSONArray order = new JSONArray();
            if (playlist.order != null)
                for (int index : playlist.order)
                    order.put(index);
            // JSONObject.put with a null value removes the key, so a null id or activityClassName
            // is left out and read back as null by fromJson's optString with a null fallback.
            return new JSONObject().put("timestamp", timestamp).put("id", playlist.id)
                    .put("title", playlist.title).put("folder", playlist.folder)
                    .put("source", playlist.source.name()).put("format", playlist.format)
                    .put("options", playlist.options).put("activityClassName", playlist.activityClassName)
                    .put("shuffleMode", playlist.shuffleMode.name()).put("repeatMode", playlist.repeatMode.name())
                    .put("currentIndex", playlist.currentIndex).put("order", order).put("items", items);
        }

        static Playlist fromJson(JSONObject json) throws JSONException {
            JSONArray array = json.getJSONArray("items");
            List<AudioItem> items = new ArrayList<AudioItem>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                // uri and kind are required; getString throws JSONException when either is
                // missing, which fails the load.
                AudioItem item = new AudioItem(o.getString("uri"), o.optString("title"), o.optString("description"),
                        AudioItem.Kind.valueOf(o.getString("kind")));
                item.artist = o.optString("artist");
                item.album = o.optString("album");
                item.year = o.optString("year");
                items.add(item);
            }
            Playlist playlist = new Playlist(items);
            playlist.id = json.optString("id", null);
            playlist.title = json.optString("title");
            playlist.folder = json.optString("folder");
            playlist.source = PlaylistSource.valueOf(json.getString("source"));
            playlist.format = json.optString("format");
            playlist.options = json.optInt("options");
            playlist.activityClassName = json.optString("activityClassName", null);
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            // currentIndex is taken as saved, with no range check.
            playlist.currentIndex = json.getInt("currentIndex");
            JSONArray order = json.getJSONArray("order");
            // A saved order is kept only when it has one entry per item. Otherwise order stays
            // null, and play order is sequential even in SHUFFLE mode until shuffle is called.
            if (order.length() == items.size() && order.length() > 0) {
                playlist.order = new int[order.length()];
                for (int i = 0; i < order.length(); i++)
                    playlist.order[i] = order.getInt(i);
            }
            return playlist;
        }
    }
}
