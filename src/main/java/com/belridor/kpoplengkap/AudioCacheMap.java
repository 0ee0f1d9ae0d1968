/*
 * A map from source URI to CacheItem, holding the state of each cached download, with every access
 * locked on the map itself. Each setter goes through update, which creates the entry if needed,
 * applies one Change under the lock and then tells the status listener outside it. Readers take
 * the same lock and hand out copies, never the live items. readFrom and writeTo store the map in a
 * small versioned binary format and are run one at a time across all maps by FILE_LOCK; merge
 * folds another map in.
 */
package com.belridor.kpoplengkap;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The download cache: cache items by source URI. Thread safe; listeners are called outside the
 * lock, after a change.
 */
public class AudioCacheMap {

    // identity-compared placeholder; its setters do nothing
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    // cache files are read and written one at a time by the loader, saver and updater
    static final Object FILE_LOCK = new Object();
    /**
     * The first int of every cache file; readFrom rejects any other value.
     */
    private static final int FILE_VERSION = 1;

    public interface ItemRemovalListener {
        void onItemRemoved(String fromUri, String toPath, boolean deleted);
    }

    /**
     * Volatile, so a listener set on another thread is seen without taking the lock; update reads
     * it once into a local.
     */
    volatile AudioCacheApi.AudioCacheStatusListener statusListener;
    volatile ItemRemovalListener removalListener;

    /**
     * LinkedHashMap keeps insertion order, so snapshots and saved files list the items in the
     * order they were first added.
     */
    private final Map<String, CacheItem> items;

    private interface Change {
        // returns whether the item changed
        boolean apply(CacheItem item);
    }

    public AudioCacheMap(int initialSize, ItemRemovalListener removalListener) {
        items = new LinkedHashMap<String, CacheItem>(initialSize);
        this.removalListener = removalListener;
    }

    // Creates a missing entry, applies the change and tells the status listener.
    private void update(String key, Change change) {
        // EMPTY and blank keys are ignored, so no item is ever stored under null or an empty key.
        if (this == EMPTY || key == null || key.length() <= 0)
            return;
        CacheItem.CacheState state;
        synchronized (this) {
            CacheItem item = items.get(key);
            boolean created = item == null;
            if (created) {
                item = CacheItem.empty();
                item.uri = key;
                items.put(key, item);
            }
            // An existing item that the change left as it was sends no notification. A newly
            // created item always does, even when the change keeps its defaults.
            if (!change.apply(item) && !created)
                return;
            state = item.state;
        }
        // The listener runs after the lock is released, so a slow listener, or one that calls back
        // into this map, doesn't run while holding it.
        AudioCacheApi.AudioCacheStatusListener listener = statusListener;
        if (listener != null)
            listener.onStatusChanged(key, state);
    }

    public void setState(String key, final CacheItem.CacheState state) {
        update(key, new Change() {
            @Override
            public boolean apply(CacheItem item) {
                boolean changed = item.state != state;
                item.state = state;
                return changed;
            }
        });
    }

    public void setHasFile(String key, final boolean hasFile) {
        update(key, new Change() {
            @Override
            public boolean apply(CacheItem item) {
                boolean changed = item.flagged != hasFile;
                item.flagged = hasFile;
                return changed;
            }
        });
    }

    public void setFileName(String key, String fileName) {
        // The full path is stored: fileName is joined to the cache directory as it is now, so
        // 'a.mp3' becomes that directory plus '/a.mp3'.
        final String path = new File(getDirectory(), fileName).getPath();
        update(key, new Change() {
            @Override
            public boolean apply(CacheItem item) {
                boolean changed = !path.equals(item.path);
                item.path = path;
                return changed;
            }
        });
    }

    public void setPriority(String key, final int priority) {
        update(key, new Change() {
            @Override
            public boolean apply(CacheItem item) {
                boolean changed = item.priority != priority;
                item.priority = priority;
                return changed;
            }
        });
    }

    /**
     * Both fields change in one locked step, so there is a single notification and no reader sees
     * one field updated without the other.
     */
    public void setStateWithPriority(String key, final int priority, final CacheItem.CacheState state) {
        update(key, new Change() {
            @Override
            public boolean apply(CacheItem item) {
                boolean changed = item.priority != priority || item.state != state;
                item.priority = priority;
                item.state = state;
                return changed;
            }
        });
    }

    public synchronized boolean contains(String key) {
        return key != null && items.containsKey(key);
    }

    public synchronized boolean hasFile(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null && item.flagged;
    }

    /**
     * A key gives its item's path; a path that is no key but absolute is returned as it is;
     * anything else gives "".
     */
    public synchronized String getPath(String key) {
        if (key == null)
            return "";
        CacheItem item = items.get(key);
        if (item != null)
            return item.path;
        return new File(key).isAbsolute() ? key : "";
    }

    public synchronized String getFileName(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        // Returns only the last name of the stored path, e.g. 'abc.mp3' for '/dir/abc.mp3'; an
        // item with an empty path gives ''.
        return item != null && item.path.length() > 0 ? new File(item.path).getName() : "";
    }

