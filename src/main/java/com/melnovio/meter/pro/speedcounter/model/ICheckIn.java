package com.melnovio.meter.pro.speedcounter.model;

/**
 * What MainActivity asks of the live map: save the trip, and place a check-in photo.
 */
public interface ICheckIn {
    void updateDatabase(String time, String distance, String max, String avg, String polyLine);

    void setPictureToMarker(String uri);
}
