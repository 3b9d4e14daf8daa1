/*
 * Checks the long-press actions that make a track a default sound. With the storage permission
 * granted, the first row's track is set as ringtone, notification or alarm. The test then reads
 * the new default URI back through the content resolver and compares its bytes with the shipped
 * asset and its media-store row with the expected folder and flag. Refusals are covered too: no
 * phone for a ringtone, a live stream, and a denied permission request, each leaving the previous
 * default in place.
 */
package com.garvalix.mp3.offline.surah.mulk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    private static final String STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
    private final Host host = new Host();
    private Audio453533 screen;

    @Before
    public void mountStorage() {
        // Storage is reported as mounted before each test.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    private void launch() {
        screen = host.launch(Audio453533.class, new Intent(Intent.ACTION_MAIN).setClass(host.app, Audio453533.class)).get();
    }

    private void pick(String label) {
        // Long-presses the first row and picks the context entry with this label.
        Host.longPressPick(((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(0), label);
        host.settle();
    }

    private Uri sound(int type) {
        return RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
    }

    private static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    @Test
    public void eachPickMakesTheTrackThatDefaultSound() throws Exception {
        shadowOf(host.app).grantPermissions(STORAGE);
        launch();
        byte[] track = read(host.app.getAssets().open("Audio453533/playlist_879009_391844_453533/track1.mp3"));
        // Each row gives the label, the RingtoneManager type (1 ringtone, 2 notification, 4
        // alarm), the expected relative folder and the flag column that must read 1.
        String[][] picks = {{"Set as ringtone", "1", "Ringtones/", "is_ringtone"},
                {"Set as notification sound", "2", "Notifications/", "is_notification"}, {"Set as alarm sound", "4", "Alarms/", "is_alarm"},
                {"Set as ringtone", "1", "Ringtones/", "is_ringtone"}}; // again: the entry is reused
        for (String[] p : picks) {
            int type = Integer.parseInt(p[1]);
            // Clearing the default first means the wait below ends only once this pick has written
            // a new one.
            RingtoneManager.setActualDefaultRingtoneUri(host.app, type, null);
            pick(p[0]);
            host.settleUntil(() -> sound(type) != null);
            Uri uri = sound(type);
            assertArrayEquals(track, read(host.app.getContentResolver().openInputStream(uri)));
            Cursor row = host.app.getContentResolver().query(uri, new String[] {MediaStore.MediaColumns.RELATIVE_PATH, p[3]}, null, null, null);
            row.moveToFirst();
            // For example, a ringtone pick is expected to read back as Ringtones/ 1.
            assertEquals(p[2] + " 1", row.getString(0) + " " + row.getInt(1));
            row.close();
        }
    }

    @Test
    public void liveStreamAndRingtoneWithoutPhoneAreRefused() {
        shadowOf(host.app).grantPermissions(STORAGE);
        launch();
        Uri ringtone = sound(1);
        // The device now reports no phone, so a ringtone request is expected to be refused.
        shadowOf((TelephonyManager) host.app.getSystemService("phone")).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // A context item with only group id 1 set is sent straight to the screen; the test expects
        // the no-phone toast and the ringtone left as it was.
        RoboMenuItem item = new RoboMenuItem(0);
        item.setGroupId(1);
        screen.onContextItemSelected(item);
        host.settle();
        assertEquals("This device has no phone, so it has no ringtone.", ShadowToast.getTextOfLatestToast());
        assertEquals(ringtone, sound(1));

        Uri notification = sound(2);
        AudioItem.Builder live = new AudioItem.Builder();
        live.uri = "http://127.0.0.1:1/stream";
        live.type = AudioItem.Type.LIVE;
        // The screen's private playlist field is reached by reflection so that its first track can
        // become a live stream.
        ReflectionHelpers.<Playlist>getField(screen, "playlist").items.set(0, live.build());
        pick("Set as notification sound");
        assertEquals("A live stream can't be set as notification sound.", ShadowToast.getTextOfLatestToast());
        assertEquals(notification, sound(2));
    }

    @Test
    public void deniedStoragePermissionLeavesTheSoundUnchanged() {
        launch();
        Uri alarm = sound(4);
        pick("Set as alarm sound");
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        // Without a grant, the pick asks for the permission under request code 3; replaying a
        // denial under that code must leave the alarm sound unchanged.
        assertEquals(3, request.requestCode);
        screen.onRequestPermissionsResult(3, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        host.settle();
        assertEquals(alarm, sound(4));
    }
}
