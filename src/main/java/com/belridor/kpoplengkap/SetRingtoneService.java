/*
 * An IntentService that handles one request at a time on its worker thread, reading the track, the
 * asset folder and the sound type from extras. The source stream from open is copied into the
 * public folder, where the MediaStore row is either made first (Android 10 on) or added after the
 * copy. The new row's content URI is then set as the default for the type. Every request ends with
 * exactly one local broadcast naming the outcome.
 */
package com.belridor.kpoplengkap;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification sound or alarm sound: copies it into the
 * public Ringtones, Notifications or Alarms folder (through MediaStore from Android 10 on), adds it
 * to MediaStore as a sound of that type and sets it as the default. Answers RINGTONE_SET, or
 * ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Namespaces both the extras and the answers, which arrive as the actions PREFIX +
     * "RINGTONE_SET" or PREFIX + "ERROR".
     */
    private static final String PREFIX = "com.belridor.kpoplengkap.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // Any type other than notification or alarm is copied to the Ringtones folder, though only
        // TYPE_RINGTONE sets IS_RINGTONE.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Starts as the failure answer, so any exception below leaves it in place.
        String result = "ERROR";
        // Covers runtime failures as well, such as the NullPointerException when no AUDIO_ITEM
        // extra was given.
        try {
            String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
            // The query and fragment are cut, then everything up to the last slash:
            // "sounds/song.mp3?v=2#t" becomes "song.mp3".
            String name = item.uri.replaceAll("[?#].*$", "").replaceAll(".*/", "");
            ContentResolver resolver = getContentResolver();
            Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.Media.IS_MUSIC, false);
            Uri uri;
            // Try-with-resources closes the source stream on both branches, also when the insert
            // fails.
            try (InputStream in = open(item, folder)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // MediaStore places the file in the public folder and owns its path
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                    uri = resolver.insert(table, values);
                    if (uri == null)
                        throw new IOException("Unable to add " + name + " to MediaStore");
                    copy(in, resolver.openOutputStream(uri));
                } else {
                    File dir = Environment.getExternalStoragePublicDirectory(directory);
                    // The result of mkdirs is ignored; if the folder is missing, FileOutputStream
                    // throws FileNotFoundException, which ends in ERROR.
                    dir.mkdirs();
                    File file = new File(dir, name);
                    // An existing file with the same name is overwritten, so two tracks with the
                    // same file name share one file.
                    copy(in, new FileOutputStream(file));
                    String path = file.getAbsolutePath();
                    // an older row for the same file goes first
                    resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
                    values.put(MediaStore.MediaColumns.DATA, path);
                    uri = resolver.insert(table, values);
                    if (uri == null)
                        throw new IOException("Unable to add " + path + " to MediaStore");
                }
            }
            // The default is set to the content URI of the new row, not to a file path.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = "RINGTONE_SET";
        } catch (IOException | RuntimeException e) {
            // answered with ERROR
        }
        // Sent in every case; a receiver's filter must list CATEGORY_DEFAULT as well as the
        // action, because every category of the intent has to match.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(PREFIX + result).addCategory(Intent.CATEGORY_DEFAULT));
    }

    /**
     * Closes only the output stream; the caller owns the input. The loop stops when read returns
     * -1 at the end of the stream.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try (OutputStream target = out) {
            byte[] buffer = new byte[16384];
            for (int n; (n = in.read(buffer)) > 0; )
                target.write(buffer, 0, n);
        }
    }

    // An asset (under the playlist's folder), a remote track, or a local file.
    private InputStream open(AudioItem item, String folder) throws IOException {
        // With folder "pop" and uri "a.mp3" the asset path is "pop/a.mp3"; a null or empty folder
        // leaves the uri unchanged.
        if (item.isAsset())
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        if (item.isRemote()) {
            HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
            // Only 2xx codes pass: 404 / 100 is 4, so a 404 throws.
            if (connection.getResponseCode() / 100 != 2)
                throw new IOException("HTTP " + connection.getResponseCode() + " " + item.uri);
            return connection.getInputStream();
        }
        return new FileInputStream(item.uri.startsWith("file://") ? Uri.parse(item.uri).getPath() : item.uri);
    }
}
