/*
 * Robolectric tests of ActivitySettings, driven through its views and checked against the "speed"
 * preferences file. setUp stores a 100 km/h limit before each activity is built, so every test
 * starts from that value. The tests check that the unit toggle converts and clamps the limit, that
 * the limit dialog refuses values outside the current unit's range, and that each switch flips
 * both its stored boolean and its icon.
 */
package com.melnovio.meter.pro.speedcounter.activity;

import static com.melnovio.meter.pro.speedcounter.TestSupport.app;
import static com.melnovio.meter.pro.speedcounter.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnovio.meter.pro.speedcounter.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ActivitySettingsTest {
    private SharedPreferences preferences;
    private ActivitySettings activity;
    private View root;

    @Before
    public void setUp() {
        preferences = app().getSharedPreferences("speed", Context.MODE_PRIVATE);
        // commit writes synchronously, so the activity built next already reads 100.
        preferences.edit().putInt("max", 100).commit();
        activity = Robolectric.buildActivity(ActivitySettings.class).setup().get();
        root = activity.getWindow().getDecorView();
    }

    @Test
    public void unitToggleClampsTheLimit() {
        assertEquals("100km/h", text(root, R.id.max));
        click(R.id.unit);
        assertEquals("mph", text(root, R.id.unit));
        // The expected values show the conversion ending inside the new unit's range: 100 km/h
        // becomes 80 mph, and below, 19 mph becomes 30 km/h.
        assertEquals("80mph", text(root, R.id.max));
        assertFalse(preferences.getBoolean("unit", true));
        assertEquals(80, preferences.getInt("max", 50));

        changeLimit("19");
        assertEquals("19mph", text(root, R.id.max));
        click(R.id.unit);
        assertEquals("30km/h", text(root, R.id.max));
        assertTrue(preferences.getBoolean("unit", false));
        assertEquals(30, preferences.getInt("max", 50));
    }

    @Test
    public void limitDialogTakesOnlyTheUnitsRange() {
        changeLimit("130");
        assertEquals("130km/h", text(root, R.id.max));
        assertEquals(130, preferences.getInt("max", 50));
        changeLimit("29");
        // 29 km/h is refused with the kph toast, and the stored 130 is left as it was.
        assertEquals(app().getString(R.string.limited_speed_change_kph), ShadowToast.getTextOfLatestToast());
        assertEquals(130, preferences.getInt("max", 50));

        click(R.id.unit);
        // In mph, 130 km/h is held as 80, and 81 is refused, so 80 is the highest mph limit
        // accepted.
        changeLimit("81");
        assertEquals(app().getString(R.string.limited_speed_change_mph), ShadowToast.getTextOfLatestToast());
        assertEquals(80, preferences.getInt("max", 50));
    }

    @Test
    public void themeWarningAndVibrateToggle() {
        click(R.id.interf);
        assertFalse(preferences.getBoolean("ui", true));
        assertEquals(R.drawable.ic_off, icon(R.id.interf));
        assertEquals(R.drawable.btn_back_light, icon(R.id.back));
        // With the light theme, line_1 takes the toolbar text colour.
        assertEquals(app().getColor(R.color.toolbarTextColor), ((TextView) root.findViewById(R.id.line_1)).getCurrentTextColor());
        click(R.id.interf);
        assertTrue(preferences.getBoolean("ui", false));
        assertEquals(R.drawable.btn_back_dark, icon(R.id.back));

        // Both switches follow one pattern. Each starts on, and two clicks turn it off and back
        // on, changing both the stored key and the icon.
        for (String key : new String[]{"warning", "vibrate"}) {
            int id = key.equals("warning") ? R.id.warning : R.id.vibrate;
            click(id);
            assertFalse(preferences.getBoolean(key, true));
            assertEquals(R.drawable.ic_off, icon(id));
            click(id);
            assertTrue(preferences.getBoolean(key, false));
            assertEquals(R.drawable.ic_on, icon(id));
        }

        click(R.id.back);
        assertTrue(activity.isFinishing());
    }

    private void click(int id) {
        root.findViewById(id).performClick();
    }

    private int icon(int id) {
        // Robolectric records the resource id each drawable was created from, which identifies the
        // icon shown.
        return shadowOf(((ImageView) root.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private void changeLimit(String limit) {
        click(R.id.max);
        // The limit is set through the dialog that clicking max opens, the way a user sets it.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.limited)).setText(limit);
        dialog.findViewById(R.id.ok).performClick();
    }
}
