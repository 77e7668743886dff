/*
 * Drives the app's services and screens under Robolectric so a test can run whole flows on its own
 * thread. service() builds each service class once and keeps it in services. bind() connects
 * bindService intents to those instances. start() and launch() bind AudioService and
 * AudioCacheService before building a screen. startPending() turns each startService intent the
 * shadow application recorded into an onStartCommand on the matching instance. settle() idles the
 * main looper, starts pending intents and drains IntentServices until a round does nothing,
 * until() repeats settle() while polling a condition, and stopAll() tears everything down.
 */
package com.mp3.lagu.pop.sunda.terbaru.populer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Plays the part of the system for tests: runs the services the app starts (one instance per
 * class, an IntentService until its queue is done), hands out their binders, and runs the main
 * thread until the app has nothing left to do.
 */
final class Host
{
    /**
     * Package prefix of the app's action strings; bind() builds the PLAY action from it to compare
     * against.
     */
    private static final String PREFIX = "com.mp3.lagu.pop.sunda.terbaru.populer.";
    final Application app = RuntimeEnvironment.getApplication();
    /** Every intent the app started, in order. */
    final List<Intent> started = new ArrayList<>();
    /**
     * Insertion-ordered, so settle() and stopAll() visit services in the order they were first
     * requested. settle() removes an IntentService's entry when it destroys it, so the next
     * request for that class builds a new instance.
     */
    private final Map<Class<?>, ServiceController<?>> services = new LinkedHashMap<>();
    /**
     * Last start id handed to onStartCommand. It is pre-incremented, so the first id is 1 and ids
     * keep rising across every service of this host.
     */
    private int startId;
    /**
     * Robolectric lists the intents of bindService calls among the started ones; these are only
     * ever bound. PLAY is also started, and plays once however often it comes.
     */
    private final Set<Intent.FilterComparison> bindings = new HashSet<>();
    /**
     * Every screen start() built, kept for stopAll() to close.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();
    /**
     * The provider registered under the "media" authority in the constructor; tests read its rows
     * to see what the app inserted.
     */
    final MediaStoreStandIn mediaStore;

    /** Every track and stream plays this long on the stand-in decoder. */
    static final int TRACK_MILLIS = 3000;

    /**
     * The device's decoder is Robolectric's ShadowMediaPlayer, which plays a source once it knows
     * its length.
     */
    Host()
    {
        // Each test is a new process: no cache map is registered yet.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        // Every data source reports a duration of TRACK_MILLIS and a preparation delay of 0, so
        // any track or stream the app hands the player becomes playable at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        // Registers MediaStoreStandIn for the "media" authority, so inserts and deletes the app
        // makes there land in its rows map.
        mediaStore = Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
        // Reports external storage as mounted, so code that checks the state before writing there
        // goes ahead.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type)
    {
        // One instance per class: the first call builds it and runs onCreate only. bind(),
        // startPending() and later calls all share it until settle() or stopAll() drops it.
        ServiceController<?> controller = services.get(type);
        if (controller == null)
        {
            controller = Robolectric.buildService(type).create();
            services.put(type, controller);
        }
        return (T) controller.get();
    }

    /**
     * Makes bindService calls for this class, with one of these actions (null for none), connect
     * to its running instance.
     */
    void bind(Class<? extends Service> type, String... actions)
    {
        Service service = service(type);
        // A null action, as start() passes for AudioCacheService, builds an intent carrying only
        // the component. That matches bindService calls that set no action.
        for (String action : actions)
        {
            Intent intent = new Intent(action, null, app, type);
            // Only non-PLAY intents go into bindings, which startPending() skips, so a PLAY intent
            // the app starts is still delivered as a start command.
            if (!(PREFIX + "audio.action.PLAY").equals(action))
                bindings.add(new Intent.FilterComparison(intent));
            // onBind runs on the shared instance once per action now. A later bindService with an
            // equal intent then gets this binder and this same service.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, type), service.onBind(intent));
        }
    }

    /**
     * Starts a screen from its launcher entry, as the launcher does, with the services it binds
     * running, and lets it load its playlist.
     */
    <T extends Activity> ActivityController<T> launch(Class<T> screen) throws Exception
    {
        ActivityController<T> controller = start(screen);
        settle();
        return controller;
    }

    /**
     * Starts a screen from its launcher entry; nothing it asks for has run yet.
     */
    <T extends Activity> ActivityController<T> start(Class<T> screen)
    {
        // Both services are wired before the activity is built, so any bindService call made
        // during setup() already finds its instance and binder.
        bind(AudioService.class, PREFIX + "audio.action.START", PREFIX + "audio.action.PLAY");
        bind(AudioCacheService.class, (String) null);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        Intent entry = null;
        // Keeps the MAIN/LAUNCHER entry of this package whose activity class matches the screen.
        // The screen is then started with that intent, and a screen without such an entry fails
        // the test instead of starting.
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(launcher, 0))
            if (info.activityInfo.name.equals(screen.getName()))
                entry = new Intent(launcher).setClassName(app, info.activityInfo.name);
        if (entry == null)
            throw new AssertionError("No launcher entry for " + screen.getName());
        // setup() runs create, start, postCreate, resume and visible on the main thread; anything
        // the screen posts or starts waits for settle().
        ActivityController<T> controller = Robolectric.buildActivity(screen, entry).setup();
        screens.add(controller);
        return controller;
    }

