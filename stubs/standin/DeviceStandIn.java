package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;
import java.util.UUID;

/**
 * Stand-in for the motor controller (a device, not rebuilt here), for Robolectric's Bluetooth
 * shadows. A scan finds it; it takes the app's GATT connection and answers every command of
 * shared/protocol.md from its own state below, which a run or test sets.
 */
public class DeviceStandIn {
    public static final String ADDRESS = "C8:FD:19:00:00:01";
    public static final String NAME = "Motor controller";

    /** The password, 0-9999. */
    public int password = 0;
    /** Lines: firmware name, two more details, the version shown. */
    public String versionText = "ESC-FW-A\nMotor controller\nHardware 1.2\nV2.05";
    public final List<String> categories = new ArrayList<>();
    public final List<Param> params = new ArrayList<>();
    public final List<Reading> readings = new ArrayList<>();
    /** The application firmware, by address. */
    public TreeMap<Integer, Byte> firmware = new TreeMap<>();
    public boolean firmwareValid = true;
    /** False: the device takes every frame and answers none. */
    public boolean answering = true;

    private TreeMap<Integer, Byte> mNewImage;
    private BluetoothGatt mGatt;
    private BluetoothGattCallback mAppCallback;
    private BluetoothGattCharacteristic mCharacteristic;
    private final ByteArrayOutputStream mFrame = new ByteArrayOutputStream();
    private final Handler mMain = new Handler(Looper.getMainLooper());

    public static class Param {
        public int category;
        public String title;
        public List<String> gears;
        public int multiplier = -1;
        public int cur;
        public int def;

        public Param(int category, String title, int def, String... gears) {
            this.category = category;
            this.title = title;
            this.gears = Arrays.asList(gears);
            this.cur = def;
            this.def = def;
        }
    }

    public static class Reading {
        public String title;
        public int value;
        public String unit;

        public Reading(String title, int value, String unit) {
            this.title = title;
            this.value = value;
            this.unit = unit;
        }
    }

    /** A device with two categories of parameters and four readings. */
    public static DeviceStandIn example() {
        DeviceStandIn device = new DeviceStandIn();
        device.password = 1234;
        device.categories.addAll(Arrays.asList("Motor", "Battery"));
        device.params.add(new Param(0, "Direction", 0, "Forward", "Reverse"));
        device.params.add(new Param(0, "Start power", 1, "Low", "Medium", "High"));
        device.params.add(new Param(0, "Brake", 0, "Off", "25%", "50%", "100%"));
        device.params.add(new Param(1, "Cells", 1, "2S", "3S", "4S"));
        device.params.add(new Param(1, "Cutoff", 1, "3.0 V", "3.2 V", "3.4 V"));
        device.readings.add(new Reading("Voltage", 12, "V"));
        device.readings.add(new Reading("Current", 3, "A"));
        device.readings.add(new Reading("Temperature", 31, "°C"));
        device.readings.add(new Reading("Speed", 0, "rpm"));
        return device;
    }

