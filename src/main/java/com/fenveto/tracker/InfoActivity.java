/*
 * Builds a scrollable menu screen that shows the about page when the intent extra under EXTRA_MODE
 * equals ABOUT, and the how-to guide for any other or missing value. onCreate puts a top bar and a
 * ScrollView into the screen root, creates the vertical content column and then calls one builder.
 * The builders append views to content in call order: buildHowTo through phase and step,
 * buildAbout through section. Both also call websiteButton, so the order of calls is the on-screen
 * order. content must exist before any builder runs.
 */
package com.fenveto.tracker;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/** Scrollbarer Info-Screen fuer das Menue: Bedienungsanleitung oder About/Website. */
public class InfoActivity extends BaseActivity {

    /**
     * Intent extra key for the mode; onCreate only compares against ABOUT, so HOWTO, any other
     * value or no extra all show the guide.
     */
    static final String EXTRA_MODE = "mode";
    static final String HOWTO = "howto";
    static final String ABOUT = "about";
    /**
     * Address opened by the website button through an ACTION_VIEW intent.
     */
    static final String WEBSITE = "https://fenveto.example/";

    /**
     * Column inside the ScrollView that every builder and helper appends to; assigned in onCreate
     * before either builder is called.
     */
    private LinearLayout content;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Calling equals on the constant keeps a missing extra, which gives null, from throwing;
        // it simply yields false and the guide.
        boolean about = ABOUT.equals(getIntent().getStringExtra(EXTRA_MODE));

        LinearLayout root = screenRoot();
        // -1 is MATCH_PARENT, so the bar spans the full width at a fixed height; the title
        // resource follows the chosen mode.
        root.addView(topBar(about ? R.string.menu_about : R.string.menu_howto),
                new LinearLayout.LayoutParams(-1, dp(44)));

