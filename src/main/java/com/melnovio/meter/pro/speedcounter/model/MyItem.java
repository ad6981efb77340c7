package com.melnovio.meter.pro.speedcounter.model;

/**
 * One saved trip. Distance is in km and speeds in km/h, as text; polyLine is the encoded route and
 * listPic the JSON list of CheckInPhoto.
 */
public class MyItem {
    private int id;
    private String timeTravel;
    private String distance;
    private String maxSpeed;
    private String avgSpeed;
    private String polyLine;
    private String listPic;

    public MyItem(int id, String timeTravel, String distance, String maxSpeed, String avgSpeed, String polyLine, String listPic) {
        this.id = id;
        this.timeTravel = timeTravel;
        this.distance = distance;
        this.maxSpeed = maxSpeed;
        this.avgSpeed = avgSpeed;
        this.polyLine = polyLine;
        this.listPic = listPic;
    }

    public int getId() {
        return id;
    }

    public String getTimeTravel() {
        return timeTravel;
    }

    public String getDistance() {
        return distance;
    }

    public String getMaxSpeed() {
        return maxSpeed;
    }

    public String getAvgSpeed() {
        return avgSpeed;
    }

    public String getPolyLine() {
        return polyLine;
    }

    public String getListPic() {
        return listPic;
    }
}
