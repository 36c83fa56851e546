/*
 * Feeds byte frames straight into JNIMediaManager.parseData and checks the ResultBean objects that
 * reach the listener. The tests cover a frame arriving in 20-byte pieces, frames with a wrong sum,
 * and the handshake, which compares the device's password with the saved one and sets static
 * fields. setUp collects every result into mResults. tearDown clears the listener and those static
 * fields so that later tests start unverified.
 */
package com.lordatia.blemodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lordatia.blemodel.data.BluetoothLeManager;
import com.lordatia.blemodel.data.JNIMediaManager;
import com.lordatia.blemodel.data.ParamBean;
import com.lordatia.blemodel.data.ParamCategoryBean;
import com.lordatia.blemodel.data.ResultBean;
import com.lordatia.blemodel.sp.SPSettingsUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class JNIMediaManagerTest {
    private final List<ResultBean> mResults = new ArrayList<>();
    private final JNIMediaManager mManager = JNIMediaManager.getInstance();

    @Before
    public void setUp() {
        mManager.setIBleResultListener(mResults::add);
    }

    @After
    public void tearDown() {
        mManager.setIBleResultListener(null);
        BluetoothLeManager.sPswVerifySucces = false;
        BluetoothLeManager.sDevicePsw = "";
        JNIMediaManager.sDeviceVersion = "";
    }

    /** A frame as the device sends it; a sum other than 0 in wrongSum spoils its sum. */
    static byte[] frame(int cmd, byte[] head, String text, int wrongSum) {
        byte[] tail = text.getBytes(StandardCharsets.UTF_8);
        // Four bytes besides the payload: the first byte, the command, the length and the sum.
        byte[] frame = new byte[head.length + tail.length + 4];
        frame[0] = (byte) 0xA5;
        frame[1] = (byte) cmd;
        // The length byte counts head and text together, but not the four framing bytes.
        frame[2] = (byte) (head.length + tail.length);
        System.arraycopy(head, 0, frame, 3, head.length);
        System.arraycopy(tail, 0, frame, 3 + head.length, tail.length);
        int sum = wrongSum;
        // The sum covers command, length and payload, skipping the first byte and the sum byte
        // itself, and keeps only its low byte. For example, frame(0x11, new byte[0], "", 0) has
        // length 0 and a sum byte of 0x11 + 0 = 0x11.
        for (int i = 1; i < frame.length - 1; i++) {
            sum += frame[i];
        }
        frame[frame.length - 1] = (byte) sum;
        return frame;
    }

    @Test
    public void piecesAreJoinedIntoOneFrame() {
        byte[] frame = frame(0x12, new byte[]{3, 1, 2, 0, -1}, "Start power\nLow\nMedium\nHigh", 0);
        // The frame is 36 bytes (5 head bytes, 27 text bytes and 4 more), so it goes in as one
        // 20-byte piece and one 16-byte piece.
        for (int i = 0; i < frame.length; i += 20) {
            mManager.parseData(Arrays.copyOfRange(frame, i, Math.min(frame.length, i + 20)));
        }
        // Each piece yields one result: the first is marked incomplete, and the second carries the
        // parsed ParamBean.
        assertEquals(2, mResults.size());
        assertEquals("12", mResults.get(0).cmd);
        assertFalse(mResults.get(0).isComplete);
        assertTrue(mResults.get(1).isComplete);
        ParamBean bean = (ParamBean) mResults.get(1).obj;
        // The head bytes map in order to paramIndex, category, curIndex, defIndex and multiplier;
        // the text lines map to the title, then the gears.
        assertEquals(3, bean.paramIndex);
        assertEquals(1, bean.category);
        assertEquals(2, bean.curIndex);
        assertEquals(0, bean.defIndex);
        assertEquals(-1, bean.multiplier);
        assertEquals("Start power", bean.title);
        assertEquals(Arrays.asList("Low", "Medium", "High"), bean.gearList);
        assertFalse(bean.error);
    }

    @Test
    public void aWrongSumMarksParameterFramesAndDropsOthers() {
        mManager.parseData(frame(0x10, new byte[]{0}, "Motor", 1));
        // A bad sum on the 0x10 frame still gives a result, flagged as error, while the 0x30 frame
        // with a bad sum gives none at all.
        mManager.parseData(frame(0x30, new byte[0], "Voltage,12,V", 1));
        mManager.parseData(frame(0x10, new byte[]{1}, "Battery", 0));
        assertEquals(2, mResults.size());
        assertTrue(((ParamCategoryBean) mResults.get(0).obj).error);
        ParamCategoryBean good = (ParamCategoryBean) mResults.get(1).obj;
        assertFalse(good.error);
        assertEquals("Battery", good.name);
    }

    @Test
    public void handshakeKeepsThePasswordAsFourDigits() {
        SPSettingsUtils.savePsw("0012");
        mManager.parseData(frame(0x00, new byte[]{0, 12}, "A\nB\nC\nV1", 0));
        // The head bytes 0 and 12 come out as "0012", which equals the saved value.
        assertEquals("0012", BluetoothLeManager.sDevicePsw);
        assertTrue(BluetoothLeManager.sPswVerifySucces);
        assertEquals("A\nB\nC\nV1", mResults.get(0).obj);
        assertEquals("A\nB\nC\nV1", JNIMediaManager.sDeviceVersion);

        SPSettingsUtils.savePsw("12");
        // "12" differs from the four-digit "0012", so verification fails while the result still
        // carries command "01".
        mManager.parseData(frame(0x01, new byte[]{0, 12}, "A", 0));
        assertFalse(BluetoothLeManager.sPswVerifySucces);
        assertEquals("01", mResults.get(1).cmd);
    }
}
