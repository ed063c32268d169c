package com.fenveto.tracker;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

/**
 * Rides are kept in the app's private folder:
 *   <app files>/rides/<name>.csv   — GPS track
 *   <app files>/rides/<name>.json  — metadata
 *
 * The note is additionally mirrored to note.txt in the ride's exported Documents folder.
 */
public final class RideStore {

    static final String NOTE_FILE = "note.txt";

    public static final class Ride {
        public String name;
        public String folderPath;   // Documents/FenveTo/<name>/  (used for export + note)
        public int number;
        public long startWall;      // ride start time, epoch ms
        public long activeMs;       // Fahrzeit
        public double distanceM;
        public int points;
        public String note = "";    // mirror of note.txt, used for list display
    }

    private RideStore() {}

    /**
     * Creates the rides folder on every call, so callers never check for it; a failed mkdirs only
     * shows up when a later read or write fails.
     */
    static java.io.File dir(Context c) {
        java.io.File d = new java.io.File(c.getFilesDir(), "rides");
        d.mkdirs();
        return d;
    }

    /** Copies the track + writes metadata. */
    public static void save(Context c, Ride ride, java.io.File track) throws Exception {
        java.io.File d = dir(c);
        // The track is copied before the metadata is written because list() finds rides only
        // through their .json file, so a ride appears only once its CSV exists.
        copy(track, new java.io.File(d, ride.name + ".csv"));
        writeMeta(c, ride);
    }