        ScrollView sv = new ScrollView(this);
        sv.setVerticalScrollBarEnabled(false);
        content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(4), dp(16), dp(4), dp(24));
        // A ScrollView takes a single child, so all entries go into content rather than into sv.
        sv.addView(content);
        // Height 0 with weight 1 makes the scroll area fill whatever height remains below the top
        // bar.
        root.addView(sv, new LinearLayout.LayoutParams(-1, 0, 1));

        setContentView(root);
        if (about) buildAbout(); else buildHowTo();
    }

    // Bedienungsanleitung: 8 Schritte in 3 Phasen + Tipp + Website

    private void buildHowTo() {
        TextView intro = text(15, C_GRAY, fSans);
        intro.setText(R.string.howto_intro);
        intro.setLineSpacing(dp(3), 1f);
        content.addView(intro);

        // Eight steps are split into three phases: steps 1–4, 5–6 and 7–8. Step numbers are passed
        // explicitly, so inserting a step means renumbering every later call.
        phase(R.string.howto_phase_record);
        step(1, R.string.howto_s1_t, R.string.howto_s1_b);
        step(2, R.string.howto_s2_t, R.string.howto_s2_b);
        step(3, R.string.howto_s3_t, R.string.howto_s3_b);
        step(4, R.string.howto_s4_t, R.string.howto_s4_b);

        phase(R.string.howto_phase_export);
        step(5, R.string.howto_s5_t, R.string.howto_s5_b);
        step(6, R.string.howto_s6_t, R.string.howto_s6_b);

        phase(R.string.howto_phase_fenveto);
        step(7, R.string.howto_s7_t, R.string.howto_s7_b);
        step(8, R.string.howto_s8_t, R.string.howto_s8_b);

        // Tip card with an uppercased title and a body text, set 20 below the last step card and
        // followed by the website button.
        LinearLayout tip = new LinearLayout(this);
        tip.setOrientation(LinearLayout.VERTICAL);
        tip.setPadding(dp(16), dp(14), dp(16), dp(14));
        tip.setBackground(shape(Color.argb(20, 245, 158, 11), Color.argb(90, 245, 158, 11), 16));
        TextView tt = text(12, C_AMBER, fSansSemi);
        // Uppercasing uses the Locale from loc() rather than the JVM default, so the case mapping
        // does not depend on the device default locale.
        tt.setText(getString(R.string.howto_tip_t).toUpperCase(loc()));
        tt.setLetterSpacing(0.08f);
        tip.addView(tt);
        TextView tb = text(14, 0xFFFFFFFF, fSans);
        tb.setText(R.string.howto_tip_b);
        tb.setLineSpacing(dp(3), 1f);
        LinearLayout.LayoutParams tbl = new LinearLayout.LayoutParams(-1, -2);
        tbl.topMargin = dp(6);
        tip.addView(tb, tbl);
        LinearLayout.LayoutParams tl = new LinearLayout.LayoutParams(-1, -2);
        tl.topMargin = dp(20);
        content.addView(tip, tl);

        websiteButton();
    }

    /**
     * Adds a phase header in wrap-content width; the large top margin separates it from the card
     * above, and the smaller bottom margin separates it from its first step.
     */
    private void phase(int label) {
        TextView t = text(12, C_ACCENT, fMonoSemi);
        t.setText(getString(label).toUpperCase(loc()));
        t.setLetterSpacing(0.12f);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
        lp.topMargin = dp(26);
        lp.bottomMargin = dp(10);
        content.addView(t, lp);
    }

    /**
     * Builds one horizontal card, the default orientation since none is set. A fixed 28 by 28
     * badge holds the number n, for example "5" for n = 5, and sits to the left of a
     * title-and-body column.
     */
    private void step(int n, int title, int body) {
        LinearLayout card = new LinearLayout(this);
        card.setPadding(dp(14), dp(14), dp(16), dp(16));
        card.setBackground(shape(C_PANEL, C_BORDER, 16));

        TextView num = text(14, 0xFF000000, fMonoSemi);
        num.setText(String.valueOf(n));
        num.setGravity(Gravity.CENTER);
        num.setBackground(shape(C_ACCENT, 0, 999));
        card.addView(num, new LinearLayout.LayoutParams(dp(28), dp(28)));

        LinearLayout txt = new LinearLayout(this);
        txt.setOrientation(LinearLayout.VERTICAL);
        TextView t = text(16, 0xFFFFFFFF, fSansSemi);
        t.setText(title);
        txt.addView(t);
        TextView bd = text(14, C_GRAY, fSans);
        bd.setText(body);
        bd.setLineSpacing(dp(3), 1f);
        LinearLayout.LayoutParams bl = new LinearLayout.LayoutParams(-1, -2);
        bl.topMargin = dp(6);
        txt.addView(bd, bl);
        // Width 0 with weight 1 lets the text column take the card width left after the badge and
        // its 14 margin, so long bodies wrap inside the card.
        LinearLayout.LayoutParams xl = new LinearLayout.LayoutParams(0, -2, 1);
        xl.leftMargin = dp(14);
        xl.topMargin = dp(4);
        card.addView(txt, xl);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.bottomMargin = dp(10);
        content.addView(card, lp);
    }

    // About FenveTo Tracker: Logo, Beschreibung, Verbindung zur Website

    private void buildAbout() {
        // Centered brand block built from top to bottom: the mark image, the word image, the
        // "TRACKER" label and the version line.
        LinearLayout brand = new LinearLayout(this);
        brand.setOrientation(LinearLayout.VERTICAL);
        brand.setGravity(Gravity.CENTER_HORIZONTAL);
        brand.setPadding(0, dp(12), 0, dp(8));

        ImageView mark = new ImageView(this);
        mark.setImageResource(R.drawable.logo_mark);
        // Together with wrap-content width and a fixed height, adjustViewBounds lets the image
        // width follow its aspect ratio.
        mark.setAdjustViewBounds(true);
        brand.addView(mark, new LinearLayout.LayoutParams(-2, dp(64)));

        ImageView word = new ImageView(this);
        word.setImageResource(R.drawable.logo_word);
        word.setAdjustViewBounds(true);
        LinearLayout.LayoutParams wl = new LinearLayout.LayoutParams(-2, dp(16));
        wl.topMargin = dp(16);
        brand.addView(word, wl);

        TextView tracker = text(12, C_ACCENT, fMonoSemi);
        tracker.setText("TRACKER");
        tracker.setLetterSpacing(0.16f);
        LinearLayout.LayoutParams trl = new LinearLayout.LayoutParams(-2, -2);
        trl.topMargin = dp(8);
        brand.addView(tracker, trl);

        TextView ver = text(11, C_DIM, fMono);
        // Starts empty, so if the package lookup throws, the version line still shows with an
        // empty version name.
        String vn = "";
        try { vn = getPackageManager().getPackageInfo(getPackageName(), 0).versionName; }
        catch (Exception ignored) { }
        ver.setText(fmt(R.string.version, vn));
        LinearLayout.LayoutParams vl = new LinearLayout.LayoutParams(-2, -2);
        vl.topMargin = dp(6);
        brand.addView(ver, vl);

        content.addView(brand, new LinearLayout.LayoutParams(-1, -2));

        // Three cards follow the brand block in this fixed order; each section call adds its card
        // at the end of content.
        section(R.string.about_tracker_h, R.string.about_tracker_p);
        section(R.string.about_fenveto_h, R.string.about_fenveto_p);
        section(R.string.about_privacy_h, R.string.about_privacy_p);

        websiteButton();

        TextView made = text(12, C_DIM, fSans);
        made.setText(R.string.about_made);
        made.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams ml = new LinearLayout.LayoutParams(-1, -2);
        ml.topMargin = dp(18);
        content.addView(made, ml);
    }

    /**
     * Adds a vertical card with a heading and a body, spaced 12 above the previous entry.
     */
    private void section(int head, int body) {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(16), dp(16), dp(16), dp(18));
        card.setBackground(shape(C_PANEL, C_BORDER, 16));

        TextView h = text(16, 0xFFFFFFFF, fSansSemi);
        h.setText(head);
        card.addView(h);
        TextView b = text(14, C_GRAY, fSans);
        b.setText(body);
        b.setLineSpacing(dp(3), 1f);
        LinearLayout.LayoutParams bl = new LinearLayout.LayoutParams(-1, -2);
        bl.topMargin = dp(8);
        card.addView(b, bl);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
        lp.topMargin = dp(12);
        content.addView(card, lp);
    }

    /**
     * Appends a full-width button that is 52 high and opens WEBSITE in another app. It is added
     * wherever it is called: last on the guide page, and before the closing line on the about
     * page.
     */
    private void websiteButton() {
        LinearLayout btn = pill(R.drawable.ic_external, getString(R.string.menu_website),
                C_ACCENT, 0, 0xFF000000, 15, 18);
        btn.setOnClickListener(v -> startActivity(
                new Intent(Intent.ACTION_VIEW, Uri.parse(WEBSITE))));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, dp(52));
        lp.topMargin = dp(22);
        content.addView(btn, lp);
    }
}
