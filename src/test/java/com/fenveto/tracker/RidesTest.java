/*
 * Covers the rides list, a single ride's screen with its note, delete and share actions, and the
 * system delete confirmation. ride() builds each ride the way a stop does: it writes a temp CSV,
 * runs Exporter on it and saves the result with RideStore, so every exported folder holds the GPX,
 * info.txt and raw.csv. Anything the app sends elsewhere ends up in phone.outside.
 */
package com.fenveto.tracker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.net.Uri;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The rides list and one ride: open, note, delete, share. */
@RunWith(RobolectricTestRunner.class)
public class RidesTest extends AppTest {

    /** A ride stopped and archived the way TrackingService does it: due north, 111 m a point. */
    RideStore.Ride ride(int number, long startWall, int points) throws Exception {
        // The temp name includes the number, so two rides made in one test do not share an input
        // file.
        File temp = new File(phone.app.getFilesDir(), "t" + number + ".csv");
        StringBuilder sb = new StringBuilder("#start," + startWall + "," + number + "\n#seg,0,0\n");
        for (int i = 0; i < points; i++)
            sb.append(String.format(Locale.US, "P,0,%d,%.4f,13.4,30.0,5,1,0\n", startWall + i * 1000, 52.5 + i * 0.001));
        // The stop line closes the ride 60 s after its start, with 60000 ms active, matching the
        // value passed to export.
        Files.write(temp.toPath(), sb.append("#stop,").append(startWall + 60_000).append(",60000\n").toString().getBytes());
        Exporter.Result res = Exporter.export(phone.app, temp, 60_000);
        RideStore.Ride r = new RideStore.Ride();
        r.name = res.folderName;
        r.folderPath = res.folderPath;
        r.number = number;
        r.startWall = startWall;
        r.activeMs = 60_000;
        r.distanceM = res.distanceM;
        r.points = res.points;
        RideStore.save(phone.app, r, temp);
        return r;
    }

    @Test
    public void listShowsTotalsAndRidesNewestFirstOrTheEmptyState() throws Exception {
        phone.ready().launch();
        phone.tap("Menu");
        phone.tap("My rides");
        assertTrue(phone.texts().contains(text(R.string.rides_empty)));
        phone.back();

        // Ride 2 starts later and is listed above Ride 1; the totals add 2 × 60 s to reach
        // 0:02:00.
        ride(1, 1_700_000_000_000L, 2);
        ride(2, 1_700_100_000_000L, 3);
        phone.tap("Menu");
        phone.tap("My rides");
        String screen = phone.texts();
        assertTrue(screen, screen.contains("RIDES | 2 | DISTANCE | 0.3 km | TIME | 0:02:00"));
        assertTrue(screen, screen.indexOf("Ride 2") < screen.indexOf("Ride 1"));
        assertTrue(screen, screen.contains("0.2 km  ·  0:01:00"));
    }

    @Test
    public void rideOpensFromLastRideCardAndFromTheList() throws Exception {
        ride(4, 1_700_000_000_000L, 3);
        phone.ready().launch();
        // "Open ride" here is the last-ride card on the record screen, and Back returns to that
        // screen.
        phone.tap("Open ride");
        assertTrue(phone.texts(), phone.texts().contains("Ride 4 | Tuesday, 14 November 2023"));
        phone.back();
        assertTrue(phone.texts().contains(text(R.string.btn_start)));

        phone.tap("Menu");
        phone.tap("My rides");
        phone.tap("Open ride");
        assertTrue(phone.top() instanceof MainActivity);
        // Opening from the list lands in MainActivity and leaves a single screen on the stack, so
        // the list is no longer beneath it.
        assertEquals(1, phone.screens.size());
        assertTrue(phone.texts(), phone.texts().contains("Ride 4 | "));
    }

    void saveNote(String note) throws Exception {
        phone.tap("Note");
        phone.type(note);
        int toasts = ShadowToast.shownToastCount();
        phone.tap("Save");
        // The save is awaited in real time: up to 250 rounds of 20 ms (5 s) until a new toast
        // appears, settling the looper in each round.
        for (int i = 0; i < 250 && ShadowToast.shownToastCount() == toasts; i++) {
            Thread.sleep(20);
            phone.settle();
        }
    }

