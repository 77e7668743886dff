/*
 * Fixes the order of a screen's start-up and its Up navigation. onCreate calls super, then the
 * subclass's setContentView, and then turns on Up in the action bar when the toolbar is on and the
 * screen is a detail screen or has a reachable parent. onPostCreate passes colorPrimary to
 * onToolbarSwatchReady and posts delayedAdLoad to the decor view, and onDestroy removes that post
 * again. Up uses ParentChecker.findParent to pick the first parent class name that the package
 * manager knows, and falls back to Back when there is none.
 */
package com.mp3.lagu.pop.sunda.terbaru.populer;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the app's screens: it sets the screen's content view before the screen's own
 * onCreate code runs, offers up navigation to a parent screen when one is reachable, tells the
 * screen the toolbar's colour once it is created, and asks it to load its ads once it shows.
 */
public abstract class AndromoActivity extends AppCompatActivity
{
    /**
     * Posted in onPostCreate and removed in onDestroy; removeCallbacks matches by instance, so
     * both calls must use this one field.
     */
    private final Runnable delayedAdLoad = new Runnable()
    {
        @Override
        public void run()
        {
            onDelayedAdLoad();
        }
    };

    /**
     * Finds whether a screen's parent screen is part of the app.
     */
    public static class ParentChecker
    {
        /**
         * True when one of the screen's parent class names is another screen of this app.
         * navStyle names the navigation style; every style treats parents alike.
         */
        public boolean isReachable(AndromoActivity activity, String navStyle)
        {
            // Runs the same search Up uses in onOptionsItemSelected, so the Up arrow and the Up
            // action agree on whether a parent exists.
            return findParent(activity) != null;
        }

        /**
         * Returns the first listed name that resolves to an activity declared in this package, or
         * null. Example: for {"", own class, "x.Main"} the first two are skipped, and "x.Main" is
         * returned if it is declared.
         */
        static String findParent(AndromoActivity activity)
        {
            for (String name : activity.getParentClassNamesArray())
            {
                // Empty names and the screen's own class are skipped, so Up never restarts the
                // same screen.
                if (name.length() == 0 || name.equals(activity.getClass().getName()))
                    continue;
                try
                {
                    // Only the exception matters here: getActivityInfo throws
                    // NameNotFoundException for an activity that is not declared, and its result
                    // is not used.
                    activity.getPackageManager().getActivityInfo(new ComponentName(activity, name), 0);
                    return name;
                }
                catch (PackageManager.NameNotFoundException notInThisApp)
                {
                    // not a screen of this app
                }
            }
            return null;
        }
    }

    /** Sets the screen's layout. */
    protected abstract void setContentView();

    protected abstract boolean isDetailActivity();

    /** The class names of the screens this one is a child of. */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean isToolbarEnabled();

    /** True when the screen colours the window itself. */
    protected abstract boolean getHandleCustomWindowColor();

    /**
     * The toolbar's background and title colours; -1 for a colour that is not known.
     */
    protected abstract void onToolbarSwatchReady(int backgroundColor, int titleTextColor);

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The layout is set here, before the action bar is read, so the subclass code that follows
        // super.onCreate finds its views in place.
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        // Up is shown only when there is an action bar and the toolbar is on; a detail screen
        // shows it even without a parent, and Up then falls back to onBackPressed.
        if (actionBar != null && isToolbarEnabled() && (isDetailActivity() || isParentReachable()))
            actionBar.setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Runs after the screen's onCreate, so its views are all in place.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        // A 0 from resolveColor is sent as -1, the contract's value for an unknown colour; the
        // title colour is always sent as unknown.
        int toolbarColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
        onToolbarSwatchReady(toolbarColor != 0 ? toolbarColor : -1, -1);
        // Posting queues the ad load behind the work already waiting on the main thread, so
        // onDelayedAdLoad runs after onPostCreate returns, not inside it.
        getWindow().getDecorView().post(delayedAdLoad);
    }

    @Override
    public void onDestroy()
    {
        // Drops an ad load that is still queued, so onDelayedAdLoad never runs on a destroyed
        // screen.
        getWindow().getDecorView().removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    protected void setToolbarTitle(int titleRes)
    {
        ActionBar actionBar = getSupportActionBar();
        // Without an action bar, the title goes to the activity itself.
        if (actionBar != null)
            actionBar.setTitle(titleRes);
        else
            setTitle(titleRes);
    }

    /**
     * Ends a screen's onCreateOptionsMenu after it inflated its own menu. addCommonItems asks for
     * the base's own items; there are none.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems)
    {
        // Gives the platform's default answer; inflater and addCommonItems are not read.
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Runs once the screen is shown.
     */
    public void onDelayedAdLoad()
    {
    }

    /**
     * Up goes to the parent screen, or back when there is none.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // android.R.id.home is the item id of the Up button.
        if (item.getItemId() == android.R.id.home)
        {
            String parent = ParentChecker.findParent(this);
            if (parent != null)
            {
                Intent intent = new Intent();
                intent.setClassName(this, parent);
                // CLEAR_TOP closes the screens above an existing parent instance, and finish()
                // drops this screen, so Up does not stack a new copy.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
            }
            else
                onBackPressed();
            // Up is consumed on both paths; all other items go to the superclass.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
