/*
 * Builds, once when the class loads, a lookup from GPIO function code to display name, with an
 * entry for every code from 0 to 55. Indexing past 55 throws ArrayIndexOutOfBoundsException.
 */
package com.nordania.anPackets;

// GPIO Configuration
public class ANPacket188 {

    /**
     * Names of the GPIO functions, indexed by function code.
     */
    public static final String[] gpioFunctions = new String[56];

    static {
        String[] names = {"Inactive", "1PPS Output", "GNSS Fix Output", "Odometer Input",
                "Stationary Input", "Pitot Tube Input", "NMEA Input", "NMEA Output",
                "Novatel GNSS Input", "Topcon GNSS Input", "Motec Output", "ANPP Input",
                "ANPP Output", "Disable Magnetometers", "Disable GNSS", "Disable Pressure",
                "Set Zero Orientation Alignment", "System State Packet Trigger",
                "Raw Sensors Packet Trigger", "RTCM Corrections Input", "Trimble GNSS Input",
                "u-blox GNSS Input", "Hemisphere GNSS Input", "Teledyne DVL Input",
                "Tritech USBL Input", "Linkquest DVL Input", "Pressure Depth Sensor",
                "Left Wheel Speed Sensor", "Right Wheel Speed Sensor", "1PPS Input",
                "Wheel Speed Sensor", "Wheel Encoder Phase A", "Wheel Encoder Phase B",
                "Event 1 Input", "Event 2 Input", "Linkquest USBL Input", null, null,
                "GNSS Receiver Passthrough", "TSS1 Output", "Simrad 1000 Output",
                "Simrad 3000 Output", "Serial Port Passthrough", "Gimbal Encoder Phase A",
                "Gimbal Encoder Phase B", "Odometer Direction Forward Low",
                "Odometer Direction Forward High"};
        // The list holds 47 names for codes 0 to 46, with 36 and 37 left null. Those two codes and
        // codes 47 to 55 fall back to a generated name, so gpioFunctions[50] is "Function 50".
        for (int i = 0; i < gpioFunctions.length; i++)
            gpioFunctions[i] = (i < names.length && names[i] != null) ? names[i] : "Function " + i;
    }
}
