package com.lordatia.blemodel.activity;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.lordatia.blemodel.R;
import com.lordatia.blemodel.data.BluetoothLeManager;
import com.lordatia.blemodel.data.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * 蓝牙设备列表
 * Scans for Bluetooth LE devices and lists each one found; tapping one connects to it and brings
 * the function screen back.
 */
public class BleActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    private List<BluetoothDevice> mDeviceList = new ArrayList<>();
    private ArrayAdapter<String> mAdapter;
    private BluetoothLeScanner mScanner;

    private final ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice device = result.getDevice();
            if (!mDeviceList.contains(device)) {
                mDeviceList.add(device);
                mAdapter.add(device.getName() + "\n" + device.getAddress());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ble);
        findViewById(R.id.ivBack).setOnClickListener(this);
        ListView listView = (ListView) findViewById(R.id.lvDevice);
        mAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(this);

        // No scanner while Bluetooth is off.
        mScanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        if (mScanner != null) {
            mScanner.startScan(mScanCallback);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mScanner != null) {
            mScanner.stopScan(mScanCallback);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.ivBack) {
            finish();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        BluetoothDevice device = mDeviceList.get(position);
        Utils.writeContent("connect " + device.getAddress());
        BluetoothLeManager.getInstance().connect(device);
        FunctionSettingsActivity.launchActivity(this);
        finish();
    }

    public static void launchActivity(Activity activity) {
        Intent intent = new Intent();
        intent.setClass(activity, BleActivity.class);
        activity.startActivity(intent);
    }
}
