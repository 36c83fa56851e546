package com.lordatia.blemodel.data;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the frames sent to the device: A5 | cmd | len | data | sum, where sum is the low byte
 * of cmd + len + every data byte.
 */
public class MediaOp {
    static final int FRAME_HEAD = 0xA5;

    /**
     * Sends one frame.
     *
     * @param cmd     the command as two hex digits, e.g. "10"
     * @param hexData the data as hex digits, two per byte ("" for none)
     */
    public static void generalPkg(String cmd, String hexData) {
        int len = hexData.length() / 2;
        byte[] frame = new byte[len + 4];
        frame[0] = (byte) FRAME_HEAD;
        frame[1] = (byte) Integer.parseInt(cmd, 16);
        frame[2] = (byte) len;
        for (int i = 0; i < len; i++) {
            frame[3 + i] = (byte) Integer.parseInt(hexData.substring(2 * i, 2 * i + 2), 16);
        }
        frame[len + 3] = (byte) sum(frame, len);
        BluetoothLeManager.getInstance().write(frame);
    }

    /**
     * @return the sum of a frame's cmd, len and len data bytes; its low byte is the frame's sum
     */
    static int sum(byte[] frame, int len) {
        int sum = 0;
        for (int i = 1; i < len + 3; i++) {
            sum += frame[i];
        }
        return sum;
    }

    public static void sendVerifyReq() {
        generalPkg("00", "");
    }

    public static void modifyPsw(String hexPsw) {
        generalPkg("05", hexPsw);
    }

    public static void reqParaCategory(int index) {
        generalPkg("10", Utils.intToHexStr(index));
    }

    public static void senReqParaStart(int index) {
        generalPkg("12", Utils.intToHexStr(index));
    }

    /**
     * @param hexGears one gear index byte per parameter, in paramIndex order
     */
    public static void modifyParam(String hexGears) {
        generalPkg("14", hexGears);
    }

    /**
     * Sets every parameter back to its default.
     */
    public static void resetDef() {
        generalPkg("14", "");
    }

    public static void enterBootloader() {
        generalPkg("20", "");
    }

    public static void updateStart() {
        generalPkg("21", "");
    }

    public static void upgradeComplete() {
        generalPkg("23", "");
    }

    public static void getReadData() {
        generalPkg("30", "");
    }

    /**
     * Splits an Intel HEX file into the groups sent with "22": one group per record line, its
     * bytes as hex without the leading ':'.
     */
    public static List<String> sendUpgradeData(StringBuilder fileText) {
        List<String> groups = new ArrayList<>();
        for (String line : fileText.toString().split("\n")) {
            line = line.trim();
            if (line.startsWith(":")) {
                groups.add(line.substring(1));
            }
        }
        return groups;
    }
}