    /** Lets a scan find the device and a connection reach it. */
    public BluetoothDevice putInRange() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName(NAME);
        shadowOf(device).setGattConnectionInterceptor(this::onNewGattConnection);
        // The scan result has no scan record, a fixed RSSI of -50 and a timestamp of 0, so an app
        // that reads advertised data or signal strength from it gets null or the same value on
        // every scan; on a real Android scan of an advertising device, the record is parsed from
        // the advertisement and the RSSI and time are measured.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, -50, 0));
        return device;
    }

    public byte[] firmwareBytes() {
        byte[] bytes = new byte[firmware.size()];
        int i = 0;
        for (byte b : firmware.values()) {
            bytes[i++] = b;
        }
        return bytes;
    }

    private void onNewGattConnection(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        mGatt = gatt;
        mAppCallback = shadow.getGattCallback();
        mFrame.reset();
        BluetoothGattService service = new BluetoothGattService(uuid("ffe0"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        mCharacteristic = new BluetoothGattCharacteristic(uuid("ffe1"), BluetoothGattCharacteristic.PROPERTY_WRITE
                | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        mCharacteristic.addDescriptor(new BluetoothGattDescriptor(uuid("2902"), BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(mCharacteristic);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(mCharacteristic);
        final BluetoothGattCallback app = mAppCallback;
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                app.onDescriptorWrite(g, descriptor, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                // Taken before the app's callback, which may already write the next piece.
                receive(c.getValue());
                app.onCharacteristicWrite(g, c, status);
            }
        });
        // The connection callback is posted to the main looper, and the replies below are too, so
        // the app's GATT callbacks run on the main thread; Android instead delivers them on a
        // binder thread unless connectGatt was given a Handler.
        mMain.post(() -> shadow.notifyConnection(ADDRESS));
    }

    private static UUID uuid(String shortId) {
        return UUID.fromString("0000" + shortId + "-0000-1000-8000-00805f9b34fb");
    }

    private void receive(byte[] piece) {
        mFrame.write(piece, 0, piece.length);
        byte[] b = mFrame.toByteArray();
        if (b.length < 3 || b.length < (b[2] & 0xFF) + 4) {
            return;
        }
        mFrame.reset();
        int len = b[2] & 0xFF;
        int sum = 0;
        for (int i = 1; i < len + 3; i++) {
            sum += b[i];
        }
        if ((b[0] & 0xFF) != 0xA5 || (sum & 0xFF) != (b[len + 3] & 0xFF) || !answering) {
            return;
        }
        answer(b[1] & 0xFF, Arrays.copyOfRange(b, 3, len + 3));
    }

    private void answer(int cmd, byte[] data) {
        switch (cmd) {
            case 0x00:
                reply(firmwareValid ? 0x00 : 0x01, join(new byte[]{(byte) (password >> 8), (byte) password}, versionText));
                break;
            case 0x05:
                password = ((data[0] & 0xFF) << 8) | (data[1] & 0xFF);
                reply(0x05, new byte[0]);
                break;
            case 0x10: {
                int i = data[0] & 0xFF;
                if (i < categories.size()) {
                    reply(0x10, join(new byte[]{(byte) i}, categories.get(i)));
                } else {
                    reply(0x11, new byte[0]);
                }
                break;
            }
            case 0x12: {
                int i = data[0] & 0xFF;
                if (i < params.size()) {
                    Param p = params.get(i);
                    byte[] head = {(byte) i, (byte) p.category, (byte) p.cur, (byte) p.def, (byte) p.multiplier};
                    reply(0x12, join(head, p.title + "\n" + String.join("\n", p.gears)));
                } else {
                    reply(0x13, new byte[0]);
                }
                break;
            }
            case 0x14:
                for (int i = 0; i < params.size(); i++) {
                    Param p = params.get(i);
                    if (data.length == 0) {
                        p.cur = p.def;
                    } else if (i < data.length) {
                        p.cur = data[i] & 0xFF;
                    }
                }
                reply(0x14, new byte[0]);
                break;
            case 0x20:
                reply(0x20, new byte[0]);
                break;
            case 0x21:
                mNewImage = new TreeMap<>();
                firmwareValid = false;
                reply(0x21, new byte[0]);
                break;
            case 0x22:
                if (mNewImage != null && writeRecord(data)) {
                    reply(0x22, new byte[0]);
                }
                break;
            case 0x23:
                if (mNewImage != null) {
                    firmware = mNewImage;
                    mNewImage = null;
                    firmwareValid = true;
                }
                reply(0x23, new byte[0]);
                break;
            case 0x30: {
                StringBuilder text = new StringBuilder();
                for (Reading r : readings) {
                    text.append(r.title).append(',').append(r.value).append(',').append(r.unit).append('\n');
                }
                reply(0x30, join(new byte[0], text.toString()));
                break;
            }
            default:
                break;
        }
    }

    /** Checks one Intel HEX record (count, address, type, data, checksum) and keeps its data. */
    private boolean writeRecord(byte[] r) {
        if (r.length < 5 || r.length != (r[0] & 0xFF) + 5) {
            return false;
        }
        int sum = 0;
        for (byte b : r) {
            sum += b;
        }
        if ((sum & 0xFF) != 0) {
            return false;
        }
        if (r[3] == 0) {
            int address = ((r[1] & 0xFF) << 8) | (r[2] & 0xFF);
            for (int i = 0; i < (r[0] & 0xFF); i++) {
                mNewImage.put(address + i, r[4 + i]);
            }
        }
        return true;
    }

    private static byte[] join(byte[] head, String text) {
        byte[] tail = text.getBytes(StandardCharsets.UTF_8);
        byte[] all = Arrays.copyOf(head, head.length + tail.length);
        System.arraycopy(tail, 0, all, head.length, tail.length);
        return all;
    }

    /** Sends the answer frame as notifications of at most 20 bytes, after the current write. */
    private void reply(int cmd, byte[] data) {
        byte[] frame = new byte[data.length + 4];
        frame[0] = (byte) 0xA5;
        frame[1] = (byte) cmd;
        frame[2] = (byte) data.length;
        int sum = cmd + data.length;
        for (int i = 0; i < data.length; i++) {
            frame[3 + i] = data[i];
            sum += data[i];
        }
        frame[data.length + 3] = (byte) sum;
        final BluetoothGatt gatt = mGatt;
        // The reply reaches the app only when the main looper next runs this task, not while the
        // write is still being handled, and it is dropped if another connection has replaced this
        // one or the link has closed.
        mMain.post(() -> {
            if (gatt != mGatt || !shadowOf(gatt).isConnected()) {
                return;
            }
            for (int i = 0; i < frame.length; i += 20) {
                byte[] piece = Arrays.copyOfRange(frame, i, Math.min(frame.length, i + 20));
                mCharacteristic.setValue(piece);
                mAppCallback.onCharacteristicChanged(gatt, mCharacteristic, piece);
            }
        });
    }
}
