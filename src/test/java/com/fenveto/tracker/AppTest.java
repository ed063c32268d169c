package com.fenveto.tracker;

import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;

import java.time.Duration;

import org.junit.Before;
import phone.Phone;

/** A fresh phone for each test; the service's statics live as long as the process, so they start over. */
public abstract class AppTest {

    final Phone phone = new Phone();

    @Before
    public void freshProcess() {
        TrackingService.state = TrackingService.IDLE;
        TrackingService.points = 0;
        TrackingService.distanceM = 0;
        TrackingService.activeMsAccum = 0;
        TrackingService.lastFixElapsed = 0;
        TrackingService.hasGpsOffset = false;
        synchronized (TrackingService.live) {
            TrackingService.live.clear();
        }
        MainActivity.lastResult = null;
        MainActivity.lastError = null;
    }

    SharedPreferences prefs() {
        return phone.app.getSharedPreferences(TrackingService.PREFS, 0);
    }

    static void pass(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    String text(int res) {
        return phone.app.getString(res);
    }
}
