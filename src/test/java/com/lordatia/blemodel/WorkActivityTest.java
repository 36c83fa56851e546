/*
 * Robolectric tests of the parameter screen, entry 0. It loads parameter categories and their
 * parameters from the device and shows them as rows of title and chosen gear. The tests switch
 * categories, pick a gear in SpinerPopWindow and write it, reset to defaults, reuse loaded
 * parameters until a disconnect, and check the requests sent when frames are bad or repeated.
 * recordWrites hooks into the shadow Bluetooth GATT connection so that the frames the app sends
 * can be compared with an expected list.
 */
package com.lordatia.blemodel;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lordatia.blemodel.data.JNIMediaManager;
import com.lordatia.blemodel.views.ParamItemView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import standin.DeviceStandIn;

@RunWith(RobolectricTestRunner.class)
public class WorkActivityTest {
    private final Screens mScreens = new Screens();
    private final DeviceStandIn mDevice = DeviceStandIn.example();

    @After
    public void tearDown() {
        mScreens.close();
    }

    /** Titles and gears of the shown rows, e.g. "Direction=Forward Brake=Off". */
    private String rows() {
        LinearLayout list = mScreens.find(R.id.llParam);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Children that are not ParamItemView are skipped, so only parameter rows appear.
            if (list.getChildAt(i) instanceof ParamItemView) {
                sb.append(sb.length() == 0 ? "" : " ")
                        .append(((TextView) list.getChildAt(i).findViewById(R.id.tvTitle)).getText()).append('=')
                        .append(((TextView) list.getChildAt(i).findViewById(R.id.spinnerLabel)).getText());
            }
        }
        return sb.toString();
    }

    private String category() {
        return ((TextView) mScreens.find(R.id.tvCategory)).getText().toString();
    }

    @Test
    public void readsChangesWritesAndResetsTheParameters() {
        mScreens.connectVerified(mDevice);
        mScreens.openEntry(0);
        assertEquals("Motor", category());
        assertEquals("Direction=Forward Start power=Medium Brake=Off", rows());
        // Left switches from Motor to Battery, and right goes back to Motor.
        mScreens.tap(R.id.ivSwitchLeft);
        assertEquals("Battery", category());
        assertEquals("Cells=3S Cutoff=3.2 V", rows());
        mScreens.tap(R.id.ivSwitchRight);
        assertEquals("Motor", category());

        LinearLayout list = mScreens.find(R.id.llParam);
        // Child 2 of the list, the Brake row here, opens its gear list.
        list.getChildAt(2).findViewById(R.id.spinnerBtn).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView gears = (ListView) popup.getContentView();
        assertEquals(4, gears.getCount());
        // Four gears, with the default gear 0 checked.
        assertEquals(0, gears.getCheckedItemPosition());
        gears.performItemClick(null, 3, 3);
        assertEquals("Direction=Forward Start power=Medium Brake=100%", rows());
        // A picked gear only changes the screen; the device keeps 0 until Write is tapped.
        assertEquals(0, mDevice.params.get(2).cur);

        mScreens.tap(R.id.btWrite);
        assertEquals(3, mDevice.params.get(2).cur);
        assertEquals(mScreens.top().getString(R.string.str_modify_param_succ), ShadowToast.getTextOfLatestToast());

        // Moved away from its default on the device, so the reset visibly puts it back to 1.
        mDevice.params.get(4).cur = 0;
        mScreens.tap(R.id.btReset);
        assertEquals(0, mDevice.params.get(2).cur);
        // Reset returns both parameters to their defaults, and the rows show those defaults again.
        assertEquals(1, mDevice.params.get(4).cur);
        assertEquals("Direction=Forward Start power=Medium Brake=Off", rows());
    }

    @Test
    public void showsTheLoadedParametersAtOnceUntilADisconnect() {
        mScreens.connectVerified(mDevice);
        mScreens.openEntry(0);
        mScreens.tap(R.id.ivBack);
        // The device has stopped answering, yet reopening still shows the rows, so the loaded
        // parameters are reused.
        mDevice.answering = false;
        mScreens.openEntry(0);
        assertEquals("Direction=Forward Start power=Medium Brake=Off", rows());
        mScreens.tap(R.id.ivBack);

        mScreens.tap(R.id.disconnectBtn);
        mDevice.answering = true;
        // After a disconnect and reconnect, the parameters load again and show the changed
        // Direction.
        mDevice.params.get(0).cur = 1;
        mScreens.connect();
        mScreens.openEntry(0);
        assertEquals("Direction=Reverse Start power=Medium Brake=Off", rows());
    }

    @Test
    public void asksAgainOnAnErrorFrameAndDropsARepeatedFrame() {
        mScreens.connectVerified(mDevice);
        List<String> sent = recordWrites();
        // With the device silent, only the frames injected below can lead to further writes.
        mDevice.answering = false;
        mScreens.openEntry(0);
        JNIMediaManager device = JNIMediaManager.getInstance();
        device.parseData(JNIMediaManagerTest.frame(0x10, new byte[]{0}, "Motor", 1));
        device.parseData(JNIMediaManagerTest.frame(0x10, new byte[]{0}, "Motor", 0));
        device.parseData(JNIMediaManagerTest.frame(0x11, new byte[0], "", 0));
        byte[] direction = JNIMediaManagerTest.frame(0x12, new byte[]{0, 0, 1, 0, -1}, "Direction\nForward\nReverse", 0);
        device.parseData(direction);
        device.parseData(direction);
        mScreens.sync();
        // Opening asks with "10 00"; the bad-sum frame makes it ask with "10 00" again, the good
        // Motor frame with "10 01", the 0x11 frame leads to "12 00" and the Direction frame to "12
        // 01". The repeated Direction frame sends nothing.
        assertEquals("[10 00, 10 00, 10 01, 12 00, 12 01]", sent.toString());
        assertEquals("Direction=Reverse", rows());
    }

    /** Records the command and first data byte of every frame the app writes from now on. */
    private List<String> recordWrites() {
        BluetoothGatt gatt = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(DeviceStandIn.ADDRESS))
                .getBluetoothGatts().get(0);
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        final BluetoothGattCallback app = shadow.getGattCallback();
        final List<String> sent = new ArrayList<>();
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                byte[] v = c.getValue();
                sent.add(String.format("%02X %02X", v[1], v[3]));
                // Forwards every write so that the app still sees each one complete.
                app.onCharacteristicWrite(g, c, status);
            }
        });
        return sent;
    }
}
