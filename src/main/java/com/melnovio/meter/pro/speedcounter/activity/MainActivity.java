/*
 * Runs the speedometer screen. Once location permission is granted, init wires the toolbar, bottom
 * bar and speed views, registers for GPS fixes, and starts a handler that redraws the clock each
 * second. Each fix flows through onLocationChanged, which calls updateSpeed for the readout and
 * the warning, adds the leg to a running distance, and appends the point to the route. A check-in
 * tap passes the trip summary and encoded route to the map fragment that setupMap registers as
 * listener, and camera results go to the same listener. onPause and onResume stop and restart
 * fixes and the wake lock, and onResume rereads the "speed" preferences once the views exist.
 */
package com.melnovio.meter.pro.speedcounter.activity;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.PolyUtil;
import com.melnovio.meter.pro.speedcounter.R;
import com.melnovio.meter.pro.speedcounter.dialog.DialogOptions;
import com.melnovio.meter.pro.speedcounter.dialog.DialogRate;
import com.melnovio.meter.pro.speedcounter.dialog.DialogSpeedChange;
import com.melnovio.meter.pro.speedcounter.fragment.MapFragment;
import com.melnovio.meter.pro.speedcounter.model.CLocation;
import com.melnovio.meter.pro.speedcounter.model.IBaseGpsListener;
import com.melnovio.meter.pro.speedcounter.model.ICheckIn;
import com.melnovio.meter.pro.speedcounter.util.Ads;
import com.melnovio.meter.pro.speedcounter.util.Utils;
import com.zer.android.newsdk.ZAndroidSDK;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;

/**
 * Acts both as the GPS listener it registers with LocationManager and as the click listener for
 * the toolbar and bottom-bar buttons. Fixes arrive on the looper of the thread that registered
 * them, which is the main thread, so these callbacks share fields such as maxSpeed, totalDistance,
 * speedList and latLngList without locking.
 */
public class MainActivity extends AppCompatActivity implements IBaseGpsListener, View.OnClickListener {

    private static final String TAG = "MainActivity";
    private static final long MINIMUM_DISTANCE_CHANGE_FOR_UPDATE = 1; // in Meters
    private static final long MINIMUM_TIME_BETWEEN_UPDATE = 3000; // in Millisecond
    /**
     * Shared request code for the runtime permission requests; onRequestPermissionsResult matches
     * it before deciding whether to run init.
     */
    private static final int REQUEST_PERMISSION = 1;
    /**
     * Request code for the full-size photo path of dispatchTakePictureIntent. The older API path
     * uses 123 instead, and onActivityResult tells the two apart by this code.
     */
    private static final int REQUEST_CAMERA = 2;

    /**
     * True while the map panel is shown. onLocationChanged passes it to updateSpeed, so speed goes
     * to the mini readout instead of the large dial.
     */
    private boolean isMapView = false;

    private RelativeLayout root;
    private FrameLayout frame;
    private View mToolBar;
    private ImageView mCheckin;
    private ImageView mCamera;
    private ImageView mMenu;
    private TextView mTime;
    /**
     * Start and end of the current trip as HH:mm. saveData joins them, then resets startTime, so
     * each check-in begins a new interval.
     */
    private String startTime;
    private String endTime;
    private TextView mDistance;

    //Map
    private FrameLayout frameSpeed;
    private FrameLayout frameMap;
    /**
     * Looping warning sound. It is non-null exactly while playing is true, and every place that
     * clears playing also releases and nulls it.
     */
    private MediaPlayer media;
    private boolean isVibrate;

    //Bottom BaseBar
    private FrameLayout framBottom;
    private View mBottom;
    private ImageView mMap;
    private TextView mMaxSpeed;
    private TextView mChangeLimited;

    //MiniPhoneSpeed
    private LinearLayout layoutMini;
    private TextView mMiniSpeed;
    private ImageView mMiniClock;

    //Speed
    private View mSpeedView;
    private RelativeLayout layoutSpeed;
    private LinearLayout layoutWarning;
    private TextView mSpeed;
    private LocationManager manager;
    /**
     * Highest speed seen, in the display unit; saveData converts it to km/h but does not reset it,
     * so it is kept across check-ins.
     */
    private float maxSpeed = 0f;
    private ImageView imgWarning;
    private TextView txtWarning;

    //Animation
    private Animation slideDown;
    private Animation slideUp;
    private Animation fadeIn;
    private Animation fadeOut;
    private Animation flicker;

