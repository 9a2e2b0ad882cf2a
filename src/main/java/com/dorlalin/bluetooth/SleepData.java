/*
 * Built by TrackerAPI from a LAST_SLEEP reply; restfulness is one unsigned byte.
 */
package com.dorlalin.bluetooth;

/**
 * One quarter hour of the last sleep the tracker recorded.
 */
public class SleepData {
    public String time;
    public int restfulness;
}
