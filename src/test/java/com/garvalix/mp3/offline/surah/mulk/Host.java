/*
 * Stands in for the Android system around the app under Robolectric. It keeps one
 * ServiceController per service class and registers binders so that bindService reaches those same
 * instances. settle repeatedly hands started-service intents to them and runs the main looper,
 * until nothing has happened for a quiet spell and a condition holds. The constructor resets
 * process-wide state left by earlier tests and creates the services, so a Host must be built
 * before any screen is launched. Further helpers run out a track, pick a context-menu entry and
 * read a screen's visible text.
 */
package com.garvalix.mp3.offline.surah.mulk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The device's part that Robolectric lacks: it hands started and bound services to the real
 * service classes (one instance per class, as Android keeps them), gives the media player its
 * media info, and drives the main looper until the app's background work has settled.
 */
public class Host {
    /** Length of every track the player opens, in ms. */
    public static final int TRACK_MILLIS = 2000;

    /**
     * The application every screen and service in a test shares.
     */
    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled lazily by service(); start() looks the controller up here by class.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /** Robolectric also lists bound intents as started; these are only ever bound, never started. */
    private final List<Intent> bindOnly = new ArrayList<>();
    /**
     * Raised for each started intent, so every startCommand gets a new id, as on a device.
     */
    private int startId;

    public Host() {
        // The reset runs before any service is created, so new services find an empty registry.
        freshLocalBroadcasts();
        // Every source the player opens reports a length of TRACK_MILLIS and needs no preparation
        // delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        bindable(AudioService.class, AudioService.ACTION_START, AudioService.ACTION_PLAY);
        // The cast makes the varargs array hold one null action, so the binder answers an intent
        // with no action; an uncast null would be taken as the array itself.
        bindable(AudioCacheService.class, (String) null);
        // Copies of the bound intents; start() drops any started intent that filterEquals one of
        // them.
        bindOnly.add(new Intent(AudioService.ACTION_START, null, app, AudioService.class));
        bindOnly.add(new Intent(app, AudioCacheService.class));
    }

    /**
     * A new process starts with no local broadcast receivers and no cache map. Robolectric keeps
     * the support library's LocalBroadcastManager singleton from earlier tests, with their screens'
     * receivers, and the app's static cache registry.
     */
    private static void freshLocalBroadcasts() {
        // Clears the registered map under the same file name the cache tests use.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        try {
            // Setting the static mInstance field to null makes the next getInstance build a new
            // manager with no receivers; a missing field fails the test at once.
            java.lang.reflect.Field instance = android.support.v4.content.LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts a screen as the launcher (or another app) would, and lets its services answer. */
    public <T extends Activity> ActivityController<T> launch(Class<T> screen, Intent intent) {
        // setup() takes the screen through create, start, resume and visible before settle lets
        // the services it started answer.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        settle();
        return controller;
    }

    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> cls) {
        ServiceController<? extends Service> controller = services.get(cls);
        if (controller == null) {
            // Only create() runs here; start commands come later through start().
            controller = Robolectric.buildService(cls).create();
            services.put(cls, controller);
        }
        return (T) controller.get();
    }

    /** Binding hands out the real service's binder, for each intent the app binds it with. */
    private void bindable(Class<? extends Service> cls, String... actions) {
        Service service = service(cls);
        for (String action : actions) {
            Intent intent = new Intent(action, null, app, cls);
            // The binder is taken once per action when the Host is built, and the shadow returns
            // it for an intent equal to this one.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, cls), service.onBind(intent));
        }
    }

    /** Hands every intent started so far to its service, and runs the main looper, until all is quiet. */
    public void settle() {
        settle(() -> true, 300);
    }

    /** As settle(), and keeps on until the condition holds (at most about ten seconds). */
    public void settleUntil(BooleanSupplier condition) {
        settle(condition, 10000);
    }

    private void settle(BooleanSupplier condition, int quietMillis) {
        // Whatever the condition, the loop gives up after ten seconds and returns without error;
        // the caller's assertions then fail.
        long deadline = System.currentTimeMillis() + 10000;
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() < deadline) {
            boolean busy = false;
            Intent intent;
            // Starting one intent may queue more, and the inner loop drains those too before the
            // looper runs.
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                start(intent);
                busy = true;
            }
            // idle() runs only tasks due at the current clock time; delayed work waits for
            // finishTrack's clock advance.
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).idle();
                busy = true;
            }
            if (busy) {
                quietSince = System.currentTimeMillis();
            } else if (condition.getAsBoolean() && System.currentTimeMillis() - quietSince >= Math.min(quietMillis, 300)) {
                return;
            }
            try {
                // The pause lets background threads, such as downloads, make progress between
                // passes.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent) {
        for (Intent bound : bindOnly) {
            // filterEquals compares action, data, type, class and categories but not extras, so a
            // bound intent is skipped whatever it carries.
            if (bound.filterEquals(intent)) {
                return;
            }
        }
        try {
            // The intent must name its component; an unknown class name fails the test.
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            // Makes sure a controller exists before it is fetched below.
            service(cls);
            ((ServiceController<Service>) services.get(cls)).withIntent(intent).startCommand(0, ++startId);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Lets the clock run past the end of the current track, as if it played through. */
    public void finishTrack() {
        // Moves the clock 2100 ms, past TRACK_MILLIS, so the completion work the player posted
        // runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TRACK_MILLIS + 100));
        settle();
    }

    /** Long-presses a view and picks the entry with this label from the context menu that opens. */
    public static void longPressPick(View view, String label) {
        view.performLongClick();
        // The latest dialog is taken to be the AlertDialog that the long press opened.
        android.widget.ListView list = ((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < list.getCount(); i++) {
            if (label.equals(list.getItemAtPosition(i).toString())) {
                // The click uses position i as the id and no row view.
                list.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no context menu entry " + label);
    }

    /** The text a user sees on the screen: title, controls and list rows, one per line. */
    public static String visibleText(Activity activity) {
        StringBuilder text = new StringBuilder();
        text.append(activity.getTitle()).append('\n');
        collect(activity.getWindow().getDecorView(), text);
        return text.toString();
    }

    private static void collect(View view, StringBuilder text) {
        // An invisible or gone view hides its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // A TextView that shows text contributes its text; otherwise an ImageView with a content
        // description contributes it in brackets, and an empty TextView contributes nothing.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(((TextView) view).getText()).append('\n');
        } else if (view instanceof ImageView && view.getContentDescription() != null) {
            text.append('[').append(view.getContentDescription()).append("]\n");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), text);
            }
        }
    }
}