    /**
     * The map fragment set in setupMap; it receives trip summaries from saveData and photo URIs
     * from onActivityResult.
     */
    private ICheckIn listener;
    /**
     * Every speed sample, in the display unit, appended once per fix by updateSpeed; saveData
     * averages the whole list.
     */
    private List<Float> speedList;
    /**
     * True for km/h and false for mph, read from the "unit" preference in init and onResume only.
     */
    private boolean unit;
    private String strUnit;
    private RelativeLayout layoutAds;

    /**
     * True selects the dark theme. setupUI sets it, and the map toggle reads it again to pick the
     * button icon.
     */
    private boolean ui;
    private SharedPreferences preferences;
    private PowerManager.WakeLock mWakeLock;
    private ImageView mClockSpeed;
    /**
     * Route points, one per fix, encoded as a polyline by saveData.
     */
    private List<LatLng> latLngList;
    private int count = 0;
    /**
     * Last fix seen; null until the first one, which is why the first fix adds no distance.
     */
    private Location previousLocation = null;
    /**
     * File made for the current full-size photo; kept so onActivityResult can build its URI.
     */
    private File photoFile;
    private boolean isWarning;
    /**
     * Running distance in kilometres, whatever unit is displayed.
     */
    private double totalDistance = 0;
    /**
     * Guards the warning sound so only one player loops at a time.
     */
    private boolean playing = false;