    /** Rewrite metadata; called on save and note edits. */
    private static void writeMeta(Context c, Ride ride) throws Exception {
        java.io.File d = dir(c);
        JSONObject o = new JSONObject();
        o.put("name", ride.name);
        o.put("folderPath", ride.folderPath);
        o.put("number", ride.number);
        o.put("startWall", ride.startWall);
        o.put("activeMs", ride.activeMs);
        o.put("distanceM", ride.distanceM);
        o.put("points", ride.points);
        o.put("note", ride.note == null ? "" : ride.note);
        // The file name comes from ride.name, so saving a ride with an existing name overwrites
        // that ride's metadata.
        try (java.io.OutputStream os = new java.io.FileOutputStream(new java.io.File(d, ride.name + ".json"))) {
            os.write(o.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Newest first. The note is taken from the metadata. */
    public static List<Ride> list(Context c) {
        ArrayList<Ride> out = new ArrayList<>();
        java.io.File d = dir(c);
        // A CSV with no matching .json is never listed. listFiles returns null if the folder can't
        // be read, which gives an empty list.
        java.io.File[] files = d.listFiles((dd, n) -> n.endsWith(".json"));
        if (files == null) return out;
        for (java.io.File f : files) {
            // Any unreadable or malformed metadata file is skipped, so one bad file doesn't hide
            // the other rides.
            try (java.io.InputStream is = new java.io.FileInputStream(f)) {
                byte[] buf = new byte[(int) f.length()];
                int off = 0;
                while (off < buf.length) {
                    int n = is.read(buf, off, buf.length - off);
                    if (n < 0) break;
                    off += n;
                }
                JSONObject o = new JSONObject(new String(buf, StandardCharsets.UTF_8));
                Ride r = new Ride();
                r.name = o.getString("name");
                // Metadata without folderPath falls back to the default export folder named after
                // the ride.
                r.folderPath = o.optString("folderPath", "Documents/FenveTo/" + r.name + "/");
                r.number = o.optInt("number");
                r.startWall = o.optLong("startWall");
                r.activeMs = o.optLong("activeMs");
                r.distanceM = o.optDouble("distanceM");
                r.points = o.optInt("points");
                r.note = o.optString("note", "");
                out.add(r);
            } catch (Exception ignored) {}
        }
        // Newest start time first; rides with equal start times are ordered by higher number
        // first.
        Collections.sort(out, (a, b) -> {
            int k = Long.compare(b.startWall, a.startWall);
            return k != 0 ? k : Integer.compare(b.number, a.number);
        });
        return out;
    }

    /** Parse a ride's CSV from the app-private copy. */
    public static List<double[]> track(Context c, Ride r) {
        return TrackData.parse(new java.io.File(dir(c), r.name + ".csv"));
    }

    /** Look up a single ride by name. */
    public static Ride find(Context c, String name) {
        // Re-reads all metadata on each call and returns null when no ride has this name.
        for (Ride r : list(c)) if (r.name.equals(name)) return r;
        return null;
    }

    // ---- note.txt ----

    /** Stores the trimmed note in the metadata and mirrors it to note.txt in the
     *  exported folder; an empty note deletes that file. */
    public static void setNote(Context c, Ride r, String note) throws Exception {
        r.note = note == null ? "" : note.trim();
        // Metadata is written before note.txt and a failure of either is thrown, so when only
        // note.txt fails the list shows a note that note.txt doesn't have.
        writeMeta(c, r);

        ContentResolver cr = c.getContentResolver();
        Uri existing = fileInFolder(c, r, NOTE_FILE);
        if (r.note.isEmpty()) {
            if (existing != null) cr.delete(existing, null, null);
        } else if (existing != null) {
            // "wt" truncates the file, so a shorter note leaves no tail of the old text.
            try (java.io.OutputStream os = cr.openOutputStream(existing, "wt")) {
                if (os != null) os.write((r.note + "\n").getBytes(StandardCharsets.UTF_8));
            }
        } else {
            // Only reached when no note.txt exists yet in the folder.
            Exporter.write(cr, r.folderPath, NOTE_FILE, r.note + "\n");
        }
    }

    private static Uri fileInFolder(Context c, Ride r, String displayName) {
        // Only the primary external volume is searched. RELATIVE_PATH must equal folderPath
        // exactly, including the trailing slash.
        Uri files = MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        try (Cursor cur = c.getContentResolver().query(files, new String[]{ MediaStore.Files.FileColumns._ID },
                MediaStore.Files.FileColumns.RELATIVE_PATH + "=? AND " + MediaStore.Files.FileColumns.DISPLAY_NAME + "=?",
                new String[]{ r.folderPath, displayName }, null)) {
            // If several files match, only the first row is used.
            if (cur != null && cur.moveToFirst())
                return ContentUris.withAppendedId(files, cur.getLong(0));
        } catch (Exception ignored) {}
        return null;
    }

    /** Removes the app-private files of a ride (CSV, metadata). The exported Documents
     *  folder is NOT touched here. */
    public static void deleteFromApp(Context c, Ride r) {
        new java.io.File(dir(c), r.name + ".csv").delete();
        new java.io.File(dir(c), r.name + ".json").delete();
    }

    /**
     * Deletes every file in the ride's exported folder. Returns the files that could
     * not be deleted for lack of permission.
     */
    public static ArrayList<Uri> deleteExportedFiles(Context c, Ride r) {
        ArrayList<Uri> needConsent = new ArrayList<>();
        ContentResolver cr = c.getContentResolver();
        for (Uri u : allExportedFiles(c, r)) {
            try {
                // Failures other than SecurityException leave the file in place and are not
                // reported.
                cr.delete(u, null, null);
            } catch (SecurityException e) {
                // No permission to delete this file; hand it back to the caller.
                needConsent.add(u);
            } catch (Exception ignored) {}
        }
        return needConsent;
    }

    /** All files in the ride's exported folder. */
    private static ArrayList<Uri> allExportedFiles(Context c, Ride r) {
        ArrayList<Uri> out = new ArrayList<>();
        Uri files = MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        try (Cursor cur = c.getContentResolver().query(files,
                new String[]{ MediaStore.Files.FileColumns._ID },
                MediaStore.Files.FileColumns.RELATIVE_PATH + "=?",
                new String[]{ r.folderPath }, null)) {
            if (cur != null) while (cur.moveToNext())
                out.add(ContentUris.withAppendedId(files, cur.getLong(0)));
        } catch (Exception ignored) {}
        return out;
    }

    /** MediaStore URIs of the files in this ride's exported folder, excluding raw.csv. */
    public static ArrayList<Uri> exportedFiles(Context c, Ride r) {
        ArrayList<Uri> out = new ArrayList<>();
        Uri files = MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        ContentResolver cr = c.getContentResolver();
        try (Cursor cur = cr.query(files, new String[]{ MediaStore.Files.FileColumns._ID,
                        MediaStore.Files.FileColumns.DISPLAY_NAME },
                MediaStore.Files.FileColumns.RELATIVE_PATH + "=?",
                new String[]{ r.folderPath }, null)) {
            if (cur == null) return out;
            while (cur.moveToNext()) {
                String dn = cur.getString(1);
                // raw.csv is left out of this list but is still removed by deleteExportedFiles.
                if (dn != null && dn.equals("raw.csv")) continue;
                out.add(ContentUris.withAppendedId(files, cur.getLong(0)));
            }
        } catch (Exception ignored) {}
        return out;
    }

    /** Imports the legacy last_track.csv as a saved ride, then deletes it. */
    public static void migrate(Context c) {
        java.io.File legacy = TrackingService.lastFile(c);
        // Once last_track.csv is gone, migration never runs again.
        if (!legacy.exists()) return;
        SharedPreferences p = c.getSharedPreferences(TrackingService.PREFS, Context.MODE_PRIVATE);
        try {
            // Without a stored lastName the legacy track is deleted without being imported.
            if (p.contains("lastName")) {
                Ride r = new Ride();
                r.name = p.getString("lastName", "ride");
                r.folderPath = p.getString("lastFolder", "Documents/FenveTo/" + r.name + "/");
                r.number = p.getInt("lastNumber", 0);
                // The file's modification time stands in for the start time, since none is stored
                // in preferences.
                r.startWall = legacy.lastModified();
                r.activeMs = p.getLong("lastActiveMs", 0);
                r.distanceM = p.getFloat("lastDistance", 0);
                r.points = p.getInt("lastPoints", 0);
                save(c, r, legacy);
            }
            // Only reached if save() succeeded, so a failed import leaves the file for the next
            // attempt.
            legacy.delete();
        } catch (Exception ignored) {}
    }

    /**
     * Overwrites the destination. The loop stops at end of stream (-1).
     */
    private static void copy(java.io.File from, java.io.File to) throws Exception {
        try (java.io.InputStream in = new java.io.FileInputStream(from);
             java.io.OutputStream out = new java.io.FileOutputStream(to)) {
            byte[] buf = new byte[16 * 1024];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        }
    }
}
