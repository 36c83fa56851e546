/*
 * Robolectric test of the readings screen, entry 1. It shows one row per reading with title, value
 * and unit, and the values follow the device without the screen being reopened.
 */
package com.lordatia.blemodel;

import static org.junit.Assert.assertEquals;

import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.DeviceStandIn;

@RunWith(RobolectricTestRunner.class)
public class RealActivityTest {
    private final Screens mScreens = new Screens();

    @After
    public void tearDown() {
        mScreens.close();
    }

    private String rows() {
        LinearLayout list = mScreens.find(R.id.llReal);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            for (int id : new int[]{R.id.tvTitle, R.id.tvData, R.id.tvUnit}) {
                // Each row is written as "title value unit;", for example "Voltage 12 V;".
                sb.append(((TextView) list.getChildAt(i).findViewById(id)).getText()).append(id == R.id.tvUnit ? ";" : " ");
            }
        }
        return sb.toString();
    }

    @Test
    public void showsTheReadingsAndKeepsThemCurrent() {
        DeviceStandIn device = DeviceStandIn.example();
        mScreens.connectVerified(device);
        mScreens.openEntry(1);
        assertEquals("Voltage 12 V;Current 3 A;Temperature 31 °C;Speed 0 rpm;", rows());
        device.readings.get(3).value = 5400;
        // One second of main-looper time is enough for the screen to read again and show the new
        // speed.
        Screens.idleFor(1000);
        assertEquals("Voltage 12 V;Current 3 A;Temperature 31 °C;Speed 5400 rpm;", rows());
    }
}
