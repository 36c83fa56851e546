package com.lordatia.blemodel.data;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.util.Log;

import com.lordatia.blemodel.BaseApplication;
import com.lordatia.blemodel.activity.BaseActivity;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The Bluetooth LE link to the device: connects, turns notifications on, writes frames in
 * 20-byte pieces and tells every open screen when the link comes up or goes down.
 */
public class BluetoothLeManager {
    private static final String TAG = "TAG_BluetoothLeManager";
    private static final UUID SERVICE_UUID = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    private static final UUID CHARACTERISTIC_UUID = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    private static final UUID NOTIFY_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final int PIECE_SIZE = 20;

    /**
     * The device's password as four digits, from its last handshake answer.
     */
    public static String sDevicePsw = "";
    public static boolean sPswVerifySucces = false;
    private static BluetoothLeManager sInstance;

    private final List<BaseActivity> mScreens = new CopyOnWriteArrayList<>();
    private final LinkedList<byte[]> mWriteQueue = new LinkedList<>();
    private BluetoothGatt mGatt;
    private BluetoothGattCharacteristic mCharacteristic;
    private boolean mConnected = false;
    private boolean mWriting = false;

    public static synchronized BluetoothLeManager getInstance() {
        if (sInstance == null) {
            sInstance = new BluetoothLeManager();
        }
        return sInstance;
    }

    /**
     * Closes the link and drops the instance.
     */
    public static synchronized void deInit() {
        if (sInstance != null) {
            sInstance.disConnectDevice();
            sInstance = null;
        }
    }

    public void addScreen(BaseActivity screen) {
        mScreens.add(screen);
    }

    public void removeScreen(BaseActivity screen) {
        mScreens.remove(screen);
    }

    public void notifyVerifyChange() {
        for (BaseActivity screen : mScreens) {
            screen.onVerifyChange();
        }
    }

    public void connect(BluetoothDevice device) {
        disConnectDevice();
        Log.i(TAG, "connect " + device.getAddress());
        mGatt = device.connectGatt(BaseApplication.getContext(), false, mGattCallback);
    }

    /**
     * @return true once the device's notifications are on, until the link goes down
     */
    public boolean isConnected() {
        return mConnected;
    }

    public void disConnectDevice() {
        BluetoothGatt gatt = mGatt;
        if (gatt == null) {
            return;
        }
        // Cleared first, so the disconnect callback of this gatt is not handled a second time.
        mGatt = null;
        gatt.disconnect();
        gatt.close();
        onLinkLost(gatt.getDevice());
    }

    private synchronized void onLinkLost(BluetoothDevice device) {
        Log.i(TAG, "link lost " + device.getAddress());
        mConnected = false;
        mWriting = false;
        mWriteQueue.clear();
        mCharacteristic = null;
        sPswVerifySucces = false;
        for (BaseActivity screen : mScreens) {
            screen.onDisConnected(device);
        }
    }

    /**
     * Queues a frame; it goes out in pieces of at most 20 bytes, each after the last was written.
     */
    public synchronized void write(byte[] frame) {
        if (mCharacteristic == null) {
            Log.w(TAG, "not connected, frame dropped.");
            return;
        }
        for (int i = 0; i < frame.length; i += PIECE_SIZE) {
            mWriteQueue.add(Arrays.copyOfRange(frame, i, Math.min(frame.length, i + PIECE_SIZE)));
        }
        if (!mWriting) {
            writeNextPiece();
        }
    }

    private synchronized void writeNextPiece() {
        byte[] piece = mWriteQueue.poll();
        if (piece == null || mGatt == null) {
            mWriting = false;
            return;
        }
        // Set before the write, as the write callback may run before writeCharacteristic returns.
        mWriting = true;
        mCharacteristic.setValue(piece);
        if (!mGatt.writeCharacteristic(mCharacteristic)) {
            mWriting = false;
        }
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Log.i(TAG, "onConnectionStateChange status: " + status + " newState: " + newState);
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED && gatt == mGatt) {
                mGatt = null;
                gatt.close();
                onLinkLost(gatt.getDevice());
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BluetoothGattCharacteristic characteristic = gatt.getService(SERVICE_UUID).getCharacteristic(CHARACTERISTIC_UUID);
            gatt.setCharacteristicNotification(characteristic, true);
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(NOTIFY_DESCRIPTOR_UUID);
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            mCharacteristic = characteristic;
            gatt.writeDescriptor(descriptor);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            Log.i(TAG, "notifications on, connected.");
            mConnected = true;
            for (BaseActivity screen : mScreens) {
                screen.onConnected(gatt.getDevice());
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            writeNextPiece();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            JNIMediaManager.getInstance().parseData(characteristic.getValue());
        }
    };
}
