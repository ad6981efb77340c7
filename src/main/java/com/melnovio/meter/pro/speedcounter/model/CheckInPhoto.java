package com.melnovio.meter.pro.speedcounter.model;

/**
 * A check-in photo and the spot where it was taken, kept in a trip as a Gson JSON list.
 */
public class CheckInPhoto {
    private String strUri;
    private String photoLat;
    private String photoLng;

    public CheckInPhoto(String strUri, String photoLat, String photoLng) {
        this.strUri = strUri;
        this.photoLat = photoLat;
        this.photoLng = photoLng;
    }

    public String getStrUri() {
        return strUri;
    }

    public String getPhotoLat() {
        return photoLat;
    }

    public String getPhotoLng() {
        return photoLng;
    }
}
