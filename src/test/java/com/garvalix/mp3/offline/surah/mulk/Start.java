/*
 * Launches one of the app's Activity screens as the launcher would, under Robolectric through
 * Host, then prints the text it shows; the screen is picked by simple class name from the screen
 * system property.
 */
package com.garvalix.mp3.offline.surah.mulk;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start under Robolectric (the host): `mvn -q test -Dtest=Start` opens the launcher
 * screen as a phone's launcher would and prints what it shows; `-Dscreen=Html112552` opens the
 * HTML screen instead.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        String screen = System.getProperty("screen", "");
        // The property defaults to empty, so an unset, empty or "$"-prefixed value all fall back
        // to the Audio453533 launcher screen.
        if (screen.isEmpty() || screen.startsWith("$")) {
            screen = "Audio453533";
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(Start.class.getPackage().getName() + "." + screen);
        Host host = new Host();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(host.app, cls);
        Activity activity = host.launch(cls, intent).get();
        System.out.println(Host.visibleText(activity));
    }
}
