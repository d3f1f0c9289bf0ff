/*
 * Decodes a GNSS receiver-information payload: IDs, serial number, firmware, a license word,
 * subscription dates and mode bytes. The constructor fills every field from fixed offsets. The
 * four description methods then turn those stored codes into display strings, and they rely on the
 * constructor having run first. getPartNumber in particular compares against the exact
 * 24-character hex form that the constructor builds for softwareLicense.
 */
package com.nordania.anPackets;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.Locale;

public class ANPacket69 {
    /**
     * Numeric codes carried in the manufacturer, receiver-model, engine-mode and RTK-accuracy
     * bytes. Only these values get a named label in the description methods.
     */
    public static final int GNSS_MANUFACTURER_UNKNOWN = 0;
    public static final int GNSS_MANUFACTURER_TRIMBLE = 1;

    public static final int GNSS_RECEIVER_MODEL_UNKNOWN = 0;
    public static final int GNSS_RECEIVER_MODEL_TRIMBLE_BD920 = 1;
    public static final int GNSS_RECEIVER_MODEL_TRIMBLE_BD930 = 2;
    public static final int GNSS_RECEIVER_MODEL_TRIMBLE_BD982 = 3;

    public static final int GNSS_RECEIVER_MODEL_TRIMBLE_MBONE = 4;
    public static final int GNSS_RECEIVER_MODEL_TRIMBLE_MBTWO = 5;
    public static final int GNSS_RECEIVER_MODEL_TRIMBLE_BD940 = 6;
    public static final int GNSS_RECEIVER_MODEL_TRIMBLE_BD992 = 7;

    public static final int OMNISTAR_ENGINE_MODE_INACTIVE = 0;
    public static final int OMNISTAR_ENGINE_MODE_HP = 1;
    public static final int OMNISTAR_ENGINE_MODE_XP = 2;
    public static final int OMNISTAR_ENGINE_MODE_G2 = 3;
    public static final int OMNISTAR_ENGINE_MODE_HP_G2 = 4;
    public static final int OMNISTAR_ENGINE_MODE_HP_XP = 5;

    public static final int RTK_ACCURACY_UNKNOWN = 0;
    public static final int RTK_ACCURACY_300_300 = 1;
    public static final int RTK_ACCURACY_70_70 = 2;
    public static final int RTK_ACCURACY_70_20 = 3;
    public static final int RTK_ACCURACY_8_70 = 4;
    public static final int RTK_ACCURACY_8_20 = 5;

    public int gnssManufacturerID;
    public int gnssReceiverModel;
    public String gnssSerialNumber;
    public float firmwareVersion;
    public String softwareLicense;
    public String partNumber;
    public long omnistarSerialNumber;
    public Date omnistarSubscriptionStart;
    public Date omnistarSubscriptionExpiry;
    public int omnistarEngineMode;
    public int rtkAccuracy;

    public ANPacket69(ANPacket packet) {
        gnssManufacturerID = packet.data[0] & 0xff;
        gnssReceiverModel = packet.data[1] & 0xff;
        try {
            // Takes exactly ten bytes starting at offset 2, with no trimming, so any padding bytes
            // in the field remain part of the string.
            gnssSerialNumber = new String(packet.data, 2, 10, "US-ASCII");
        } catch (UnsupportedEncodingException e) {
            gnssSerialNumber = "";
        }
        // The raw 32-bit value is in thousandths; for example, 4800 becomes 4.8f.
        firmwareVersion = TypeConversion.bytesToUInt32(packet.data, 12) / 1000.f;
        long s1 = TypeConversion.bytesToUInt32(packet.data, 16);
        long s2 = TypeConversion.bytesToUInt32(packet.data, 20);
        long s3 = TypeConversion.bytesToUInt32(packet.data, 24);
        // Each 32-bit word becomes exactly eight upper-case, zero-padded hex digits, giving a
        // fixed 24-character string. For example, s1=4, s2=0, s3=0 give
        // "000000040000000000000000". Locale.ENGLISH keeps the formatting independent of the
        // default locale, which matters because the string is compared literally in getPartNumber.
        softwareLicense = String.format(Locale.ENGLISH, "%08X%08X%08X", s1, s2, s3);
        omnistarSerialNumber = TypeConversion.bytesToUInt32(packet.data, 28);
        // The stored values are seconds since the epoch, and multiplying by 1000L converts them to
        // the milliseconds that Date expects. The long arithmetic means a large 32-bit seconds
        // value cannot overflow an int.
        omnistarSubscriptionStart = new Date(TypeConversion.bytesToUInt32(packet.data, 32) * 1000L);
        omnistarSubscriptionExpiry = new Date(TypeConversion.bytesToUInt32(packet.data, 36) * 1000L);
        omnistarEngineMode = packet.data[40] & 0xff;
        rtkAccuracy = packet.data[41] & 0xff;

    }

    /**
     * Maps the model byte to a name only when the manufacturer byte is 1; any other manufacturer
     * gives "Unknown". For manufacturer 1, a model code not in the list gives a
     * manufacturer-prefixed unknown label rather than a bare "Unknown".
     */
    public String receiverModelDescription() {
        if (gnssManufacturerID == GNSS_MANUFACTURER_TRIMBLE) {
            switch (gnssReceiverModel) {
                case GNSS_RECEIVER_MODEL_TRIMBLE_BD920:
                    return "Trimble BD920";
                case GNSS_RECEIVER_MODEL_TRIMBLE_BD930:
                    return "Trimble BD930";
                case GNSS_RECEIVER_MODEL_TRIMBLE_BD940:
                    return "Trimble BD940";
                case GNSS_RECEIVER_MODEL_TRIMBLE_BD982:
                    return "Trimble BD982";
                case GNSS_RECEIVER_MODEL_TRIMBLE_BD992:
                    return "Trimble BD992";
                case GNSS_RECEIVER_MODEL_TRIMBLE_MBONE:
                    return "Trimble MB-One";
                case GNSS_RECEIVER_MODEL_TRIMBLE_MBTWO:
                    return "Trimble MB-Two";
                default:
                    return "Trimble Unknown";
            }
        }
        return "Unknown";
    }

