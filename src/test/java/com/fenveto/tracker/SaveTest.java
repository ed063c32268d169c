/*
 * Records and stops a session through the screen, then reads back the RideStore archive and the
 * exported GPX, info.txt and raw.csv. Also feeds Exporter a hand-written session file directly, to
 * pin down that distance resets at each segment, how folders are named and how durations are
 * formatted. A deleted temp file serves to check that a failed export keeps the session for
 * recovery.
 */
package com.fenveto.tracker;

import static org.junit.Assert.*;


import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Stop and save: the export to Documents/FenveTo/<name>/, the archive, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class SaveTest extends AppTest {

    @Test
    public void stopAsksThenExportsArchivesAndShowsWhere() throws Exception {
        phone.ready().launch();
        phone.tap("Start");
        // Segment 0 covers 100 m; after the pause and resume, segment 1 runs from 52.51 to
        // 52.5118, 0.0018° or about 200 m, for 300 m in all. The roughly 1 km gap between segments
        // is not counted.
        phone.fix(52.5, 13.4, 30, 5f);
        pass(2);
        phone.fix(52.5009, 13.4, 31, 5f);
        phone.tap("Pause");
        phone.tap("Resume");
        // Fixes without elevation carry no altitude, so only the first two points produce an ele
        // element.
        phone.fix(52.51, 13.4, Double.NaN, 5f);
        pass(2);
        phone.fix(52.5118, 13.4, Double.NaN, 5f);
        double distance = TrackingService.distanceM;

        phone.tap("Stop");
        // Stop only asks for confirmation; recording continues until stop_yes is tapped.
        assertEquals(TrackingService.RECORDING, TrackingService.state);
        phone.tap(text(R.string.stop_yes));

        assertEquals(TrackingService.IDLE, TrackingService.state);
        RideStore.Ride ride = RideStore.list(phone.app).get(0);
        assertEquals(300, ride.distanceM, 1);
        assertEquals(distance, ride.distanceM, 1);
        assertEquals(4, ride.points);
        assertEquals("Documents/FenveTo/" + ride.name + "/", ride.folderPath);
        assertFalse(TrackingService.tempFile(phone.app).exists());
        assertFalse(prefs().getBoolean("active", true));

        Map<String, String> files = exported(ride.folderPath);
        String gpx = files.entrySet().stream().filter(e -> e.getKey().startsWith(ride.name + ".gpx"))
                .findFirst().get().getValue();
        assertEquals(2, gpx.split("<trkseg>").length - 1);
        assertEquals(4, gpx.split("<trkpt ").length - 1);
        assertEquals(2, gpx.split("<ele>").length - 1);
        String info = files.get("info.txt");
        assertTrue(info, info.contains(text(R.string.info_pauses) + ": 1\n"));
        assertTrue(info, info.contains(text(R.string.info_segments) + ": 2\n"));
        assertTrue(info, info.contains(text(R.string.info_points) + ": 4\n"));
        assertTrue(info, info.contains(text(R.string.info_distance) + ": 0.300 km"));
        assertTrue(files.get("raw.csv").startsWith("#start,"));
        assertTrue(phone.texts().contains("Saved to " + ride.folderPath));
        assertTrue(phone.texts().contains("Last ride · Ride 1"));
    }

    @Test
    public void failedExportKeepsSessionForRecoveryAndShowsError() throws Exception {
        phone.ready().launch();
        phone.tap("Start");
        phone.fix(52.5, 13.4, 30, 5f);
        phone.tap("Stop");
        // With the temp file gone the export fails: no ride is archived, the session stays active
        // in the preferences with state PAUSED, and an error dialog is shown.
        assertTrue(TrackingService.tempFile(phone.app).delete());
        phone.tap(text(R.string.stop_yes));

        assertEquals(TrackingService.IDLE, TrackingService.state);
        assertTrue(RideStore.list(phone.app).isEmpty());
        assertTrue(prefs().getBoolean("active", false));
        assertEquals(TrackingService.PAUSED, prefs().getInt("state", -1));
        assertNotNull(phone.dialog());
        assertTrue(phone.texts(), phone.texts().startsWith(text(R.string.error) + " | The ride could not be saved"));
    }

    @Test
    public void exportCountsNoDistanceAcrossSegmentsAndNamesEachRide() throws Exception {
        File temp = new File(phone.app.getFilesDir(), "t.csv");
        // Three points across two segments, with the only distance being the 0.0009° (about 100 m)
        // inside segment 1; the folder name ends with the session number 7.
        Files.write(temp.toPath(), ("#start,1700000000000,7\n#seg,1,0\nP,0,1000,52.5,13.4,30.0,5,1,0\n"
                + "#pause,2\n#recovered,3\n#seg,3,1\nP,1,5000,52.6,13.4,,5,1,0\nP,1,6000,52.6009,13.4,,5,1,0\n"
                + "#stop,1700000100000,90000\n").getBytes());
        Exporter.Result r = Exporter.export(phone.app, temp, 90_000);
        assertEquals(3, r.points);
        assertEquals(100, r.distanceM, 1);
        assertTrue(r.folderName, r.folderName.endsWith("_7"));
        assertEquals("Documents/FenveTo/" + r.folderName + "/", r.folderPath);
        String info = exported(r.folderPath).get("info.txt");
        // Total time is stop wall minus start wall, 100000 ms, shown as 0:01:40; active time comes
        // from the 90000 ms argument, shown as 0:01:30.
        assertTrue(info, info.contains(text(R.string.info_total) + ": 0:01:40\n"));
        assertTrue(info, info.contains(text(R.string.info_active) + ": 0:01:30\n"));
        assertTrue(info, info.contains(text(R.string.info_start) + ": 2023-11-14 22:13:20\n"));

        // A file that does not exist makes export throw rather than return a result.
        assertThrows(Exception.class, () -> Exporter.export(phone.app, new File(temp + ".gone"), 0));
    }

    @Test
    public void durationsReadHoursMinutesSeconds() {
        // Seconds are truncated, so 999 ms gives 0:00:00; hours are not padded and are not capped,
        // so 43201000 ms is 12 h 0 min 1 s, giving 12:00:01.
        assertEquals("0:01:05", Exporter.fmtDuration(65_000));
        assertEquals("0:00:00", Exporter.fmtDuration(999));
        assertEquals("12:00:01", Exporter.fmtDuration(43_201_000));
    }
}
