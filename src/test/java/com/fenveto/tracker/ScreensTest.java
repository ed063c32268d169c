/*
 * Walks the menu, the How-to and About pages by their visible labels and checks that each website
 * link leaves the app as an intent recorded in phone.outside. Switches the language and checks
 * that open screens, the running service's status and its notification follow at once. Checks
 * every id in R against the resource table by reflection.
 */
package com.fenveto.tracker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.res.Resources;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The menu, the info pages, the website, the language switch and the resources behind them. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest extends AppTest {

    @Test
    public void howToShowsEightStepsInThreePhasesATipAndTheWebsite() {
        phone.ready().launch();
        phone.tap("Menu");
        phone.tap("How to");
        assertTrue(phone.top() instanceof InfoActivity);
        String page = phone.texts();
        // Texts are joined with " | " in view order, so each check ties a section heading, step
        // number and title together.
        assertTrue(page, page.contains("RECORD | 1 | Allow location"));
        assertTrue(page, page.contains("EXPORT | 5 | "));
        assertTrue(page, page.contains("ON FENVETO | 7 | "));
        assertTrue(page, page.contains("8 | " + text(R.string.howto_s8_t)));
        assertTrue(page, page.contains("TIP | " + text(R.string.howto_tip_b)));
        phone.tap("Website");
        assertEquals(InfoActivity.WEBSITE, phone.outside.get(0).getDataString());
        // Back here is the page's own view labelled "Back", not the system back key.
        phone.tap("Back");
        assertTrue(phone.top() instanceof MainActivity);
    }

    @Test
    public void aboutShowsVersionSectionsWebsiteAndCredit() {
        phone.ready().launch();
        phone.tap("Menu");
        phone.tap("About");
        String page = phone.texts();
        assertTrue(page, page.startsWith("[Back] | About | TRACKER | Version 1.0 | " + text(R.string.about_tracker_h)));
        assertTrue(page, page.contains(text(R.string.about_privacy_p) + " | Website | " + text(R.string.about_made)));
        phone.tap("Website");
        assertEquals(Intent.ACTION_VIEW, phone.outside.get(0).getAction());
    }

    @Test
    public void menuReachesEveryEntry() {
        phone.ready().launch();
        phone.tap("Menu");
        // The menu shows exactly these six entries, in this order.
        assertEquals("Record | My rides | How to | About | Language | Website", phone.texts());
        phone.tap("Website");
        assertEquals(InfoActivity.WEBSITE, phone.outside.get(0).getDataString());
        phone.tap("Menu");
        phone.tap("My rides");
        assertTrue(phone.top() instanceof RidesActivity);
        phone.back();
        phone.tap("Menu");
        phone.tap("Record");
        assertTrue(phone.texts().contains(text(R.string.ready)));
    }

    @Test
    public void languageSwitchesScreensServiceAndNotificationAtOnce() {
        phone.ready().launch();
        phone.tap("Menu");
        phone.tap("Language");
        phone.tap("Deutsch");
        String screen = phone.texts();
        // German also uses a decimal comma, giving 0,00 km.
        assertTrue(screen, screen.contains("Bereit zur Aufnahme | Start"));
        assertTrue(screen, screen.contains("0,00 km"));
        phone.tap("Start");
        // The service already running switches its status text and notification title without
        // being restarted.
        assertTrue(phone.texts().contains("Aufnahme · 0 Punkte | Pause | Stopp"));
        Notification n = shadowOf(phone.app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("Aufnahme läuft", n.extras.getString(Notification.EXTRA_TITLE));
        phone.tap("Menü");
        phone.tap("Meine Fahrten");
        assertTrue(phone.texts().contains("Noch keine Fahrten."));
        phone.back();
        phone.tap("Menü");
        phone.tap("Sprache");
        phone.tap("English");
        assertTrue(phone.texts().contains("Recording · 0 points"));
        phone.tap("Menu");
        phone.tap("Language");
        phone.tap("System");
        // Choosing System stores Lang.SYSTEM instead of a fixed language.
        assertEquals(Lang.SYSTEM, Lang.get(phone.app));
    }

    @Test
    public void everyIdOfRNamesAResourceOfItsTypeAndName() throws Exception {
        Resources res = phone.app.getResources();
        for (Class<?> type : R.class.getDeclaredClasses())
            for (Field f : type.getDeclaredFields()) {
                // For each field of each nested class of R, the id must resolve to a resource
                // whose type name equals the class's simple name and whose entry name equals the
                // field's name.
                int id = f.getInt(null);
                assertEquals(f.getName(), type.getSimpleName(), res.getResourceTypeName(id));
                assertEquals(f.getName(), res.getResourceEntryName(id));
            }
    }
}
