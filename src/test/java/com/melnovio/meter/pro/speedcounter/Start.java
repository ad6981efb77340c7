package com.melnovio.meter.pro.speedcounter;

import static com.melnovio.meter.pro.speedcounter.TestSupport.app;
import static com.melnovio.meter.pro.speedcounter.TestSupport.fix;
import static com.melnovio.meter.pro.speedcounter.TestSupport.text;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start: runs the manifest's launcher activity as a device would, sends a few GPS
 * fixes and prints what the main screen then shows. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        TestSupport.host();
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        TestSupport.idle();
        fix(0, 0, 8.5f);
        fix(0, 0.005, 13.9f);
        fix(0, 0.01, 16.7f);
        View screen = activity.getWindow().getDecorView();
        System.out.println("speed: " + text(activity.findViewById(R.id.layout_main), R.id.speed)
                + "  distance: " + text(screen, R.id.tb_distance) + "  limit: " + text(screen, R.id.speed_max));
    }
}
