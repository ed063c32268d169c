/*
 * Draws a recorded route onto a dotted grid. It projects latitude and longitude into a padded box,
 * shrinking longitude by the cosine of the middle latitude and keeping the aspect ratio. A change
 * of segment id starts a new subpath, so gaps are not joined. With fewer than two points it shows
 * the empty text instead. In full mode it adds a pulsing end dot, a scale bar and, when at least
 * two elevations are known, a profile strip. While live, each frame schedules the next one.
 */
package com.fenveto.tracker;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.location.Location;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Route canvas: fitted polyline with glow, start/end dots, a distance scale bar and an optional
 * elevation profile. Points are {lat, lon, elevation (NaN if unknown), segment id, ...};
 * {@link #setCompact(boolean)} draws a smaller variant without labels.
 */
public class RouteView extends View {

  /**
   * Shared accent for the glow, the end dots and the ends of both gradients.
   */
  public static final int ACCENT = Color.parseColor("#CCFF00");

  /**
   * Held by reference from setRoute. Every array needs at least indices 0 to 3, since onDraw reads
   * the segment id and the elevation of every point.
   */
  private List<double[]> pts = new ArrayList<>();
  private boolean live, compact;
  private String emptyText = "";
  private String elevationLabel = "ELEVATION";
  private final Paint glow = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint under = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint grid = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint dot = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint mono = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint elevFill = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Paint elevLine = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Path path = new Path();

  /**
   * The sans typeface draws the empty text and the mono one draws the scale and elevation labels.
   * Stroke widths start at full size until setCompact rescales them.
   */
  public RouteView(Context ctx, Typeface sans, Typeface monoTf) {
    super(ctx);
    setLayerType(LAYER_TYPE_SOFTWARE, null); // required for BlurMaskFilter
    glow.setStyle(Paint.Style.STROKE);
    glow.setStrokeCap(Paint.Cap.ROUND);
    glow.setStrokeJoin(Paint.Join.ROUND);
    glow.setColor(ACCENT);
    // The alpha must come after setColor, because setColor replaces the whole ARGB value.
    glow.setAlpha(170);
    glow.setStrokeWidth(dp(9));
    glow.setMaskFilter(new BlurMaskFilter(dp(9), BlurMaskFilter.Blur.NORMAL));
    under.setStyle(Paint.Style.STROKE);
    under.setStrokeCap(Paint.Cap.ROUND);
    under.setStrokeJoin(Paint.Join.ROUND);
    under.setColor(Color.argb(140, 0, 0, 0));
    under.setStrokeWidth(dp(6.5f));
    line.setStyle(Paint.Style.STROKE);
    line.setStrokeCap(Paint.Cap.ROUND);
    line.setStrokeJoin(Paint.Join.ROUND);
    line.setStrokeWidth(dp(3.5f));
    grid.setColor(Color.argb(22, 255, 255, 255));
    ring.setStyle(Paint.Style.STROKE);
    text.setColor(Color.parseColor("#6B7280"));
    text.setTextSize(sp(14));
    text.setTextAlign(Paint.Align.CENTER);
    text.setTypeface(sans);
    mono.setTypeface(monoTf);
    mono.setTextSize(sp(10));
    mono.setColor(Color.parseColor("#9CA3AF"));
    elevFill.setStyle(Paint.Style.FILL);
    elevLine.setStyle(Paint.Style.STROKE);
    elevLine.setStrokeWidth(dp(2));
    elevLine.setStrokeJoin(Paint.Join.ROUND);
    elevLine.setStrokeCap(Paint.Cap.ROUND);
  }

  private float dp(float v) {
    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v,
        getResources().getDisplayMetrics());
  }

  private float sp(float v) {
    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, v,
        getResources().getDisplayMetrics());
  }

  public void setRoute(List<double[]> points, boolean isLive) {
    // A null list becomes empty, which onDraw renders as the empty state.
    pts = points != null ? points : new ArrayList<>();
    live = isLive;
    invalidate();
  }

  public void setCompact(boolean c) {
    compact = c;
    // The blur filter is rebuilt because its radius is fixed when it is created. For example,
    // compact line width is 3.5 × 0.55 ≈ 1.9 dp.
    float s = c ? 0.55f : 1f;
    glow.setStrokeWidth(dp(9 * s));
    glow.setMaskFilter(new BlurMaskFilter(dp(9 * s), BlurMaskFilter.Blur.NORMAL));
    under.setStrokeWidth(dp(6.5f * s));
    line.setStrokeWidth(dp(3.5f * s));
    invalidate();
  }

  public void setElevationLabel(String label) {
    elevationLabel = label;
    invalidate();
  }

  public void setEmptyText(String t) {
    emptyText = t;
    invalidate();
  }

  @Override
  protected void onDraw(Canvas c) {
    super.onDraw(c);
    float w = getWidth(), h = getHeight();
    float cell = dp(compact ? 12 : 22);
    for (float y = cell / 2; y < h; y += cell)
      for (float x = cell / 2; x < w; x += cell) c.drawCircle(x, y, dp(1), grid);

    List<double[]> p = pts;
    // Compact mode draws only the grid here. Otherwise the emptyText lines start one text height
    // above the middle at 1.5× spacing, and a lone point gets an end dot 40 dp below centre.
    if (p.size() < 2) {
      if (compact) return;
      float y0 = h / 2 - text.getTextSize();
      for (String ln : emptyText.split("\n")) {
        c.drawText(ln, w / 2, y0, text);
        y0 += text.getTextSize() * 1.5f;
      }
      if (p.size() == 1) drawEndDot(c, w / 2, h / 2 + dp(40));
      return;
    }

    // Reserves 64 dp at the bottom for the profile only when it will be drawn.
    boolean hasElev = !compact && countElev(p) >= 2;
    float elevH = hasElev ? dp(64) : 0;
    float pad = dp(compact ? 9 : 26);
    float top = pad + (compact ? 0 : dp(48));
    float bot = h - pad - elevH;
    float left = pad, right = w - pad;

    // Bounds start at the opposite extremes so the first point sets them.
    double minLa = 90, maxLa = -90, minLo = 180, maxLo = -180;
    for (double[] q : p) {
      minLa = Math.min(minLa, q[0]);
      maxLa = Math.max(maxLa, q[0]);
      minLo = Math.min(minLo, q[1]);
      maxLo = Math.max(maxLo, q[1]);
    }
    double midLa = (minLa + maxLa) / 2;
    // The 1e-6 floor avoids dividing by zero for a single spot or a due north–south line. At 60°
    // latitude, 0.02° of longitude counts as 0.01°.
    double xSpan = Math.max((maxLo - minLo) * Math.cos(Math.toRadians(midLa)), 1e-6);
    double ySpan = Math.max(maxLa - minLa, 1e-6);
    // The smaller ratio makes the route fit both ways, and offX and offY centre the leftover
    // space.
    double scale = Math.min((right - left) / xSpan, (bot - top) / ySpan);
    double offX = left + ((right - left) - xSpan * scale) / 2;
    double offY = top + ((bot - top) - ySpan * scale) / 2;

    int n = p.size();
    float[] sx = new float[n], sy = new float[n];
    path.reset();
    // The sentinel makes the first point always start with moveTo.
    int lastId = Integer.MIN_VALUE;
    for (int i = 0; i < n; i++) {
      double[] q = p.get(i);
      sx[i] = (float) (offX + (q[1] - minLo) * Math.cos(Math.toRadians(midLa)) * scale);
      // Screen y grows downward, so maxLa maps to the top edge.
      sy[i] = (float) (offY + (maxLa - q[0]) * scale);
      // Only consecutive points with the same int id are joined. Any change of id lifts the pen.
      if ((int) q[3] != lastId) {
        path.moveTo(sx[i], sy[i]);
        lastId = (int) q[3];
      } else path.lineTo(sx[i], sy[i]);
    }
    // The white-to-accent gradient runs along the straight line from the first point to the last,
    // not along the path.
    line.setShader(new LinearGradient(sx[0], sy[0], sx[n - 1], sy[n - 1],
        0xFFFFFFFF, ACCENT, Shader.TileMode.CLAMP));
    // Order matters: the blurred glow first, then a dark underlay that separates the line from it,
    // then the line on top.
    c.drawPath(path, glow);
    c.drawPath(path, under);
    c.drawPath(path, line);

    float s = compact ? 0.55f : 1f;
    dot.setColor(Color.BLACK);
    c.drawCircle(sx[0], sy[0], dp(7 * s), dot);
    dot.setColor(0xFFFFFFFF);
    c.drawCircle(sx[0], sy[0], dp(5 * s), dot);
    // Compact mode ends with a static end dot and no ring, scale bar or profile.
    if (compact) {
      dot.setColor(Color.BLACK);
      c.drawCircle(sx[n - 1], sy[n - 1], dp(9 * s), dot);
      dot.setColor(ACCENT);
      c.drawCircle(sx[n - 1], sy[n - 1], dp(7 * s), dot);
      return;
    }

    drawEndDot(c, sx[n - 1], sy[n - 1]);

    // scale bar
    double mPerPx = 111320.0 / scale;
    // scale is pixels per degree of latitude and x uses the same scale, so mPerPx holds both ways.
    // Target is the metres covered by 80 dp.
    double target = mPerPx * dp(80);
    double[] nice = {10, 20, 50, 100, 200, 500, 1000, 2000, 5000, 10000, 20000, 50000, 100000, 200000};
    double use = nice[0];
    // Picks the largest nice value no greater than target, or 10 m if target is smaller. For a
    // target of 730 m, a 500 m bar is drawn at 500/mPerPx px.
    for (double v : nice) if (v <= target) use = v;
    float barPx = (float) (use / mPerPx);
    // Sits 14 dp from the left edge, just above the profile strip.
    float bx = dp(14), by = h - elevH - dp(14);
    Paint bp = new Paint(Paint.ANTI_ALIAS_FLAG);
    bp.setColor(Color.argb(150, 255, 255, 255));
    bp.setStrokeWidth(dp(1.5f));
    c.drawLine(bx, by, bx + barPx, by, bp);
    c.drawLine(bx, by - dp(4), bx, by, bp);
    c.drawLine(bx + barPx, by - dp(4), bx + barPx, by, bp);
    // Values of 1000 and above print as whole kilometres, so 2000 gives "2 km".
    String lbl = use >= 1000 ? String.format(Locale.GERMANY, "%.0f km", use / 1000)
        : String.format(Locale.GERMANY, "%.0f m", use);
    c.drawText(lbl, bx + barPx + dp(6), by + dp(3), mono);

    if (hasElev) drawElevation(c, p, 0, h - elevH, w, h);
    // The loop continues only while live is set, and setRoute with false stops it.
    if (live) postInvalidateDelayed(50); // ~20 fps
  }

  private void drawEndDot(Canvas c, float x, float y) {
    // t cycles from 0 to 1 every 1600 ms. At t = 0.5 the ring has a radius of 16 dp and alpha 55.
    float t = live ? (SystemClock.uptimeMillis() % 1600) / 1600f : 0f;
    ring.setColor(ACCENT);
    ring.setAlpha((int) (110 * (1 - t)));
    ring.setStrokeWidth(dp(2));
    c.drawCircle(x, y, dp(9) + dp(14) * t, ring);
    dot.setColor(Color.BLACK);
    c.drawCircle(x, y, dp(9), dot);
    dot.setColor(ACCENT);
    c.drawCircle(x, y, dp(7), dot);
  }

  private static int countElev(List<double[]> p) {
    int c = 0;
    for (double[] q : p) if (!Double.isNaN(q[2])) c++;
    return c;
  }

  /**
   * The x axis is cumulative distance along the route and the y axis is elevation, inside the band
   * from x0,y0 to x1,y1.
   */
  private void drawElevation(Canvas c, List<double[]> p, float x0, float y0, float x1, float y1) {
    float pad = dp(14);
    float top = y0 + dp(20), bottom = y1 - dp(26);
    float left = x0 + pad, right = x1 - pad;
    int n = p.size();
    double[] cum = new double[n];
    float[] res = new float[1];
    for (int i = 1; i < n; i++) {
      // distanceBetween writes metres into res[0].
      Location.distanceBetween(p.get(i - 1)[0], p.get(i - 1)[1], p.get(i)[0], p.get(i)[1], res);
      // gaps between segments add no distance
      cum[i] = cum[i - 1] + ((int) p.get(i)[3] == (int) p.get(i - 1)[3] ? res[0] : 0);
    }
    // The floor of 1 avoids dividing by zero when all points coincide.
    double total = Math.max(cum[n - 1], 1);
    double minE = Double.MAX_VALUE, maxE = -Double.MAX_VALUE;
    for (double[] q : p)
      if (!Double.isNaN(q[2])) {
        minE = Math.min(minE, q[2]);
        maxE = Math.max(maxE, q[2]);
      }
    // The 20 m floor keeps flat routes flat: a range of 100 to 105 m fills only the bottom
    // quarter.
    double span = Math.max(maxE - minE, 20);

    Path pl = new Path();
    Path fill = new Path();
    boolean first = true;
    float lastX = left;
    for (int i = 0; i < n; i++) {
      double e = p.get(i)[2];
      // Points with unknown elevation are skipped and their neighbours are joined directly, but
      // their distance still counts.
      if (Double.isNaN(e)) continue;
      float px = (float) (left + (cum[i] / total) * (right - left));
      float py = (float) (bottom - ((e - minE) / span) * (bottom - top));
      // The fill rises from the baseline under the first known point, follows the profile, and
      // closes down at lastX.
      if (first) {
        pl.moveTo(px, py);
        fill.moveTo(px, bottom);
        fill.lineTo(px, py);
        first = false;
      } else {
        pl.lineTo(px, py);
        fill.lineTo(px, py);
      }
      lastX = px;
    }
    fill.lineTo(lastX, bottom);
    fill.close();
    elevFill.setShader(new LinearGradient(left, 0, right, 0,
        Color.argb(40, 255, 255, 255), Color.argb(80, 204, 255, 0), Shader.TileMode.CLAMP));
    elevLine.setShader(new LinearGradient(left, 0, right, 0,
        0xFFFFFFFF, ACCENT, Shader.TileMode.CLAMP));
    c.drawPath(fill, elevFill);
    c.drawPath(pl, elevLine);
    Paint div = new Paint();
    div.setColor(Color.argb(24, 255, 255, 255));
    c.drawRect(x0, y0, x1, y0 + dp(1), div);
    // This changes the shared mono paint, and the setting persists into later frames.
    mono.setTextAlign(Paint.Align.LEFT);
    // Shows the known range after the label, for example "ELEVATION  120 – 340 m".
    c.drawText(String.format(Locale.GERMANY, "%s  %.0f – %.0f m", elevationLabel, minE, maxE),
        left, y0 + dp(12), mono);
  }
}
