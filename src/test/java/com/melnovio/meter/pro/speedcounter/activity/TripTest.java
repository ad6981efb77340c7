/*
 * Drives the speed meter's activities end to end under Robolectric. Fixes fed through TestSupport
 * become a trip, check-in stores it in MapDatabase, and the history list, trip map and camera flow
 * are each checked against that database. The stubbed Google Maps classes keep whatever they are
 * given, so assertions read markers, polylines and the camera straight off the GoogleMap returned
 * by map(). A new MapDatabase on the TestSupport application is built before each test, and the
 * history field is set by history() and reused by later steps of the same test.
 */
package com.melnovio.meter.pro.speedcounter.activity;

import static com.melnovio.meter.pro.speedcounter.TestSupport.app;
import static com.melnovio.meter.pro.speedcounter.TestSupport.fix;
import static com.melnovio.meter.pro.speedcounter.TestSupport.host;
import static com.melnovio.meter.pro.speedcounter.TestSupport.idle;
import static com.melnovio.meter.pro.speedcounter.TestSupport.startMain;
import static com.melnovio.meter.pro.speedcounter.TestSupport.text;
import static com.melnovio.meter.pro.speedcounter.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;
import com.google.maps.android.PolyUtil;
import com.melnovio.meter.pro.speedcounter.R;
import com.melnovio.meter.pro.speedcounter.dialog.DialogDelete;
import com.melnovio.meter.pro.speedcounter.fragment.HistoryMapFragment;
import com.melnovio.meter.pro.speedcounter.fragment.MapFragment;
import com.melnovio.meter.pro.speedcounter.model.CheckInPhoto;
import com.melnovio.meter.pro.speedcounter.model.MapDatabase;
import com.melnovio.meter.pro.speedcounter.model.MyItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TripTest {
    private MapDatabase database;
    /**
     * Set by history() and read again after a delete, when the list is laid out anew and the share
     * and open intents are taken from this activity.
     */
    private HistoryActivity history;

    @Before
    public void setUp() throws Exception {
        host();
        database = new MapDatabase(app());
    }

    @Test
    public void checkInSavesTheTripAndHistoryListsIt() throws Exception {
        MainActivity main = startMain().get();
        // These two fixes lie 0.01347° of longitude apart on the equator, which is about 1.50 km.
        // The expected 72.00 is 20 × 3.6, and 54.00 is the mean of 10 and 20 times 3.6.
        fix(0, 0, 10f);
        fix(0, 0.01347, 20f);
        main.findViewById(R.id.tb_check_in).performClick();

        MyItem trip = database.getAllHistory().get(0);
        // Only the shape of the time range is checked, because the times come from the clock.
        assertTrue(trip.getTimeTravel().matches("\\d\\d:\\d\\d - \\d\\d:\\d\\d"));
        assertEquals("1.50", trip.getDistance());
        assertEquals("72.00", trip.getMaxSpeed());
        assertEquals("54.00", trip.getAvgSpeed());
        // The 1e-5 tolerance matches the five decimal places that polyline encoding keeps.
        assertEquals(0.01347, PolyUtil.decode(trip.getPolyLine()).get(1).longitude, 1e-5);
        // No photo was taken, so the stored photo list is an empty JSON array.
        assertEquals("[]", trip.getListPic());

        View row = history().getChildAt(0);
        assertEquals("1.50km", text(row, R.id.distance));
        assertEquals("72.00km/h", text(row, R.id.max));
        assertEquals("54.00km/h", text(row, R.id.avg));
        assertTrue(waitFor(() -> ((ImageView) row.findViewById(R.id.img)).getDrawable() != null));
    }

    @Test
    public void aPhotoBecomesABubbleMarkerAndIsSavedWithTheTrip() throws Exception {
        // Registers an activity for ACTION_IMAGE_CAPTURE in Robolectric's package manager, so the
        // camera button has one to start.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera";
        camera.activityInfo.name = "Camera";
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        ActivityController<MainActivity> controller = startMain();
        MainActivity main = controller.get();
        fix(10, 20, 5f);
        main.findViewById(R.id.tb_camera).performClick();
        Intent capture = shadowOf(main).getNextStartedActivityForResult().intent;
        Uri uri = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output URI comes from the app's FileProvider authority rather than being a file URI.
        assertEquals("com.melnovio.meter.pro.fileprovider", uri.getAuthority());
        // A real JPEG is written to the path the app kept under current_photo in the speed
        // preferences before the result arrives, so null result data is enough.
        writePhoto(new File(app().getSharedPreferences("speed", Context.MODE_PRIVATE).getString("current_photo", "")));
        shadowOf(main).receiveResult(capture, Activity.RESULT_OK, null);

        GoogleMap map = map(main, MapFragment.class);
        assertTrue(waitFor(() -> map.markers.size() == 1));
        MarkerOptions marker = map.markers.get(0).options;
        assertEquals(10, marker.position.latitude, 0);
        assertEquals(20, marker.position.longitude, 0);
        // An anchor v of 1 puts the bottom edge of the 220×240 bubble on the fix, which is
        // independent of the 64×48 photo's size.
        assertEquals(1f, marker.anchorV, 0);
        assertEquals(220, marker.icon.bitmap.getWidth());
        assertEquals(240, marker.icon.bitmap.getHeight());

        main.findViewById(R.id.tb_check_in).performClick();
        // Check-in stores the photos as JSON, which is read back here as CheckInPhoto objects. The
        // latitude is kept as the text of the double 10.
        CheckInPhoto[] photos = new Gson().fromJson(database.getAllHistory().get(0).getListPic(), CheckInPhoto[].class);
        assertEquals(uri.toString(), photos[0].getStrUri());
        assertEquals("10.0", photos[0].getPhotoLat());

        // Recreated while the camera is open, it still takes the photo.
        main.findViewById(R.id.tb_camera).performClick();
        capture = shadowOf(main).getNextStartedActivityForResult().intent;
        writePhoto(new File(app().getSharedPreferences("speed", Context.MODE_PRIVATE).getString("current_photo", "")));
        main = controller.recreate().get();
        // The result goes to the new instance, and its map is expected to hold just the marker for
        // this photo.
        shadowOf(main).receiveResult(capture, Activity.RESULT_OK, null);
        GoogleMap recreated = map(main, MapFragment.class);
        assertTrue(waitFor(() -> recreated.markers.size() == 1));
    }

    @Test
    public void theTripMapDrawsTheRouteAndOpensAPhotoFromItsMarker() throws Exception {
        File photo = new File(app().getCacheDir(), "photo.jpg");
        writePhoto(photo);
        String uri = Uri.fromFile(photo).toString();
        List<LatLng> route = Arrays.asList(new LatLng(1, 2), new LatLng(1.5, 2.5), new LatLng(1.2, 3));
        String photos = new Gson().toJson(Arrays.asList(new CheckInPhoto(uri, "1.5", "2.5")));
        // The id 0 passed in is not kept. The first row added in a test is read back as id 1,
        // which the MapActivity extra below relies on.
        database.addHistory(new MyItem(0, "10:00 - 10:30", "5.00", "60.00", "40.00", PolyUtil.encode(route), photos));
        MapActivity activity = Robolectric.buildActivity(MapActivity.class, new Intent().putExtra("id", 1)).setup().get();
        idle();

        GoogleMap map = map(activity, HistoryMapFragment.class);
        // All three route points reach the polyline, and the camera bounds span latitudes 1 to 1.5
        // and longitudes 2 to 3.
        assertEquals(3, map.polylines.get(0).points.size());
        assertEquals(1.0, map.camera.bounds.southwest.latitude, 1e-5);
        assertEquals(3.0, map.camera.bounds.northeast.longitude, 1e-5);
        assertTrue(waitFor(() -> map.markers.size() == 1));
        // Clicking the single photo marker starts a chooser whose wrapped intent views the photo's
        // file URI.
        map.onMarkerClickListener.onMarkerClick(map.markers.get(0));
        Intent view = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(uri, view.getDataString());

        // Leaving the trip map with back explicitly starts HistoryActivity.
        activity.onBackPressed();
        assertEquals(HistoryActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void historyDeletesAfterAskingSharesAndOpensATrip() {
        // Setting unit to false switches the list to miles. Every expected figure is the km value
        // times 0.62; for example, 10.00 km becomes 6.20mile and 100.00 becomes 62.00mph.
        app().getSharedPreferences("speed", Context.MODE_PRIVATE).edit().putBoolean("unit", false).commit();
        database.addHistory(new MyItem(0, "10:00 - 10:30", "10.00", "100.00", "50.00", "", "[]"));
        database.addHistory(new MyItem(0, "11:00 - 11:30", "5.00", "60.00", "40.00", "", "[]"));
        RecyclerView list = history();
        // Rows keep insertion order, so row 0 is the 10:00 trip.
        assertEquals("6.20mile", text(list.getChildAt(0), R.id.distance));
        assertEquals("62.00mph", text(list.getChildAt(0), R.id.max));

        list.getChildAt(0).findViewById(R.id.delete).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof DialogDelete);
        // Cancel leaves both rows; only OK deletes one.
        dialog.findViewById(R.id.cancel).performClick();
        assertEquals(2, database.getAllHistory().size());
        list.getChildAt(0).findViewById(R.id.delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        assertEquals(1, database.getAllHistory().size());

        // The list is laid out again so that row 0 is now the remaining 11:00 trip.
        list = layout(history.findViewById(R.id.recycler));
        assertEquals(1, list.getAdapter().getItemCount());
        list.getChildAt(0).findViewById(R.id.share).performClick();
        Intent share = shadowOf(history).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Time: 11:00 - 11:30\nDistance: 3.10mile\nMax speed: 37.20mph\nAvg speed: 24.80mph",
                share.getStringExtra(Intent.EXTRA_TEXT));

        // Opening a row starts MapActivity with that row's id, finishes the history screen and
        // leaves the row in the database.
        list.getChildAt(0).findViewById(R.id.item_bg).performClick();
        Intent open = shadowOf(history).getNextStartedActivity();
        assertEquals(MapActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(2, open.getIntExtra("id", -1));
        assertTrue(history.isFinishing());
        assertFalse(database.getHistory(2) == null);
    }

    private RecyclerView history() {
        // Each call builds and sets up a new HistoryActivity and keeps it in the history field.
        history = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        return layout(history.findViewById(R.id.recycler));
    }

    private static RecyclerView layout(RecyclerView list) {
        // RecyclerView creates no row views until it is measured and laid out, so it is given a
        // fixed 1080×1920 size here.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    private static GoogleMap map(FragmentActivity activity, Class<? extends SupportMapFragment> type) {
        // A one-element array lets the lambda store the map. The map is set before returning only
        // because the stubbed getMapAsync calls back at once, and each fragment is looked up with
        // its class name as its tag.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentByTag(type.getName()))
                .getMapAsync(googleMap -> map[0] = googleMap);
        return map[0];
    }

    private static void writePhoto(File file) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Writes a real 64×48 JPEG at quality 90 so that the app can decode the photo.
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }
}
