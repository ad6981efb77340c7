/*
 * A Google map fragment that also serves as the main screen's ICheckIn. getMapAsync is requested
 * once the view exists, and onMapReady keeps the map for later markers. setPictureToMarker pairs
 * each photo with the last GPS fix, records it in listPic and loads it through Picasso, adding a
 * bubble marker when the bitmap arrives. updateDatabase writes a new history row whose photo
 * column is listPic as Gson JSON. Photos only accumulate in listPic, so each save includes every
 * photo taken since the fragment was created.
 */
package com.melnovio.meter.pro.speedcounter.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;
import com.melnovio.meter.pro.speedcounter.model.CheckInPhoto;
import com.melnovio.meter.pro.speedcounter.model.ICheckIn;
import com.melnovio.meter.pro.speedcounter.model.MapDatabase;
import com.melnovio.meter.pro.speedcounter.model.MyItem;
import com.melnovio.meter.pro.speedcounter.view.BubbleTransformation;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.ArrayList;
import java.util.List;

/**
 * The live map of the main screen. It places check-in photos as bubble markers, keeps them, and
 * saves the trip with them into MapDatabase.
 */
public class MapFragment extends SupportMapFragment implements ICheckIn, OnMapReadyCallback {

    /**
     * Null until onMapReady runs; markers are added to it from Picasso's load callback.
     */
    private GoogleMap googleMap;
    private List<CheckInPhoto> listPic = new ArrayList<>();
    // Picasso holds its targets weakly, so they are kept here until their photos load.
    private List<Target> targets = new ArrayList<>();

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;
    }

    @Override
    public void updateDatabase(String time, String distance, String max, String avg, String polyLine) {
        MapDatabase database = new MapDatabase(getContext());
        // Id 0 is not stored: addHistory skips the id, and the AUTOINCREMENT column assigns a new
        // one.
        database.addHistory(new MyItem(0, time, distance, max, avg, polyLine, new Gson().toJson(listPic)));
    }

    /**
     * Places the photo at the last GPS fix. Without a fix there is no spot for it, and it is left out.
     */
    @SuppressLint("MissingPermission")
    @Override
    public void setPictureToMarker(String uri) {
        LocationManager manager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        Location location = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (location == null) {
            return;
        }
        final LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
        // Latitude and longitude are kept as decimal text, e.g. 0.01 becomes "0.01", to match
        // CheckInPhoto's String fields in the saved JSON.
        listPic.add(new CheckInPhoto(uri, String.valueOf(latLng.latitude), String.valueOf(latLng.longitude)));
        Target target = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                // With anchor (0.5, 1), the bubble's point at the bottom centre sits on the
                // photo's position.
                googleMap.addMarker(new MarkerOptions()
                        .position(latLng)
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
        // Stored before the load starts so Picasso can call it back. Nothing removes it, so each
        // target lives as long as the fragment.
        targets.add(target);
        // With border 10, the 200 by 200 crop becomes a 220 by 240 bitmap: 10 px of frame on each
        // side plus a 20 px point below.
        Picasso.get().load(Uri.parse(uri))
                .resize(200, 200)
                .centerCrop()
                .transform(new BubbleTransformation(10))
                .into(target);
    }
}
