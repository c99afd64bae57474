// Stand-in for the phone's own Nokia UI API (com.nokia.mid.ui), which no registry serves.
// There are no lights or vibra motor here: it keeps what it was last asked to do.
package com.nokia.mid.ui;

public class DeviceControl {
    public static int lightLevel, vibraFrequency;
    public static long vibraDuration;

    public static void setLights(int num, int level) {
        lightLevel = level;
    }

    public static void startVibra(int frequency, long duration) {
        vibraFrequency = frequency;
        vibraDuration = duration;
    }
}