    /**
     * Also written to preferences under "current_photo", so the path survives a recreated
     * activity.
     */
    private String mCurrentPhotoPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // The window flag keeps the screen on only while this window is visible. The wake lock
        // below holds a dim screen independently of window focus, until onPause releases it.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_main);

        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // The lock is held from here until onPause. onResume acquires again only when it is not
        // held, so acquire and release stay paired.
        mWakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "My Tag");
        mWakeLock.acquire();


        // Every setting and the current photo path share this one private preferences file. The
        // defaults used throughout (limit 50, unit true, theme true) apply until something writes
        // the keys.
        preferences = getSharedPreferences("speed", Context.MODE_PRIVATE);

        // The trip clock starts at launch, before permission is settled.
        startTime = getTime();
        // When permissions are still missing, checkPermssion has already launched a request and
        // returns false. init then runs anyway and re-checks location itself before touching any
        // view.
        if (!checkPermssion()) {
            init();
        }

        layoutAds = findViewById(R.id.layout_ads);
        // The ad library is initialised before the interstitial and banner requests below.
        ZAndroidSDK.init(this);
        Ads.showFullScreenAd(this);
        // The callbacks show the banner container when an ad loads or opens, and hide it on error.
        Ads.showBanner(this, layoutAds, new Ads.OnAdsListener() {
            @Override
            public void onError() {
                layoutAds.setVisibility(View.GONE);
            }

            @Override
            public void onAdLoaded() {
                layoutAds.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdOpened() {
                layoutAds.setVisibility(View.VISIBLE);
            }
        });

        // init runs again here. Its own permission check decides whether the views are set up or
        // location is requested.
        init();
    }

    /**
     * Sets up everything that depends on location. Without both location permissions it only
     * requests them, leaving root and the other views null, which onResume checks for. With them,
     * it registers for GPS fixes, prompts when GPS is off, inflates the toolbar, bottom bar and
     * speed layouts into their frames, applies the unit and theme, and starts the clock handler.
     */
    public void init() {

        // Each call starts a fresh route list, so a second init discards points gathered so far.
        latLngList = new ArrayList<>();
        manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if ((ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                && (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {

            // Fixes arrive at most every 3 s and only after moving at least 1 m. Each one reaches
            // onLocationChanged on this thread's looper.
            manager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                    MINIMUM_TIME_BETWEEN_UPDATE, MINIMUM_DISTANCE_CHANGE_FOR_UPDATE, this);

            // Registration above stays in place when GPS is off; the dialog only offers the system
            // settings or quits.
            if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                buildAlertMessageNoGps();
            }

            // New sample list for the average; samples from any earlier init are dropped.
            speedList = new ArrayList<>();

            LayoutInflater inflater = getLayoutInflater();

            //BaseLayout
            root = findViewById(R.id.root);

            //ToolBar
            frame = findViewById(R.id.toolbar);
            framBottom = findViewById(R.id.bottom_bar);

            //Map
            frameSpeed = findViewById(R.id.speed);
            frameMap = findViewById(R.id.map);
            layoutMini = findViewById(R.id.layout_mini);

            //ToolBar
            mToolBar = inflater.inflate(R.layout.layout_toolbar, null);
            mTime = mToolBar.findViewById(R.id.tb_time);
            mDistance = mToolBar.findViewById(R.id.tb_distance);
            mCheckin = mToolBar.findViewById(R.id.tb_check_in);
            mCamera = mToolBar.findViewById(R.id.tb_camera);
            mMenu = mToolBar.findViewById(R.id.tb_more);

            //Mini
            mMiniSpeed = findViewById(R.id.mini_speed);
            mMiniClock = findViewById(R.id.clock_mini);

            //Bottom
            mBottom = inflater.inflate(R.layout.layout_bottom, null);
            mMaxSpeed = mBottom.findViewById(R.id.speed_max);
            mChangeLimited = mBottom.findViewById(R.id.change);
            mMap = mBottom.findViewById(R.id.map);
            // The limit is a whole number in the current unit, default 50. The plain number set
            // here is overwritten with a unit suffix in either branch below.
            int limitedSpeed = preferences.getInt("max", 50);
            mMaxSpeed.setText(limitedSpeed + "");

            //Speed
            mSpeedView = inflater.inflate(R.layout.layout_speed, null);
            layoutSpeed = mSpeedView.findViewById(R.id.layout_main);
            layoutWarning = mSpeedView.findViewById(R.id.layout_warning);
            mClockSpeed = mSpeedView.findViewById(R.id.image);
            mSpeed = mSpeedView.findViewById(R.id.speed);
            imgWarning = mSpeedView.findViewById(R.id.icon_warning);
            txtWarning = mSpeedView.findViewById(R.id.txt_warning);

            // The suffix in strUnit is reused by changeLimitedSpeed when it redraws the limit.
            unit = preferences.getBoolean("unit", true);
            if (unit) {
                strUnit = "km/h";
                mMiniSpeed.setText("0km/h");
                mMaxSpeed.setText(limitedSpeed + strUnit);
            } else {
                strUnit = "mph";
                mMiniSpeed.setText("0mph");
                mMaxSpeed.setText(limitedSpeed + strUnit);
            }

            // These are the sound warning and vibration toggles. updateSpeed rereads "warning" on
            // each fix, but "vibrate" is read only here.
            isWarning = preferences.getBoolean("warning", true);
            isVibrate = preferences.getBoolean("vibrate", true);

            //add layout_map to view
            setupMap();

            //layout_map invisible
            frameMap.setVisibility(View.GONE);

            // setupMap empties frameSpeed, so the speed view must be added after it. The map
            // starts hidden, and the map button toggles it.
            frame.removeAllViews();
            frame.addView(mToolBar);

            framBottom.removeAllViews();
            framBottom.addView(mBottom);

            frameSpeed.removeAllViews();
            frameSpeed.addView(mSpeedView);

            // Loaded once and reused by the map toggle in onClick; flicker drives the over-limit
            // warning.
            slideDown = AnimationUtils.loadAnimation(this, R.anim.slide_to_left);
            slideUp = AnimationUtils.loadAnimation(this, R.anim.slide_to_right);
            fadeIn = AnimationUtils.loadAnimation(this, R.anim.fade_in);
            fadeOut = AnimationUtils.loadAnimation(this, R.anim.fade_out);
            flicker = AnimationUtils.loadAnimation(this, R.anim.flicker);

            // Created on the main thread, so the handler posts to the main looper. Message 1
            // redraws the toolbar clock after 1 s and reposts itself, so this single send keeps
            // the clock ticking.
            UpdateHandler handler = new UpdateHandler();
            handler.sendEmptyMessageDelayed(1, 1000);

            mChangeLimited.setOnClickListener(this);
            mMap.setOnClickListener(this);
            mMenu.setOnClickListener(this);
            mCamera.setOnClickListener(this);
            mCheckin.setOnClickListener(this);

            // The theme is applied last, after every view it recolours has been looked up.
            setupUI();

        } else {
            // The result lands in onRequestPermissionsResult, which calls init again once location
            // is granted.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_PERMISSION);
        }

    }

    /**
     * Decodes the drawable and logs its pixel width next to the screen width; nothing on screen
     * changes.
     */
    private void getDisplayMetrics(int drawable) {
        Bitmap b = BitmapFactory.decodeResource(getResources(), drawable);
        Log.d(TAG, "getDisplayMetrics: " + b.getWidth());

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        Log.d(TAG, "getDisplayMetrics: " + dm.widthPixels);

    }

    /**
     * Recolours every themed view from the "ui" preference, where true means dark. The dial image
     * also depends on the unit, with a km or mi variant in each theme. It needs init to have run,
     * since it touches the inflated views.
     */
    private void setupUI() {
        ui = preferences.getBoolean("ui", true);
        Log.d(TAG, "setupUI: " + ui);
        if (ui) {
            root.setBackgroundResource(R.drawable.bg_dark);
            mTime.setTextColor(getResources().getColor(R.color.colorYellow));
            mDistance.setTextColor(getResources().getColor(R.color.colorYellow));
            mCheckin.setImageResource(R.drawable.btn_check_in_dark);
            mCamera.setImageResource(R.drawable.btn_camera_dark);
            mMenu.setImageResource(R.drawable.btn_more_dark);
            mMiniClock.setImageResource(R.drawable.ic_speed_dark);
            mMiniSpeed.setTextColor(getResources().getColor(R.color.colorYellow));
            imgWarning.setImageResource(R.drawable.ic_warning_yello);
            txtWarning.setTextColor(getResources().getColor(R.color.colorYellow));
            mMaxSpeed.setTextColor(getResources().getColor(R.color.colorGray));
            mChangeLimited.setTextColor(getResources().getColor(R.color.colorGray));
            mMap.setImageResource(R.drawable.btn_map_dark);
            if (preferences.getBoolean("unit", true)) {
                mClockSpeed.setImageResource(R.drawable.ic_test_dark_km);
                // Only the dark km dial logs its bitmap and screen widths.
                getDisplayMetrics(R.drawable.ic_test_dark_km);
            } else {
                mClockSpeed.setImageResource(R.drawable.ic_test_dark_mi);
            }
            mSpeed.setTextColor(getResources().getColor(R.color.colorWhite));
        } else {
            root.setBackgroundResource(R.drawable.bg_light);
            mTime.setTextColor(getResources().getColor(R.color.toolbarTextColor));
            mDistance.setTextColor(getResources().getColor(R.color.toolbarTextColor));
            mCheckin.setImageResource(R.drawable.btn_check_in_light);
            mCamera.setImageResource(R.drawable.btn_camera_light);
            mMenu.setImageResource(R.drawable.btn_more_light);
            mMiniClock.setImageResource(R.drawable.ic_speed_light);
            mMiniSpeed.setTextColor(getResources().getColor(R.color.toolbarTextColor));
            imgWarning.setImageResource(R.drawable.ic_warning_red);
            txtWarning.setTextColor(getResources().getColor(R.color.colorRed));
            mMaxSpeed.setTextColor(getResources().getColor(R.color.toolbarTextColor));
            mChangeLimited.setTextColor(getResources().getColor(R.color.toolbarTextColor));
            mMap.setImageResource(R.drawable.btn_map_light);
            if (preferences.getBoolean("unit", true)) {
                mClockSpeed.setImageResource(R.drawable.ic_test_light_km);
            } else {
                mClockSpeed.setImageResource(R.drawable.ic_test_light_mi);
            }

            // Speed text is white in both themes.
            mSpeed.setTextColor(getResources().getColor(R.color.colorWhite));
        }
    }

    /**
     * The dialog is not cancellable, so the user must either open the location settings or answer
     * No. No cancels the dialog and calls finish, whose override also ends the process.
     */
    private void buildAlertMessageNoGps() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setMessage("Your GPS seems to be disabled, do you want to enable it?")
                .setCancelable(false)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                        finish();
                    }
                });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Taken again after onPause released it; onCreate's acquire still holds the first time.
        if (!mWakeLock.isHeld()) {
            mWakeLock.acquire();
        }
        // Until location is granted, init has not looked the views up.
        if (root == null) {
            return;
        }
        // Fixes stop in onPause and start again here, as init registered them.
        manager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                MINIMUM_TIME_BETWEEN_UPDATE, MINIMUM_DISTANCE_CHANGE_FOR_UPDATE, this);
        // Theme, limit and unit are reread on each return, so values changed while away show up.
        setupUI();
        int limitedSpeed = preferences.getInt("max", 50);
        mMaxSpeed.setText(limitedSpeed + "");
        unit = preferences.getBoolean("unit", true);
        if (unit) {
            strUnit = "km/h";
            mMaxSpeed.setText(limitedSpeed + strUnit);
        } else {
            strUnit = "mph";
            mMaxSpeed.setText(limitedSpeed + strUnit);
        }
    }

    /**
     * Buzzes for 100 ms. API 26 and up use a one-shot effect at amplitude 20 on the 1–255 scale;
     * older releases use the plain duration call.
     */
    private void vibrate() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            VibrationEffect effect = VibrationEffect.createOneShot(100, 20);
            v.vibrate(effect);
        } else {
            Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            v.vibrate(100);
        }
    }

    /**
     * Returns true when nothing is missing, including below API 23, where permissions are granted
     * at install. Otherwise it requests each missing storage permission, plus both location
     * permissions together when either is missing, and returns false. Example: storage granted and
     * only coarse denied gives a request for fine and coarse.
     */
    private boolean checkPermssion() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        List<String> listPermissionsNeeded = new ArrayList<>();

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
            listPermissionsNeeded.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
            listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.ACCESS_FINE_LOCATION);
            listPermissionsNeeded.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        }

        if (listPermissionsNeeded.size() == 0) {
            return true;
        } else {
            // Copies the list in order; onRequestPermissionsResult pairs each permission with its
            // result by that same index.
            String[] array = new String[listPermissionsNeeded.size()];
            int index = 0;
            for (String str : listPermissionsNeeded) {
                array[index] = str;
                index++;
            }
            // onRequestPermissionsResult runs init once location is granted, even with storage
            // denied.
            ActivityCompat.requestPermissions(this, array, REQUEST_PERMISSION);
        }
        return false;
    }

    /**
     * True only when both the GPS and network providers are on; either one off gives false.
     */
    private boolean checkGPSGranted() {
        LocationManager manager = (LocationManager) getSystemService(LOCATION_SERVICE);
        boolean isEnabledGps = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean isEnabledNetwork = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        if (isEnabledGps == true && isEnabledNetwork == true) {
            return true;
        }
        return false;
    }

    /**
     * Opens the location settings with request code 10 when a provider is off, and otherwise runs
     * init.
     */
    private void checkGPS() {
        if (checkGPSGranted() == false) {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            startActivityForResult(intent, 10);
        } else {
            init();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_PERMISSION) {
            // A denied location permission aborts, and so does an empty result (a request cancelled
            // because another was in flight). Storage may be denied: init needs location alone.
            if (grantResults.length == 0) {
                return;
            }
            // Example: storage denied with fine and coarse granted still reaches init, while any
            // denied _LOCATION entry returns first.
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_DENIED && permissions[i].endsWith("_LOCATION")) {
                    return;
                }
            }
            init();
        }
        // checkGPS runs once for each granted entry in this result.
        if (requestCode == 100) {
            for (int i : grantResults) {
                if (i == PackageManager.PERMISSION_GRANTED) {
                    checkGPS();
                }
            }
        }
    }

    /**
     * After the normal finish, System.exit(0) ends the whole process, taking any other activities
     * and the ad and location work with it.
     */
    @Override
    public void finish() {
        super.finish();
        System.exit(0);
    }

    /**
     * Handles each fix in order: speed first, then distance, then the route point. Example: two
     * fixes 250 m apart add 0.25 to totalDistance, shown as 0.25km, or as 0.16mi since 0.25 × 0.62
     * = 0.155 rounds up at two decimals.
     */
    @Override
    public void onLocationChanged(final Location location) {
        boolean metric = preferences.getBoolean("unit", true);
        if (location != null) {
            CLocation myLocation = new CLocation(location, true);
            this.updateSpeed(myLocation, isMapView);
            float[] distance = new float[1];
            if (previousLocation != null) {
                Location.distanceBetween(previousLocation.getLatitude(),
                        previousLocation.getLongitude(), location.getLatitude(),
                        location.getLongitude(), distance);
                Log.d(TAG, "onLocationChanged: " + mDistance + " - " + distance[0]);
                // distanceBetween writes metres into distance[0]; dividing by 1000 keeps
                // totalDistance in km whatever the display unit.
                totalDistance += (distance[0] / 1000);
                Formatter formatter = new Formatter(new StringBuilder());
                if (metric) {
                    formatter.format(Locale.US, "%.2f", totalDistance);
                    String fd = formatter.toString().replace(' ', '0');
                    mDistance.setText(fd + "km");
                } else {
                    // Miles are derived only for display, at 0.62 per km.
                    double distanceConvertByMile = (totalDistance * 0.62f);
                    formatter.format(Locale.US, "%.2f", distanceConvertByMile);
                    String fd = formatter.toString().replace(' ', '0');
                    mDistance.setText(fd + "mi");
                }

            }
            // Stored even on the first fix, so the next fix has a leg to measure.
            previousLocation = location;

            LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
            // Every non-null fix adds a point, whatever its accuracy.
            latLngList.add(latLng);
        }
    }

    /**
     * Provider and status changes are ignored; only onLocationChanged does any work.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    public void onGpsStatusChanged(int event) {

    }

    /**
     * Shows one speed sample and drives the over-limit warning. The limit from "max" is compared
     * with the speed truncated to an int, so with a limit of 50, 49.9 stays quiet and 50.0 warns.
     * While over the limit, the sound starts once and then loops, the vibration fires on every
     * fix, and the warning layout flickers; the first fix below the limit stops all three.
     * isMiniMap picks the small readout with a unit suffix, or the big dial text without one.
     */
    private void updateSpeed(CLocation location, boolean isMiniMap) {
        boolean metric = preferences.getBoolean("unit", true);
        int maxSpeedMetric = preferences.getInt("max", 50);
        isWarning = preferences.getBoolean("warning", true);
        float nCurrentSpeed = 0;

        if (location != null) {
            // This uses the unit field rather than the metric value just read. Both come from the
            // same preference, but unit is refreshed only in init and onResume.
            location.setbUseMetricUnits(unit);
            nCurrentSpeed = location.getSpeed();
        }

        Formatter fmt = new Formatter(new StringBuilder());
        // Two decimals in the US locale, so the separator is always a dot; 12.3 shows as 12.30.
        fmt.format(Locale.US, "%.2f", nCurrentSpeed);
        String strCurrentSpeed = fmt.toString();
        strCurrentSpeed = strCurrentSpeed.replace(' ', '0');

        //add speed to AvgSpeed
        speedList.add(nCurrentSpeed);

        // maxSpeed only grows, and holds the display unit's value until saveData converts it.
        if (nCurrentSpeed >= maxSpeed) {
            maxSpeed = nCurrentSpeed;
        }

        //warning
        if ((int) nCurrentSpeed >= maxSpeedMetric) {
            layoutWarning.setVisibility(View.VISIBLE);
            layoutWarning.startAnimation(flicker);
            if (isWarning) {
                // Without this check, each fix over the limit would create another looping player.
                if (playing == false) {
                    Log.d(TAG, "onClick: TRUE");
                    media = MediaPlayer.create(this, R.raw.warning);
                    media.setVolume(200, 200);
                    media.setLooping(true);
                    media.start();
                    playing = true;
                }
            }

            if(isVibrate){
                vibrate();
            }
        } else {
            //Stop
            if (playing == true) {
                // The player is released rather than paused, so the next warning creates a fresh
                // one.
                playing = false;
                media.release();
                media = null;
            }

            // Both the animation and the view's attachment are cleared, so the hidden layout stops
            // flickering.
            flicker.cancel();
            layoutWarning.clearAnimation();
            layoutWarning.setVisibility(View.GONE);
        }

        // The dial text carries no unit, because the dial image already shows it.
        if (isMiniMap) {
            if (metric) {
                mMiniSpeed.setText(strCurrentSpeed + "km/h");
            } else {
                mMiniSpeed.setText(strCurrentSpeed + "mph");
            }
        } else {
            mSpeed.setText(strCurrentSpeed);
        }

    }

    /**
     * Puts a new MapFragment into the map container and keeps it as the check-in listener. The
     * listener is assigned before the transaction commits, and it is used only later from a tap or
     * an activity result.
     */
    private void setupMap() {
        //Create new fragment and transaction
        frameSpeed.removeAllViews();
        MapFragment newFragment = new MapFragment();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // put the map fragment into the map container
        transaction.replace(R.id.map, newFragment, newFragment.getClass().getName());
        setListener(newFragment);
        // Commit the transaction
        transaction.commit();

    }

    /**
     * Back first shows the rate dialog. Only "later" performs the normal back, which finishes the
     * activity and, through the finish override, the process. "rate" calls Utils.rateApp and
     * leaves the activity open.
     */
    @Override
    public void onBackPressed() {
        DialogRate dialog = new DialogRate(this, new DialogRate.OnButtonClicked() {
            @Override
            public void laterClicked() {

                MainActivity.super.onBackPressed();
            }

            @Override
            public void rateClicked() {
                Utils.rateApp(MainActivity.this);
            }
        });
        // The window background is transparent and the dialog has no title, so only its own layout
        // shows; the feature request comes before show.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.show();
    }

    /**
     * Builds the trip summary and hands it to the listener: the average of all samples, the max,
     * the distance in km, the HH:mm span and the encoded route. Example in km/h with samples 40,
     * 60 and 50: the average is 50.00 and the max is 60.00. With no samples, 0f / 0 gives NaN,
     * which formats as "NaN". Only startTime is reset, so later check-ins still count every
     * sample, the max and the distance since init.
     */
    private void saveData() {
        Log.d(TAG, "onBackPressed: " + maxSpeed);
        //Save Data

        //Avg
        float avg = 0f;
        float sum = 0f;
        for (int i = 0; i < speedList.size(); i++) {
            sum += speedList.get(i);
        }
        avg = sum / speedList.size();

        //Stop the warning sound
        if (playing == true) {
            // The sound stops at check-in even when still over the limit; the next fix over it
            // restarts it.
            playing = false;
            media.release();
            media = null;
        }

        //Time
        endTime = getTime();
        String time = startTime + " - " + endTime;
        // PolyUtil encodes the full point list as one polyline string, in the order the fixes
        // arrived.
        String polyLine = PolyUtil.encode(latLngList);
        Log.d(TAG, "onBackPressed: " + time);

        // Trips are stored in km/h, while the samples are in the unit shown.
        float toKph = unit ? 1f : 1 / 0.62f;

        //Max
        Formatter fmMax = new Formatter(new StringBuilder());
        // Example in mph: a max of 31 becomes 31 × (1 / 0.62) = 50.00 km/h.
        fmMax.format(Locale.US, "%.2f", maxSpeed * toKph);
        String sMax = fmMax.toString().replace(' ', '0');

        //Distance
        Formatter fmDis = new Formatter(new StringBuilder());
        // Distance is already kept in km, so it gets no conversion.
        fmDis.format(Locale.US, "%.2f", totalDistance);
        String sDis = fmDis.toString().replace(' ', '0');

        //Avg
        Formatter fmAvg = new Formatter(new StringBuilder());
        fmAvg.format(Locale.US, "%.2f", avg * toKph);
        String sAvg = fmAvg.toString().replace(' ', '0');

        // Reset after the span is built, so the next check-in starts from this moment.
        startTime = getTime();
        listener.updateDatabase(time, sDis, sMax, sAvg, polyLine);

    }

    /**
     * 24-hour HH:mm in the default locale and time zone. There is no date, so a trip across
     * midnight reads, say, 23:50 - 00:10.
     */
    private String getTime() {
        SimpleDateFormat format = new SimpleDateFormat("HH:mm");
        Calendar calendar = Calendar.getInstance();
        return format.format(calendar.getTime());
    }

    /**
     * An inner class, so it can reach mTime. Each message 1 redraws the clock and posts the next,
     * and any other what value is ignored.
     */
    class UpdateHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                SimpleDateFormat format = new SimpleDateFormat("HH:mm");
                Calendar calendar = Calendar.getInstance();
                String time = format.format(calendar.getTime());
                mTime.setText(time);
                sendEmptyMessageDelayed(1, 1000);
            }
        }
    }

    /**
     * Paired with onResume. manager is assigned before init's permission check, so removeUpdates
     * has a manager even when init never got permission.
     */
    @Override
    protected void onPause() {
        Log.d(TAG, "onPause: pause");
        super.onPause();
        // onResume registers for fixes and takes the wake lock again.
        manager.removeUpdates(this);
        mWakeLock.release();
        // With no fix to stop it, the warning sound stops here; the next fix over the limit
        // starts it again.
        if (playing == true) {
            playing = false;
            media.release();
            media = null;
        }
    }

    /**
     * Dispatches by view id for the five buttons registered in init.
     */
    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.change:
                changeLimitedSpeed();
                break;
            case R.id.map:
                // Showing the map swaps the icon to the speed button and resets the mini readout
                // to zero in the current unit until the next fix. The map then slides in while the
                // speed frame fades out.
                if (isMapView == false) {
                    if (ui) {
                        mMap.setImageResource(R.drawable.btn_speed_test_dark);
                    } else {
                        mMap.setImageResource(R.drawable.btn_speed_test_light);
                    }
                    if (preferences.getBoolean("unit", true)) {
                        mMiniSpeed.setText("0km/h");
                    } else {
                        mMiniSpeed.setText("0mph");
                    }
                    frameMap.startAnimation(slideUp);
                    frameMap.setVisibility(View.VISIBLE);
                    frameSpeed.startAnimation(fadeOut);
                    layoutMini.startAnimation(fadeIn);
                    layoutMini.setVisibility(View.VISIBLE);
                    isMapView = true;
                } else {
                    if (ui) {
                        mMap.setImageResource(R.drawable.btn_map_dark);
                    } else {
                        mMap.setImageResource(R.drawable.btn_map_light);
                    }
                    // Back to the dial, with the reverse animations; the mini readout is hidden
                    // again.
                    frameMap.startAnimation(slideDown);
                    frameMap.setVisibility(View.GONE);
                    frameSpeed.startAnimation(fadeIn);
                    layoutMini.startAnimation(fadeOut);
                    layoutMini.setVisibility(View.GONE);
                    isMapView = false;
                }
                break;
            case R.id.tb_more:
                // History and settings open as separate activities; this one pauses, and onResume
                // reloads settings on return.
                DialogOptions dialog = new DialogOptions(this, new DialogOptions.OnButtonClicked() {
                    @Override
                    public void onHistoryClicked() {
                        Intent intent = new Intent(MainActivity.this, HistoryActivity.class);
                        startActivity(intent);
                    }

                    @Override
                    public void onSettingsClicked() {
                        Intent intent = new Intent(MainActivity.this, ActivitySettings.class);
                        startActivity(intent);
                    }
                });
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);


                // Anchored at the top end corner, offset 50 px across and 80 px down.
                WindowManager.LayoutParams layoutParams = dialog.getWindow().getAttributes();
                layoutParams.gravity = Gravity.TOP | Gravity.END;
                layoutParams.x = 50;
                layoutParams.y = 80;
                dialog.show();
                break;

            case R.id.tb_camera:
                // Up to API 21, the camera returns through code 123 with whatever the result
                // intent carries. Newer releases write a full-size photo to a file handed over
                // through FileProvider.
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    startActivityForResult(intent, 123);
                } else {
                    dispatchTakePictureIntent();
                }
                break;
            case R.id.tb_check_in:
                // Check-in sends the trip summary to the map fragment.
                saveData();
                break;

            default:
                break;
        }
    }

    private void setListener(ICheckIn listener){
        this.listener = listener;
    }

    /**
     * Proceeds only if some activity can take the picture and the file was created; otherwise the
     * tap does nothing. The file goes to the camera as a content URI from FileProvider under the
     * given authority, and onActivityResult builds the same URI again.
     */
    private void dispatchTakePictureIntent() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            // Create the File where the photo should go
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                // Error occurred while creating the File; an earlier photo's file is not reused
                photoFile = null;
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                Uri photoURI = FileProvider.getUriForFile(this, "com.melnovio.meter.pro.fileprovider", photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                startActivityForResult(takePictureIntent, REQUEST_CAMERA);
            }
        }
    }

    /**
     * Creates an empty .jpg in the app's external pictures directory and records its path in the
     * field and in preferences. The camera result can then find the file even after the activity
     * is recreated. createTempFile adds a generated part to the prefix, so two taps in the same
     * second still get separate files.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_img_" + timeStamp;
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        mCurrentPhotoPath = image.getAbsolutePath();
        SharedPreferences.Editor editor = getSharedPreferences("speed", Context.MODE_PRIVATE).edit();
        editor.putString("current_photo", mCurrentPhotoPath);
        editor.apply();
        return image;
    }

    /**
     * Sends the new photo's URI string to the listener for its marker. A cancelled or failed
     * capture changes nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CAMERA) {
            if (resultCode == RESULT_OK) {
                // photoFile is the file created before the camera launched; an activity recreated
                // meanwhile finds its path under "current_photo". The result intent is not read on
                // this path because the image was written to EXTRA_OUTPUT.
                if (photoFile == null) {
                    photoFile = new File(preferences.getString("current_photo", ""));
                }
                Uri photoUri = FileProvider.getUriForFile(this, "com.melnovio.meter.pro.fileprovider", photoFile);
                Log.d(TAG, "onActivityResult: " + photoUri.toString());
                // Both camera paths hand the listener the URI as a string.
                listener.setPictureToMarker(photoUri.toString());

            }
        }

        if (requestCode == 123) {
            if (resultCode == RESULT_OK) {
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
                    // The URI comes from the returned intent, so a null intent, or one with only a
                    // thumbnail and no URI, skips the marker update.
                    if (data != null && data.getData() != null) {
                        Uri photoUri = data.getData();
                        String path = photoUri.toString();
                        listener.setPictureToMarker(path);
                    }
                }
            }
        }

    }

    /**
     * Opens the limit dialog. OK accepts 30–130 in km/h or 19–80 in mph, both inclusive, then
     * saves the value under "max" and shows it. Outside the range, it toasts the allowed range
     * without saving. Example: 25 is saved in mph mode but rejected in km/h mode.
     */
    private void changeLimitedSpeed() {
        DialogSpeedChange dialog = new DialogSpeedChange(this, new DialogSpeedChange.OnButtonClicked() {
            // One editor is made with the dialog listener and reused for each OK; commit writes
            // synchronously.
            SharedPreferences.Editor editor = preferences.edit();

            @Override
            public void okClicked(String speed) {
                // Text that is not a whole number makes parseInt throw NumberFormatException.
                int limitedSpeed = Integer.parseInt(speed);
                // The unit is reread from preferences, while the label suffix strUnit comes from
                // the last init or onResume.
                boolean unit = preferences.getBoolean("unit", true);
                if (unit) {
                    if (limitedSpeed >= 30 && limitedSpeed <= 130) {
                        mMaxSpeed.setText(limitedSpeed + strUnit);
                        editor.putInt("max", limitedSpeed);
                        editor.commit();
                    } else {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.limited_speed_change_kph), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    if (limitedSpeed >= 19 && limitedSpeed <= 80) {
                        mMaxSpeed.setText(limitedSpeed + strUnit);
                        editor.putInt("max", limitedSpeed);
                        editor.commit();
                    } else {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.limited_speed_change_mph), Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void cancelClicked() {

            }
        });
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.show();
    }
}
