/*
 * Holds the app's custom permission name as a string constant for use in code.
 */
package com.melnovio.meter.pro.speedcounter;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.melnovio.meter.pro.speedcounter.permission.C2D_MESSAGE";
    }
}
