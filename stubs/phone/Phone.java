/*
 * Stand-in for the phone: its touch screen, GPS receiver and display. Robolectric is the host; this
 * starts MainActivity as the launcher would, delivers the intents the app sends (screens, the
 * TrackingService commands, notification actions), feeds GPS fixes through the LocationManager,
 * and writes a PNG of the screen after each step. It is the README's start command:
 *   mvn -B test -Dtest=Phone -Dtaps="Start;gps:10;Pause;Back" [-Dride=stubs/ride.csv] [-Dshots=shots]
 * Taps name a view by its text or description (a shown dialog first, then the screen), or are
 * "Back", "gps:N" (the next N fixes of the ride file: lat,lon,elevation,seconds) or
 * "notif:LABEL" (the notification's action), "type:TEXT" (into the text field on top) or "kill"
 * (the process dies mid-session and the app is started again). Tests use its driving methods too.
 */
package phone;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.fenveto.tracker.MainActivity;
import com.fenveto.tracker.TrackingService;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp-hdpi")
public class Phone {

    public final Application app = RuntimeEnvironment.getApplication();
    public final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<>();
    public ServiceController<TrackingService> service;
    /** Everything that left the app (website, share chooser, delete request). */
    public final List<Intent> outside = new ArrayList<>();
    private final List<double[]> ride = new ArrayList<>();
    private int nextFix, startId;
    /** The host's wall clock keeps real time while its elapsed clock jumps ahead; fixes follow the latter. */
    private final long wallBase = System.currentTimeMillis() - SystemClock.elapsedRealtime();

    /** Location permission granted and GPS on, as on a phone that is ready to record. */
    public Phone ready() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        shadowOf(gpsManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        return this;
    }

    public LocationManager gpsManager() {
        return (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    }

    /** Starts the app from the launcher. */
    public MainActivity launch() {
        screens.push(Robolectric.buildActivity(MainActivity.class).setup());
        settle();
        return (MainActivity) top();
    }

    /**
     * The system kills the app's process in the middle of a session: screens and service go without
     * a stop, memory is lost, the sticky service is restarted with no intent, then the app is
     * started again from the launcher.
     */
    public MainActivity kill() {
        while (!screens.isEmpty()) screens.pop().pause().stop().destroy();
        if (service != null) service.destroy();
        service = null;
        TrackingService.state = TrackingService.IDLE;
        TrackingService.points = 0;
        TrackingService.distanceM = 0;
        TrackingService.activeMsAccum = 0;
        synchronized (TrackingService.live) {
            TrackingService.live.clear();
        }
        deliver(null);
        return launch();
    }

    public Activity top() {
        return screens.peek().get();
    }

    /** Runs the app until nothing is left to do: posted work, started screens and services, a save. */
    public void settle() {
        for (int round = 0; round < 200; round++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            boolean moved = false;
            Intent i;
            while ((i = shadowOf(app).getNextStartedService()) != null) {
                deliver(i);
                moved = true;
            }
            while ((i = shadowOf(app).getNextStartedActivity()) != null) {
                open(i);
                moved = true;
            }
            while (screens.size() > 1 && top().isFinishing()) {
                screens.pop().pause().stop().destroy();
                screens.peek().resume();
                moved = true;
            }
            if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
                service.destroy();
                service = null;
                moved = true;
            }
            if (TrackingService.state == TrackingService.SAVING) {
                sleep();
                moved = true;
            }
            if (!moved) return;
        }
    }

    private static void sleep() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Hands a command to TrackingService as the system would, creating it first if needed. */
    private void deliver(Intent i) {
        if (service == null) service = Robolectric.buildService(TrackingService.class, i).create();
        service.get().onStartCommand(i, 0, ++startId);
    }