    @Test
    public void noteIsKeptInTheRideAndMirroredToNoteTxt() throws Exception {
        RideStore.Ride r = ride(1, 1_700_000_000_000L, 2);
        phone.ready().launch();
        phone.tap("Open ride");
        saveNote("  Windy  ");
        // The note is stored trimmed, written to note.txt with a trailing newline and shown
        // between „ and “ quotes; saving an empty note clears it and removes note.txt.
        assertEquals("Windy", RideStore.find(phone.app, r.name).note);
        assertEquals("Windy\n", exported(r.folderPath).get("note.txt"));
        assertTrue(phone.texts().contains("„Windy“"));

        saveNote("Calm");
        assertEquals("Calm\n", exported(r.folderPath).get("note.txt"));
        saveNote("");
        assertEquals("", RideStore.find(phone.app, r.name).note);
        assertFalse(exported(r.folderPath).containsKey("note.txt"));
    }

    @Test
    public void deleteRemovesTheRideAndItsExportedFilesOnlyWhenTicked() throws Exception {
        RideStore.Ride keep = ride(1, 1_700_000_000_000L, 2);
        RideStore.Ride gone = ride(2, 1_700_100_000_000L, 2);
        phone.ready().launch();
        phone.tap("Open ride");
        // Ride 2, the newest, is the one on the card; the first tap opens the dialog and the
        // second confirms it.
        phone.tap("Delete");
        assertTrue(phone.texts(), phone.texts().startsWith("Delete ride 2?"));
        phone.tap("Delete");
        assertNull(RideStore.find(phone.app, gone.name));
        // After the first deletion, done without touching the box, ride 2's folder has no files
        // left.
        assertTrue(exported(gone.folderPath).isEmpty());
        assertTrue(phone.texts().contains(text(R.string.btn_start)));

        phone.tap("Open ride");
        phone.tap("Delete");
        // The second deletion taps the delete_files box before confirming, and ride 1's three
        // exported files remain.
        phone.tap(text(R.string.delete_files));
        phone.tap("Delete");
        assertTrue(RideStore.list(phone.app).isEmpty());
        assertEquals(3, exported(keep.folderPath).size());
    }

    @Test
    public void shareSendsTheExportedFilesButRawCsvOrNamesTheMissingFolder() throws Exception {
        RideStore.Ride r = ride(1, 1_700_000_000_000L, 2);
        phone.ready().launch();
        phone.tap("Open ride");
        phone.tap("Share");
        // The first outside intent is a chooser whose EXTRA_INTENT wraps the actual send.
        Intent send = phone.outside.get(0).getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri.class);
        assertEquals(2, uris.size());   // the GPX and info.txt

        RideStore.deleteExportedFiles(phone.app, r);
        phone.tap("Share");
        // With the exported files gone, Share sends nothing further and the screen names the
        // folder it looked in.
        assertEquals(1, phone.outside.size());
        assertTrue(phone.texts().contains("No exported files found in " + r.folderPath));
    }

    @Test
    public void systemDeleteRequestFinishesOnlyWhenConfirmed() {
        MainActivity a = phone.ready().launch();
        // A one-element array lets the lambda count how many times it runs.
        int[] finished = {0};
        IntentSender request = PendingIntent.getActivity(a, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE)
                .getIntentSender();
        a.requestSystemDelete(request, () -> finished[0]++);
        int code = shadowOf(a).getLastIntentSenderRequest().requestCode;
        // A cancelled result for the request's code must not run the callback; only RESULT_OK runs
        // it, and only once.
        a.onActivityResult(code, Activity.RESULT_CANCELED, null);
        assertEquals(0, finished[0]);
        a.requestSystemDelete(request, () -> finished[0]++);
        a.onActivityResult(code, Activity.RESULT_OK, null);
        assertEquals(1, finished[0]);
    }
}
