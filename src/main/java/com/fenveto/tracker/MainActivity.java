package com.fenveto.tracker;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.IntConsumer;

/** Aufnahme-Screen mit GPS-Status, Live-Route und Steuerung; dazu Fahrtansicht und Menue. */
public class MainActivity extends BaseActivity {

    /** Set by TrackingService's export thread; each is shown once and then cleared. */
    static volatile Exporter.Result lastResult;
    static volatile String lastError;

    /** A fix older than this counts as no fix. */
    private static final long FIX_MAX_AGE_MS = 10_000;
    private static final long POLL_MS = 500;

    private final Handler ui = new Handler(Looper.getMainLooper());
    private final Runnable poll = new Runnable() {
        @Override public void run() {
            update();
            ui.postDelayed(this, POLL_MS);
        }
    };

    // Record screen views; route is null while the ride view is shown.
    private TextView gps, sync, stateLine, paused, hint;
    private TextView vDistance, vSpeed, vAccuracy, vAvg, vTime;
    private RouteView route;
    private LinearLayout controls, lastCard;
    private int shownState = -1, shownVersion = -1;
    private String hintText;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        RideStore.migrate(this);
        askPermissions();
        // A session that prefs still mark active but that no service runs is brought back.
        if (getSharedPreferences(TrackingService.PREFS, MODE_PRIVATE).getBoolean("active", false)
                && TrackingService.state == TrackingService.IDLE) {
            send(TrackingService.ACTION_RECOVER);
        }
        String ride = getIntent().getStringExtra("ride");
        if (ride != null) showRide(ride); else showRecord();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        String ride = intent.getStringExtra("ride");
        if (ride != null) showRide(ride);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ui.post(poll);
    }

    @Override
    protected void onPause() {
        ui.removeCallbacks(poll);
        super.onPause();
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onBackPressed() {
        // From the ride view, back returns to the record screen.
        if (route == null) showRecord(); else super.onBackPressed();
    }

    private void askPermissions() {
        ArrayList<String> want = new ArrayList<>();
        want.add(Manifest.permission.ACCESS_FINE_LOCATION);
        want.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) want.add(Manifest.permission.POST_NOTIFICATIONS);
        ArrayList<String> ask = new ArrayList<>();
        for (String p : want) if (checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) ask.add(p);
        if (!ask.isEmpty()) requestPermissions(ask.toArray(new String[0]), 1);
    }

    private void send(String action) {
        startForegroundService(new Intent(this, TrackingService.class).setAction(action));
    }

    // ---- record screen ----

    private void showRecord() {
        LinearLayout root = screenRoot();
        LinearLayout bar = new LinearLayout(this);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = text(18, 0xFFFFFFFF, fSansSemi);
        title.setText(R.string.app_name);
        bar.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
        bar.addView(iconButton(R.drawable.ic_menu, R.string.open_menu, 0xFFFFFFFF, v -> openMenu()),
                new LinearLayout.LayoutParams(dp(36), dp(36)));
        root.addView(bar, new LinearLayout.LayoutParams(-1, dp(44)));

        gps = text(13, C_GRAY, fSansMed);
        root.addView(gps);
        sync = text(11, C_DIM, fMono);
        root.addView(sync);

        route = new RouteView(this, fSans, fMono);
        FrameLayout map = mapFrame(route);
        paused = text(12, 0xFF000000, fMonoSemi);
        paused.setText(getString(R.string.paused_short).toUpperCase(loc()));
        paused.setPadding(dp(10), dp(4), dp(10), dp(4));
        paused.setBackground(shape(C_AMBER, 0, 999));
        FrameLayout.LayoutParams plp = new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.END);
        plp.setMargins(0, dp(10), dp(10), 0);
        map.addView(paused, plp);
        LinearLayout.LayoutParams mlp = new LinearLayout.LayoutParams(-1, 0, 1);
        mlp.topMargin = dp(8);
        root.addView(map, mlp);

        vTime = text(34, 0xFFFFFFFF, fMonoSemi);
        vTime.setGravity(Gravity.CENTER);
        root.addView(vTime, new LinearLayout.LayoutParams(-1, -2));
        LinearLayout stats = new LinearLayout(this);
        vDistance = stat(stats, R.string.stat_distance);
        vSpeed = stat(stats, R.string.stat_speed);
        vAvg = stat(stats, R.string.avg_speed);
        vAccuracy = stat(stats, R.string.stat_accuracy);
        root.addView(stats, new LinearLayout.LayoutParams(-1, -2));

        stateLine = text(13, C_GRAY, fSansMed);
        stateLine.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(-1, -2);
        slp.topMargin = dp(8);
        root.addView(stateLine, slp);
        controls = new LinearLayout(this);
        LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(-1, dp(52));
        clp.topMargin = dp(8);
        root.addView(controls, clp);

        hint = text(12, C_ACCENT, fMono);
        hint.setGravity(Gravity.CENTER);
        hint.setText(hintText);
        hint.setVisibility(hintText == null ? View.GONE : View.VISIBLE);
        root.addView(hint, new LinearLayout.LayoutParams(-1, -2));
        lastCard = new LinearLayout(this);
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(-1, -2);
        llp.topMargin = dp(8);
        root.addView(lastCard, llp);
        setContentView(root);

        shownState = -1;
        shownVersion = -1;
        update();
    }

    /** The rounded panel that holds a route with its elevation profile. */
    private FrameLayout mapFrame(RouteView rv) {
        FrameLayout map = new FrameLayout(this);
        map.setBackground(shape(C_PANEL, C_BORDER, 16));
        map.setClipToOutline(true);
        rv.setElevationLabel(getString(R.string.elevation_label));
        map.addView(rv, new FrameLayout.LayoutParams(-1, -1));
        return map;
    }

    private TextView stat(LinearLayout row, int label) {
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER_HORIZONTAL);
        TextView l = text(10, C_DIM, fSansMed);
        l.setText(getString(label).toUpperCase(loc()));
        box.addView(l);
        TextView v = text(15, 0xFFFFFFFF, fMonoSemi);
        box.addView(v);
        row.addView(box, new LinearLayout.LayoutParams(0, -2, 1));
        return v;
    }

    /** Polls the service's static fields; also shows a finished save or an error once. */
    private void update() {
        Exporter.Result res = lastResult;
        if (res != null) {
            lastResult = null;
            hintText = fmt(R.string.files_hint, res.folderPath);
            if (hint != null) {
                hint.setText(hintText);
                hint.setVisibility(View.VISIBLE);
            }
        }
        String err = lastError;
        if (err != null) {
            lastError = null;
            dialog().setTitle(R.string.error).setMessage(err)
                    .setPositiveButton(android.R.string.ok, null).show();
        }
        if (route == null) return;

        int st = TrackingService.state;
        gps.setText(gpsStatus(st));
        sync.setText(TrackingService.hasGpsOffset
                ? fmt(R.string.gps_time_sync, String.format(loc(), "%+.1f",
                        TrackingService.gpsClockOffsetMs / 1000.0))
                : "");

        int version = TrackingService.liveVersion;
        if (version != shownVersion || st != shownState) {
            shownVersion = version;
            List<double[]> copy;
            synchronized (TrackingService.live) {
                copy = new ArrayList<>(TrackingService.live);
            }
            route.setEmptyText(getString(st == TrackingService.IDLE ? R.string.empty_route : R.string.waiting_gps));
            route.setRoute(copy, st == TrackingService.RECORDING);
        }

        long ms = TrackingService.activeMs();
        double km = TrackingService.distanceM / 1000.0;
        vTime.setText(Exporter.fmtDuration(ms));
        vDistance.setText(String.format(loc(), "%.2f km", km));
        vSpeed.setText(String.format(loc(), "%.1f km/h", TrackingService.lastSpeedMs * 3.6));
        vAvg.setText(String.format(loc(), "%.1f km/h", ms > 0 ? km / (ms / 3_600_000.0) : 0));
        float acc = TrackingService.lastAccuracy;
        vAccuracy.setText(acc >= 0 ? String.format(loc(), "%.0f m", acc) : "–");
        paused.setVisibility(st == TrackingService.PAUSED ? View.VISIBLE : View.GONE);
        switch (st) {
            case TrackingService.RECORDING:
                stateLine.setText(fmt(R.string.rec_points, TrackingService.points)); break;
            case TrackingService.PAUSED:
                stateLine.setText(fmt(R.string.paused_points, TrackingService.points)); break;
            case TrackingService.SAVING:
                stateLine.setText(R.string.saving); break;
            default:
                stateLine.setText(R.string.ready);
        }
        if (st != shownState) {
            shownState = st;
            renderControls(st);
            // The teardown that sets IDLE runs after the ride is archived, so the card then shows it.
            renderLastRide();
        }
    }

    private String gpsStatus(int st) {
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) return getString(R.string.gps_no_permission);
        LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
        if (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) return getString(R.string.gps_off);
        long fix = TrackingService.lastFixElapsed;
        if (fix == 0 || SystemClock.elapsedRealtime() - fix > FIX_MAX_AGE_MS)
            return getString(R.string.gps_searching);
        String s = getString(st == TrackingService.RECORDING ? R.string.gps_active : R.string.gps_ready);
        float acc = TrackingService.lastAccuracy;
        return acc >= 0 ? s + String.format(loc(), "  ·  ±%.0f m", acc) : s;
    }

    private void renderControls(int st) {
        controls.removeAllViews();
        switch (st) {
            case TrackingService.IDLE:
                control(R.drawable.ic_record, R.string.btn_start, C_ACCENT, () -> {
                    hintText = null;
                    hint.setVisibility(View.GONE);
                    send(TrackingService.ACTION_START);
                });
                break;
            case TrackingService.RECORDING:
                control(R.drawable.ic_pause, R.string.btn_pause, C_AMBER,
                        () -> send(TrackingService.ACTION_PAUSE));
                control(R.drawable.ic_stop, R.string.btn_stop, 0xFFFFFFFF, this::confirmStop);
                break;
            case TrackingService.PAUSED:
                control(R.drawable.ic_play, R.string.btn_resume, C_ACCENT,
                        () -> send(TrackingService.ACTION_RESUME));
                control(R.drawable.ic_stop, R.string.btn_stop, 0xFFFFFFFF, this::confirmStop);
                break;
            default:
                // While saving there is nothing to press.
        }
    }

    private void control(int icon, int label, int fill, Runnable action) {
        LinearLayout b = pill(icon, getString(label), fill, 0, 0xFF000000, 16, 20);
        b.setOnClickListener(v -> action.run());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -1, 1);
        if (controls.getChildCount() > 0) lp.leftMargin = dp(10);
        controls.addView(b, lp);
    }

    private void confirmStop() {
        dialog().setTitle(R.string.stop_title).setMessage(R.string.stop_msg)
                .setPositiveButton(R.string.stop_yes, (d, w) -> send(TrackingService.ACTION_STOP))
                .setNegativeButton(R.string.stop_no, null)
                .show();
    }

    private void renderLastRide() {
        lastCard.removeAllViews();
        List<RideStore.Ride> rides = RideStore.list(this);
        if (rides.isEmpty()) return;
        RideStore.Ride r = rides.get(0);
        lastCard.setGravity(Gravity.CENTER_VERTICAL);
        lastCard.setPadding(dp(14), dp(10), dp(10), dp(10));
        lastCard.setBackground(shape(C_GLASS, C_BORDER, 16));
        LinearLayout txt = new LinearLayout(this);
        txt.setOrientation(LinearLayout.VERTICAL);
        TextView n = text(14, 0xFFFFFFFF, fSansSemi);
        n.setText(fmt(R.string.last_ride_n, r.number));
        txt.addView(n);
        TextView d = text(11, C_GRAY, fMono);
        d.setText(new SimpleDateFormat(getString(R.string.date_short_pattern), loc()).format(new Date(r.startWall))
                + String.format(loc(), "  ·  %.1f km  ·  %s", r.distanceM / 1000.0,
                Exporter.fmtDuration(r.activeMs)));
        txt.addView(d);
        lastCard.addView(txt, new LinearLayout.LayoutParams(0, -2, 1));
        ImageView chev = new ImageView(this);
        chev.setImageResource(R.drawable.ic_chevron_right);
        lastCard.addView(chev, new LinearLayout.LayoutParams(dp(20), dp(20)));
        lastCard.setContentDescription(getString(R.string.open_ride));
        lastCard.setOnClickListener(v -> showRide(r.name));
    }

    // ---- ride view ----

    private void showRide(String name) {
        RideStore.Ride r = RideStore.find(this, name);
        if (r == null) { showRecord(); return; }
        route = null;
        LinearLayout root = screenRoot();
        root.addView(topBar(fmt(R.string.ride_title_n, r.number)), new LinearLayout.LayoutParams(-1, dp(44)));
        TextView meta = text(12, C_GRAY, fMono);
        meta.setText(fmt(R.string.ride_meta,
                new SimpleDateFormat(getString(R.string.date_pattern), loc()).format(new Date(r.startWall)),
                r.distanceM / 1000.0, Exporter.fmtDuration(r.activeMs)));
        root.addView(meta);

        RouteView rv = new RouteView(this, fSans, fMono);
        rv.setEmptyText(getString(R.string.empty_route));
        rv.setRoute(RideStore.track(this, r), false);
        FrameLayout map = mapFrame(rv);
        LinearLayout.LayoutParams mlp = new LinearLayout.LayoutParams(-1, 0, 1);
        mlp.topMargin = dp(10);
        root.addView(map, mlp);

        if (r.note != null && !r.note.isEmpty()) {
            TextView note = text(13, 0xFFFFFFFF, fSans);
            note.setText("„" + r.note + "“");
            note.setMaxLines(3);
            note.setEllipsize(TextUtils.TruncateAt.END);
            note.setPadding(0, dp(10), 0, 0);
            root.addView(note);
        }

        LinearLayout acts = new LinearLayout(this);
        acts.addView(action(R.drawable.ic_share, R.string.share, v -> RideActions.share(this, r)),
                new LinearLayout.LayoutParams(0, -1, 1));
        acts.addView(action(R.drawable.ic_message, R.string.note,
                v -> RideActions.editNote(this, r, () -> showRide(r.name))), gap());
        acts.addView(action(R.drawable.ic_trash, R.string.delete,
                v -> RideActions.confirmDelete(this, r, this::showRecord)), gap());
        LinearLayout.LayoutParams alp = new LinearLayout.LayoutParams(-1, dp(48));
        alp.topMargin = dp(10);
        root.addView(acts, alp);
        setContentView(root);
    }

    private LinearLayout action(int icon, int label, View.OnClickListener l) {
        LinearLayout b = pill(icon, getString(label), C_PANEL, C_BORDER, 0xFFFFFFFF, 14, 16);
        b.setOnClickListener(l);
        return b;
    }

    private LinearLayout.LayoutParams gap() {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -1, 1);
        lp.leftMargin = dp(8);
        return lp;
    }

    // ---- menu ----

    private AlertDialog.Builder dialog() {
        return new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Dialog_Alert);
    }

    private void openMenu() {
        choose(new int[]{R.string.menu_record, R.string.menu_rides, R.string.menu_howto,
                        R.string.menu_about, R.string.menu_language, R.string.menu_website},
                new int[]{R.drawable.ic_record, R.drawable.ic_list, R.drawable.ic_help,
                        R.drawable.ic_info, R.drawable.ic_globe, R.drawable.ic_external},
                i -> {
                    switch (i) {
                        case 0: showRecord(); break;
                        case 1: startActivity(new Intent(this, RidesActivity.class)); break;
                        case 2: info(InfoActivity.HOWTO); break;
                        case 3: info(InfoActivity.ABOUT); break;
                        case 4: chooseLanguage(); break;
                        default: startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(InfoActivity.WEBSITE)));
                    }
                });
    }

    private void info(String mode) {
        startActivity(new Intent(this, InfoActivity.class).putExtra(InfoActivity.EXTRA_MODE, mode));
    }

    private void chooseLanguage() {
        String[] codes = {Lang.SYSTEM, Lang.DE, Lang.EN};
        choose(new int[]{R.string.lang_system, R.string.lang_de, R.string.lang_en},
                new int[]{R.drawable.ic_globe, R.drawable.ic_globe, R.drawable.ic_globe},
                i -> {
                    Lang.set(this, codes[i]);
                    // Rebuilt through attachBaseContext, so every text follows at once.
                    recreate();
                });
    }

    /** A dialog with one button per entry. */
    private void choose(int[] labels, int[] icons, IntConsumer choice) {
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(dp(16), dp(16), dp(16), dp(8));
        AlertDialog d = dialog().setView(box).create();
        for (int i = 0; i < labels.length; i++) {
            final int index = i;
            LinearLayout b = pill(icons[i], getString(labels[i]), C_PANEL, C_BORDER, 0xFFFFFFFF, 15, 18);
            b.setGravity(Gravity.CENTER_VERTICAL);
            b.setOnClickListener(v -> { d.dismiss(); choice.accept(index); });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, dp(48));
            lp.bottomMargin = dp(8);
            box.addView(b, lp);
        }
        d.show();
    }
}