    /**
     * Unlisted codes are echoed back in the text, so a mode byte of 9 yields "Unknown Mode 9".
     */
    public String omnistarEngineModeDescription() {
        switch (omnistarEngineMode) {
            case OMNISTAR_ENGINE_MODE_INACTIVE:
                return "Not Active";
            case OMNISTAR_ENGINE_MODE_HP:
                return "HP";
            case OMNISTAR_ENGINE_MODE_XP:
                return "XP";
            case OMNISTAR_ENGINE_MODE_G2:
                return "G2";
            case OMNISTAR_ENGINE_MODE_HP_G2:
                return "HP+G2";
            case OMNISTAR_ENGINE_MODE_HP_XP:
                return "HP+XP";
            default:
                return "Unknown Mode " + omnistarEngineMode;
        }
    }

    /**
     * Chooses a lookup table by gnssReceiverModel alone, without checking the manufacturer byte.
     * Within that table it matches the whole 24-character license string exactly. If nothing
     * matches, including when the model is unlisted, it returns the raw hex license string, so the
     * result is never null once the constructor has run.
     */
    public String getPartNumber() {

        if (gnssReceiverModel == GNSS_RECEIVER_MODEL_TRIMBLE_BD920) {
            if (softwareLicense.equals("000000040001800005082000")) {
                return "Unlicensed";
            } else if (softwareLicense.equals("000000040001800300086680")) {
                return "Standard (L1 Only, No RTK)";
            } else if (softwareLicense.equals("00000004120180020008608F")) {
                return "60920-04";
            } else {
                return softwareLicense;
            }
        } else if (gnssReceiverModel == GNSS_RECEIVER_MODEL_TRIMBLE_BD930) {
            if (softwareLicense.equals("000000040001800005082000")) {
                return "Unlicensed";
            } else if (softwareLicense.equals("00000004121180032020678F")) {
                return "SF-LIC-8MM (RTK)";
            } else if (softwareLicense.equals("00000004129980032020678F")) {
                return "SF-LIC-8MM (RTK) + Galileo";
            } else {
                return softwareLicense;
            }
        } else if (gnssReceiverModel == GNSS_RECEIVER_MODEL_TRIMBLE_BD982) {
            if (softwareLicense.equals("000000040001804370206785") ||
                    softwareLicense.equals("000000000001804370206785")) {
                return "Standard (L1+L2+L5,30cm RTK)";
            } else if (softwareLicense.equals("00000000120180036020678F") ||
                    softwareLicense.equals("00000004120180036020678F")) {
                return "SD-LIC-8MM (8mm RTK)";
            } else if (softwareLicense.equals("00000000121180036020678F")) {
                return "SD-LIC-8MM (8mm RTK) + BeiDou";
            } else if (softwareLicense.equals("00000000400180C200096280")) {
                return "Unlicensed";
            } else {
                return softwareLicense;
            }
        } else if (gnssReceiverModel == GNSS_RECEIVER_MODEL_TRIMBLE_MBONE) {
            // The two model codes 4 and 5 share the same two license mappings.
            if (softwareLicense.equals("00000000000000000032C400")) {
                return "Standard (No RTK)";
            } else if (softwareLicense.equals("0000000000000000003FE400")) {
                return "SFD-LIC-8MM (RTK)";
            } else {
                return softwareLicense;
            }
        } else if (gnssReceiverModel == GNSS_RECEIVER_MODEL_TRIMBLE_MBTWO) {
            if (softwareLicense.equals("00000000000000000032C400")) {
                return "Standard (No RTK)";
            } else if (softwareLicense.equals("0000000000000000003FE400")) {
                return "SFD-LIC-8MM (RTK)";
            } else {
                return softwareLicense;
            }
        } else if (gnssReceiverModel == GNSS_RECEIVER_MODEL_TRIMBLE_BD992) {
            if (softwareLicense.equals("000420040201800360204785")) {
                return "Standard (L1+L2+L5,30cm RTK)";
            } else if (softwareLicense.equals("0004700C129180036020478F") ||
                    softwareLicense.equals("00042004120180036020418F")) {
                return "SD-LIC-8MM (8mm RTK) + BeiDou + GALILEO";
            } else {
                return softwareLicense;
            }
        } else {
            return softwareLicense;
        }
    }

    /**
     * Code 0 and every unlisted code both produce "Unknown".
     */
    public String rtkDitheringDescription() {
        switch (rtkAccuracy) {
            case RTK_ACCURACY_300_300:
                return "0.3m Horizontal, 0.3m Vertical";
            case RTK_ACCURACY_8_20:
                return "0.008m Horizontal, 0.02m Vertical";
            case RTK_ACCURACY_8_70:
                return "0.008m Horizontal, 0.07m Vertical";
            case RTK_ACCURACY_70_20:
                return "0.07m Horizontal, 0.02m Vertical";
            case RTK_ACCURACY_70_70:
                return "0.07m Horizontal, 0.07m Vertical";
            case RTK_ACCURACY_UNKNOWN:
            default:
                return "Unknown";
        }
    }

}
