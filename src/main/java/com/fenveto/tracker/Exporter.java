package com.fenveto.tracker;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.location.Location;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Turns the temp CSV of a stopped session into Documents/FenveTo/<name>/ with the track as GPX,
 * a readable info.txt and the recorded raw.csv, all written through MediaStore.
 */
public final class Exporter {

    public static final class Result {
        public String folderName;
        public String folderPath;   // Documents/FenveTo/<name>/
        public double distanceM;
        public int points;
    }

    private Exporter() {}

    /** Throws when the temp file is missing or unreadable, so the session stays recoverable. */
    public static Result export(Context c, File temp, long activeMs) throws Exception {
        List<String> lines = Files.readAllLines(temp.toPath(), StandardCharsets.UTF_8);
        long startWall = temp.lastModified(), endWall = startWall;
        int number = 0, pauses = 0, segments = 0;
        for (String ln : lines) {
            String[] a = ln.split(",", -1);
            switch (a[0]) {
                case "#start":
                    startWall = Long.parseLong(a[1]);
                    number = Integer.parseInt(a[2]);
                    break;
                case "#seg": segments++; break;
                case "#pause": pauses++; break;
                case "#stop": endWall = Long.parseLong(a[1]); break;
            }
        }
        List<double[]> pts = TrackData.parse(temp);

        Result r = new Result();
        r.folderName = new SimpleDateFormat("yyyy-MM-dd_HH-mm", Locale.US).format(new Date(startWall))
                + "_" + number;
        r.folderPath = "Documents/FenveTo/" + r.folderName + "/";
        r.points = pts.size();
        float[] d = new float[1];
        for (int i = 1; i < pts.size(); i++) {
            double[] p = pts.get(i - 1), q = pts.get(i);
            // Segments are never joined: a pause or a recovery gap adds no distance.
            if ((int) p[3] != (int) q[3]) continue;
            Location.distanceBetween(p[0], p[1], q[0], q[1], d);
            r.distanceM += d[0];
        }

        ContentResolver cr = c.getContentResolver();
        write(cr, r.folderPath, r.folderName + ".gpx", gpx(r.folderName, startWall, pts));
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        StringBuilder info = new StringBuilder();
        info.append(String.format(Lang.locale(c), c.getString(R.string.ride_n), number)).append('\n')
            .append(c.getString(R.string.info_utc)).append("\n\n");
        line(info, c, R.string.info_start, utc.format(new Date(startWall)));
        line(info, c, R.string.info_end, utc.format(new Date(endWall)));
        line(info, c, R.string.info_total, fmtDuration(endWall - startWall));
        line(info, c, R.string.info_active, fmtDuration(activeMs));
        line(info, c, R.string.info_pauses, String.valueOf(pauses));
        line(info, c, R.string.info_segments, String.valueOf(segments));
        line(info, c, R.string.info_distance, String.format(Locale.US, "%.3f km", r.distanceM / 1000));
        line(info, c, R.string.info_points, String.valueOf(r.points));
        if (!pts.isEmpty()) {
            line(info, c, R.string.info_first, fix(utc, pts.get(0)));
            line(info, c, R.string.info_last, fix(utc, pts.get(pts.size() - 1)));
        }
        write(cr, r.folderPath, "info.txt", info.toString());
        write(cr, r.folderPath, "raw.csv", String.join("\n", lines) + "\n");
        return r;
    }

    private static void line(StringBuilder sb, Context c, int label, String value) {
        sb.append(c.getString(label)).append(": ").append(value).append('\n');
    }

    private static String fix(SimpleDateFormat utc, double[] p) {
        return String.format(Locale.US, "%.7f, %.7f, %s", p[0], p[1], utc.format(new Date((long) p[4])));
    }

    /** GPX 1.1 with one trkseg per recorded segment. */
    static String gpx(String name, long startWall, List<double[]> pts) {
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
          .append("<gpx version=\"1.1\" creator=\"FenveTo Tracker\" xmlns=\"http://www.topografix.com/GPX/1/1\">\n")
          .append(" <metadata><time>").append(iso.format(new Date(startWall))).append("</time></metadata>\n")
          .append(" <trk>\n  <name>").append(name).append("</name>\n");
        int seg = Integer.MIN_VALUE;
        for (double[] p : pts) {
            if ((int) p[3] != seg) {
                if (seg != Integer.MIN_VALUE) sb.append("  </trkseg>\n");
                sb.append("  <trkseg>\n");
                seg = (int) p[3];
            }
            sb.append(String.format(Locale.US, "   <trkpt lat=\"%.7f\" lon=\"%.7f\">", p[0], p[1]));
            if (!Double.isNaN(p[2])) sb.append(String.format(Locale.US, "<ele>%.1f</ele>", p[2]));
            sb.append("<time>").append(iso.format(new Date((long) p[4]))).append("</time></trkpt>\n");
        }
        if (seg != Integer.MIN_VALUE) sb.append("  </trkseg>\n");
        return sb.append(" </trk>\n</gpx>\n").toString();
    }

    /** Creates displayName in folderPath through MediaStore and writes content as UTF-8. */
    public static void write(ContentResolver cr, String folderPath, String displayName,
                             String content) throws IOException {
        String ext = displayName.substring(displayName.lastIndexOf('.') + 1).toLowerCase(Locale.US);
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        ContentValues v = new ContentValues();
        v.put(MediaStore.Files.FileColumns.DISPLAY_NAME, displayName);
        v.put(MediaStore.Files.FileColumns.RELATIVE_PATH, folderPath);
        v.put(MediaStore.Files.FileColumns.MIME_TYPE, mime != null ? mime : "application/octet-stream");
        Uri u = cr.insert(MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), v);
        if (u == null) throw new IOException("MediaStore refused " + folderPath + displayName);
        try (OutputStream os = cr.openOutputStream(u)) {
            if (os == null) throw new IOException("Cannot open " + folderPath + displayName);
            os.write(content.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** "H:MM:SS"; 65000 ms gives "0:01:05". */
    public static String fmtDuration(long ms) {
        long s = ms / 1000;
        return String.format(Locale.US, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
    }
}
