/*
 * Shows every saved ride: each time the screen resumes it reloads the rides from RideStore,
 * rebuilds the three summary boxes (ride count, total distance, total riding time) and adds one
 * row per ride in the newest-first order that list returns. Each row shows a compact route
 * thumbnail parsed from the ride's CSV, the ride number, start date, distance and duration, and
 * the note if there is one. Tapping a row opens MainActivity on that ride and closes this screen.
 * The note and delete buttons pass the ride to RideActions with render as the callback, so the
 * list is rebuilt after either action. The summary and list containers are created once in
 * onCreate, which must run before render.
 */
package com.fenveto.tracker;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.RippleDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/** Locale-formatted time+distance summary plus a scrollable ride list. */
public class RidesActivity extends BaseActivity {

    private LinearLayout summary;
    private LinearLayout list;
    private SimpleDateFormat dateFmt;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Built once from the localized pattern and reused by every row to format the ride's start
        // time.
        dateFmt = new SimpleDateFormat(getString(R.string.date_pattern), loc());

        LinearLayout root = screenRoot();
        // In these layout params -1 means MATCH_PARENT and -2 means WRAP_CONTENT.
        root.addView(topBar(R.string.menu_rides), new LinearLayout.LayoutParams(-1, dp(44)));

        ScrollView scroll = new ScrollView(this);
        scroll.setVerticalScrollBarEnabled(false);
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(0, dp(12), 0, dp(8));

        summary = new LinearLayout(this);
        content.addView(summary, new LinearLayout.LayoutParams(-1, -2));

        list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.topMargin = dp(14);
        content.addView(list, lp);

