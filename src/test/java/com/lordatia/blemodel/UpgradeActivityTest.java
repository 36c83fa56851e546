/*
 * Robolectric tests of the firmware screen, entry 2. The firmware comes from a local Intel HEX
 * file or from a local HTTPS server, and an upgrade counts only if the device then holds exactly
 * the bytes of mImage and reports valid firmware. writeHexFile fills mImage and the file from one
 * seed, so the expected bytes and the file always agree. tearDown deletes the local file, restores
 * the process-wide default TLS socket factory and closes the server.
 */
package com.lordatia.blemodel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.lordatia.blemodel.data.BluetoothLeManager;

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

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import standin.DeviceStandIn;
import standin.FirmwareServer;

@RunWith(RobolectricTestRunner.class)
public class UpgradeActivityTest {
    private static final File LOCAL_FILE = new File("/sdcard/freeesc.hex");
    private final Screens mScreens = new Screens();
    private final DeviceStandIn mDevice = DeviceStandIn.example();
    /**
     * 48 records of 16 bytes each, 768 bytes in all.
     */
    private final byte[] mImage = new byte[48 * 16];
    /**
     * Saved because setDefaultSSLSocketFactory affects every later HttpsURLConnection in the
     * process.
     */
    private final SSLSocketFactory mDefaultTls = HttpsURLConnection.getDefaultSSLSocketFactory();
    private FirmwareServer mServer;

    @After
    public void tearDown() throws IOException {
        mScreens.close();
        LOCAL_FILE.delete();
        HttpsURLConnection.setDefaultSSLSocketFactory(mDefaultTls);
        if (mServer != null) {
            mServer.close();
        }
    }

    /** Writes mImage, filled at random from seed, as Intel HEX records of 16 bytes and an end record. */
    private void writeHexFile(File file, int seed) throws IOException {
        new Random(seed).nextBytes(mImage);
        StringBuilder sb = new StringBuilder();
        for (int address = 0; address < mImage.length; address += 16) {
            // The record sum starts with the byte count 16 and the address. Adding the whole
            // address gives the same low byte as adding its two bytes; address 0x0010, for
            // example, starts at 16 + 0 + 16 = 32.
            int sum = 16 + (address >> 8) + address;
            sb.append(String.format(":10%04X00", address));
            for (int i = 0; i < 16; i++) {
                sb.append(String.format("%02X", mImage[address + i]));
                sum += mImage[address + i];
            }
            // Two's complement of the low byte, so all bytes of a record add up to 0 modulo 256.
            sb.append(String.format("%02X\r\n", -sum & 0xFF));
        }
        file.getParentFile().mkdirs();
        // ":00000001FF" is the end-of-file record.
        Files.write(file.toPath(), sb.append(":00000001FF\r\n").toString().getBytes(StandardCharsets.US_ASCII));
    }

    private String text(int id) {
        return ((TextView) mScreens.find(id)).getText().toString();
    }

    private void upgrade() throws InterruptedException {
        // Enter becomes enabled only once the file has been read, which may finish off the main
        // thread, so the test polls for it.
        mScreens.waitFor(() -> mScreens.find(R.id.btEnter).isEnabled());
        mScreens.tap(R.id.btEnter);
        mScreens.tap(R.id.btStart);
        // Half a second of main-looper time lets the whole transfer finish.
        Screens.idleFor(500);
        assertEquals(mScreens.top().getString(R.string.str_upgrade_success), text(R.id.tvUpdateStatus));
        assertArrayEquals(mImage, mDevice.firmwareBytes());
        assertTrue(mDevice.firmwareValid);
    }

    @Test
    public void upgradesFromTheLocalFile() throws Exception {
        writeHexFile(LOCAL_FILE, 7);
        mScreens.connectVerified(mDevice);
        mScreens.openEntry(2);
        mScreens.tap(R.id.readLocal);
        upgrade();
        // A second upgrade in the same screen sends the new file from its first group.
        writeHexFile(LOCAL_FILE, 8);
        mScreens.tap(R.id.readLocal);
        upgrade();
        mScreens.tap(R.id.btExist);
        assertFalse(BluetoothLeManager.getInstance().isConnected());
    }

    @Test
    public void upgradesFromTheDownloadedFile() throws Exception {
        File root = Files.createTempDirectory("firmware").toFile();
        // In the server's layout, the folder and the file share the name "ESC-FW-A_206".
        writeHexFile(new File(root, "ESC-FW-A_206/ESC-FW-A_206.hex"), 7);
        mServer = FirmwareServer.start(0, root);
        // The https proxy properties route the app's HTTPS requests to the local server, on the
        // port the server reports.
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(mServer.getPort()));
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // Trusting the server's key store lets the TLS handshake with the local server succeed.
        trust.init(FirmwareServer.loadKeyStore());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, trust.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        mScreens.connectVerified(mDevice);
        mScreens.openEntry(2);
        mScreens.tap(R.id.download);
        upgrade();
        // The screen shows the file name without its ".hex" extension.
        assertEquals("ESC-FW-A_206", text(R.id.tvFileName));
    }

    @Test
    public void aMissingFileShowsTheReadError() throws Exception {
        mScreens.connectVerified(mDevice);
        mScreens.openEntry(2);
        mScreens.tap(R.id.readLocal);
        String error = mScreens.top().getString(R.string.str_read_upgrade_file_err);
        // No file was written, so reading fails; the test polls for the toast because it may come
        // after background work.
        mScreens.waitFor(() -> error.equals(ShadowToast.getTextOfLatestToast()));
    }
}
