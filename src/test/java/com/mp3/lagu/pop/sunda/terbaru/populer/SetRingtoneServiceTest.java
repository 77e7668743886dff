/*
 * Checks SetRingtoneService under Robolectric through the local broadcasts it sends. Before each
 * test a receiver records each broadcast's action without its prefix. setAs starts the service
 * with an item, a null folder and a sound type, then lets the host settle. The tests then check
 * the recorded actions, the copied file, the default sound URI and the media store row.
 */
package com.mp3.lagu.pop.sunda.terbaru.populer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest
{
    /**
     * Every action and extra name the service uses starts with this prefix, so the receiver strips
     * it to leave bare names such as RINGTONE_SET.
     */
    private static final String P = "com.mp3.lagu.pop.sunda.terbaru.populer.SetRingtoneService.";
    private final Host host = new Host();
    private final List<String> results = new ArrayList<>();

    @Before
    public void listen()
    {
        IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
        filter.addAction(P + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                results.add(intent.getAction().substring(P.length()));
            }
        }, filter);
    }

    @After
    public void stopServices()
    {
        host.stopAll();
    }

    private void setAs(AudioItem item, int type) throws Exception
    {
        Intent intent = new Intent(host.app, SetRingtoneService.class);
        intent.putExtra(P + "AUDIO_ITEM", item);
        intent.putExtra(P + "AUDIO_FOLDER", (String) null);
        intent.putExtra(P + "RINGTONE_TYPE", type);
        host.app.startService(intent);
        // The checks after each call read broadcasts, files and settings at once, so they rely on
        // settle having let the started service finish.
        host.settle();
    }

    @Test
    public void assetBecomesEachKindOfSound() throws Exception
    {
        Playlist.Builder builder = new Playlist.Builder(host.app).fromResources(host.app,
            R.array.Audio430843_track_files, R.array.Audio430843_track_titles,
            R.array.Audio430843_track_descriptions, R.array.Audio430843_track_types);
        AudioItem asset = builder.build().getItem(0);
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        // Types and folders are parallel arrays: pass 0 is a ringtone in the ringtones folder,
        // pass 1 a notification, pass 2 an alarm.
        for (int i = 0; i < types.length; i++)
        {
            // Asserting no default first shows that the non-null default checked later came from
            // this pass and not an earlier one.
            assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, types[i]));
            setAs(asset, types[i]);
            // Indexing by i assumes each call adds exactly one broadcast; an extra or missing one
            // shifts every later index.
            assertEquals("RINGTONE_SET", results.get(i));
            assertTrue(new File(Environment.getExternalStoragePublicDirectory(folders[i]), "lagu_1.ogg").length() > 0);
            assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, types[i]));
            // Media store rows are keyed by file path, and the flag read follows the pass, so each
            // copy must be marked for its own sound type.
            assertEquals(Boolean.TRUE, host.mediaStore.rows.get(new File(Environment.getExternalStoragePublicDirectory(folders[i]), "lagu_1.ogg").getPath())
                .getAsBoolean(i == 0 ? "is_ringtone" : i == 1 ? "is_notification" : "is_alarm"));
        }
    }

    @Test
    public void missingAssetEndsInError() throws Exception
    {
        // An asset name with no file behind it must give a single ERROR broadcast and leave the
        // alarm default unset.
        setAs(new AudioItem("missing.ogg", "Missing", "", null, null, null, AudioItem.UriType.ASSET), RingtoneManager.TYPE_ALARM);
        assertEquals("[ERROR]", results.toString());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
    }
}
