/*
 * onHandleIntent reads the item, folder and sound type from the intent, then save opens the audio
 * through openAudio, copies it with copy and registers it with the media store. Only after that
 * does the new entry become the default sound. Any IOException or RuntimeException along the way
 * becomes an ERROR broadcast naming the item.
 */
package com.LanmeVel;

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
import java.net.URL;

/**
 * Sets an audio item (an asset under its playlist's folder, a file, or a file at an http address)
 * as the default ringtone, notification or alarm sound: the audio is copied into the matching
 * public folder, registered with the media store and made the default of its type. RINGTONE_SET or
 * ERROR is broadcast.
 */
public class SetRingtoneService extends IntentService {

    /**
     * The extras and broadcast actions all share this prefix, so senders and receivers must build
     * the same strings.
     */
    private static final String PREFIX = "com.LanmeVel.SetRingtoneService.";
    private static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    private static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    private static final String BROADCAST_ERROR = PREFIX + "ERROR";
    /**
     * This extra uses a different prefix, so receivers read the message under this exact key.
     */
    private static final String EXTRA_ERROR_MESSAGE = "com.LanmeVel.extra.ERROR_MESSAGE";

    public SetRingtoneService() {
        // As an IntentService, it handles each intent on a worker thread, one at a time.
        super(SetRingtoneService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is dropped and nothing is broadcast.
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type falls back to ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        if (item == null || item.uri == null || item.uri.length() == 0) {
            broadcastError(getString(R.string.error_could_not_get_selected_item));
            return;
        }
        try {
            Uri uri = save(item, folder, type);
            // If save throws, this line is never reached, so the previous default stays.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            Intent done = new Intent(BROADCAST_RINGTONE_SET);
            done.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(this).sendBroadcast(done);
        } catch (IOException | RuntimeException e) {
            // The title is used when present, otherwise the uri.
            broadcastError(getString(R.string.unable_to_set_sound, item.title != null ? item.title : item.uri));
        }
    }

    /**
     * Copies the item's audio into the public folder of the sound type and registers it with the
     * media store. From Android 10 on, apps may not give the media store a file path, so the media
     * store makes the file and the audio is written through it; before, the file is written and its
     * path registered.
     */
    private Uri save(AudioItem item, String folder, int type) throws IOException {
        String name = new File(item.uri).getName();
        InputStream in = openAudio(item, folder);
        try {
            ContentResolver resolver = getContentResolver();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : name);
            // The MIME type is audio/mpeg whatever the file holds.
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
            // At most one of the three flags is true. A type other than the three sets none of
            // them, but the file still goes to Ringtones.
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.Media.IS_MUSIC, false);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directoryFor(type));
                Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                // A null insert is turned into an IOException, which onHandleIntent reports as an
                // error.
                if (uri == null) {
                    throw new IOException(name);
                }
                try {
                    copy(in, resolver.openOutputStream(uri));
                } catch (IOException | RuntimeException e) {
                    // The entry made by insert is deleted so no empty media entry remains, and the
                    // failure is rethrown.
                    resolver.delete(uri, null, null);
                    throw e;
                }
                return uri;
            }
            File dir = Environment.getExternalStoragePublicDirectory(directoryFor(type));
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException(dir.getPath());
            }
            // An existing file with the same name in that folder is overwritten.
            File file = new File(dir, name);
            copy(in, new FileOutputStream(file));
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            Uri uri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            if (uri == null) {
                throw new IOException(file.getPath());
            }
            return uri;
        } finally {
            // The input stream is closed on every path; the output is closed inside copy.
            in.close();
        }
    }

    private InputStream openAudio(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // A non-empty folder is prefixed to the asset name: folder "audio" and uri "a.mp3"
            // open "audio/a.mp3".
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        }
        if (item.uri.startsWith("http://") || item.uri.startsWith("https://")) {
            return new URL(item.uri).openStream();
        }
        return new FileInputStream(item.uri.startsWith("file://") ? Uri.parse(item.uri).getPath() : item.uri);
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            // The output is closed even if a read or write fails; the caller owns and closes the
            // input.
            out.close();
        }
    }

    /**
     * Any type other than notification or alarm maps to the Ringtones folder.
     */
    private static String directoryFor(int type) {
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            return Environment.DIRECTORY_NOTIFICATIONS;
        }
        if (type == RingtoneManager.TYPE_ALARM) {
            return Environment.DIRECTORY_ALARMS;
        }
        return Environment.DIRECTORY_RINGTONES;
    }

    private void broadcastError(String message) {
        Intent error = new Intent(BROADCAST_ERROR);
        // The default category is added so the broadcast matches receivers whose filters include
        // it.
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra(EXTRA_ERROR_MESSAGE, message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(error);
    }
}
