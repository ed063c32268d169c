/*
 * Drives the record screen and TrackingService through the Phone: start, fixes, pause and resume
 * from the screen and from the notification, the notification itself, the GPS status line and
 * recovery after the process dies. Recovery tests write the temp CSV and the preferences directly
 * before the app or service starts. Assertions read the service's statics and the joined screen
 * texts. Time moves only through pass, fix and the Phone's settling, so active time and distances
 * are deterministic.
 */
package com.fenveto.tracker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.location.LocationManager;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The record screen and the service behind it: start, record, pause, stop, recover, status. */
@RunWith(RobolectricTestRunner.class)
public class RecordTest extends AppTest {

    @Test
    public void startMigratesLegacyRideAsksForLocationAndRecoversActiveSession() throws Exception {
        // The legacy file plus the lastName and lastNumber keys are migrated at launch into a
        // RideStore ride named "old" with number 4, and the legacy file is removed.
        File legacy = TrackingService.lastFile(phone.app);
        Files.write(legacy.toPath(), "P,0,1000,52.5,13.4,30.0,5.0,1.00,0.0\n".getBytes());
        // A session file with one segment and one point, matching points=1 in the preferences; its
        // empty elevation field is accepted.
        Files.write(TrackingService.tempFile(phone.app).toPath(),
                "#start,1000,5\n#seg,1000,0\nP,0,1000,52.5,13.4,,5.0,1.00,0.0\n".getBytes());
        prefs().edit().putString("lastName", "old").putInt("lastNumber", 4)
                .putBoolean("active", true).putInt("number", 5).putInt("points", 1)
                .putInt("state", TrackingService.RECORDING).apply();

        MainActivity a = phone.launch();

        // ready() is not called here, so launching asks for fine location and the status line
        // shows the missing permission.
        assertTrue(Arrays.asList(shadowOf(a).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.ACCESS_FINE_LOCATION));
        assertFalse(legacy.exists());
        assertEquals(4, RideStore.find(a, "old").number);
        // ACTION_RECOVER always lands in PAUSED, with the points of the temp file.
        assertEquals(TrackingService.PAUSED, TrackingService.state);
        assertEquals(5, TrackingService.sessionNumber);
        assertEquals(1, TrackingService.live.size());
        // The first argument is the failure message, so a failing check prints the whole screen.
        assertTrue(phone.texts(), phone.texts().contains("Paused · 1 points"));
        assertTrue(phone.texts().contains(text(R.string.gps_no_permission)));
    }

    @Test
    public void recordingKeepsAccurateFixesAndShowsThem() {
        phone.ready().launch();
        phone.tap("Start");
        assertEquals(TrackingService.RECORDING, TrackingService.state);
        // The second fix lies 0.0009° further north, which is about 100 m (0.0009 × ~111 km per
        // degree), and the 80 m fix adds nothing: 2 points and 0.10 km.
        phone.fix(52.5, 13.4, 30, 5f);
        // Advancing the clock gives each fix a later elapsed time than the one before.
        pass(2);
        phone.fix(52.5009, 13.4, 31, -1f);  // no accuracy given: kept
        pass(2);
        phone.fix(52.6, 13.4, 31, 80f);     // worse than 50 m: not recorded
        phone.settle();

        assertEquals(2, TrackingService.points);
        assertEquals(100, TrackingService.distanceM, 1);
        assertEquals(2, TrackingService.live.size());
        String screen = phone.texts();
        assertTrue(screen, screen.contains("Recording · 2 points"));
        assertTrue(screen, screen.contains("0.10 km"));
        assertTrue(screen, screen.contains(text(R.string.btn_pause)) && screen.contains(text(R.string.btn_stop)));
    }

    @Test
    public void pauseAndResumeFromScreenAndNotificationSplitSegments() throws Exception {
        phone.ready().launch();
        phone.tap("Start");
        phone.fix(52.5, 13.4, 30, 5f);
        pass(10);
        phone.tap("Pause");
        assertEquals(TrackingService.PAUSED, TrackingService.state);
        // Active time captured at the pause must not grow during the 120 s that follow, nor when a
        // fix arrives while paused.
        long pausedAt = TrackingService.activeMs();
        pass(120);
        phone.fix(52.6, 13.4, 30, 5f);      // while paused: not recorded
        assertEquals(pausedAt, TrackingService.activeMs());
        assertEquals(1, TrackingService.points);

        phone.notificationAction(text(R.string.notif_resume));
        assertEquals(TrackingService.RECORDING, TrackingService.state);
        phone.fix(52.51, 13.4, 30, 5f);
        pass(2);
        phone.fix(52.5109, 13.4, 30, 5f);
        // Only the 100 m inside the new segment count, not the 1.1 km across the pause.
        assertEquals(100, TrackingService.distanceM, 1);
        // The fourth field of the third live point, the first point after the resume, is 1.0.
        assertEquals(1.0, TrackingService.live.get(2)[3], 0);
        // About 12 s of looper time pass after the pause (the 2 s here plus up to 500 ms per
        // settle round), far less than the 120 s spent paused, so this holds only if the pause was
        // left out.
        assertTrue(TrackingService.activeMs() < pausedAt + 20_000);

        phone.tap(text(R.string.btn_pause));
        assertEquals(TrackingService.PAUSED, TrackingService.state);
        phone.tap(text(R.string.btn_resume));
        assertEquals(TrackingService.RECORDING, TrackingService.state);
    }