    /**
     * Starts every service the app asked for since, without waiting for their work.
     */
    void startPending() throws Exception
    {
        // Takes the shadow application's queued startService intents one at a time. An intent
        // started while a command runs is appended to the queue and picked up by this same loop.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; )
        {
            if (bindings.contains(new Intent.FilterComparison(intent)))
                continue;
            started.add(intent);
            // Only explicit intents are handled: the service class is loaded from the intent's
            // component name.
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            service(type);
            ServiceController<?> controller = services.get(type);
            // Flags are 0 and each start gets the next startId, so an IntentService queues its
            // work in start order.
            controller.withIntent(intent).startCommand(0, ++startId);
        }
    }

    /**
     * Runs started services and the main thread until all is quiet; an IntentService is
     * destroyed once its queue is done.
     */
    void settle() throws Exception
    {
        // At most 500 rounds; if services keep starting work past that, settle() returns without
        // having seen a quiet round.
        for (int round = 0; round < 500; round++)
        {
            // Main-thread work runs first, because it may start services or deliver results from
            // finished work.
            shadowOf(Looper.getMainLooper()).idle();
            // New start requests are handled before any draining, and the round repeats so their
            // main-thread effects run too.
            if (shadowOf(app).peekNextStartedService() != null)
            {
                startPending();
                continue;
            }
            // Set when an IntentService was drained this round. Its work may have posted to the
            // main thread or started services, so another round follows.
            boolean finished = false;
            for (Iterator<ServiceController<?>> it = services.values().iterator(); it.hasNext(); )
            {
                ServiceController<?> controller = it.next();
                // Every IntentService is drained and destroyed each round, whether or not it had
                // work; the next start for its class builds a fresh instance through service().
                if (controller.get() instanceof IntentService)
                {
                    // A message queued behind the service's work runs when that work is done.
                    Looper worker = ReflectionHelpers.getField(controller.get(), "mServiceLooper");
                    CountDownLatch done = new CountDownLatch(1);
                    new Handler(worker).post(done::countDown);
                    // The wait is capped at 30 seconds and its result is not checked, so a stuck
                    // worker delays the test rather than blocking it forever.
                    done.await(30, TimeUnit.SECONDS);
                    controller.destroy();
                    it.remove();
                    finished = true;
                }
            }
            // A round with nothing pending and no IntentService left to drain means all is quiet.
            if (!finished)
                return;
        }
    }

    /**
     * Closes the launched screens and destroys the running services, so none is left registered
     * for broadcasts in the next test.
     */
    void stopAll()
    {
        // Each screen goes from resumed through pause, stop and destroy, in the order the system
        // closes an activity.
        for (ActivityController<?> controller : screens)
            controller.pause().stop().destroy();
        screens.clear();
        for (ServiceController<?> controller : services.values())
            controller.destroy();
        services.clear();
    }

    /**
     * Settles until the condition holds, for work on threads the host does not see, such as
     * AsyncTasks; false after ten seconds.
     */
    boolean until(Callable<Boolean> condition) throws Exception
    {
        // Polls every 20 ms, settling before each check, so a condition that already holds returns
        // true after a single settle().
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20))
        {
            settle();
            if (condition.call())
                return true;
        }
        return false;
    }
}
