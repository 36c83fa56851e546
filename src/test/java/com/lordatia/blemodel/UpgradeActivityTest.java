package com.lordatia.blemodel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.lordatia.blemodel.data.BluetoothLeManager;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Random;

import standin.DeviceStandIn;
import standin.FirmwareServer;

@RunWith(RobolectricTestRunner.class)
public class UpgradeActivityTest {
    private static final File LOCAL_FILE = new File("/sdcard/freeesc.hex");
    private final Screens mScreens = new Screens();
    private final DeviceStandIn mDevice = DeviceStandIn.example();
    private final byte[] mImage = new byte[48 * 16];
    private HttpServer mServer;

    @After
    public void tearDown() {
        mScreens.close();
        LOCAL_FILE.delete();
        if (mServer != null) {
            mServer.stop(0);
        }
    }

    /** Writes mImage, filled at random, as Intel HEX records of 16 bytes and an end record. */
    private void writeHexFile(File file) throws IOException {
        new Random(7).nextBytes(mImage);
        StringBuilder sb = new StringBuilder();
        for (int address = 0; address < mImage.length; address += 16) {
            int sum = 16 + (address >> 8) + address;
            sb.append(String.format(":10%04X00", address));
            for (int i = 0; i < 16; i++) {
                sb.append(String.format("%02X", mImage[address + i]));
                sum += mImage[address + i];
            }
            sb.append(String.format("%02X\r\n", -sum & 0xFF));
        }
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), sb.append(":00000001FF\r\n").toString().getBytes(StandardCharsets.US_ASCII));
    }

    private String text(int id) {
        return ((TextView) mScreens.find(id)).getText().toString();
    }

    private void upgrade() throws InterruptedException {
        String loaded = mScreens.top().getString(R.string.str_firmware_load_finish);
        mScreens.waitFor(() -> loaded.equals(text(R.id.tvFirmareState)));
        mScreens.tap(R.id.btEnter);
        mScreens.tap(R.id.btStart);
        Screens.idleFor(500);
        assertEquals(mScreens.top().getString(R.string.str_upgrade_success), text(R.id.tvUpdateStatus));
        assertArrayEquals(mImage, mDevice.firmwareBytes());
        assertTrue(mDevice.firmwareValid);
        mScreens.tap(R.id.btExist);
        assertFalse(BluetoothLeManager.getInstance().isConnected());
    }

    @Test
    public void upgradesFromTheLocalFile() throws Exception {
        writeHexFile(LOCAL_FILE);
        mScreens.connectVerified(mDevice);
        mScreens.openEntry(2);
        mScreens.tap(R.id.readLocal);
        upgrade();
    }

    @Test
    public void upgradesFromTheDownloadedFile() throws Exception {
        File root = Files.createTempDirectory("firmware").toFile();
        writeHexFile(new File(root, "ESC-FW-A_206/ESC-FW-A_206.hex"));
        mServer = FirmwareServer.start(0, root);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(mServer.getAddress().getPort()));
        mScreens.connectVerified(mDevice);
        mScreens.openEntry(2);
        mScreens.tap(R.id.download);
        upgrade();
        assertEquals("ESC-FW-A_206", text(R.id.tvFileName));
    }

    @Test
    public void aMissingFileShowsTheReadError() throws Exception {
        mScreens.connectVerified(mDevice);
        mScreens.openEntry(2);
        mScreens.tap(R.id.readLocal);
        String error = mScreens.top().getString(R.string.str_read_upgrade_file_err);
        mScreens.waitFor(() -> error.equals(ShadowToast.getTextOfLatestToast()));
    }
}
