/*
 * Settings screen that shows and edits the values kept in the private "speed" preferences: the
 * theme flag "ui", the unit flag "unit" (true means km/h), the "warning" and "vibrate" flags and
 * the speed limit "max". onCreate loads each value into a field and paints its view. onClick flips
 * a field, writes it through the shared editor and commits at once. Switching the unit also clamps
 * the stored limit into the new unit's range, and the limit itself is edited through a dialog that
 * checks its input against that range. setupUI repaints the screen in a dark or light scheme
 * chosen by the ui field.
 */
package com.melnovio.meter.pro.speedcounter.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melnovio.meter.pro.speedcounter.R;
import com.melnovio.meter.pro.speedcounter.dialog.DialogSpeedChange;

public class ActivitySettings extends AppCompatActivity implements View.OnClickListener {
    private static final String TAG = ActivitySettings.class.getSimpleName();
    private TextView mUnit, mMaxSpeed, settings, line1, line2, line3, line4, line5;
    private ImageView mUI, mWarning, mVibrate, mBack;
    private LinearLayout ln;
    /**
     * One editor, made once in onCreate, serves every handler, and each change is saved with a
     * synchronous commit.
     */
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;
    /**
     * Copies of the stored flags. onClick picks its branch from these, so each handler updates its
     * field right after committing to keep field and preference in step.
     */
    private boolean unit, ui, warning, vibrate;
    private RelativeLayout root;
    /**
     * The limit as a plain number in the current unit; switching the unit clamps it but never
     * converts it.
     */
    private int maxSpeed;
    /**
     * Suffix joined to the limit without a space, e.g. 50 with "km/h" shows "50km/h".
     */
    private String strUnit;
    private Animation animation;

