/*
 * Interprets the battery reply, command 0x0E. When KLV entry 3 is present, it holds a 16-bit raw
 * level that is scaled to a percentage and checked against Warn_Level. Otherwise the percentage
 * comes directly from the first byte of entry 1, and the battery counts as low.
 */
package cn.jalsavel.lockprotocol;

public class LockCommGetPowerResponse extends LockCommResponse {
    public final static int MAX_Level = 670;
    public final static int MIN_Level = 430;
    public final static int Warn_Level = 441;
    public static final short CMD_ID = 0x0E;

    // Maps the raw level linearly from MIN_Level..MAX_Level onto 0..100
    public static int getPower(int powerLevel) {
        if (powerLevel < 0) {
            return 0;
        }
        if (powerLevel < MIN_Level) {
            return 0;
        }

        if (powerLevel > MAX_Level) {
            return 100;
        }

        // Example: a raw level of 550 gives (550 - 430) * 100 / 240 = 50; integer division
        // truncates, so Warn_Level 441 maps to 4.
        return (powerLevel - MIN_Level) * 100 / (MAX_Level - MIN_Level);
    }

    public int getPower() {
        // A level of -1 means entry 3 is absent, so the reply's own byte from entry 1 is used
        // instead.
        if (getPowerLevel() == -1) {
            return readKlvByte(1);
        } else {
            return getPowerPercent();
        }
    }

    private int getPowerPercent() {
        int powerLevel = getPowerLevel();
        if (powerLevel == -1) {
            return 0;
        } else {
            return getPower(powerLevel);
        }
    }

    public int getPowerLevel() {
        KLV klv = this.mKLVList.get(3);
        if (klv == null) {
            return -1;
        } else {
            byte[] buff = klv.getValue();
            return BitConverter.toUInt16(buff, 0);
        }
    }

    public boolean isPowerWarn() {
        int powerLevel = getPowerLevel();
        // A missing raw level is treated as a warning.
        if (powerLevel < 0)
            return true;
        else
            return powerLevel <= Warn_Level;
    }

    private int readKlvByte(int typeId) {
        KLV klv = this.mKLVList.get(typeId);
        return (int) klv.getValue()[0];
    }

    @Override
    public String getCmdName() {
        return "getPowerResp";
    }

}
