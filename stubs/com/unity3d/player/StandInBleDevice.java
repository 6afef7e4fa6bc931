package com.unity3d.player;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import java.util.UUID;
import org.robolectric.RuntimeEnvironment;

/**
 * Stand-in for the Bluetooth LE device, on Robolectric's Bluetooth shadows (no real device can be
 * had here). It turns the phone's Bluetooth on, advertises itself to scans, accepts each GATT
 * connection after connectGatt has returned, and serves service fff0: fff1 (read, notify, with the
 * 2902 descriptor) and fff2 (write, unless other property bits are given).
 */
public class StandInBleDevice
{
    public static final UUID SERVICE_UUID = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    private static final UUID NOTIFY_UUID = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    private static final UUID WRITE_UUID = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    private static final UUID CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final BluetoothDevice mDevice;
    private final BluetoothGattCharacteristic mNotifyCharacteristic;
    private volatile BluetoothGatt mGatt;

    public StandInBleDevice(String mac, String name, int rssi)
    {
        this(mac, name, rssi, SERVICE_UUID, BluetoothGattCharacteristic.PROPERTY_WRITE);
    }

    /** writeProperties: the property bits of fff2, for example PROPERTY_WRITE_NO_RESPONSE. */
    public StandInBleDevice(final String mac, String name, int rssi, UUID serviceUuid, int writeProperties)
    {
        BluetoothAdapter adapter = ((BluetoothManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        mDevice = adapter.getRemoteDevice(mac);
        shadowOf(mDevice).setName(name);
        shadowOf(mDevice).setType(BluetoothDevice.DEVICE_TYPE_LE);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(mDevice, null, rssi, 0));

        final BluetoothGattService service = new BluetoothGattService(serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        mNotifyCharacteristic = new BluetoothGattCharacteristic(NOTIFY_UUID,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ);
        mNotifyCharacteristic.addDescriptor(new BluetoothGattDescriptor(CONFIG_UUID, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(mNotifyCharacteristic);
        service.addCharacteristic(new BluetoothGattCharacteristic(WRITE_UUID, writeProperties,
                BluetoothGattCharacteristic.PERMISSION_WRITE));

        shadowOf(mDevice).setGattConnectionInterceptor(gatt -> {
            mGatt = gatt;
            shadowOf(gatt).addDiscoverableService(service);
            shadowOf(gatt).allowCharacteristicNotification(mNotifyCharacteristic);
            // Accepted once connectGatt has returned, when the main looper next runs.
            new Handler(Looper.getMainLooper()).post(() -> shadowOf(gatt).notifyConnection(mac));
        });
    }

    public BluetoothDevice Device()
    {
        return mDevice;
    }

    /** The phone's side of the latest connection. */
    public BluetoothGatt Gatt()
    {
        return mGatt;
    }

    /** The device pushes bytes to the phone as a notification on fff1; a later read returns them. */
    public void Notify(byte[] bytes)
    {
        mNotifyCharacteristic.setValue(bytes);
        shadowOf(mGatt).getGattCallback().onCharacteristicChanged(mGatt, mNotifyCharacteristic);
    }

    /** The bytes that the phone wrote last. */
    public byte[] LastWritten()
    {
        return shadowOf(mGatt).getLatestWrittenBytes();
    }
}
