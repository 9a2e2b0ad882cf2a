/*
 * Filled by TrackerAPI.onActivityFrame, with calories and distance already scaled down.
 */
package com.dorlalin.bluetooth;

/**
 * One quarter hour of a day's detailed activity, as the tracker recorded it.
 */
public class ActivityData {
    public String time;
    public float calories;
    public int steps;
    public float distance;
}
