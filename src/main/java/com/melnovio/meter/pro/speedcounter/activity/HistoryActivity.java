/*
 * Lists saved trips from MapDatabase in a vertical RecyclerView and lets the user open, delete or
 * share each one through the adapter's callbacks. Opening passes the trip id to MapActivity and
 * finishes this screen. Deleting asks for confirmation, removes the row and reruns init to rebuild
 * the list. Sharing formats the trip's time, distance and speeds as plain text in the unit stored
 * in the shared "speed" preferences, and the theme flag there picks a dark or light look.
 */
package com.melnovio.meter.pro.speedcounter.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melnovio.meter.pro.speedcounter.R;
import com.melnovio.meter.pro.speedcounter.adapter.HistoryAdapter;
import com.melnovio.meter.pro.speedcounter.dialog.DialogDelete;
import com.melnovio.meter.pro.speedcounter.model.MapDatabase;
import com.melnovio.meter.pro.speedcounter.model.MyItem;

import java.util.Formatter;
import java.util.List;
import java.util.Locale;

public class HistoryActivity extends AppCompatActivity implements View.OnClickListener {
    private static final String TAG = HistoryActivity.class.getSimpleName();
    private RecyclerView mRecycler;
    private HistoryAdapter adapter;
    private MapDatabase database;
    private List<MyItem> list;
    private SharedPreferences preferences;
    /**
     * Both are read from preferences in init: theme picks the colours, and unit picks km/h or mph
     * for shared text.
     */
    private boolean theme, unit;
    private RelativeLayout mRoot;
    private TextView mHistory;
    private ImageView mBack;
    private HistoryAdapter mAdapter;
    private boolean isDelete;

    @Override
    protected void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_history);

        init();
    }

    /**
     * Runs from onCreate and again after each delete. Every run opens a new MapDatabase, reloads
     * the full history and installs a fresh adapter and listener, so the list matches the database
     * after a delete.
     */
    private void init() {
        preferences = getSharedPreferences("speed", MODE_PRIVATE);

        mRoot = findViewById(R.id.root);
        mBack = findViewById(R.id.back);
        mHistory = findViewById(R.id.history);
        mRecycler = findViewById(R.id.recycler);

        mBack.setOnClickListener(this);

        theme = preferences.getBoolean("ui", true);
        // Calls the private boolean overload below, not Activity.setTheme(int).
        setTheme(theme);

        database = new MapDatabase(HistoryActivity.this);
        list = database.getAllHistory();

        unit = preferences.getBoolean("unit", true);

        mAdapter = new HistoryAdapter(HistoryActivity.this, list, theme);
        mRecycler.setLayoutManager(new LinearLayoutManager(HistoryActivity.this, LinearLayoutManager.VERTICAL, false));
        mRecycler.setAdapter(mAdapter);

        mAdapter.setOnItemClickedListener(new HistoryAdapter.OnItemClickedListener() {
            @Override
            public void onItemClicked(int id) {
                // The trip travels to MapActivity under the "id" extra. Finishing here is why
                // MapActivity's back press starts this screen again.
                Intent intent = new Intent(HistoryActivity.this, MapActivity.class);
                intent.putExtra("id", id);
                startActivity(intent);
                finish();
            }

            @Override
            public void onDeleteData(int id) {
                deleteItem(id);
            }

            @Override
            public void shareData(int id) {
                shareIntent(id);
            }
        });
    }

    /**
     * Builds four labelled lines, with the time as stored and the others passed through
     * showDistance and showSpeed, and hands them to the system share chooser as text/plain.
     */
    private void shareIntent(int id) {
        MyItem item = database.getHistory(id);
        String string = getResources().getString(R.string.time) + " " + item.getTimeTravel() + "\n"
                + getResources().getString(R.string.distance) + " " + showDistance(item.getDistance()) + "\n"
                + getResources().getString(R.string.max_speed) + " " + showSpeed(item.getMaxSpeed()) + "\n"
                + getResources().getString(R.string.avg) + " " + showSpeed(item.getAvgSpeed());
        Log.d(TAG, "shareIntent: " + string);


        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "sample");
        sendIntent.putExtra(Intent.EXTRA_TEXT, string);
        sendIntent.setType("text/plain");
        startActivity(Intent.createChooser(sendIntent, "Share using"));
    }

    /**
     * Stored speeds are read as km/h strings, and mph multiplies them by 0.62. Locale.US keeps a
     * dot as the decimal mark, e.g. "100" gives "100.00km/h" or "62.00mph".
     */
    private String showSpeed(String max_avgSpeed) {
        double avg = Double.parseDouble(max_avgSpeed);
        Log.d(TAG, "showDisNSpeed: " + avg);
        Formatter f = new Formatter(new StringBuilder());
        if (unit) {
            f.format(Locale.US, "%.2f", avg);
            return f.toString().replace(' ', '0') + "km/h";
        } else {
            avg = 0.62f * avg;
            f.format(Locale.US, "%.2f", avg);
            return f.toString().replace(' ', '0') + "mph";
        }
    }

    /**
     * Distance follows the same scheme, e.g. "12.5" gives "12.50km" or "7.75mile".
     */
    private String showDistance(String distanceKm) {
        double distance = Double.parseDouble(distanceKm);
        Formatter formatter = new Formatter(new StringBuilder());
        Log.d(TAG, "showDisNSpeed: " + distanceKm);
        if (unit) {
            formatter.format(Locale.US, "%.2f", distance);
            return formatter.toString().replace(' ', '0') + "km";
        } else {
            distance = 0.62f * distance;
            formatter.format(Locale.US, "%.2f", distance);
            return formatter.toString().replace(' ', '0') + "mile";
        }
    }

    private void deleteItem(final int id) {
        DialogDelete dialogDelete = new DialogDelete(HistoryActivity.this, new DialogDelete.OnButtonClicked() {
            @Override
            public void onOkClicked() {
                database.deleteHistory(id);
                mAdapter.notifyDataSetChanged();
                init();
            }

            @Override
            public void onCancelClicked() {

            }
        });
        dialogDelete.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialogDelete.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogDelete.show();
    }

    /**
     * A true theme means dark, matching the "ui" flag on the settings screen.
     */
    private void setTheme(final boolean theme) {
        if (theme) {
            mRoot.setBackgroundResource(R.drawable.bg_dark);
            mHistory.setTextColor(getResources().getColor(R.color.colorWhite));
            mBack.setImageResource(R.drawable.btn_back_dark);
        } else {
            mRoot.setBackgroundResource(R.drawable.bg_light);
            mHistory.setTextColor(getResources().getColor(R.color.toolbarTextColor));
            mBack.setImageResource(R.drawable.btn_back_light);
        }
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    @Override
    public void onClick(final View view) {
        switch (view.getId()) {
            case R.id.back:
                finish();
                break;
        }
    }
}
