package com.melnovio.meter.pro.speedcounter.model;

import android.location.Location;

/**
 * A fix whose speed is given in km/h when metric, else in mph.
 */
public class CLocation extends Location {
    private static final float KPH_PER_MPS = 3.6f;
    private static final float MPH_PER_MPS = 2.2369363f;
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
        return super.getSpeed() * (bUseMetricUnits ? KPH_PER_MPS : MPH_PER_MPS);
    }
}
