/*
 * Gives each test its own Phone and, before every test, puts the static fields of TrackingService
 * and MainActivity back to their starting values, since these outlive a single test in the same
 * JVM. The helpers read the app's preferences, collect exported files from MediaStore, advance the
 * main looper's clock and resolve string resources, so assertions follow the active language.
 */
package com.fenveto.tracker;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import phone.Phone;

/** A fresh phone for each test; the service's statics live as long as the process, so they start over. */
public abstract class AppTest {

    final Phone phone = new Phone();

    @Before
    public void freshProcess() {
        // Without this reset a test would inherit the previous test's state, point count,
        // distance, active time and live fixes; live is cleared while holding its own monitor.
        TrackingService.state = TrackingService.IDLE;
        TrackingService.points = 0;
        TrackingService.distanceM = 0;
        TrackingService.activeMsAccum = 0;
        TrackingService.lastFixElapsed = 0;
        TrackingService.hasGpsOffset = false;
        synchronized (TrackingService.live) {
            TrackingService.live.clear();
        }
        // The last save result and error are static as well, and are cleared for the same reason.
        MainActivity.lastResult = null;
        MainActivity.lastError = null;
    }

    SharedPreferences prefs() {
        return phone.app.getSharedPreferences(TrackingService.PREFS, Context.MODE_PRIVATE);
    }

    /** Display name to content of the files in one exported folder. */
    Map<String, String> exported(String folder) throws Exception {
        Map<String, String> out = new HashMap<>();
        // Matches rows whose RELATIVE_PATH equals folder exactly, trailing slash included, as in
        // "Documents/FenveTo/<name>/". Each row is read through the Files URI plus its _ID and
        // decoded as UTF-8. A folder with no rows gives an empty map.
        Uri files = MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        try (Cursor c = phone.app.getContentResolver().query(files,
                new String[]{MediaStore.Files.FileColumns._ID, MediaStore.Files.FileColumns.DISPLAY_NAME},
                MediaStore.Files.FileColumns.RELATIVE_PATH + "=?", new String[]{folder}, null)) {
            while (c.moveToNext()) {
                try (InputStream in = phone.app.getContentResolver()
                        .openInputStream(Uri.withAppendedPath(files, c.getString(0)))) {
                    out.put(c.getString(1), new String(in.readAllBytes(), StandardCharsets.UTF_8));
                }
            }
        }
        return out;
    }

    static void pass(int seconds) {
        // Moves the main looper's clock, and with it SystemClock.elapsedRealtime, which the Phone
        // stamps on each fix, running any posted work that falls due in that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    String text(int res) {
        // Resolves the string in the language currently in force, so expectations change along
        // with it.
        return phone.app.getString(res);
    }
}
