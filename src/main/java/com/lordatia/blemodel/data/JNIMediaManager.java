package com.lordatia.blemodel.data;

import android.util.Log;

import com.lordatia.blemodel.sp.SPSettingsUtils;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Joins the notification pieces from the device into frames (A5 | cmd | len | data | sum),
 * parses them and hands each result to the listening screen. Plain Java: there is no native
 * library.
 */
public class JNIMediaManager {
    private static final String TAG = "TAG_JNIMediaManager";

    /**
     * The version text of the last handshake answer, one line per item.
     */
    public static String sDeviceVersion = "";
    private static JNIMediaManager sInstance;

    private final ByteArrayOutputStream mFrame = new ByteArrayOutputStream();
    private IBleResultListener mListener;

    public interface IBleResultListener {
        void onResultChange(ResultBean bean);
    }

    public static synchronized JNIMediaManager getInstance() {
        if (sInstance == null) {
            sInstance = new JNIMediaManager();
        }
        return sInstance;
    }

    public void setIBleResultListener(IBleResultListener listener) {
        mListener = listener;
    }

    /**
     * Takes one notification piece. Each piece of a frame still arriving gives an incomplete
     * result; the last one gives the parsed result.
     */
    public synchronized void parseData(byte[] piece) {
        if (mFrame.size() == 0 && (piece.length == 0 || (piece[0] & 0xFF) != MediaOp.FRAME_HEAD)) {
            Log.w(TAG, "not a frame start, piece dropped.");
            return;
        }
        mFrame.write(piece, 0, piece.length);
        byte[] bytes = mFrame.toByteArray();
        if (bytes.length < 3) {
            return;
        }
        String cmd = Utils.intToHexStr(bytes[1]);
        int len = bytes[2] & 0xFF;
        if (bytes.length < len + 4) {
            report(new ResultBean(cmd, null, false));
            return;
        }
        mFrame.reset();
        boolean error = (MediaOp.sum(bytes, len) & 0xFF) != (bytes[len + 3] & 0xFF);
        byte[] data = Arrays.copyOfRange(bytes, 3, len + 3);
        Object obj = null;
        if ("10".equals(cmd)) {
            obj = parseCategory(data, error);
        } else if ("12".equals(cmd)) {
            obj = parseParam(data, error);
        } else if (error) {
            Log.w(TAG, "wrong sum, frame " + cmd + " dropped.");
            return;
        } else if ("00".equals(cmd) || "01".equals(cmd)) {
            obj = parseVerify(data);
        } else if ("30".equals(cmd)) {
            obj = parseRealData(data);
        }
        report(new ResultBean(cmd, obj, true));
    }

    private void report(ResultBean bean) {
        IBleResultListener listener = mListener;
        if (listener != null) {
            listener.onResultChange(bean);
        }
    }

    private static String text(byte[] data, int from) {
        return new String(data, from, data.length - from, StandardCharsets.UTF_8);
    }

    private static String parseVerify(byte[] data) {
        int psw = ((data[0] & 0xFF) << 8) | (data[1] & 0xFF);
        sDeviceVersion = text(data, 2);
        BluetoothLeManager.sDevicePsw = String.format(Locale.US, "%04d", psw);
        BluetoothLeManager.sPswVerifySucces = BluetoothLeManager.sDevicePsw.equals(SPSettingsUtils.loadPsw());
        BluetoothLeManager.getInstance().notifyVerifyChange();
        return sDeviceVersion;
    }

    private static ParamCategoryBean parseCategory(byte[] data, boolean error) {
        ParamCategoryBean bean = new ParamCategoryBean();
        bean.error = error;
        if (!error) {
            bean.category = data[0] & 0xFF;
            bean.name = text(data, 1);
        }
        return bean;
    }

    private static ParamBean parseParam(byte[] data, boolean error) {
        ParamBean bean = new ParamBean();
        bean.error = error;
        if (!error) {
            bean.paramIndex = data[0] & 0xFF;
            bean.category = data[1] & 0xFF;
            bean.curIndex = data[2] & 0xFF;
            bean.defIndex = data[3] & 0xFF;
            bean.multiplier = data[4];
            String[] lines = text(data, 5).split("\n");
            bean.title = lines[0];
            bean.gearList.addAll(Arrays.asList(lines).subList(1, lines.length));
        }
        return bean;
    }

    private static List<RealDataBean> parseRealData(byte[] data) {
        List<RealDataBean> list = new ArrayList<>();
        for (String line : text(data, 0).split("\n")) {
            String[] parts = line.split(",", 3);
            if (parts.length == 3) {
                list.add(new RealDataBean(parts[0], Integer.parseInt(parts[1].trim()), parts[2]));
            }
        }
        return list;
    }
}
