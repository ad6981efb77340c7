package com.melnovio.meter.pro.speedcounter.model;

import android.location.Location;

/**
 * A fix whose speed is given in km/h when metric, else in mph (km/h times 0.62, as the app converts
 * everywhere).
 */
public class CLocation extends Location {
    private boolean bUseMetricUnits;

    public CLocation(Location location, boolean bUseMetricUnits) {
        super(location);
        this.bUseMetricUnits = bUseMetricUnits;
    }

    public void setbUseMetricUnits(boolean bUseMetricUnits) {
        this.bUseMetricUnits = bUseMetricUnits;
    }

    @Override
    public float getSpeed() {
        float kph = super.getSpeed() * 3.6f;
        return bUseMetricUnits ? kph : kph * 0.62f;
    }
}
