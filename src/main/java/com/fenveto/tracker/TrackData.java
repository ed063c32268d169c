package com.fenveto.tracker;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

/** Loads a recorded track CSV into points of 5 values: {lat, lon, elevation (NaN if none), segment-id, timestamp-ms}. */
public final class TrackData {
  private TrackData() {}

  public static List<double[]> parse(File f) {
    List<double[]> out = new ArrayList<>();
    // A null or missing file yields an empty list.
    if (f == null || !f.exists()) return out;
    try (BufferedReader r = new BufferedReader(new FileReader(f))) {
      String ln;
      while ((ln = r.readLine()) != null) {
        if (!ln.startsWith("P,")) continue;
        // The -1 limit keeps trailing empty fields, so an empty elevation maps to NaN instead of
        // being dropped.
        String[] a = ln.split(",", -1);
        try {
          // {lat, lon, elevation(NaN), segment-id, timestamp-ms}
          out.add(new double[]{Double.parseDouble(a[3]), Double.parseDouble(a[4]),
              a[5].isEmpty() ? Double.NaN : Double.parseDouble(a[5]),
              Integer.parseInt(a[1]), Long.parseLong(a[2])});
        } catch (RuntimeException ignored) { }
      }
    } catch (Exception ignored) { }
    return out;
  }
}
