package com.melnovio.meter.pro.speedcounter.activity;

import static com.melnovio.meter.pro.speedcounter.TestSupport.fix;
import static com.melnovio.meter.pro.speedcounter.TestSupport.host;
import static com.melnovio.meter.pro.speedcounter.TestSupport.startMain;
import static com.melnovio.meter.pro.speedcounter.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import com.melnovio.meter.pro.speedcounter.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() throws Exception {
        host();
    }

    @Test
    public void startShowsTheMainScreenAndMeasures() {
        MainActivity activity = startMain().get();
        assertEquals("50km/h", ((TextView) activity.findViewById(R.id.speed_max)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.layout_ads).getVisibility());
        fix(52.0, 13.0, 10f);
        fix(52.0, 13.0135, 10f);
        assertEquals("36.00", text(activity.findViewById(R.id.layout_main), R.id.speed));
        assertEquals("0.93km", ((TextView) activity.findViewById(R.id.tb_distance)).getText().toString());
    }
}
