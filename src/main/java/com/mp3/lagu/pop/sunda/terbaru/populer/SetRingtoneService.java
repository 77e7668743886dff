/*
 * Handles one request per intent on the IntentService worker thread. copy picks the track's source
 * and writes it into the public folder that soundFolder chooses for the type. onHandleIntent then
 * replaces any media-store row for that path with a new one flagged for the type, and points that
 * type's default sound at the new row's uri. Any IOException or RuntimeException, a missing
 * AUDIO_ITEM included, makes the answer ERROR, and the answer is always sent.
 */
package com.mp3.lagu.pop.sunda.terbaru.populer;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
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
 * Sets a track (AUDIO_ITEM, an asset in AUDIO_FOLDER, a downloaded or a remote file) as the
 * ringtone, notification or alarm sound (RINGTONE_TYPE, a RingtoneManager type): copies it to
 * the shared folder of that kind of sound, registers it with the media store and makes it the
 * default. Answers RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService
{
    /**
     * Prefix of the extra names read and of the broadcast actions sent, so senders and receivers
     * must use the same string.
     */
    private static final String PREFIX = "com.mp3.lagu.pop.sunda.terbaru.populer.SetRingtoneService.";

    public SetRingtoneService()
    {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String result = "ERROR";
        try
        {
            AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
            String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
            // Without a RINGTONE_TYPE extra, the track becomes the phone ringtone.
            int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
            File sound = copy(item, folder, soundFolder(type));
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, sound.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : sound.getName());
            // Chosen by extension only: a name ending in .mp3 is audio/mpeg, and anything else is
            // registered as audio/ogg.
            values.put(MediaStore.MediaColumns.MIME_TYPE, sound.getName().endsWith(".mp3") ? "audio/mpeg" : "audio/ogg");
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            // Deleting the row with the same path first keeps repeated calls for one file from
            // leaving several rows.
            getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] {sound.getAbsolutePath()});
            Uri uri = getContentResolver().insert(table, values);
            // A null uri means the insert failed. Throwing here sends ERROR instead of setting a
            // default that points nowhere.
            if (uri == null)
                throw new IOException("Not registered: " + sound);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = "RINGTONE_SET";
        }
        catch (IOException | RuntimeException e)
        {
            result = "ERROR";
        }
        Intent broadcast = new Intent(PREFIX + result);
        // Receivers must list CATEGORY_DEFAULT in their filter, because an intent only matches a
        // filter that holds all of its categories.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    private static File soundFolder(int type)
    {
        // Every type other than notification and alarm, the ringtone type included, goes to the
        // ringtones folder.
        String name = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
            : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        return Environment.getExternalStoragePublicDirectory(name);
    }

    /**
     * Copies the track into the folder under the last segment of its uri.
     */
    private File copy(AudioItem item, String folder, File soundFolder) throws IOException
    {
        InputStream in;
        AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
        if (item.isAsset())
            in = getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
        else if (cache != null && cache.isDownloaded(item.uri) && new File(cache.getAbsolutePath(item.uri)).exists())
            in = new FileInputStream(cache.getAbsolutePath(item.uri));
        else if (item.isRemote())
            in = new URL(item.uri).openStream();
        else
            in = new FileInputStream(item.uri.replaceFirst("^file://", ""));
        soundFolder.mkdirs();
        File sound = new File(soundFolder, item.uri.replaceFirst("[?#].*$", "").replaceFirst("^.*/", ""));
        OutputStream out = new FileOutputStream(sound);
        try
        {
            byte[] buffer = new byte[16384];
            for (int count; (count = in.read(buffer)) > 0; )
                out.write(buffer, 0, count);
        }
        finally
        {
            out.close();
            in.close();
        }
        return sound;
    }
}
