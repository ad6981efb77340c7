/*
 * Shows one saved trip by placing a new HistoryMapFragment in the map container.
 */
package com.melnovio.meter.pro.speedcounter.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;

import com.melnovio.meter.pro.speedcounter.R;
import com.melnovio.meter.pro.speedcounter.fragment.HistoryMapFragment;

public class MapActivity extends AppCompatActivity {
    HistoryMapFragment mapFragment;
    FragmentTransaction transaction;

    @Override
    protected void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_map);

        mapFragment = new HistoryMapFragment();
        transaction = getSupportFragmentManager().beginTransaction();
        // The fragment's class name serves as its tag in the fragment manager.
        transaction.replace(R.id.map, mapFragment, mapFragment.getClass().getName()).commit();
    }

    /**
     * HistoryActivity finished itself when it opened this screen, so back starts it again before
     * this activity closes and returns the user to the trip list.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent(MapActivity.this, HistoryActivity.class);
        startActivity(intent);
        super.onBackPressed();
    }
}