    private void open(Intent i) {
        String cls = i.getComponent() != null ? i.getComponent().getClassName() : "";
        if (!cls.startsWith("com.fenveto.tracker.")) {
            outside.add(i);
            return;
        }
        if ((i.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            for (ActivityController<? extends Activity> c : screens) {
                if (!c.get().getClass().getName().equals(cls)) continue;
                while (screens.peek() != c) screens.pop().pause().stop().destroy();
                c.newIntent(i).resume();
                return;
            }
        }
        try {
            Class<? extends Activity> k = Class.forName(cls).asSubclass(Activity.class);
            screens.peek().pause();
            screens.push(Robolectric.buildActivity(k, i).setup());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The dialog on top, if one is showing. */
    public Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    /** Taps the view with this text or description, in a shown dialog first, then on the screen. */
    public void tap(String label) {
        Dialog d = dialog();
        View v = d != null ? find(d.getWindow().getDecorView(), label) : null;
        if (v == null) v = find(top().getWindow().getDecorView(), label);
        if (v == null) throw new AssertionError("nothing to tap named " + label + " on " + texts());
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        settle();
    }

    /** Types into the first text field of the shown dialog, else of the screen. */
    public void type(String text) {
        Dialog d = dialog();
        EditText e = field(d != null ? d.getWindow().getDecorView() : top().getWindow().getDecorView());
        if (e == null) throw new AssertionError("no text field on " + texts());
        e.setText(text);
    }

    private static EditText field(View v) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof ViewGroup)
            for (int k = 0; k < ((ViewGroup) v).getChildCount(); k++) {
                EditText e = field(((ViewGroup) v).getChildAt(k));
                if (e != null) return e;
            }
        return null;
    }

    private static View find(View v, String label) {
        if (!v.isShown()) return null;
        if (v instanceof TextView && label.contentEquals(((TextView) v).getText())) return v;
        if (label.contentEquals(String.valueOf(v.getContentDescription()))) return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int k = 0; k < g.getChildCount(); k++) {
                View f = find(g.getChildAt(k), label);
                if (f != null) return f;
            }
        }
        return null;
    }

    @SuppressWarnings("deprecation")
    public void back() {
        Dialog d = dialog();
        if (d != null) d.cancel(); else top().onBackPressed();
        settle();
    }

    /** Taps an action of the app's notification. */
    public void notificationAction(String label) throws Exception {
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        for (Notification n : shadowOf(nm).getAllNotifications())
            if (n.actions != null)
                for (Notification.Action a : n.actions)
                    if (label.contentEquals(a.title)) {
                        a.actionIntent.send();
                        settle();
                        return;
                    }
        throw new AssertionError("no notification action " + label);
    }

    public void loadRide(File f) throws Exception {
        for (String ln : Files.readAllLines(f.toPath())) {
            String[] a = ln.split(",", -1);
            if (a.length < 4 || !a[0].matches("-?[0-9.]+")) continue;
            ride.add(new double[]{Double.parseDouble(a[0]), Double.parseDouble(a[1]),
                    a[2].isEmpty() ? Double.NaN : Double.parseDouble(a[2]), Double.parseDouble(a[3])});
        }
    }

    /** Feeds the next n fixes of the ride, the clock running on by their seconds. */
    public void gps(int n) {
        for (int k = 0; k < n && nextFix < ride.size(); k++, nextFix++) {
            double[] p = ride.get(nextFix);
            if (nextFix > 0) {
                long ms = Math.round((p[3] - ride.get(nextFix - 1)[3]) * 1000);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
            }
            fix(p[0], p[1], p[2], 5f);
        }
        settle();
    }

    /** One GPS fix at this instant; accuracy below 0 sends none. */
    public void fix(double lat, double lon, double ele, float accuracy) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        if (!Double.isNaN(ele)) l.setAltitude(ele);
        if (accuracy >= 0) l.setAccuracy(accuracy);
        l.setTime(wallBase + SystemClock.elapsedRealtime());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(gpsManager()).simulateLocation(l);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts on top: the shown dialog, else the screen. */
    public String texts() {
        Dialog d = dialog();
        StringBuilder sb = new StringBuilder();
        collect(d != null ? d.getWindow().getDecorView() : top().getWindow().getDecorView(), sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        if (!v.isShown()) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            sb.append(sb.length() > 0 ? " | " : "").append(((TextView) v).getText());
        else if (v.getContentDescription() != null)
            sb.append(sb.length() > 0 ? " | " : "").append('[').append(v.getContentDescription()).append(']');
        if (v instanceof ViewGroup)
            for (int k = 0; k < ((ViewGroup) v).getChildCount(); k++) collect(((ViewGroup) v).getChildAt(k), sb);
    }

    /** The screen as drawn, with a shown dialog drawn over its middle. */
    public void shot(File png) throws Exception {
        View screen = top().getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(Math.max(screen.getWidth(), 1), Math.max(screen.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        screen.draw(c);
        Dialog d = dialog();
        if (d != null) {
            View w = d.getWindow().getDecorView();
            c.translate((b.getWidth() - w.getWidth()) / 2f, (b.getHeight() - w.getHeight()) / 2f);
            w.draw(c);
        }
        try (FileOutputStream os = new FileOutputStream(png)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
    }

    @Test
    public void run() throws Exception {
        File out = new File(System.getProperty("shots", "shots"));
        out.mkdirs();
        loadRide(new File(System.getProperty("ride", "stubs/ride.csv")));
        ready().launch();
        step(out, 0, "start");
        String taps = System.getProperty("taps", "");
        int n = 0;
        for (String t : taps.split(";")) {
            t = t.trim();
            if (t.isEmpty()) continue;
            if (t.equals("Back")) back();
            else if (t.startsWith("gps:")) gps(Integer.parseInt(t.substring(4)));
            else if (t.startsWith("notif:")) notificationAction(t.substring(6));
            else if (t.startsWith("type:")) type(t.substring(5));
            else if (t.equals("kill")) kill();
            else tap(t);
            step(out, ++n, t);
        }
    }

    private void step(File out, int n, String what) throws Exception {
        File png = new File(out, String.format("%02d-%s.png", n, what.replaceAll("[^A-Za-z0-9]+", "_")));
        shot(png);
        System.out.println("== " + n + " " + what + " -> " + top().getClass().getSimpleName()
                + (dialog() != null ? " + dialog" : "") + ", state " + TrackingService.state
                + ", " + png + "\n   " + texts());
        for (Intent i : outside) System.out.println("   left the app: " + i);
        outside.clear();
    }
}