    @Test
    public void notificationShowsStateChronometerAndOpensTheApp() throws Exception {
        phone.ready().launch();
        phone.tap("Start");
        NotificationManager nm = phone.app.getSystemService(NotificationManager.class);
        // While recording, the single notification shows a running chronometer and a pause action,
        // and tapping its body opens MainActivity; after the pause the chronometer is off and the
        // action becomes resume.
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals(text(R.string.notif_rec), n.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(n.extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER));
        assertEquals(text(R.string.notif_pause), n.actions[0].title.toString());
        assertEquals(MainActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

        phone.notificationAction(text(R.string.notif_pause));
        n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals(text(R.string.notif_paused), n.extras.getString(Notification.EXTRA_TITLE));
        assertFalse(n.extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER));
        assertEquals(text(R.string.notif_resume), n.actions[0].title.toString());
    }

    @Test
    public void gpsStatusFollowsPermissionProviderAndFixes() {
        MainActivity a = phone.launch();
        // The status line moves from no permission, to GPS off, to searching, to active with the
        // fix's ±7 m accuracy and the GPS clock, to ready on pause, and back to searching after 30
        // s without a fix.
        assertTrue(phone.texts().contains(text(R.string.gps_no_permission)));
        phone.ready();
        shadowOf(phone.gpsManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        phone.settle();
        assertTrue(phone.texts().contains(text(R.string.gps_off)));
        shadowOf(phone.gpsManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        phone.settle();
        assertTrue(phone.texts().contains(text(R.string.gps_searching)));
        phone.tap("Start");
        phone.fix(52.5, 13.4, 30, 7f);
        phone.settle();
        String screen = phone.texts();
        assertTrue(screen, screen.contains(text(R.string.gps_active) + "  ·  ±7 m"));
        assertTrue(screen, screen.contains("GPS clock "));
        phone.tap("Pause");
        assertTrue(phone.texts().contains(text(R.string.gps_ready)));
        pass(30);
        assertTrue(phone.texts().contains(text(R.string.gps_searching)));
    }

    @Test
    public void processDeathRestartContinuesWithPointsDistanceAndTime() throws Exception {
        Files.write(TrackingService.tempFile(phone.app).toPath(), ("#start,1000,3\n#seg,1000,0\n"
                + "P,0,1000,52.5,13.4,30.0,5.0,1.00,0.0\nP,0,2000,52.5009,13.4,31.0,5.0,1.00,0.0\n").getBytes());
        prefs().edit().putBoolean("active", true).putInt("number", 3).putLong("activeAccum", 60_000)
                .putInt("segment", 0).putInt("points", 2).putFloat("distance", 100f)
                .putInt("state", TrackingService.RECORDING).apply();
        phone.ready();
        // The service is built directly, without an activity; a null intent is how a sticky
        // service is restarted, and here it resumes in RECORDING with 60 s of accumulated active
        // time, unlike ACTION_RECOVER, which ends in PAUSED.
        TrackingService s = Robolectric.buildService(TrackingService.class).create().get();
        s.onStartCommand(null, 0, 1);

        assertEquals(TrackingService.RECORDING, TrackingService.state);
        assertEquals(2, TrackingService.live.size());
        assertEquals(2, TrackingService.points);
        assertTrue(TrackingService.activeMs() >= 60_000);
        // This fix is about 11 km from the last stored point, yet the distance stays at the 100 m
        // between the two stored points.
        phone.fix(52.6, 13.4, 30, 5f);
        // A new segment after the gap: the jump is not counted.
        assertEquals(100, TrackingService.distanceM, 1);
        List<double[]> live = TrackingService.live;
        assertEquals(1.0, live.get(2)[3], 0);
    }
}
