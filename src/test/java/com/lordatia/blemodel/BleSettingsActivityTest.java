/*
 * Robolectric tests of the password screen, reached through entry 3 of the function screen. A new
 * four-digit password must reach both the device and the saved settings, and the next connection
 * must then verify without asking. When the device stays silent, the screen reports failure and
 * the device keeps its old password.
 */
package com.lordatia.blemodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;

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
public class BleSettingsActivityTest {
    private final Screens mScreens = new Screens();
    private final DeviceStandIn mDevice = DeviceStandIn.example();

    @After
    public void tearDown() {
        mScreens.close();
    }

    private void typePassword(String psw) {
        // Before any typing, the screen shows version "1.0" and keeps Enter disabled.
        mScreens.openEntry(3);
        assertEquals("1.0", ((TextView) mScreens.find(R.id.tvVersion)).getText().toString());
        assertFalse(mScreens.find(R.id.btEnter).isEnabled());
        ((EditText) mScreens.find(R.id.etPassword)).setText(psw);
        mScreens.tap(R.id.btEnter);
    }

    @Test
    public void changesThePasswordOnTheDeviceAndInTheApp() {
        mScreens.connectVerified(mDevice);
        typePassword("0012");
        assertEquals(mScreens.top().getString(R.string.str_psw_modify_succ), ShadowToast.getTextOfLatestToast());
        // The typed "0012" reaches the device as the number 12.
        assertEquals(12, mDevice.password);
        assertEquals("0012", SPSettingsUtils.loadPsw());
        assertFalse(mScreens.find(R.id.btEnter).isEnabled());

        mScreens.tap(R.id.ivBack);
        mScreens.tap(R.id.disconnectBtn);
        mScreens.connect();
        assertTrue(BluetoothLeManager.sPswVerifySucces);
        // The saved "0012" matches, so reconnecting verifies without showing the password dialog.
        assertFalse(ShadowDialog.getLatestDialog() instanceof CustomEditDialog);
    }

    @Test
    public void showsTheFailureWhenTheDeviceDoesNotAnswer() {
        mScreens.connectVerified(mDevice);
        mDevice.answering = false;
        typePassword("4321");
        // Nine seconds of main-looper time let the screen give up waiting for an answer.
        Screens.idleFor(9000);
        assertEquals(mScreens.top().getString(R.string.str_psw_modify_fail), ShadowToast.getTextOfLatestToast());
        // The device still holds its earlier password of 1234.
        assertEquals(1234, mDevice.password);
    }
}