    @Override
    protected void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_setting);

        // HistoryActivity reads the same "speed" file and the "ui" and "unit" keys, so those key
        // names must match there.
        preferences = getSharedPreferences("speed", Context.MODE_PRIVATE);
        editor = preferences.edit();

        root = findViewById(R.id.root);
        ln = findViewById(R.id.ln);

        //text view
        line1 = findViewById(R.id.line_1);
        line2 = findViewById(R.id.line_2);
        line3 = findViewById(R.id.line_3);
        line4 = findViewById(R.id.line_4);
        line5 = findViewById(R.id.line_5);
        settings = findViewById(R.id.settings);
        mUnit = findViewById(R.id.unit);
        mMaxSpeed = findViewById(R.id.max);

        //image view
        mUI = findViewById(R.id.interf);
        mWarning = findViewById(R.id.warning);
        mVibrate = findViewById(R.id.vibrate);
        mBack = findViewById(R.id.back);

        // onclick
        mUnit.setOnClickListener(this);
        mMaxSpeed.setOnClickListener(this);
        mUI.setOnClickListener(this);
        mWarning.setOnClickListener(this);
        mVibrate.setOnClickListener(this);
        mBack.setOnClickListener(this);

        // Fade-in played on the unit label each time the unit is switched.
        animation = AnimationUtils.loadAnimation(this, R.anim.fade_in);

        //ui
        ui = preferences.getBoolean("ui", true);
        if (ui) {
            mUI.setImageResource(R.drawable.ic_on);
        } else {
            mUI.setImageResource(R.drawable.ic_off);
        }

        // Needs the ui field read above and every text and image view found first, since it
        // recolours them all.
        setupUI();

        //unit
        unit = preferences.getBoolean("unit", true);
        //warning
        warning = preferences.getBoolean("warning", true);
        //vibrate
        vibrate = preferences.getBoolean("vibrate", true);

        //set unit
        if (unit) {
            strUnit = "km/h";
            mUnit.setText(strUnit);
        } else {
            strUnit = "mph";
            mUnit.setText(strUnit);
        }

        //set warning
        if (warning) {
            mWarning.setImageResource(R.drawable.ic_on);
        } else {
            mWarning.setImageResource(R.drawable.ic_off);
        }

        //set vibrate
        if (vibrate) {
            mVibrate.setImageResource(R.drawable.ic_on);
        } else {
            mVibrate.setImageResource(R.drawable.ic_off);
        }

        //max speed
        maxSpeed = preferences.getInt("max", 50);
        Log.d(TAG, "onCreate: " + maxSpeed);
        mMaxSpeed.setText(maxSpeed + strUnit);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.unit:
                //change unit
                if (unit) {
                    mUnit.startAnimation(animation);
                    editor.putBoolean("unit", !unit);
                    mUnit.setText(R.string.mph);
                    strUnit = "mph";

                    maxSpeed = preferences.getInt("max", 50);
                    if (maxSpeed > 80) {
                        maxSpeed = 80;
                        editor.putInt("max", 80);
                    }
                    if (maxSpeed < 19) {
                        maxSpeed = 19;
                        editor.putInt("max", 19);
                    }
                    mMaxSpeed.setText(maxSpeed + strUnit);
                    // One commit saves the unit flag together with any clamped limit.
                    editor.commit();
                    unit = false;
                } else {
                    // mph → km/h: the stored limit, re-read as above, is kept within 30..80, e.g.
                    // 19 → 30 and 100 → 80. The km/h dialog itself accepts up to 130.
                    maxSpeed = preferences.getInt("max", 50);
                    if (maxSpeed > 80) {
                        maxSpeed = 80;
                        editor.putInt("max", 80);
                    }
                    if (maxSpeed < 30) {
                        maxSpeed = 30;
                        editor.putInt("max", 30);
                    }

                    mUnit.startAnimation(animation);
                    mUnit.setText(R.string.kph);
                    editor.putBoolean("unit", !unit);
                    strUnit = "km/h";
                    mMaxSpeed.setText(maxSpeed + strUnit);
                    editor.commit();
                    unit = true;
                }
                break;

            case R.id.interf:
                //change ui
                if (ui) {
                    mUI.setImageResource(R.drawable.ic_off);
                    editor.putBoolean("ui", !ui);
                    editor.commit();
                    ui = false;
                    setupUI();
                } else {
                    mUI.setImageResource(R.drawable.ic_on);
                    editor.putBoolean("ui", !ui);
                    editor.commit();
                    ui = true;
                    setupUI();
                }
                break;

            case R.id.warning:
                //change warning
                if (warning) {
                    mWarning.setImageResource(R.drawable.ic_off);
                    editor.putBoolean("warning", !warning);
                    editor.commit();
                    warning = false;
                } else {
                    mWarning.setImageResource(R.drawable.ic_on);
                    editor.putBoolean("warning", !warning);
                    editor.commit();
                    warning = true;
                }

                break;

            case R.id.vibrate:
                //change vibrate
                if (vibrate) {
                    mVibrate.setImageResource(R.drawable.ic_off);
                    editor.putBoolean("vibrate", !vibrate);
                    editor.commit();
                    vibrate = false;
                } else {
                    mVibrate.setImageResource(R.drawable.ic_on);
                    editor.putBoolean("vibrate", !vibrate);
                    editor.commit();
                    vibrate = true;
                }
                break;

            case R.id.max:
                changeLimitedSpeed();
                break;

            case R.id.back:
                finish();
                break;

            default:
                break;
        }
    }

    /**
     * Opens the limit dialog. okClicked checks the entered text against the range of the unit read
     * from preferences, which matches the unit field after every commit above. The text is parsed
     * with Integer.parseInt, so it is expected to be a whole number.
     */
    private void changeLimitedSpeed() {
        DialogSpeedChange dialogSpeedChange = new DialogSpeedChange(this, new DialogSpeedChange.OnButtonClicked() {
            @Override
            public void okClicked(final String speed) {
                if (preferences.getBoolean("unit", true)) {
                    int i = Integer.parseInt(speed);
                    // km/h accepts 30..130 inclusive: 25 or 131 only shows a toast and keeps the
                    // old limit, while 130 is saved.
                    if (i < 30 || i > 130) {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.limited_speed_change_kph), Toast.LENGTH_SHORT).show();
                    } else {
                        // The label shows the text as entered, and the stored value is its parsed
                        // int.
                        mMaxSpeed.setText(speed + strUnit);
                        editor.putInt("max", Integer.parseInt(speed));
                        editor.commit();
                    }
                } else {
                    int i = Integer.parseInt(speed);
                    // mph accepts 19..80 inclusive, e.g. 18 is refused and 80 is saved.
                    if (i < 19 || i > 80) {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.limited_speed_change_mph), Toast.LENGTH_SHORT).show();
                    } else {
                        mMaxSpeed.setText(speed + strUnit);
                        editor.putInt("max", Integer.parseInt(speed));
                        editor.commit();
                    }
                }
            }

            @Override
            public void cancelClicked() {

            }
        });
        // Both window calls come before show(), because a window feature can only be requested
        // before the dialog's content is set.
        dialogSpeedChange.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialogSpeedChange.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogSpeedChange.show();
    }

    /**
     * When ui is true, the screen gets a dark background, white text and the dark back button.
     * When it is false, it gets a light background, toolbarTextColor text and the light back
     * button. Every view listed must be repainted in both branches, or it keeps the previous
     * scheme's colour.
     */
    private void setupUI() {
        if (ui) {
            settings.setTextColor(getResources().getColor(R.color.colorWhite));
            line1.setTextColor(getResources().getColor(R.color.colorWhite));
            line2.setTextColor(getResources().getColor(R.color.colorWhite));
            line3.setTextColor(getResources().getColor(R.color.colorWhite));
            line4.setTextColor(getResources().getColor(R.color.colorWhite));
            line5.setTextColor(getResources().getColor(R.color.colorWhite));
            mUnit.setTextColor(getResources().getColor(R.color.colorWhite));
            mMaxSpeed.setTextColor(getResources().getColor(R.color.colorWhite));
            mBack.setImageResource(R.drawable.btn_back_dark);

            root.setBackgroundResource(R.drawable.bg_dark);
        } else {
            settings.setTextColor(getResources().getColor(R.color.toolbarTextColor));
            line1.setTextColor(getResources().getColor(R.color.toolbarTextColor));
            line2.setTextColor(getResources().getColor(R.color.toolbarTextColor));
            line3.setTextColor(getResources().getColor(R.color.toolbarTextColor));
            line4.setTextColor(getResources().getColor(R.color.toolbarTextColor));
            line5.setTextColor(getResources().getColor(R.color.toolbarTextColor));
            mUnit.setTextColor(getResources().getColor(R.color.toolbarTextColor));
            mMaxSpeed.setTextColor(getResources().getColor(R.color.toolbarTextColor));
            mBack.setImageResource(R.drawable.btn_back_light);

            root.setBackgroundResource(R.drawable.bg_light);
        }
    }
}
