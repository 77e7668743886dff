/*
 * Runs once for each row of Screens.all, with the media server already up, and stops the host's
 * services after each screen. The single test lays the window out and checks the playlist rows,
 * the saved playlist file, the empty player title and the refresh item. It then draws the same
 * layout into the picture.
 */
package com.mp3.lagu.pop.sunda.terbaru.populer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collection;

/**
 * Starts each screen from its launcher entry, with the services and the media server running,
 * and writes a picture of it to target/screens/NAME.png.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreenTest
{
    private final Class<? extends Activity> screen;
    private final Host host = new Host();

    /**
     * The display name {0} is the screen's simple name, the first column of each Screens row.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens()
    {
        return Screens.all();
    }

    /**
     * The runner passes both columns, but name serves only the display name.
     */
    public StartScreenTest(String name, Class<? extends Activity> screen)
    {
        this.screen = screen;
    }

    /**
     * All screens share one server, so it starts once per class, and TestMedia makes repeat starts
     * harmless.
     */
    @BeforeClass
    public static void startServer() throws Exception
    {
        TestMedia.startServer();
    }

    @After
    public void stopServices()
    {
        host.stopAll();
    }

    @Test
    public void startsWithItsPlaylistAndControls() throws Exception
    {
        Activity activity = host.launch(screen).get();
        View root = activity.getWindow().getDecorView();
        // Laying the window out by hand at 480 by 800 lets the recycler bind its rows, and the
        // lookups below need holders for positions 0 and 5.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);

        // The saved playlist is missing at first, so the manager expands the track arrays,
        // remote playlist included, and saves the result.
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        assertEquals(6, list.getAdapter().getItemCount());
        // The arrays are named after the screen class, for example Audio430843_track_titles, so
        // the id is looked up by name at run time.
        String[] titles = host.app.getResources().getStringArray(host.app.getResources().getIdentifier(
            screen.getSimpleName() + "_track_titles", "array", host.app.getPackageName()));
        assertEquals(titles[0], ((TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.row_title)).getText().toString());
        assertEquals("Remote Three", ((TextView) list.findViewHolderForAdapterPosition(5).itemView.findViewById(R.id.row_title)).getText().toString());
        assertTrue(host.app.getFileStreamPath(screen.getSimpleName() + "_playlist.json").exists());
        // No track has been chosen yet, so the player title shows the no_track text.
        assertEquals(host.app.getString(R.string.no_track), ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
        assertNotNull(shadowOf(activity).getOptionsMenu().findItem(R.id.refresh));
        Bitmap picture = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        File folder = new File("target/screens");
        folder.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(folder, screen.getSimpleName() + ".png")))
        {
            // PNG is lossless, so the quality of 100 has no effect.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
