/*
 * Robolectric tests of the function screen, the first screen launched, with mDevice as the device
 * in range. They check which of the four entries are enabled, the shown version, and the label of
 * the connect button. Between them they cover connecting with a saved password, typing it into the
 * dialog until it matches, cancelling that dialog, a device reporting invalid firmware, a device
 * that never answers, and leaving with the back key.
 */
package com.lordatia.blemodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lordatia.blemodel.data.BluetoothLeManager;
import com.lordatia.blemodel.sp.SPSettingsUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.DeviceStandIn;

@RunWith(RobolectricTestRunner.class)
public class FunctionSettingsActivityTest {
    private final Screens mScreens = new Screens();
    private final DeviceStandIn mDevice = DeviceStandIn.example();

    @After
    public void tearDown() {
        mScreens.close();
    }

    /**
     * One character per shown entry, '1' when enabled; with four entries, "0010" means only entry
     * 2, the firmware entry, can be opened.
     */
    private String entriesEnabled() {
        RecyclerView list = mScreens.find(R.id.recyclerview);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            sb.append(list.getChildAt(i).isEnabled() ? '1' : '0');
        }
        return sb.toString();
    }

    private String text(int id) {
        return ((TextView) mScreens.find(id)).getText().toString();
    }

    @Test
    public void startsOnTheFunctionScreenWithEveryEntryDisabled() {
        mScreens.launch();
        // Before any connection, no entry is enabled and no version is shown.
        assertEquals("0000", entriesEnabled());
        assertEquals("", text(R.id.tvVersion));
        assertEquals(mScreens.top().getString(R.string.str_device_verify_not), text(R.id.disconnectBtn));
    }

    @Test
    public void connectsWithTheSavedPasswordAndDisconnectsOnTap() {
        mScreens.connectVerified(mDevice);
        // connectVerified saved the device's password, so no dialog appears and every entry opens
        // at once.
        assertEquals("Connected", ShadowToast.getTextOfLatestToast());
        assertEquals("V2.05", text(R.id.tvVersion));
        assertEquals("1111", entriesEnabled());
        assertEquals(mScreens.top().getString(R.string.str_device_verify_suc), text(R.id.disconnectBtn));

        mScreens.tap(R.id.disconnectBtn);
        assertFalse(BluetoothLeManager.getInstance().isConnected());
        assertEquals("0000", entriesEnabled());
        assertEquals("", text(R.id.tvVersion));
        assertEquals(mScreens.top().getString(R.string.str_device_verify_not), text(R.id.disconnectBtn));
    }

    /**
     * Fills the latest dialog's input and presses OK, then syncs so that the device's answer is
     * processed.
     */
    private void enterPassword(String psw) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.etInput)).setText(psw);
        dialog.findViewById(R.id.btOk).performClick();
        mScreens.sync();
    }

    @Test
    public void asksForThePasswordUntilItMatchesThenSavesIt() {
        // The device expects 12 while nothing matching is saved, so connecting raises the password
        // dialog.
        mDevice.password = 12;
        mDevice.putInRange();
        mScreens.launch();
        mScreens.connect();
        assertEquals("0000", entriesEnabled());
        // A wrong password keeps every entry disabled and leaves the dialog up for another try.
        enterPassword("1234");
        assertEquals("0000", entriesEnabled());
        enterPassword("0012");
        // Only the matching password is saved, in four-digit form.
        assertEquals("0012", SPSettingsUtils.loadPsw());
        assertEquals("1111", entriesEnabled());
        assertEquals("V2.05", text(R.id.tvVersion));
    }

    @Test
    public void cancelOnThePasswordDialogDisconnects() {
        mDevice.putInRange();
        mScreens.launch();
        mScreens.connect();
        ((Button) ShadowDialog.getLatestDialog().findViewById(R.id.btCancel)).performClick();
        mScreens.sync();
        assertFalse(BluetoothLeManager.getInstance().isConnected());
    }

    @Test
    public void invalidFirmwareEnablesOnlyTheFirmwareEntry() {
        mDevice.firmwareValid = false;
        mScreens.connectVerified(mDevice);
        // Only the firmware entry opens, so the firmware can still be replaced; the version is
        // shown anyway.
        assertEquals("0010", entriesEnabled());
        assertEquals("V2.05", text(R.id.tvVersion));
    }

    @Test
    public void disconnectsWhenTheDeviceNeverAnswers() {
        mDevice.answering = false;
        mScreens.connectVerified(mDevice);
        // The link is up right after connecting, and seven seconds of silence end it.
        assertTrue(BluetoothLeManager.getInstance().isConnected());
        Screens.idleFor(7000);
        assertFalse(BluetoothLeManager.getInstance().isConnected());
    }

    @Test
    public void twoBackPressesDisconnectAndClose() {
        mScreens.connectVerified(mDevice);
        mScreens.top().onBackPressed();
        // A first back press alone does not leave the screen.
        assertFalse(mScreens.top().isFinishing());
        mScreens.top().onBackPressed();
        assertTrue(mScreens.top().isFinishing());
        assertFalse(BluetoothLeManager.getInstance().isConnected());
    }
}
