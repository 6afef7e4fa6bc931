/*
 * Bridges a game to Android Bluetooth LE by forwarding scan results, connection events, send and
 * read results and soft-keyboard changes to one ExBluetoothListener. StartSearch starts an LE scan
 * and posts a timed stop on a main-looper Handler. StopSearch, run by the game or by that timer,
 * clears the scanning flag, drops the timer, stops the scan and reports the end. Connect creates
 * one ConnectHelper on first use and retargets it when the MAC changes, while Send, Read and
 * Disconnect act on that helper. The IConnectListener callbacks from ConnectHelper are passed
 * straight to the listener, and Dispose undoes the scan, the connection and the insets listener.
 */
package com.unity3d.player;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.WindowInsets;

/**
 * 游戏创建的入口类：搜索设备、连接、发送、读取，并把所有事件通过 ExBluetoothListener 回调给游戏
 */
public class BluetoothHelper implements ConnectHelper.IConnectListener
{
    //扫描时长，到时自动停止扫描
    private static final long SCAN_PERIOD = 10000;

    /**
     * Kept to build the ConnectHelper in Connect and to remove the insets listener in Dispose.
     */
    private Activity mActivity;
    private ExBluetoothListener mListener;
    /**
     * Null when the system has no BluetoothManager; StartSearch and Connect test for null before
     * use.
     */
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Set only by StartSearch; StopSearch uses it only while mScanning is true, so it is never
     * used before a scan starts.
     */
    private BluetoothLeScanner mBluetoothLeScanner;
    /**
     * Null until the first Connect and again after Dispose; one instance is reused across devices.
     */
    private ConnectHelper mConnectHelper;
    /**
     * Bound to the main looper, so the scan-stop timer runs on the main thread whichever thread
     * called StartSearch.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    //是否正在扫描
    private boolean mScanning = false;
    //软键盘是否显示
    private boolean mKeyBoardShow = false;

    /**
     * Held as a field so StopSearch can cancel this exact instance with removeCallbacks.
     */
    private final Runnable mStopSearchRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            StopSearch();
        }
    };

    private final ScanCallback mScanCallback = new ScanCallback()
    {
        @Override
        public void onScanResult(int callbackType, ScanResult result)
        {
            BluetoothDevice device = result.getDevice();
            Log.d("MyopiaCHomeEdition A", "onScanResult mac:" + device.getAddress() + ",rssi:" + result.getRssi());
            mListener.OnSearchListener(device.getName(), device.getAddress(), result.getRssi(), device.getBondState(), device.getType());
        }

        @Override
        public void onScanFailed(int errorCode)
        {
            Log.e("MyopiaCHomeEdition A", "扫描失败 errorCode:" + errorCode);
            // A scan failure is reported only as OnError and does not clear mScanning; the posted
            // timer still ends the search.
            mListener.OnError("扫描失败 errorCode =" + errorCode);
        }
    };

    public BluetoothHelper(Activity activity, ExBluetoothListener listener)
    {
        this.mActivity = activity;
        this.mListener = listener;
        BluetoothManager bluetoothManager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager != null ? bluetoothManager.getAdapter() : null;

        //监听软键盘的显示和隐藏，posY 为软键盘的高度（像素），隐藏时为0
        activity.getWindow().getDecorView().setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener()
        {
            @Override
            public WindowInsets onApplyWindowInsets(View v, WindowInsets insets)
            {
                boolean show = insets.isVisible(WindowInsets.Type.ime());
                // Only a change in visibility is reported, so the same insets dispatched twice
                // give one KeyBoardShow.
                if (show != mKeyBoardShow)
                {
                    mKeyBoardShow = show;
                    // The height is the bottom inset of the IME in pixels, for example 840 gives
                    // KeyBoardShow(840); a hide always reports 0.
                    int posY = show ? insets.getInsets(WindowInsets.Type.ime()).bottom : 0;
                    Log.d("MyopiaCHomeEdition A", "软键盘 show:" + show + ",posY:" + posY);
                    if (show)
                    {
                        mListener.KeyBoardShow(posY);
                    } else
                    {
                        mListener.KeyBoardHide(posY);
                    }
                }
                // Hands the insets on to the view's own handling, so layout still gets them.
                return v.onApplyWindowInsets(insets);
            }
        });
    }

    //开始扫描蓝牙设备
    public boolean StartSearch()
    {
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled())
        {
            Log.e("MyopiaCHomeEdition A", "蓝牙不可用或未打开");
            mListener.OnError("蓝牙不可用或未打开，请打开蓝牙");
            return false;
        }

        mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
        // The flag is set before the timer is posted so that the StopSearch the timer runs does
        // not return early.
        mScanning = true;
        // With SCAN_PERIOD 10000 ms, a scan started at t=0 stops by itself at t=10 s unless
        // StopSearch runs first.
        mHandler.postDelayed(mStopSearchRunnable, SCAN_PERIOD);
        mBluetoothLeScanner.startScan(mScanCallback);
        return true;
    }

    //停止扫描
    public void StopSearch()
    {
        // Makes StopSearch idempotent, so a manual stop followed by the timer, or Dispose after a
        // stop, gives one OnSearchListenerOver per scan.
        if (!mScanning)
        {
            return;
        }

        mScanning = false;
        // Drops the pending timer so it cannot end a later scan early.
        mHandler.removeCallbacks(mStopSearchRunnable);
        mBluetoothLeScanner.stopScan(mScanCallback);
        mListener.OnSearchListenerOver();
    }

    //连接设备，连接其他设备时先断开当前连接
    public boolean Connect(String macId)
    {
        // The device is null when there is no adapter or macId is not a valid address; the null
        // still goes to ConnectHelper, which reports the error.
        BluetoothDevice device = mBluetoothAdapter != null && BluetoothAdapter.checkBluetoothAddress(macId)
                ? mBluetoothAdapter.getRemoteDevice(macId) : null;
        if (mConnectHelper == null)
        {
            mConnectHelper = new ConnectHelper(mActivity, device, this);
        } else if (!mConnectHelper.BluetoothDeviceMac().equals(macId))
        {
            // The old link is closed before the helper is pointed at the new device.
            mConnectHelper.CloseConnection();
            mConnectHelper.SetBluetoothDevice(device);
        }

        return mConnectHelper.Connect();
    }

    //发送十六进制字符串数据
    public boolean Send(String hexData)
    {
        // Returns false before any Connect; the hex text goes through ByteUtils.hexStr2Byte, so
        // "ABC" is sent as 0A BC and a non-hex character throws NumberFormatException.
        return mConnectHelper != null && mConnectHelper.Send(ByteUtils.hexStr2Byte(hexData));
    }

    public boolean Read()
    {
        // The read result arrives later through ReadSucc as ReceivedData.
        return mConnectHelper != null && mConnectHelper.Read();
    }

    public void Disconnect()
    {
        if (mConnectHelper != null)
        {
            // The helper is kept, so a later Connect reuses it.
            mConnectHelper.CloseConnection();
        }
    }

    //释放：停止扫描，断开连接并停止连接线程
    public void Dispose()
    {
        StopSearch();
        if (mConnectHelper != null)
        {
            mConnectHelper.CloseConnectionAndDispose();
            // Cleared so the next Connect builds a new ConnectHelper.
            mConnectHelper = null;
        }

        mActivity.getWindow().getDecorView().setOnApplyWindowInsetsListener(null);
    }

    @Override
    public void ConnectionSuccess(String mac, String name)
    {
        mListener.OnConnectedGatt(mac, name);
    }

    @Override
    public void DisConnection(String mac)
    {
        mListener.OnDisConeectedMeListener(mac);
    }

    @Override
    public void Error(String mac, String msg)
    {
        // The MAC is dropped here, so OnError carries only the message.
        mListener.OnError(msg);
    }

    @Override
    public void SendSucc(String mac)
    {
        mListener.SendDataSucc(mac);
    }

    @Override
    public void SendFail(String mac, String msg)
    {
        mListener.SendDataFail(mac, msg);
    }

    @Override
    public void DiscoveredServices(String mac)
    {
        mListener.OnDiscoveredServices(mac);
    }

    @Override
    public void ConnectMeSuccess(String mac, String name)
    {
        mListener.OnConnectedMeListener(mac, name);
    }

    @Override
    public void ConnectionFail(String mac)
    {
        mListener.OnConnectedFailListener(mac);
    }

    @Override
    public void ReadSucc(String mac, byte[] bytes)
    {
        mListener.ReceivedData(mac, bytes);
    }
}
