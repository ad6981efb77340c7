/*
 * Helpers that let Robolectric tests run the app as it would run on a device. host prepares the
 * environment before any activity starts. startMain launches MainActivity and drains the main
 * looper. fix advances the clock and delivers a GPS location through the shadow LocationManager.
 * waitFor polls while moving the clock. Picasso and FileProvider keep static state across tests,
 * so host resets it before installing fresh instances.
 */
package com.melnovio.meter.pro.speedcounter;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.TextView;

import com.melnovio.meter.pro.speedcounter.activity.MainActivity;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.PicassoProvider;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestHandler;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The host's part, as a device does it: permissions, providers, audio, GPS fixes.
 */
public final class TestSupport {
    /**
     * Tests grant or deny this whole set at once.
     */
    public static final String[] PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private TestSupport() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Grants what a user grants, installs the manifest's providers, registers the warning sound and
     * gives Picasso a handler that answers web addresses here, so nothing leaves the machine.
     */
    public static void host() throws Exception {
        shadowOf(app()).grantPermissions(PERMISSIONS);
        // The shadow MediaPlayer plays only sources it has been told about. This registers the raw
        // warning sound with a 1000 ms duration and no preparation delay, so the warning can start
        // at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app().getPackageName()
                + "/" + R.raw.warning), new ShadowMediaPlayer.MediaInfo(1000, 0));
        ((Map<?, ?>) field(FileProvider.class, "sCache").get(null)).clear();
        // Installs FileProvider from the manifest entry for this authority, with its meta-data.
        // The static cache was emptied just before, so paths from an earlier test are not reused.
        Robolectric.buildContentProvider(FileProvider.class).create(app().getPackageManager()
                .resolveContentProvider("com.melnovio.meter.pro.fileprovider", PackageManager.GET_META_DATA));
        Robolectric.setupContentProvider(PicassoProvider.class);
        // Picasso refuses to set a second singleton, so the static field is nulled by reflection
        // first.
        field(Picasso.class, "singleton").set(null, null);
        Picasso.setSingletonInstance(new Picasso.Builder(app()).addRequestHandler(new RequestHandler() {
            @Override
            public boolean canHandleRequest(Request data) {
                // Other schemes are left to Picasso's other handlers.
                return "http".equals(data.uri.getScheme());
            }

            @Override
            public Result load(Request request, int networkPolicy) {
                // Every web image turns into a blank 40 by 30 bitmap, so loads complete without a
                // network.
                return new Result(Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888), Picasso.LoadedFrom.NETWORK);
            }
        }).build());
    }

    public static ActivityController<MainActivity> startMain() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller;
    }

    /**
     * Sends a GPS fix some seconds after the last one, past the listener's minimum time.
     */
    public static Location fix(double lat, double lng, float metresPerSecond) {
        // idleFor moves the shadow clock 4 s forward, so each fix's elapsed-realtime stamp is that
        // much later than the previous one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setSpeed(metresPerSecond);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager manager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        // Delivers the fix to listeners registered for GPS. The idle that follows runs their
        // posted work, so the screen shows the fix when this returns.
        shadowOf(manager).simulateLocation(location);
        idle();
        return location;
    }

    public static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Lets Picasso's threads work, moving the clock in small steps, until the condition holds.
     */
    public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds, each of 50 ms looper time and a 10 ms real sleep: about 25 s on the
        // clock and 5 s of wall time. Background threads can post results in between. The last
        // check is returned, not asserted.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        return condition.getAsBoolean();
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
