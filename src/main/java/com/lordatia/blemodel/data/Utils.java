package com.lordatia.blemodel.data;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;

import com.lordatia.blemodel.BaseApplication;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Utils {
    private static final String TAG = "TAG_Utils";
    private static final String LOG_FILE_NAME = "blemodel_log.txt";

    public static int dip2Px(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * @return the screen's width and height in pixels
     */
    public static int[] getScreenSize() {
        DisplayMetrics metrics = BaseApplication.getContext().getResources().getDisplayMetrics();
        return new int[]{metrics.widthPixels, metrics.heightPixels};
    }

    /**
     * @return the low byte of value as two hex digits, e.g. 10 gives "0A"
     */
    public static String intToHexStr(int value) {
        return String.format("%02X", value & 0xFF);
    }

    /**
     * @return the low two bytes of value as four hex digits, e.g. 12 gives "000C"
     */
    public static String intToHexStr4Bit(int value) {
        return String.format("%04X", value & 0xFFFF);
    }

    /**
     * @return the file's text, lines joined by "\n", or null when it cannot be read
     */
    public static StringBuilder readLocalFile(String path) {
        StringBuilder sb = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line).append("\n");
            }
        } catch (IOException e) {
            Log.w(TAG, "readLocalFile " + path + ": " + e);
            return null;
        }
        return sb;
    }

    /**
     * Appends a timestamped line to the app's log file.
     */
    public static synchronized void writeContent(String content) {
        File file = new File(BaseApplication.getContext().getFilesDir(), LOG_FILE_NAME);
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        try (FileWriter writer = new FileWriter(file, true)) {
            writer.write(time + " " + content + "\n");
        } catch (IOException e) {
            Log.w(TAG, "writeContent: " + e);
        }
    }
}
