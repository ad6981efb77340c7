package com.melnovio.meter.pro.speedcounter.model;

import android.location.GpsStatus;
import android.location.LocationListener;

/**
 * Receives GPS fixes and GPS status changes through one listener.
 */
public interface IBaseGpsListener extends LocationListener, GpsStatus.Listener {
}
