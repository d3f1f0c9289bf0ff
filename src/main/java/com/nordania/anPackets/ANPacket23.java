/*
 * Turns the two little-endian 16-bit status words into one boolean per bit, plus a 3-bit GNSS fix
 * type and two summary flags derived from them.
 */
package com.nordania.anPackets;

// Status: the system status and filter status words, also the first four bytes of packet 20
public class ANPacket23 {

    /**
     * These are the system status bits in order from bit 0; each field is true when its bit in the
     * first word is set.
     */
    public boolean systemFailure;
    public boolean accelerometerSensorFailure;
    public boolean gyroscopeSensorFailure;
    public boolean magnetometerSensorFailure;
    public boolean pressureSensorFailure;
    public boolean gnssFailure;
    public boolean accelerometerOverRange;
    public boolean gyroscopeOverRange;
    public boolean magnetometerOverRange;
    public boolean pressureOverRange;
    public boolean minimumTemperatureAlarm;
    public boolean maximumTemperatureAlarm;
    public boolean lowVoltageAlarm;
    public boolean highVoltageAlarm;
    public boolean gnssAntennaAlarm;
    public boolean dataOverflowAlarm;

    /**
     * These are filter status bits 0 to 3 and 7 to 15; bits 4 to 6 form gnssFixType instead.
     */
    public boolean orientationFilterInitialised;
    public boolean insFilterInitialised;
    public boolean headingInitialised;
    public boolean utcTimeValid;
    public int gnssFixType;
    public boolean event1Flag;
    public boolean event2Flag;
    public boolean internalGnssActive;
    public boolean magnetometersActive;
    public boolean velocityHeadingActive;
    public boolean atmosphericAltitudeActive;
    public boolean externalPositionActive;
    public boolean externalVelocityActive;
    public boolean externalHeadingActive;

    public boolean gnssFix;
    public boolean statusAlert;

    public ANPacket23() {
    }

    public ANPacket23(ANPacket packet) {
        // Only bytes 0 to 3 are read, so a payload shorter than four bytes throws.
        int systemStatus = TypeConversion.bytesToUInt16(packet.data, 0);
        int filterStatus = TypeConversion.bytesToUInt16(packet.data, 2);

        systemFailure = (systemStatus & 0x0001) != 0;
        accelerometerSensorFailure = (systemStatus & 0x0002) != 0;
        gyroscopeSensorFailure = (systemStatus & 0x0004) != 0;
        magnetometerSensorFailure = (systemStatus & 0x0008) != 0;
        pressureSensorFailure = (systemStatus & 0x0010) != 0;
        gnssFailure = (systemStatus & 0x0020) != 0;
        accelerometerOverRange = (systemStatus & 0x0040) != 0;
        gyroscopeOverRange = (systemStatus & 0x0080) != 0;
        magnetometerOverRange = (systemStatus & 0x0100) != 0;
        pressureOverRange = (systemStatus & 0x0200) != 0;
        minimumTemperatureAlarm = (systemStatus & 0x0400) != 0;
        maximumTemperatureAlarm = (systemStatus & 0x0800) != 0;
        lowVoltageAlarm = (systemStatus & 0x1000) != 0;
        highVoltageAlarm = (systemStatus & 0x2000) != 0;
        gnssAntennaAlarm = (systemStatus & 0x4000) != 0;
        dataOverflowAlarm = (systemStatus & 0x8000) != 0;

        orientationFilterInitialised = (filterStatus & 0x0001) != 0;
        insFilterInitialised = (filterStatus & 0x0002) != 0;
        headingInitialised = (filterStatus & 0x0004) != 0;
        utcTimeValid = (filterStatus & 0x0008) != 0;
        // Three bits give a range of 0 to 7. For example, a filter word of 0x0035 sets
        // orientationFilterInitialised and headingInitialised and gives a fix type of 3.
        gnssFixType = (filterStatus >> 4) & 0x07;
        event1Flag = (filterStatus & 0x0080) != 0;
        event2Flag = (filterStatus & 0x0100) != 0;
        internalGnssActive = (filterStatus & 0x0200) != 0;
        magnetometersActive = (filterStatus & 0x0400) != 0;
        velocityHeadingActive = (filterStatus & 0x0800) != 0;
        atmosphericAltitudeActive = (filterStatus & 0x1000) != 0;
        externalPositionActive = (filterStatus & 0x2000) != 0;
        externalVelocityActive = (filterStatus & 0x4000) != 0;
        externalHeadingActive = (filterStatus & 0x8000) != 0;

        // gnssFix is true for any non-zero fix type, and statusAlert is true when any system
        // status bit is set, so any failure or alarm above raises it.
        gnssFix = gnssFixType != 0;
        statusAlert = systemStatus != 0;
    }
}
