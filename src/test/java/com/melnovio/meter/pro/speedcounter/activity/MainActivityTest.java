/*
 * Robolectric tests of MainActivity on the device setup from TestSupport. setUp calls host before
 * each test and opens the same "speed" preferences that settings write. Each test starts the
 * activity with startMain, then feeds GPS fixes with fix and reads the displayed text, or clicks
 * views and inspects dialogs, toasts and started intents through Robolectric shadows. Preferences
 * written before startMain set the unit and limit the screen starts with. With none stored, the
 * limit reads 50 km/h.
 */
package com.melnovio.meter.pro.speedcounter.activity;

import static com.melnovio.meter.pro.speedcounter.TestSupport.PERMISSIONS;
import static com.melnovio.meter.pro.speedcounter.TestSupport.app;
import static com.melnovio.meter.pro.speedcounter.TestSupport.fix;
import static com.melnovio.meter.pro.speedcounter.TestSupport.host;
import static com.melnovio.meter.pro.speedcounter.TestSupport.idle;
import static com.melnovio.meter.pro.speedcounter.TestSupport.startMain;
import static com.melnovio.meter.pro.speedcounter.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import com.melnovio.meter.pro.speedcounter.R;
import com.melnovio.meter.pro.speedcounter.dialog.DialogOptions;
import com.melnovio.meter.pro.speedcounter.dialog.DialogRate;
import com.melnovio.meter.pro.speedcounter.dialog.DialogSpeedChange;
import com.melnovio.meter.pro.speedcounter.model.MapDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private SharedPreferences preferences;

    @Before
    public void setUp() throws Exception {
        host();
        preferences = app().getSharedPreferences("speed", Context.MODE_PRIVATE);
    }

    @Test
    public void startShowsTheMainScreenAndMeasures() {
        ActivityController<MainActivity> controller = startMain();
        MainActivity activity = controller.get();
        // With nothing stored, the limit reads 50 km/h and the ad area is hidden.
        assertEquals("50km/h", text(activity.getWindow().getDecorView(), R.id.speed_max));
        assertEquals(View.GONE, activity.findViewById(R.id.layout_ads).getVisibility());
        View speed = activity.findViewById(R.id.speed);
        // The speed view has a real height and sits between the toolbar and the bottom bar, so
        // neither covers it.
        assertTrue(speed.getHeight() > 0);
        assertTrue(speed.getTop() >= activity.findViewById(R.id.toolbar).getBottom());
        assertTrue(speed.getBottom() <= activity.findViewById(R.id.bottom_bar).getTop());
        // At the equator, 0.01347 degrees of longitude is about 1.4995 km, shown as 1.50km. 10 m/s
        // is 36 km/h, shown with two decimals.
        fix(0, 0, 10f);
        fix(0, 0.01347, 10f);
        assertEquals("36.00", text(activity.findViewById(R.id.layout_main), R.id.speed));
        assertEquals("1.50km", text(activity.getWindow().getDecorView(), R.id.tb_distance));

        // Paused, it lets the screen go and takes no fixes until it resumes.
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        controller.pause();
        assertFalse(lock.isHeld());
        fix(0, 0.02, 20f);
        assertEquals("36.00", text(activity.findViewById(R.id.layout_main), R.id.speed));
        controller.resume();
        assertTrue(lock.isHeld());
        // After resuming, a 20 m/s fix reads 72.00 (20 × 3.6).
        fix(0, 0.03, 20f);
        assertEquals("72.00", text(activity.findViewById(R.id.layout_main), R.id.speed));
    }

    @Test
    public void firstStartAsksForPermissionsAndMeasuresOnceAllAreGranted() {
        // With all four permissions denied, the activity requests them with code 1, and the main
        // layout with speed_max is not yet inflated.
        shadowOf(app()).denyPermissions(PERMISSIONS);
        MainActivity activity = startMain().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertNull(activity.findViewById(R.id.speed_max));

        // A request cancelled while another is in flight comes back empty: it is not asked again.
        activity.onRequestPermissionsResult(1, new String[0], new int[0]);
        assertSame(request, shadowOf(activity).getLastRequestedPermission());

        // The zero-filled results equal PackageManager.PERMISSION_GRANTED, and they make the
        // activity build the main screen.
        shadowOf(app()).grantPermissions(PERMISSIONS);
        activity.onRequestPermissionsResult(1, PERMISSIONS, new int[PERMISSIONS.length]);
        idle();
        assertEquals("50km/h", text(activity.getWindow().getDecorView(), R.id.speed_max));
        fix(0, 0, 10f);
        assertEquals("36.00", text(activity.findViewById(R.id.layout_main), R.id.speed));
    }

    @Test
    public void gpsOffAsksToOpenTheLocationSettings() {
        // With GPS disabled at start, an alert offers the location settings, and its positive
        // button starts that settings screen.
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        MainActivity activity = startMain().get();
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Your GPS seems to be disabled, do you want to enable it?",
                text(alert.getWindow().getDecorView(), android.R.id.message));
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void mphSpeedDistanceAndTheMapView() {
        // With metric off, speeds use the 0.62 factor: 36 km/h shows as 22.32, and 1.4995 km shows
        // as 0.93mi.
        preferences.edit().putBoolean("unit", false).commit();
        MainActivity activity = startMain().get();
        assertEquals("50mph", text(activity.getWindow().getDecorView(), R.id.speed_max));
        fix(0, 0, 10f);
        fix(0, 0.01347, 10f);
        assertEquals("22.32", text(activity.findViewById(R.id.layout_main), R.id.speed));
        assertEquals("0.93mi", text(activity.getWindow().getDecorView(), R.id.tb_distance));

        View mapButton = activity.findViewById(R.id.bottom_bar).findViewById(R.id.map);
        // The map button shows the map and a mini readout. While it is open, a 5 m/s fix updates
        // only the mini view (18 km/h × 0.62 = 11.16mph), and the main speed stays at 22.32.
        mapButton.performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.map).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_mini).getVisibility());
        fix(0, 0.02, 5f);
        assertEquals("11.16mph", text(activity.findViewById(R.id.layout_mini), R.id.mini_speed));
        assertEquals("22.32", text(activity.findViewById(R.id.layout_main), R.id.speed));

        mapButton.performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.map).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.layout_mini).getVisibility());

        // Check-in saves the trip. Its max speed is stored as 36.00 km/h even though the screen
        // shows mph.
        activity.findViewById(R.id.tb_check_in).performClick();
        assertEquals("36.00", new MapDatabase(app()).getAllHistory().get(0).getMaxSpeed());
    }

    @Test
    public void overTheLimitWarnsWithSoundAndVibrationUntilBelowIt() {
        // The limit of 36 matches the 36 km/h of a 10 m/s fix. The test expects that fix to start
        // the warning and a 9 m/s fix (32.4 km/h) to end it.
        preferences.edit().putInt("max", 36).commit();
        MediaPlayer[] player = new MediaPlayer[1];
        // Captures the MediaPlayer the activity creates for the warning sound, so its state can be
        // checked.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player[0] = mediaPlayer);
        ActivityController<MainActivity> controller = startMain();
        MainActivity activity = controller.get();
        View warning = activity.findViewById(R.id.layout_warning);

        fix(0, 0, 10f);
        assertEquals(View.VISIBLE, warning.getVisibility());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player[0]).getState());
        assertTrue(player[0].isLooping());
        // The vibrator is expected to have been asked for a 100 ms pulse.
        assertEquals(100, shadowOf((Vibrator) app().getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());

        fix(0, 0.001, 9f);
        assertEquals(View.GONE, warning.getVisibility());
        // END means the player was released, not just paused.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player[0]).getState());

        // Left while over the limit, it falls silent.
        fix(0, 0.002, 10f);
        controller.pause();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player[0]).getState());
    }

    @Test
    public void changeTheLimitOnTheMainScreen() {
        MainActivity activity = startMain().get();
        View root = activity.getWindow().getDecorView();
        // 80 is accepted. 131 is refused with the kph toast and leaves both the label and the
        // preference at 80.
        assertEquals("80km/h", changeLimit(activity, "80"));
        assertEquals(80, preferences.getInt("max", 50));

        changeLimit(activity, "131");
        assertEquals(app().getString(R.string.limited_speed_change_kph), ShadowToast.getTextOfLatestToast());
        assertEquals("80km/h", text(root, R.id.speed_max));
        assertEquals(80, preferences.getInt("max", 50));

        // An empty entry shows the null_num toast, and the dialog stays showing.
        changeLimit(activity, "");
        assertEquals(app().getString(R.string.null_num), ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    private String changeLimit(MainActivity activity, String limit) {
        activity.findViewById(R.id.change).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof DialogSpeedChange);
        ((EditText) dialog.findViewById(R.id.limited)).setText(limit);
        dialog.findViewById(R.id.ok).performClick();
        // Runs anything the dialog posted to the main looper before the label is read.
        idle();
        return text(activity.getWindow().getDecorView(), R.id.speed_max);
    }

    @Test
    public void theMenuOpensHistoryAndSettings() {
        MainActivity activity = startMain().get();
        assertEquals(HistoryActivity.class.getName(), openMenu(activity, R.id.history).getComponent().getClassName());
        assertEquals(ActivitySettings.class.getName(), openMenu(activity, R.id.settings).getComponent().getClassName());
    }

    private Intent openMenu(MainActivity activity, int entry) {
        activity.findViewById(R.id.tb_more).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof DialogOptions);
        dialog.findViewById(entry).performClick();
        // Each entry closes the menu before the next screen is started.
        assertFalse(dialog.isShowing());
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void backAsksForARatingAndRateOpensTheStorePage() {
        MainActivity activity = startMain().get();
        // Back shows the rating dialog instead of closing. Rate opens the market link built from
        // the package name, and the activity keeps running.
        activity.onBackPressed();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof DialogRate);
        dialog.findViewById(R.id.rate).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("market://details?id=com.melnovio.meter.pro.speedcounter", intent.getDataString());
        assertFalse(activity.isFinishing());
    }
}