        scroll.addView(content);
        // A height of 0 with weight 1 lets the scroll view fill whatever space is left below the
        // top bar.
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        setContentView(root);
    }

    /**
     * Rendering on every resume rather than once in onCreate keeps the list current after coming
     * back from other screens.
     */
    @Override protected void onResume() { super.onResume(); render(); }

    private void render() {
        List<RideStore.Ride> rides = RideStore.list(this);

        // Both containers are cleared first because render runs again on each resume and after
        // each note edit or delete; without this, boxes and rows would pile up.
        summary.removeAllViews();
        double totalKm = 0; long totalMs = 0;
        // Distances are stored in metres and summed as km, e.g. rides of 12345 m and 8000 m give
        // 20.345, shown as "20.3 km" with the locale's decimal separator.
        for (RideStore.Ride r : rides) { totalKm += r.distanceM / 1000.0; totalMs += r.activeMs; }
        addTotal(R.string.total_rides, String.valueOf(rides.size()), true);
        addTotal(R.string.total_distance, String.format(loc(), "%.1f km", totalKm), false);
        addTotal(R.string.total_time, Exporter.fmtDuration(totalMs), false);

        list.removeAllViews();
        // With no rides, the totals still show 0, 0.0 km and a zero duration, and the list gets
        // only the centred hint text.
        if (rides.isEmpty()) {
            TextView empty = text(14, C_DIM, fSans);
            empty.setText(R.string.rides_empty);
            empty.setGravity(Gravity.CENTER);
            empty.setLineSpacing(dp(4), 1f);
            empty.setPadding(dp(16), dp(60), dp(16), dp(60));
            list.addView(empty, new LinearLayout.LayoutParams(-1, -2));
            return;
        }
        for (RideStore.Ride r : rides) list.addView(row(r));
    }

    private void addTotal(int labelRes, String value, boolean first) {
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(dp(14), dp(12), dp(12), dp(12));
        box.setBackground(shape(C_GLASS, C_BORDER, 16));
        TextView l = text(11, C_DIM, fSansMed);
        l.setText(getString(labelRes).toUpperCase(loc()));
        l.setLetterSpacing(0.08f);
        box.addView(l);
        TextView v = text(19, 0xFFFFFFFF, fMonoSemi);
        v.setText(value);
        LinearLayout.LayoutParams vlp = new LinearLayout.LayoutParams(-2, -2);
        vlp.topMargin = dp(6);
        box.addView(v, vlp);
        // Width 0 with weight 1 gives each of the three boxes an equal share of the row, and only
        // boxes after the first get a left margin, so the gaps fall between boxes.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1);
        if (!first) lp.leftMargin = dp(8);
        summary.addView(box, lp);
    }

    private View row(RideStore.Ride r) {
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(10), dp(10), dp(8), dp(10));
        row.setBackground(new RippleDrawable(
                ColorStateList.valueOf(Color.argb(40, 255, 255, 255)),
                shape(C_PANEL, C_BORDER, 16), null));
        row.setContentDescription(getString(R.string.open_ride));
        // The ride name goes into the "ride" extra; CLEAR_TOP with SINGLE_TOP brings back an
        // existing MainActivity in the task instead of stacking a new one, and finish removes this
        // list from the back stack.
        row.setOnClickListener(v -> {
            Intent i = new Intent(this, MainActivity.class);
            i.putExtra("ride", r.name);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(i);
            finish();
        });

        FrameLayout thumb = new FrameLayout(this);
        thumb.setBackground(shape(Color.BLACK, C_BORDER, 12));
        // Clipping to the outline keeps the route drawing inside the thumbnail's rounded corners.
        thumb.setClipToOutline(true);
        RouteView rv = new RouteView(this, fSans, fMono);
        rv.setCompact(true);
        // The track is read and parsed from the app-private CSV each time a row is built.
        rv.setRoute(RideStore.track(this, r), false);
        thumb.addView(rv, new FrameLayout.LayoutParams(-1, -1));
        row.addView(thumb, new LinearLayout.LayoutParams(dp(84), dp(84)));

        LinearLayout txt = new LinearLayout(this);
        txt.setOrientation(LinearLayout.VERTICAL);
        TextView n = text(15, 0xFFFFFFFF, fSansSemi);
        n.setText(fmt(R.string.ride_n, r.number));
        txt.addView(n);
        TextView d = text(11, C_GRAY, fMono);
        d.setText(dateFmt.format(new Date(r.startWall)));
        LinearLayout.LayoutParams dlp = new LinearLayout.LayoutParams(-2, -2);
        dlp.topMargin = dp(4);
        txt.addView(d, dlp);
        TextView s = text(13, C_ACCENT, fMonoSemi);
        s.setText(String.format(loc(), "%.1f km  ·  %s", r.distanceM / 1000.0,
                Exporter.fmtDuration(r.activeMs)));
        LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(-2, -2);
        slp.topMargin = dp(6);
        txt.addView(s, slp);
        // A note appears only when it is non-empty, quoted and cut off with an ellipsis after two
        // lines.
        if (r.note != null && !r.note.isEmpty()) {
            TextView note = text(12, 0xFFFFFFFF, fSans);
            note.setText("„" + r.note + "“");
            note.setAlpha(0.8f);
            note.setMaxLines(2);
            note.setEllipsize(TextUtils.TruncateAt.END);
            LinearLayout.LayoutParams nlp = new LinearLayout.LayoutParams(-2, -2);
            nlp.topMargin = dp(6);
            txt.addView(note, nlp);
        }
        LinearLayout.LayoutParams txlp = new LinearLayout.LayoutParams(0, -2, 1);
        txlp.leftMargin = dp(12);
        row.addView(txt, txlp);

        // Note and delete actions, stacked on the right.
        LinearLayout acts = new LinearLayout(this);
        acts.setOrientation(LinearLayout.VERTICAL);
        // Passing this::render as the callback rebuilds the whole list once the note has been
        // edited.
        acts.addView(iconButton(R.drawable.ic_message, R.string.note, 0xFFFFFFFF,
                        v -> RideActions.editNote(this, r, this::render)),
                new LinearLayout.LayoutParams(dp(36), dp(36)));
        LinearLayout.LayoutParams dllp = new LinearLayout.LayoutParams(dp(36), dp(36));
        dllp.topMargin = dp(8);
        acts.addView(iconButton(R.drawable.ic_trash, R.string.delete, 0xFFFFFFFF,
                        v -> RideActions.confirmDelete(this, r, this::render)), dllp);
        LinearLayout.LayoutParams allp = new LinearLayout.LayoutParams(-2, -2);
        allp.leftMargin = dp(8);
        row.addView(acts, allp);

        LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(-1, -2);
        rlp.bottomMargin = dp(10);
        // The params are set on the row itself because render adds each row with addView and no
        // params of its own.
        row.setLayoutParams(rlp);
        return row;
    }
}
