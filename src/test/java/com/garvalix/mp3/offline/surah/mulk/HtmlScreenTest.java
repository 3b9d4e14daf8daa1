/*
 * Robolectric tests of the Html112552 screen that drive its WebViewClient by hand: they call
 * shouldOverrideUrlLoading for each kind of link and look at the activity the app starts, or at
 * the toast it shows when none can. Each test starts from a new Host and a launched screen, with
 * the WebView and its client taken in setUp; a test that recreates the screen must fetch the
 * WebView again. The expected intents show how links are rewritten, such as tel numbers without
 * separators and sms bodies moved to an extra.
 */
package com.garvalix.mp3.offline.surah.mulk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The HTML screen (Html112552): its page, and the links of its WebViewClient. */
@RunWith(RobolectricTestRunner.class)
public class HtmlScreenTest {
    /**
     * The asset page the screen loads first.
     */
    private static final String START_PAGE = "file:///android_asset/Html112552/index.html";

    private Host host;
    private ActivityController<Html112552> controller;
    private WebView webView;
    private WebViewClient client;

    @Before
    public void launch() {
        host = new Host();
        controller = host.launch(Html112552.class, new Intent(host.app, Html112552.class));
        webView = controller.get().findViewById(R.id.webView1);
        client = shadowOf(webView).getWebViewClient();
    }

    /** The page loads; Refresh; downloads; the page survives recreation; Back walks the history. */
    @Test
    public void opensItsPage() throws Exception {
        assertEquals(START_PAGE, shadowOf(webView).getLastLoadedUrl());
        // Opening and closing the asset fails the test if the page is missing from the app's
        // assets.
        host.app.getAssets().open("Html112552/index.html").close();

        // The refresh item is busy while a page loads.
        client.onPageStarted(webView, START_PAGE, null);
        assertNotNull(controller.get().refreshMenuItem.getActionView());
        client.onPageFinished(webView, START_PAGE);
        assertNull(controller.get().refreshMenuItem.getActionView());
        assertTrue(shadowOf(controller.get()).clickMenuItem(R.id.refresh));
        assertEquals(1, shadowOf(webView).getReloadInvocations());

        // A download link opens in a viewer app.
        shadowOf(webView).getDownloadListener().onDownloadStart("http://127.0.0.1/f.pdf", "", "", "application/pdf", 10);
        Intent download = shadowOf(host.app).getNextStartedActivity();
        // Data and type are joined into one string so a single assertion checks both.
        assertEquals("http://127.0.0.1/f.pdf application/pdf", download.getDataString() + " " + download.getType());

        // A link followed in place (the WebView records both pages), then recreation.
        assertFalse(client.shouldOverrideUrlLoading(webView, "http://127.0.0.1/a.html"));
        // The shadow records no navigation, so the history is filled by hand; after recreation the
        // WebView is back on the last entry.
        shadowOf(webView).pushEntryToHistory(START_PAGE);
        shadowOf(webView).pushEntryToHistory("http://127.0.0.1/a.html");
        controller.recreate();
        // Recreation builds a new activity and new views, so the old reference is stale.
        webView = controller.get().findViewById(R.id.webView1);
        assertEquals("http://127.0.0.1/a.html", webView.getUrl());

        controller.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(START_PAGE, webView.getUrl());
    }

    private Intent follow(String url) {
        assertTrue(url, client.shouldOverrideUrlLoading(webView, url));
        // Null when nothing was started, which the tests use to recognise consumed links and
        // failures.
        return shadowOf(host.app).getNextStartedActivity();
    }

    private static void assertIntent(String action, String data, Intent intent) {
        assertEquals(action, intent.getAction());
        assertEquals(data, intent.getDataString());
    }

    @Test
    public void linksStartTheirApps() {
        Intent internal = follow("andromo://Html112552/page.html");
        assertEquals(Html112552.class.getName(), internal.getComponent().getClassName());
        assertEquals("/page.html", internal.getStringExtra(AndromoActivity.EXTRA_NAVIGATION_PAGE));
        Html112552 opened = host.launch(Html112552.class, internal).get();
        assertEquals("file:///android_asset/Html112552/page.html", shadowOf((WebView) opened.findViewById(R.id.webView1)).getLastLoadedUrl());

        // Separators are removed and the '+' is percent-encoded in the data string.
        assertIntent(Intent.ACTION_DIAL, "tel:%2B15551234567", follow("tel:+1 (555) 123-4567"));
        Intent sms = follow("sms:5551234?body=Hello%20there");
        // The body query leaves the data and is passed in the "sms_body" extra.
        assertIntent(Intent.ACTION_SENDTO, "sms:5551234", sms);
        assertEquals("Hello there", sms.getStringExtra("sms_body"));
        assertIntent(Intent.ACTION_SENDTO, "smsto:5551234", follow("smsto:5551234"));
        assertIntent(Intent.ACTION_VIEW, "mailto:a@example.com", follow("mailto:a@example.com"));
        assertIntent(Intent.ACTION_VIEW, "geo:0,0?q=Mecca", follow("geo:0,0?q=Mecca"));
        assertIntent(Intent.ACTION_VIEW, "market://details?id=x.y", follow("market://details?id=x.y"));
        assertIntent(Intent.ACTION_VIEW, "vnd.youtube:abc", follow("vnd.youtube:abc"));

        // about:blank replays the last link.
        assertIntent(Intent.ACTION_VIEW, "vnd.youtube:abc", follow("about:blank"));
        // An empty url is consumed; a web link loads in place, and about:blank then reloads it.
        assertNull(follow(""));
        assertFalse(client.shouldOverrideUrlLoading(webView, "http://127.0.0.1/b.html"));
        assertNull(follow("about:blank"));
        assertEquals("http://127.0.0.1/b.html", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void linksNoAppTakesToast() {
        // From here on, starting an activity that nothing resolves fails, so the screen falls back
        // to its toast.
        shadowOf(host.app).checkActivities(true);
        String[][] cases = {
                {"tel:123", "No phone dialer is available."},
                {"sms:123", "No app found to open the link."},
                {"mailto:a@example.com", "No email app is configured."},
                {"geo:0,0", "No app found to open the map location."},
                {"market://details?id=x.y", "No app found to open the store link."},
                {"vnd.youtube:abc", "No app found to open the link."},
                {"andromo://Nothing/x.html", "Failed to open andromo://Nothing/x.html"},
        };
        for (String[] c : cases) {
            assertNull(follow(c[0]));
            // The link is the failure message, so a mismatch shows which case failed.
            assertEquals(c[0], c[1], ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void unknownSchemesGoToTheBrowser() {
        // The flag is private, so it is set by reflection.
        ReflectionHelpers.setField(controller.get(), "handleUnknownSchemes", true);
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://127.0.0.1/c.html"));
        // With the flag set, sms leaves as a plain ACTION_VIEW, not a SENDTO intent.
        assertIntent(Intent.ACTION_VIEW, "sms:123", follow("sms:123"));
        assertIntent(Intent.ACTION_VIEW, "whatsapp://send?text=hi", follow("whatsapp://send?text=hi"));

        shadowOf(host.app).checkActivities(true);
        // The same link, once no activity resolves it, gives the generic toast.
        assertNull(follow("whatsapp://send?text=hi"));
        assertEquals("No app found to open the link.", ShadowToast.getTextOfLatestToast());
    }
}