    public synchronized CacheItem.CacheState getState(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    /**
     * A copy of the item, or an empty item for an unknown key; never null.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item.copy() : CacheItem.empty();
    }

    public String getDirectory() {
        return CachePrefs.getDirectory();
    }

    /**
     * A bare file name, the same for the same URI: the MD5 of the URI plus the extension of its
     * last path segment, when it has one of 1 to 5 letters or digits.
     */
    public String generateFileName(String fromUri) {
        String name;
        try {
            // fromUri must not be null. BigInteger drops leading zeros, so %032x pads them back
            // and the name is always 32 hex digits.
            byte[] digest = MessageDigest.getInstance("MD5").digest(fromUri.getBytes(StandardCharsets.UTF_8));
            name = String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            // Used only when MD5 is unavailable; this gives a shorter name from the string hash,
            // which different URIs can share.
            name = Integer.toHexString(fromUri.hashCode());
        }
        String segment = fromUri.replaceAll("[?#].*$", "");
        segment = segment.substring(segment.lastIndexOf('/') + 1);
        int dot = segment.lastIndexOf('.');
        if (dot >= 0 && segment.substring(dot + 1).matches("[A-Za-z0-9]{1,5}"))
            name += segment.substring(dot);
        return name;
    }

    /**
     * The copies are made under the lock, so callers can use them afterwards without holding it.
     */
    private synchronized List<CacheItem> snapshot() {
        List<CacheItem> list = new ArrayList<CacheItem>(items.size());
        for (CacheItem item : items.values())
            list.add(item.copy());
        return list;
    }

    /**
     * Adds the other map's items to this one. On a conflict the other map's item wins, but a file
     * that only this map's item has is kept.
     */
    public void merge(AudioCacheMap other) {
        if (other == null || other == this || this == EMPTY)
            return;
        // The other map is copied under its own lock before this one is taken, so the two locks
        // are never held at the same time.
        List<CacheItem> others = other.snapshot();
        synchronized (this) {
            for (CacheItem item : others) {
                CacheItem mine = items.get(item.uri);
                // For example, suppose this map has the file for URI u at /c/x.mp3 and the other
                // map's item for u has no file. The stored item then takes the other map's state
                // and priority but keeps flagged and /c/x.mp3.
                if (mine != null && mine.flagged && !item.flagged) {
                    item.flagged = true;
                    item.path = mine.path;
                }
                // Merged items are not announced to the status listener.
                items.put(item.uri, item);
            }
        }
    }

    /**
     * Reads a cache file into this map without notifications; entries already in the map win.
     */
    void readFrom(File file) throws IOException {
        synchronized (FILE_LOCK) {
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
                // The format is an int version and an int count, then for each item the uri, the
                // path, the flagged boolean, the state name and an int priority. writeTo writes
                // the same fields in the same order.
                if (in.readInt() != FILE_VERSION)
                    throw new IOException("Unknown cache file version");
                int count = in.readInt();
                // A negative count reads no items, and the clamp keeps the list's capacity legal.
                List<CacheItem> loaded = new ArrayList<CacheItem>(Math.max(count, 0));
                for (int i = 0; i < count; i++) {
                    CacheItem item = CacheItem.empty();
                    item.uri = in.readUTF();
                    item.path = in.readUTF();
                    item.flagged = in.readBoolean();
                    String state = in.readUTF();
                    // A state name that matches no constant leaves the state that
                    // CacheItem.empty() gave.
                    for (CacheItem.CacheState s : CacheItem.CacheState.values())
                        if (s.name().equals(state))
                            item.state = s;
                    item.priority = in.readInt();
                    loaded.add(item);
                }
                // The whole file is parsed before the map is touched, so a truncated or bad file
                // throws and changes nothing.
                synchronized (this) {
                    for (CacheItem item : loaded)
                        if (!items.containsKey(item.uri))
                            items.put(item.uri, item);
                }
            }
        }
    }

    /**
     * Writes a snapshot of this map to a temporary file beside the given one, then renames it.
     */
    void writeTo(File file) throws IOException {
        // The snapshot is taken before FILE_LOCK, so this map's lock isn't held while waiting for
        // the file or while writing it.
        List<CacheItem> list = snapshot();
        synchronized (FILE_LOCK) {
            File tmp = new File(file.getPath() + ".tmp");
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(tmp)))) {
                out.writeInt(FILE_VERSION);
                out.writeInt(list.size());
                for (CacheItem item : list) {
                    out.writeUTF(item.uri);
                    out.writeUTF(item.path);
                    out.writeBoolean(item.flagged);
                    out.writeUTF(item.state.name());
                    out.writeInt(item.priority);
                }
            }
            // The old file stays whole until the rename. If the rename fails, the temp file is
            // removed and the caller gets an IOException.
            if (!tmp.renameTo(file)) {
                tmp.delete();
                throw new IOException("Unable to write " + file);
            }
        }
    }
}
