/*
 * Runs a GPS recording session as a foreground service that is driven entirely by intent actions.
 * Start opens a fresh session, pause and resume split it into numbered segments, and stop hands
 * the temp CSV to a background export thread. A null or recover intent rebuilds a session that
 * preferences still mark as active. Each fix updates public static fields that other code can
 * poll, and an accepted fix is also appended to the temp file between marker lines. Active time is
 * held as a running total plus the elapsed-realtime start of the current segment, and every
 * transition must update that pair together with state.
 */
package com.fenveto.tracker;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class TrackingService extends Service implements LocationListener {

    /**
     * Guards in onStartCommand allow these moves: IDLE to RECORDING or PAUSED, RECORDING and
     * PAUSED to each other, and either of those to SAVING, which the export thread returns to
     * IDLE.
     */
    public static final int IDLE = 0, RECORDING = 1, PAUSED = 2, SAVING = 3;

    /**
     * Static volatile fields are written on the main thread and read from other threads, such as
     * the export thread, which reads sessionNumber and startWallMs.
     */
    public static volatile int state = IDLE;
    public static volatile int sessionNumber = 0;
    public static volatile long startWallMs = 0L;
    /**
     * Milliseconds of segments that are already closed; the open segment is added on the fly by
     * activeMs().
     */
    public static volatile long activeMsAccum = 0L;
    /**
     * elapsedRealtime at the start of the current recording segment, so it is immune to wall-clock
     * changes; it is only meaningful while state is RECORDING.
     */
    public static volatile long segStartElapsed = 0L;
    public static volatile int points = 0;
    public static volatile double distanceM = 0;

    /**
     * Each entry is {lat, lon, altitude or NaN, segment, GPS time ms}; writers lock on the list
     * itself, so readers must do the same.
     */
    public static final ArrayList<double[]> live = new ArrayList<>();
    /**
     * Bumped after every change to live so that pollers can detect new points without copying the
     * list.
     */
    public static volatile int liveVersion = 0;

    /**
     * -1 means the last fix carried no accuracy.
     */
    public static volatile float lastAccuracy = -1f;
    public static volatile float lastSpeedMs = 0f;
    public static volatile long lastFixElapsed = 0L;
    /** gpsTimeMs - systemClockMs as seen at the last fix; valid while hasGpsOffset. */
    public static volatile long gpsClockOffsetMs = 0L;
    public static volatile boolean hasGpsOffset = false;

    private static final String CHANNEL = "tracking";
    private static final int NOTIF_ID = 42;
    /**
     * Fixes whose reported accuracy is worse than this are not recorded; fixes with no accuracy at
     * all are kept.
     */
    private static final float MAX_ACCURACY_M = 50.0F;

    public static final String ACTION_START = "com.fenveto.tracker.START";
    public static final String ACTION_PAUSE = "com.fenveto.tracker.PAUSE";
    public static final String ACTION_RESUME = "com.fenveto.tracker.RESUME";
    public static final String ACTION_STOP = "com.fenveto.tracker.STOP";
    public static final String ACTION_RECOVER = "com.fenveto.tracker.RECOVER";

    /**
     * Preference keys hold the session fields ("active", "number", "state", "segment" and others)
     * so that a restarted process can rebuild the session.
     */
    static final String PREFS = "fenveto";
    static final String TEMP_FILE = "current_track.csv";
    static final String LAST_FILE = "last_track.csv";

    static File tempFile(Context c) {
        return new File(c.getFilesDir(), TEMP_FILE);
    }

    static File lastFile(Context c) {
        return new File(c.getFilesDir(), LAST_FILE);
    }

    private LocationManager lm;
    private FileWriter writer;
    private int segment;
    private int sinceSave = 0;
    private Location lastFix;
    private Location prev;
    private boolean locationActive;
    private PowerManager.WakeLock wakeLock;

    /** Moving (non-paused) milliseconds at this instant. */
    public static long activeMs() {
        // Example: 60000 ms accumulated and a segment that started 5000 ms ago while RECORDING
        // gives 65000; when PAUSED the result is 60000.
        long ms = activeMsAccum;
        if (state == RECORDING) ms += SystemClock.elapsedRealtime() - segStartElapsed;
        return ms;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Only started, never bound; every control arrives as an intent action.
        return null;
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Every getString call in this service, notification text included, resolves against the
        // context returned by Lang.wrap.
        super.attachBaseContext(Lang.wrap(base));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        lm = (LocationManager) getSystemService(LOCATION_SERVICE);
        NotificationManager nm = getSystemService(NotificationManager.class);
        NotificationChannel ch = new NotificationChannel(CHANNEL,
                getString(R.string.notification_channel),
                NotificationManager.IMPORTANCE_LOW);
        ch.setShowBadge(false);
        nm.createNotificationChannel(ch);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent is null when the system restarts this sticky service after killing its
        // process.
        String action = intent != null ? intent.getAction() : null;
        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);

        // Recovery runs only if preferences say a session is active and nothing is running in this
        // process. A null restart may continue recording, while an explicit recover always lands
        // in PAUSED.
        if (action == null || ACTION_RECOVER.equals(action)) {
            if (prefs.getBoolean("active", false) && state == IDLE) {
                restore(prefs, action == null);
            } else if (state == IDLE) {
                stopSelf();
            }
            // START_STICKY makes the system recreate the service after a kill, which routes back
            // here with a null intent.
            return START_STICKY;
        }
        // Each action is ignored unless the current state allows it, so repeated notification taps
        // are no-ops.
        switch (action) {
            case ACTION_START:
                if (state == IDLE) begin(prefs);
                break;
            case ACTION_PAUSE:
                if (state == RECORDING) pause(prefs);
                break;
            case ACTION_RESUME:
                if (state == PAUSED) resume(prefs);
                break;
            case ACTION_STOP:
                if (state == RECORDING || state == PAUSED) finish(prefs);
                break;
        }
        return START_STICKY;
    }

    private void begin(SharedPreferences prefs) {
        // The counter is bumped and "active" is set before any file work, so a crash during start
        // can still be recovered.
        sessionNumber = prefs.getInt("counter", 0) + 1;
        startWallMs = System.currentTimeMillis();
        activeMsAccum = 0;
        points = 0;
        distanceM = 0;
        segment = 0;
        prev = null;
        prefs.edit().putInt("counter", sessionNumber).putBoolean("active", true)
                .putInt("number", sessionNumber).putLong("startWall", startWallMs)
                .putLong("activeAccum", 0).putInt("segment", 0).putInt("points", 0)
                .putFloat("distance", 0f).apply();
        File temp = tempFile(this);
        //noinspection ResultOfMethodCallIgnored
        temp.delete();
        synchronized (live) {
            live.clear();
        }
        liveVersion++;
        openWriter(false);
        writeLine("#start," + startWallMs + "," + sessionNumber);
        writeLine("#seg," + System.currentTimeMillis() + ",0");
        // State is set before goForeground because buildNotification chooses its title and action
        // from it.
        state = RECORDING;
        segStartElapsed = SystemClock.elapsedRealtime();
        prefs.edit().putInt("state", RECORDING).apply();
        goForeground();
        startLocation();
    }

    private void restore(SharedPreferences prefs, boolean andContinue) {
        sessionNumber = prefs.getInt("number", 1);
        startWallMs = prefs.getLong("startWall", System.currentTimeMillis());
        activeMsAccum = prefs.getLong("activeAccum", 0);
        segment = prefs.getInt("segment", 0);
        points = prefs.getInt("points", 0);
        distanceM = prefs.getFloat("distance", 0f);
        prev = null;
        // The in-memory point list is rebuilt from the temp file, since the static list is empty
        // in a new process.
        List<double[]> old = TrackData.parse(tempFile(this));
        synchronized (live) {
            live.clear();
            live.addAll(old);
        }
        liveVersion++;
        // The writer appends, so lines written before the restart are kept.
        openWriter(true);
        writeLine("#recovered," + System.currentTimeMillis());
        int saved = prefs.getInt("state", RECORDING);
        // A new segment is opened, and prev is already null, so the gap across the restart is
        // neither joined nor counted as distance.
        if (andContinue && saved == RECORDING) {
            segment++;
            writeLine("#seg," + System.currentTimeMillis() + "," + segment);
            state = RECORDING;
            segStartElapsed = SystemClock.elapsedRealtime();
        } else {
            state = PAUSED;
        }
        prefs.edit().putInt("state", state).putInt("segment", segment).apply();
        goForeground();
        startLocation();
    }

    private void pause(SharedPreferences prefs) {
        // The running segment must be folded in before state leaves RECORDING; otherwise
        // activeMs() would stop counting it and that time would be lost.
        activeMsAccum += SystemClock.elapsedRealtime() - segStartElapsed;
        state = PAUSED;
        writeLine("#pause," + System.currentTimeMillis());
        persist(prefs);
        updateNotification();
    }

    private void resume(SharedPreferences prefs) {
        segment++;
        // Clearing prev keeps a straight line across the pause from being added to distanceM.
        prev = null;
        writeLine("#seg," + System.currentTimeMillis() + "," + segment);
        state = RECORDING;
        segStartElapsed = SystemClock.elapsedRealtime();
        persist(prefs);
        updateNotification();
    }

    private void finish(SharedPreferences prefs) {
        // Only a recording segment has time to fold in; a paused one was already folded in by
        // pause.
        if (state == RECORDING) activeMsAccum += SystemClock.elapsedRealtime() - segStartElapsed;
        writeLine("#stop," + System.currentTimeMillis() + "," + activeMsAccum);
        // SAVING blocks every action in onStartCommand while export runs. Location is stopped and
        // the writer closed first, so the file is complete before the thread reads it.
        state = SAVING;
        stopLocation();
        closeWriter();
        // The lambda captures this fixed value even if the static field changes later.
        long active = activeMsAccum;
        new Thread(() -> {
            try {
                Exporter.Result result = Exporter.export(this, tempFile(this), active);
                MainActivity.lastResult = result;
                // Archive the ride before the temp buffer is cleared.
                RideStore.Ride ride = new RideStore.Ride();
                ride.name = result.folderName;
                ride.folderPath = result.folderPath;
                ride.number = sessionNumber;
                ride.startWall = startWallMs;
                ride.activeMs = active;
                ride.distanceM = result.distanceM;
                ride.points = result.points;
                // A failure to archive is ignored; the temp file is deleted and the session is
                // still marked finished.
                try {
                    RideStore.save(this, ride, tempFile(this));
                } catch (Exception ignored) {
                }
                //noinspection ResultOfMethodCallIgnored
                tempFile(this).delete();
                prefs.edit().putBoolean("active", false).putInt("state", IDLE)
                        .putString("lastFolder", result.folderPath)
                        .putString("lastName", result.folderName)
                        .putInt("lastNumber", sessionNumber)
                        .putFloat("lastDistance", (float) result.distanceM)
                        .putLong("lastActiveMs", active).putInt("lastPoints", result.points)
                        .apply();
            } catch (Exception e) {
                // On failure "active" stays true and the temp file remains, so a later recover
                // intent restores the session as PAUSED, with the totals as they were at the stop.
                MainActivity.lastError = getString(R.string.err_save, e.getMessage());
                prefs.edit().putInt("state", PAUSED).putLong("activeAccum", active)
                        .putInt("points", points).putFloat("distance", (float) distanceM).apply();
            }
            // Teardown is posted to the main thread so that state, the wake lock and the service
            // lifecycle change on the same thread as the commands, on both the success and failure
            // paths.
            new Handler(Looper.getMainLooper()).post(() -> {
                state = IDLE;
                releaseWakeLock();
                stopForeground(STOP_FOREGROUND_REMOVE);
                stopSelf();
            });
        }).start();
    }

    private void persist(SharedPreferences prefs) {
        // activeMs() is stored rather than the total, so a running segment's time so far is
        // included; restore loads it back as the total.
        prefs.edit().putInt("state", state).putLong("activeAccum", activeMs())
                .putInt("segment", segment).putInt("points", points)
                .putFloat("distance", (float) distanceM).apply();
    }

    @Override
    public void onDestroy() {
        stopLocation();
        closeWriter();
        releaseWakeLock();
        // SAVING is kept so that no new start can begin before the posted teardown sets IDLE.
        if (state != SAVING) state = IDLE;
        super.onDestroy();
    }

    private void startLocation() {
        // The flag prevents a second listener registration when restore or begin runs again.
        if (locationActive) return;
        try {
            // Updates come at most every 1000 ms with no distance filter, on the main looper, so
            // onLocationChanged runs on the same thread as the command handlers.
            lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0f, this,
                    Looper.getMainLooper());
            locationActive = true;
        } catch (SecurityException e) {
            MainActivity.lastError = getString(R.string.err_no_location);
        }
        if (wakeLock == null) {
            wakeLock = ((PowerManager) getSystemService(POWER_SERVICE))
                    .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "FenveTo:tracking");
            // Because the lock is not reference-counted, the single release in releaseWakeLock
            // always frees it; acquire caps it at 14 h, which is 50,400,000 ms.
            wakeLock.setReferenceCounted(false);
            wakeLock.acquire(14 * 60 * 60 * 1000L);
        }
    }

    private void stopLocation() {
        if (locationActive) {
            lm.removeUpdates(this);
            locationActive = false;
        }
    }

    private void releaseWakeLock() {
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        // Nulling the field lets the next startLocation create a fresh lock.
        wakeLock = null;
    }

    @Override
    public void onLocationChanged(Location location) {
        // The status fields update on every fix, even when not recording or too inaccurate, so the
        // display stays live.
        lastFixElapsed = SystemClock.elapsedRealtime();
        lastAccuracy = location.hasAccuracy() ? location.getAccuracy() : -1f;
        // When a fix arrives with no speed (or zero), derive it from movement since the last
        // fix so the speedometer still responds instead of showing 0.
        if (!location.hasSpeed() || location.getSpeed() == 0f) {
            if (lastFix != null) {
                long dt = location.getTime() - lastFix.getTime();
                // Example: 12 m between fixes 2000 ms apart gives 12 / 2.0 = 6 m/s; gaps of 10 s
                // or more, and times that do not increase, are skipped.
                if (dt > 0 && dt < 10_000) {
                    location.setSpeed(lastFix.distanceTo(location) / (dt / 1000f));
                }
            }
        }
        lastFix = location;
        lastSpeedMs = location.hasSpeed() ? location.getSpeed() : 0f;
        // Example: GPS time 1000 ms ahead of the system clock gives +1000.
        gpsClockOffsetMs = location.getTime() - System.currentTimeMillis();
        hasGpsOffset = true;
        if (state != RECORDING) return;
        if (location.hasAccuracy() && location.getAccuracy() > MAX_ACCURACY_M) return;
        // Distance is summed only between consecutive accepted fixes of the same segment, since
        // prev is cleared at each segment boundary.
        if (prev != null) distanceM += prev.distanceTo(location);
        prev = location;
        points++;
        synchronized (live) {
            live.add(new double[]{location.getLatitude(), location.getLongitude(),
                    location.hasAltitude() ? location.getAltitude() : Double.NaN,
                    segment, location.getTime()});
        }
        liveVersion++;
        // Locale.US keeps the decimal point from becoming a comma and breaking the CSV columns; a
        // missing altitude leaves an empty field.
        String alt = location.hasAltitude() ? String.format(Locale.US, "%.1f", location.getAltitude()) : "";
        // Columns are P, segment, GPS time, lat, lon, altitude, accuracy, speed and bearing; -1
        // marks a value the fix did not carry.
        writeLine(String.format(Locale.US, "P,%d,%d,%.7f,%.7f,%s,%.1f,%.2f,%.1f",
                segment, location.getTime(), location.getLatitude(), location.getLongitude(),
                alt,
                location.hasAccuracy() ? location.getAccuracy() : -1f,
                location.hasSpeed() ? location.getSpeed() : -1f,
                location.hasBearing() ? location.getBearing() : -1f));
        sinceSave++;
        // At one fix per second this persists the counters roughly every 15 s.
        if (sinceSave >= 15) {
            sinceSave = 0;
            persist(getSharedPreferences(PREFS, MODE_PRIVATE));
        }
    }

    // Status and provider callbacks are not used.
    @Override
    @SuppressWarnings("deprecation")
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    private void openWriter(boolean append) {
        try {
            // On failure the writer stays null, so writeLine silently drops every line.
            writer = new FileWriter(tempFile(this), append);
        } catch (IOException e) {
            MainActivity.lastError = getString(R.string.err_file, e.getMessage());
        }
    }

    private void writeLine(String s) {
        if (writer == null) return;
        try {
            writer.write(s);
            writer.write('\n');
            // Flushing each line keeps the file complete up to the last fix if the process is
            // killed.
            writer.flush();
        } catch (IOException ignored) {
        }
    }

    private void closeWriter() {
        if (writer != null) {
            try {
                writer.close();
            } catch (IOException ignored) {
            }
            writer = null;
        }
    }

    private void goForeground() {
        Notification n = buildNotification();
        // The location type declares what this foreground service is for; it is the same type
        // under which GPS updates keep arriving in the background.
        startForeground(NOTIF_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
    }

    private void updateNotification() {
        getSystemService(NotificationManager.class).notify(NOTIF_ID, buildNotification());
    }

    private PendingIntent serviceAction(String action, int code) {
        Intent i = new Intent(this, TrackingService.class).setAction(action);
        // Distinct request codes (1 for pause, 2 for resume) keep the two PendingIntents from
        // replacing each other.
        return PendingIntent.getService(this, code, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private Notification buildNotification() {
        Intent open = new Intent(this, MainActivity.class);
        PendingIntent content = PendingIntent.getActivity(this, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        boolean rec = state == RECORDING;
        Notification.Builder b = new Notification.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_launcher_foreground)
                .setContentTitle(getString(rec ? R.string.notif_rec : R.string.notif_paused))
                .setContentText(String.format(Lang.locale(this), getString(R.string.ride_n), sessionNumber))
                .setContentIntent(content)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setCategory(Notification.CATEGORY_SERVICE);
        // From API 31 this shows the notification at once instead of after the platform's
        // deferral.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            b.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
        }
        if (rec) {
            // The chronometer starts at now minus active time, so it shows active time; with 65000
            // ms active it reads 1:05. A paused notification has no chronometer.
            b.setUsesChronometer(true).setWhen(System.currentTimeMillis() - activeMs());
            b.addAction(new Notification.Action.Builder(null, getString(R.string.notif_pause),
                    serviceAction(ACTION_PAUSE, 1)).build());
        } else {
            b.addAction(new Notification.Action.Builder(null, getString(R.string.notif_resume),
                    serviceAction(ACTION_RESUME, 2)).build());
        }
        return b.build();
    }
}
