/*
 * Map screen for one saved trip: the trip id comes from the hosting activity's intent, and the
 * record is loaded from MapDatabase in onViewCreated. The route string and parsed photo list are
 * kept in fields, then the map is requested asynchronously. onMapReady draws the route as a cyan
 * line and moves the camera to fit it once the map has loaded. It also places one bubble-shaped
 * photo marker per check-in photo. Tapping a marker finds the photo at that position and opens it
 * in an external viewer chosen by the user.
 */
package com.melnovio.meter.pro.speedcounter.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.maps.android.PolyUtil;
import com.melnovio.meter.pro.speedcounter.model.CheckInPhoto;
import com.melnovio.meter.pro.speedcounter.model.MapDatabase;
import com.melnovio.meter.pro.speedcounter.model.MyItem;
import com.melnovio.meter.pro.speedcounter.view.BubbleTransformation;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class HistoryMapFragment extends SupportMapFragment implements OnMapReadyCallback, GoogleMap.OnMarkerClickListener, GoogleMap.InfoWindowAdapter {

    private GoogleMap googleMap;
    private Geocoder geocoder;
    private static final String TAG = HistoryMapFragment.class.getSimpleName();
    private String polyLine;
    private String gsonStr;
    private List<CheckInPhoto> listPic;
    // Picasso holds its targets weakly, so they are kept here until their photos load.
    private List<Target> targets = new ArrayList<>();


    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        geocoder = new Geocoder(getActivity(), Locale.getDefault());
        // -1 is the value used when the intent carries no id; the record it loads must supply the
        // route and photo JSON used below.
        int id = getActivity().getIntent().getIntExtra("id", -1);
        MapDatabase database = new MapDatabase(getContext());
        MyItem myItem = database.getHistory(id);
        this.polyLine = myItem.getPolyLine();
        this.gsonStr = myItem.getListPic();
        Gson gson = new Gson();
        Type checkInType = new TypeToken<List<CheckInPhoto>>() {
        }.getType();
        // The photo list must be parsed before initMap, because addPicture and onMarkerClick read
        // it once the map is ready.
        listPic = gson.fromJson(this.gsonStr, checkInType);
        initMap();
    }


    private void initMap() {
        getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Only the first map instance is taken, so a second callback cannot draw the route and
        // markers twice.
        if (this.googleMap != null) {
            return;
        }
        this.googleMap = googleMap;
        this.googleMap.setOnMarkerClickListener(this);
        this.googleMap.getUiSettings().setZoomGesturesEnabled(true);
        this.googleMap.setInfoWindowAdapter(this);
        drawTrip();
    }

    private void drawTrip() {
        final LatLngBounds.Builder builder = new LatLngBounds.Builder();
        // The route must decode to at least one point, because LatLngBounds.Builder.build needs
        // one included point.
        List<LatLng> listLatLng = PolyUtil.decode(polyLine);
        for (int i = 0; i < listLatLng.size(); i++) {
            builder.include(listLatLng.get(i));
        }
        final LatLngBounds latLngBounds = builder.build();
        PolylineOptions polylineOptions = new PolylineOptions();
        polylineOptions.width(15);
        polylineOptions.color(Color.CYAN);
        polylineOptions.addAll(listLatLng);
        googleMap.addPolyline(polylineOptions);
        // The bounds camera move waits for the map to load, because newLatLngBounds needs the map
        // view to have its size; 50 is the padding in pixels around the route.
        googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds, 50));
            }
        });
        addPicture();
    }

    private void addPicture() {
        // Each photo loads on its own; its marker is added only when its bitmap arrives, so
        // markers can appear in any order. A photo that fails to load gets no marker.
        for (int i = 0; i < listPic.size(); i++) {
            final int finalI = i;
            Target target = new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    // The anchor (0.5, 1) pins the bottom centre of the bubble image to the
                    // photo's location.
                    googleMap.addMarker(new MarkerOptions()
                            .position(new LatLng(Double.parseDouble(listPic.get(finalI).getPhotoLat()), Double.parseDouble(listPic.get(finalI).getPhotoLng())))
                            .icon(BitmapDescriptorFactory.fromBitmap(bitmap))
                            .anchor(0.5f, 1));
                }

                @Override
                public void onBitmapFailed(Exception e, Drawable errorDrawable) {

                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {

                }
            };
            targets.add(target);
            // Each image is cropped to 200x200 and passed through BubbleTransformation(10) before
            // the target receives it.
            Picasso.get().load(Uri.parse(listPic.get(i).getStrUri()))
                    .resize(200, 200)
                    .centerCrop()
                    .transform(new BubbleTransformation(10))
                    .into(target);
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        LatLng latLng = marker.getPosition();
        for (int i = 0; i < listPic.size(); i++) {
            // Exact double comparison works because each marker's position was built from the same
            // stored strings. The loop does not stop at a match, so photos sharing one spot each
            // open a chooser.
            if (Double.parseDouble(listPic.get(i).getPhotoLat()) == latLng.latitude && Double.parseDouble(listPic.get(i).getPhotoLng()) == latLng.longitude) {
                Log.d(TAG, "onMarkerClick: " + listPic.get(i).getStrUri());
                Uri uri = Uri.parse(listPic.get(i).getStrUri());
                showPicture(uri);
            }
        }
        // Returning false keeps the map's default marker-click behaviour running after the photo
        // is opened.
        return false;
    }

    /**
     * Returning null from both adapter methods makes the map use its default info window.
     */
    @Override
    public View getInfoWindow(Marker marker) {
        return null;
    }

    @Override
    public View getInfoContents(Marker marker) {
        return null;
    }

    private void showPicture(Uri uri) {
        Intent i = new Intent();
        i.setAction(Intent.ACTION_VIEW);
        i.setDataAndType(uri, "image/*");
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        getActivity().startActivity(Intent.createChooser(i, "View using"));
    }
}
