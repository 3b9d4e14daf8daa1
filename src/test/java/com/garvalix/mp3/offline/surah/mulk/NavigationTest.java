/*
 * Drives the app's navigation under Robolectric. From the launcher-started player, the options
 * menu opens the HTML screen, whose back press finishes it, and then the store link.
 * Market289000.runIntent is also checked on its own, against a context whose sublink string is
 * replaced. Each test reads started intents back from the application shadow, so the order of
 * getNextStartedActivity calls matters: every call consumes one recorded start.
 */
package com.garvalix.mp3.offline.surah.mulk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.support.v7.view.menu.MenuBuilder;
import android.view.Menu;
import android.view.MenuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** From the player (the launcher) to the HTML screen and the store link, and back. */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {
    private final Host host = new Host();

    /**
     * Finds a menu item by its visible title. getTitle returns a CharSequence, hence contentEquals
     * rather than equals. An absent title fails the test with the title named, instead of
     * returning null.
     */
    private static MenuItem item(Menu menu, String title) {
        for (int i = 0; i < menu.size(); i++) {
            if (title.contentEquals(menu.getItem(i).getTitle())) {
                return menu.getItem(i);
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    @Test
    public void playerOpensHtmlScreenAndStore() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(host.app, Audio453533.class);
        Audio453533 player = host.launch(Audio453533.class, launcher).get();
        // The menu is built here and filled by the activity directly, not taken from the action
        // bar, so items are looked up by title.
        Menu menu = new MenuBuilder(player);
        player.onCreateOptionsMenu(menu);

        assertTrue(player.onOptionsItemSelected(item(menu, "About")));
        // The first recorded start after choosing About must be the HTML screen. That intent is
        // then launched for real to check that a back press finishes the screen.
        Intent opened = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Html112552.class.getName(), opened.getComponent().getClassName());
        Html112552 html = host.launch(Html112552.class, opened).get();
        html.onBackPressed();
        assertTrue(html.isFinishing());

        assertTrue(player.onOptionsItemSelected(item(menu, "Rate the app")));
        // The store link uses the market scheme, with the app's own package as the id.
        assertEquals("market://details?id=com.garvalix.mp3.offline.surah.mulk", shadowOf(host.app).getNextStartedActivity().getDataString());
    }

    /** A context whose app resources give R.string.Market289000_sublink as sublink. */
    private Context withSublink(final String sublink) {
        // Built on the app's own assets, metrics and configuration, so every other string resolves
        // as usual; only the sublink id is answered with the argument.
        Resources base = host.app.getResources();
        final Resources resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public String getString(int id) {
                return id == R.string.Market289000_sublink ? sublink : super.getString(id);
            }
        };
        // Returning itself as the application context keeps the replaced resources in view, even
        // for code that calls getApplicationContext() before reading strings.
        return new ContextWrapper(host.app) {
            @Override
            public Context getApplicationContext() {
                return this;
            }

            @Override
            public Resources getResources() {
                return resources;
            }
        };
    }

    @Test
    public void storeLinkWithoutStoreAppOpensBrowser() {
        // With activity checking on, starting an intent that nothing resolves throws instead of
        // being recorded. So before any browser exists, no start is recorded and the store's
        // failure toast is expected.
        shadowOf(host.app).checkActivities(true);
        new Market289000().runIntent(withSublink("details?id=a.b"));
        assertNull(shadowOf(host.app).getNextStartedActivity());
        assertEquals("Unable to open the store link.", ShadowToast.getTextOfLatestToast());

        // A fake browser that accepts VIEW on http and https; from here on, each sublink is
        // expected to reach it as a web URL.
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        filter.addDataScheme("https");
        shadowOf(host.app.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(host.app.getPackageManager()).addIntentFilterForActivity(browser, filter);
        // Pairs of sublink and expected URL. details, developer and search keep the http scheme,
        // while dev switches to https. search sits under store/ without apps/.
        String[][] cases = {
                {"details?id=a.b", "http://play.google.com/store/apps/details?id=a.b"},
                {"developer?id=Some+One", "http://play.google.com/store/apps/developer?id=Some+One"},
                {"dev?id=123", "https://play.google.com/store/apps/dev?id=123"},
                {"search?q=mulk", "http://play.google.com/store/search?q=mulk"},
        };
        for (String[] c : cases) {
            new Market289000().runIntent(withSublink(c[0]));
            Intent started = shadowOf(host.app).getNextStartedActivity();
            // Action and data are joined into one string, so a failure shows both at once.
            assertEquals(Intent.ACTION_VIEW + " " + c[1], started.getAction() + " " + started.getDataString());
        }
    }
}
