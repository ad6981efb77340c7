// Plain stand-in for Google Maps, which needs Google Play services and Google's renderer (not here).
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws nothing: it keeps the polylines, markers, camera and listeners it is given.
 */
public class GoogleMap {
    public final List<PolylineOptions> polylines = new ArrayList<>();
    public final List<Marker> markers = new ArrayList<>();
    public CameraUpdate camera;
    public OnMarkerClickListener onMarkerClickListener;
    public InfoWindowAdapter infoWindowAdapter;
    private final UiSettings uiSettings = new UiSettings();

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public Polyline addPolyline(PolylineOptions options) {
        polylines.add(options);
        return new Polyline();
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    /**
     * The map is loaded as soon as it is ready.
     */
    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        callback.onMapLoaded();
    }

    public void animateCamera(CameraUpdate update) {
        camera = update;
    }
}
