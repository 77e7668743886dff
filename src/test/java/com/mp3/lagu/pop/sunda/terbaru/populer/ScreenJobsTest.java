/*
 * Launches each screen listed by Screens.all() from its launcher entry through Host, then works it
 * as a user would. Tests check AudioService, AudioCacheService, toasts, dialogs and started
 * intents. launch() runs before every test and leaves the playlist loaded. row() lays out the list
 * so row views exist, and contextItem() and select() reach a row's long-press menu by group id.
 * click() and select() settle afterwards, so the services' work has run before any check, and
 * stopAll() runs after each test.
 */
package com.mp3.lagu.pop.sunda.terbaru.populer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.Collection;

/**
 * The jobs of each screen, started from its launcher entry as the app runs.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenJobsTest
{
    /**
     * Group ids of the rows' context menu items, matched against getGroupId() in contextItem().
     */
    private static final int TRACK_INFO = 6;
    private static final int RINGTONE = 1;
    private static final int SHARE = 4;
    private static final int DOWNLOAD_AND_PLAY = 11;
    private static final int DOWNLOAD = 12;
    private static final int DELETE_DOWNLOAD = 19;

    private final String name;
    private final Class<? extends Activity> screen;
    private final Host host = new Host();
    private Activity activity;
    private AudioService service;
    /**
     * Titles from the screen's own resource array, compared with rows 0 to 2.
     */
    private String[] titles;

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens()
    {
        return Screens.all();
    }

    public ScreenJobsTest(String name, Class<? extends Activity> screen)
    {
        this.name = name;
        this.screen = screen;
    }

    @BeforeClass
    public static void startServer() throws Exception
    {
        TestMedia.startServer();
    }

    @Before
    public void launch() throws Exception
    {
        // Looked up by name, screen name + "_track_titles", so every screen listed needs such an
        // array.
        titles = host.app.getResources().getStringArray(
            host.app.getResources().getIdentifier(name + "_track_titles", "array", host.app.getPackageName()));
        // launch() settles, so the playlist is loaded before the test starts.
        activity = host.launch(screen).get();
        service = host.service(AudioService.class);
    }

    @After
    public void stopServices()
    {
        host.stopAll();
    }

    private View row(int position)
    {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // The RecyclerView creates no row views until it is measured and laid out. The tall 480 by
        // 4000 pixel box lets rows near the end get view holders too.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        // findViewHolderForAdapterPosition returns null for a row that was not laid out, which
        // would throw here.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * The row's context menu item of that group, or null.
     */
    private MenuItem contextItem(int position, int group)
    {
        // Builds the menu the row would show on a long press, through whatever listener the row
        // registered.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(position).createContextMenu(menu);
        // Returns the first item of that group, so each group is expected to hold a single entry.
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getGroupId() == group)
                return menu.getItem(i);
        return null;
    }

    private void select(int position, int group) throws Exception
    {
        MenuItem item = contextItem(position, group);
        assertNotNull("no context menu entry " + group, item);
        // Delivered straight to the activity; the menu itself is never shown.
        activity.onContextItemSelected(item);
        host.settle();
    }

    private void click(int id) throws Exception
    {
        activity.findViewById(id).performClick();
        host.settle();
    }

    private String text(int id)
    {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private String shared() throws Exception
    {
        // Takes the next activity the screen started, so each call consumes one share intent, in
        // order.
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    /**
     * The track info dialog, when it shows.
     */
    private Dialog trackInfoShowing()
    {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The track info dialog is told apart from other dialogs by its title_text view.
        return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null ? dialog : null;
    }

    @Test
    public void tappedRowPlaysPausesResumesAndStops() throws Exception
    {
        // settle() lets the service prepare and start the tapped track before the checks.
        row(1).performClick();
        host.settle();
        assertTrue(service.isPlaying());
        assertEquals(titles[1], service.getCurrentItem().title);
        assertEquals(titles[1], text(R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());

        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(service.isPlaying());

        shadowOf(activity).clickMenuItem(R.id.stop);
        host.settle();
        assertTrue(service.isStopped());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());

        // The paused time blinks until the screen closes.
        click(R.id.play);
        click(R.id.pause);
        View time = activity.findViewById(R.id.time_current);
        host.stopAll();
        // Visibility is sampled after the screen is destroyed. If a blink were still posted, 500
        // ms of main-looper time would change it.
        int visibility = time.getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(visibility, time.getVisibility());
    }

    @Test
    public void nextPreviousAndSeekMoveWhatPlays() throws Exception
    {
        row(0).performClick();
        host.settle();
        click(R.id.next);
        assertEquals(titles[1], service.getCurrentItem().title);
        click(R.id.prev);
        assertEquals(titles[0], service.getCurrentItem().title);

        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // Every source reports Host.TRACK_MILLIS, 3000 ms, so the seek bar's maximum equals it.
        assertEquals(Host.TRACK_MILLIS, seekBar.getMax());
        // Called as a user drag would call it (fromUser true) at 2000 ms. The position then lies
        // in [2000, 3000) and the label reads "0:02".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        host.settle();
        assertTrue(service.getCurrentPosition() >= 2000 && service.getCurrentPosition() < 3000);
        assertEquals("0:02", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatAreKeptAndApplied() throws Exception
    {
        // The shuffle indicator turns shuffle on and shows a toast. The repeat indicator's first
        // click selects ONE_TRACK, and the menu item then switches to ALL_TRACKS.
        click(R.id.indicator_shuffle);
        assertEquals(host.app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());

        // A new screen reads the modes back from the preferences.
        host.stopAll();
        // A fresh Host builds new service and screen instances, so nothing carries over in memory
        // from the first screen.
        Activity again = new Host().launch(screen).get();
        assertTrue(shadowOf(again).getOptionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(shadowOf(again).getOptionsMenu().findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void trackInfoShowsStreamStatisticsAndAssetDescription() throws Exception
    {
        // Row 3 is the live stream, so its info dialog shows the server's statistics, starting
        // with the online status and including bitrate 16.
        select(3, TRACK_INFO);
        // The dialog appears only after a background lookup, so until() polls for it.
        assertTrue(host.until(() -> trackInfoShowing() != null));
        Dialog info = trackInfoShowing();
        String statistics = ((TextView) info.findViewById(R.id.shoutcast_text)).getText().toString();
        assertTrue(statistics, statistics.startsWith(host.app.getString(R.string.metadata_status_online)));
        assertTrue(statistics, statistics.contains(host.app.getString(R.string.metadata_bitrate, 16)));
        info.dismiss();
        // A device prepares a managed dialog on every show, Robolectric only when it creates it.
        activity.removeDialog(2);

        // Row 0 is an asset: its title comes from the resource array, the statistics view is
        // hidden and the description is shown.
        select(0, TRACK_INFO);
        assertTrue(host.until(() -> trackInfoShowing() != null));
        Dialog asset = trackInfoShowing();
        assertEquals(titles[0], ((TextView) asset.findViewById(R.id.title_text)).getText().toString());
        assertEquals(View.GONE, asset.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals(View.VISIBLE, asset.findViewById(R.id.description_text).getVisibility());
    }

    @Test
    public void trackBecomesRingtoneWithPermissionButNotAStreamOrWithoutPhone() throws Exception
    {
        // Both permissions are granted, so copying to public storage and changing the default
        // ringtone are allowed.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_SETTINGS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        select(0, RINGTONE);
        // The asset is copied under its own file name into the public ringtones directory and made
        // the default ringtone.
        assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "lagu_1.ogg").exists());
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE));

        // A live stream cannot become a ringtone; the toast names the job it refused.
        select(3, RINGTONE);
        assertEquals(host.app.getString(R.string.unable_to_set_live_stream, host.app.getString(R.string.ringtone)),
            ShadowToast.getTextOfLatestToast());

        // With no phone, the ringtone entry is left out of the menu altogether.
        shadowOf((TelephonyManager) host.app.getSystemService(Activity.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertNull(contextItem(1, RINGTONE));
    }

    @Test
    public void playingTrackAndARowAreShared() throws Exception
    {
        row(2).performClick();
        host.settle();
        shadowOf(activity).clickMenuItem(R.id.share);
        // Sharing the playing remote track appends its URL to the text; sharing the asset row at 0
        // gives the listening text alone.
        assertEquals(host.app.getString(R.string.listening_to, titles[2]) + " " + TestMedia.BASE + "/media/remote_1.ogg", shared());

        select(0, SHARE);
        assertEquals(host.app.getString(R.string.listening_to, titles[0]), shared());
    }

    @Test
    public void refreshExpandsThePlaylistAgain() throws Exception
    {
        // Deleting the saved file first shows that refresh writes it again by expanding, rather
        // than reusing the earlier save.
        host.app.getFileStreamPath(name + "_playlist.json").delete();
        shadowOf(activity).clickMenuItem(R.id.refresh);
        host.settle();
        assertTrue(host.app.getFileStreamPath(name + "_playlist.json").exists());
        assertFalse(shadowOf(activity).getOptionsMenu().findItem(R.id.refresh).isActionViewExpanded());
        assertEquals(6, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
    }

    @Test
    public void downloadedTrackPlaysFromTheCacheUntilDeleted() throws Exception
    {
        // Taken from host, so it is the same instance the screen is bound to.
        final AudioCacheService cache = host.service(AudioCacheService.class);
        String uri = TestMedia.BASE + "/media/remote_1.ogg";
        // DOWNLOAD on row 2, remote_1.ogg, completes within select()'s settle, after which the
        // menu stops offering it.
        select(2, DOWNLOAD);
        assertTrue(cache.getItem(uri).downloaded);
        assertNull(contextItem(2, DOWNLOAD));

        select(2, DELETE_DOWNLOAD);
        // The deletion is awaited with until(), since it completes on a thread settle() does not
        // track.
        assertTrue(host.until(() -> !cache.getItem(uri).downloaded));
        assertNotNull(contextItem(2, DOWNLOAD));

        // DOWNLOAD_AND_PLAY on row 5 caches remote_3.ogg and plays it from the cache, so the
        // service does not report streaming.
        select(5, DOWNLOAD_AND_PLAY);
        assertTrue(cache.getItem(TestMedia.BASE + "/media/remote_3.ogg").downloaded);
        assertTrue(service.isPlaying());
        assertEquals("Remote Three", service.getCurrentItem().title);
        assertFalse(service.isStreaming());
    }

    @Test
    public void downloadDeletedWhileAwayIsOfferedAgainOnTheFirstStart() throws Exception
    {
        AudioCacheService cache = host.service(AudioCacheService.class);
        String uri = TestMedia.BASE + "/media/remote_1.ogg";
        select(2, DOWNLOAD);
        // The cached file is deleted only after the screen and services are gone. The next launch
        // must notice it is missing even though the cache still lists it.
        File downloaded = new File(cache.getFilePath(cache.getItem(uri).fileName));
        host.stopAll();
        assertTrue(downloaded.delete());

        activity = host.launch(screen).get();
        // The check of the cached files finishes in the background after launch, so the menu is
        // polled until DOWNLOAD returns.
        assertTrue(host.until(() -> contextItem(2, DOWNLOAD) != null));
        assertNotNull(contextItem(2, DOWNLOAD_AND_PLAY));
        assertNull(contextItem(2, DELETE_DOWNLOAD));
    }

    @Test
    public void progressDialogWithNothingToLookUpCloses() throws Exception
    {
        // With nothing to look up, the dialog is dismissed and removed once settled, so no dialog
        // with that id remains.
        activity.showDialog(3);
        host.settle();
        assertNull(shadowOf(activity).getDialogById(3));
    }

    @Test
    public void screenWithoutItsPlaylistYetSaysSo() throws Exception
    {
        host.stopAll();
        // start() without settle(): the playlist has not loaded yet, so the next button reports
        // that there is no playlist.
        Activity loading = host.start(screen).get();
        loading.findViewById(R.id.next).performClick();
        assertEquals(host.app.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
    }
}
