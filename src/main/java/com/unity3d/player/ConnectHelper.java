/*
 * Manages one Bluetooth LE GATT connection and exchanges bytes with the device through one fixed
 * service that holds a notifying read characteristic and a write characteristic. Connect opens the
 * GATT. Most stack callbacks are then posted onto a private HandlerThread, which drives the chain:
 * link up, high connection priority and MTU request, service discovery with a 2 s timeout, then
 * characteristic lookup and notification enable. Each stage is reported through IConnectListener.
 * Send feeds a queue locked on mWriteQueue so that only one characteristic write is outstanding at
 * a time; a success, a failure or a given-up resend moves on to the next queued payload. A
 * non-success connection status reconnects at most once per Connect before ConnectionFail or
 * DisConnection is reported.
 */
package com.unity3d.player;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

/**
 * 连接的工具类
 */
public class ConnectHelper
{

    private Context mContext;
    /**
     * Target device, replaceable through SetBluetoothDevice; ConnectGatt opens it, and its address
     * and name are what every listener callback receives.
     */
    private BluetoothDevice mBluetoothDevice;
    /**
     * Current GATT client. Each ConnectGatt replaces it after closing the previous one; Send,
     * Read, the MTU step and discovery all act on it.
     */
    private BluetoothGatt mBluetoothGatt;
    //这是外面传递进来的,只是回调，外面不能操作ConnectHelper的属性值
    private IConnectListener mListener;

    /**
     * ServicesDiscovered takes the first service equal to mServiceUUID and, inside it, the
     * characteristics equal to mReadUUID and mWriteUUID; a device lacking any of the three ends
     * discovery with an Error.
     */
    private UUID mServiceUUID = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    private UUID mReadUUID = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    private UUID mWriteUUID = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    /**
     * Filled only by a successful ServicesDiscovered; while the characteristics are null, Send and
     * Read refuse to act.
     */
    private BluetoothGattService mBluetoothGattService;
    private BluetoothGattCharacteristic mReadCharacteristic;
    private BluetoothGattCharacteristic mWriteCharacteristic;
    //连接是否成功的标识
    private boolean mIsConnected = false;
    //重连次数
    private int mReConnectionNum = 0;
    /**
     * Together with mReConnectionNum, this limits the non-success-status branch of
     * ConnectionStateChange: with 1, only a counter of 0 triggers a retry.
     */
    private int mMaxConnectionNum = 1;

    /**
     * Snapshot of the services from the latest successful discovery; it is cleared before each
     * refill.
     */
    private ArrayList<BluetoothGattService> mGattServiceList = new ArrayList<>();
    /**
     * Payload currently in flight. CharacteristicWrite compares the characteristic's value with it
     * to choose between success and resend; null means nothing is awaiting confirmation.
     */
    private byte[] mWriteBytes;

    /**
     * Resends made after a value mismatch for the current payload; CharacteristicWrite gives up
     * once it reaches 5, and it is reset for each new payload.
     */
    private int mRepeatWriteCount = 0;
    private HandlerThread handlerThread;
    private Handler mHandler;
    //一些判断标识符
    private boolean mDiscoverServicesSucc = false;

    // Write 队列：保证同一时间只有一个写操作在进行中
    private final ArrayDeque<byte[]> mWriteQueue = new ArrayDeque<>();
    /**
     * Read and written under the mWriteQueue lock. It stays true from the moment a payload is
     * taken until its success, final failure or a disconnect ends it, and Send queues rather than
     * writes while it is true.
     */
    private boolean mWriteInProgress = false;
    /**
     * Number of writeCharacteristic calls for one payload when the call returns false: tryIndex 0,
     * 1 and 2, so three calls with two 120 ms gaps.
     */
    private final int WRITE_TRY_MAX = 3;

    /**
     * The thread started here runs until CloseConnectionAndDispose quits it, so each instance owns
     * one live thread.
     */
    public ConnectHelper(Context context, BluetoothDevice device, IConnectListener listener)
    {
        this.mContext = context;
        this.mBluetoothDevice = device;
        this.mListener = listener;

        mIsConnected = false;
        mReConnectionNum = 0;
        mMaxConnectionNum = 1;
        mGattServiceList = new ArrayList<>();
        handlerThread = new HandlerThread("Ble_ConnectThread");
        handlerThread.start();

        // Bound to that thread's looper, so every posted Runnable runs one at a time in posting
        // order, which keeps callback handling and writes from overlapping.
        mHandler = new Handler(handlerThread.getLooper());
    }

//    此类方法中构造方法会统一进行初始化，此处是进行不同设备连接时用到
    public void SetBluetoothDevice(BluetoothDevice device){
        // Only the target changes; an open GATT to the previous device stays as it is, and Connect
        // uses the new device only when mIsConnected is false.
        mBluetoothDevice = device;
    }

    public String BluetoothDeviceMac()
    {
        // Listener callbacks receive an empty string when no device is set, for example the Error
        // raised by ConnectGatt.
        return mBluetoothDevice != null ? mBluetoothDevice.getAddress() : "";
    }

    public String BluetoothDeviceName()
    {
        return mBluetoothDevice != null ? mBluetoothDevice.getName() : "";
    }

    /**
     * Returns true at once, with no action, when already connected. Otherwise the reconnect budget
     * is reset, and the result only says whether a GATT object was obtained; the real outcome
     * arrives later as ConnectionSuccess, ConnectionFail or Error.
     */
    public boolean Connect()
    {
        boolean rs = mIsConnected;
        if (!mIsConnected)
        {
            mReConnectionNum = 0;
            rs = ConnectGatt();
        }

        return rs;
    }

    //关闭了蓝牙连接
    public void CloseConnection()
    {
        // Cleared first so that a later Connect opens a new GATT rather than reporting the old
        // connection.
        mIsConnected = false;
        if(mBluetoothGatt != null){
            mBluetoothGatt.disconnect();
            mBluetoothGatt.close();
        }
    }

    //停止handler的runnable线程，用于产品切换
    public void CloseConnectionAndDispose(){
        // Quitting the looper and removing pending Runnables cancels delayed work such as the 2 s
        // discovery timeout and scheduled write retries; payloads still in mWriteQueue are left
        // there.
        CloseConnection();
        if (handlerThread != null) {
            handlerThread.quit();
        }

        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
    }

    // 发送数据（写入）
    // 发送后，如果连接断开，可能onCharacteristicWrite无回调，这时候需要在连接断开的回调里也回调发送失败回调
    // 假设你现在是在主线程里面调用这个发送函数，那么实际操作这个writeCharacteristic在子线程中运行
    // 并且会在也回调返回onCharacteristicWrite，这个回调，也是子线程的。所以这边发送的时候，返回true和false没有什么意义
    public boolean Send(byte[] bytes) {
        // Returns true once the payload is accepted, started or queued; the result comes later as
        // SendSucc, SendFail or, after repeated mismatches, Error. The caller's array is stored as
        // given, with no copy.
        Log.d("MyopiaCHomeEdition A", "Send bytes:" + ByteUtils.byteArrayToHexString(bytes));
        if (mWriteCharacteristic == null) {
            Log.e("MyopiaCHomeEdition A", "发送数据失败，写特征为空");
            return false;
        }
        if (mBluetoothGatt == null) {
            Log.e("MyopiaCHomeEdition A", "发送数据失败，BluetoothGatt为空");
            return false;
        }

        // 写类型检测（只记录，不阻止写入）
        int writeProps = mWriteCharacteristic.getProperties();
        // The property bits are only logged here; startWrite checks them again to pick the
        // no-response shortcut.
        boolean canWriteResp = (writeProps & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0;
        boolean canWriteNoResp = (writeProps & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0;
        if (!canWriteResp && !canWriteNoResp) {
            Log.e("MyopiaCHomeEdition A", "特征不支持写入，属性: " + writeProps);
            // 仍然可以尝试，但这里提示
        }

        if (mHandler == null) {
            Log.e("MyopiaCHomeEdition A", "发送失败，mHandler为空");
            return false;
        }

        // 把要发送的数据入队（确保一次写操作完成再发下一条）
        synchronized (mWriteQueue) {
            // The test and the update share one lock, so two threads calling Send together cannot
            // both see false and start two writes.
            if (mWriteInProgress) {
                // 有写在进行中，入队等待
                mWriteQueue.add(bytes);
                Log.d("MyopiaCHomeEdition A", "有写在进行，将数据入队，队列大小：" + mWriteQueue.size());
                return true; // 表示已入队（异步）
            } else {
                // 没有写在进行，立即开始写
                mWriteInProgress = true;
                // Set before startWrite is posted, so CharacteristicWrite can already compare
                // against it when the stack answers.
                mWriteBytes = bytes;
                mRepeatWriteCount = 0; // 重发计数也重置
                // 在 Handler 线程中执行真正写操作
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        startWrite(bytes, 0);
                    }
                });
                return true;
            }
        }
    }

    // 真正的写入（调用 BluetoothGatt.writeCharacteristic），含短延迟重试逻辑
    private void startWrite(final byte[] bytes, final int tryIndex) {
        // Runs only on the handler thread, whether from Send, a retry or the queue.
        if (mBluetoothGatt == null || mWriteCharacteristic == null) {
            Log.e("MyopiaCHomeEdition A", "startWrite 失败，Gatt/Characteristic为空");
            // 标记写结束并看看队列是否有下一个
            finishCurrentWriteWithFailure("Gatt或Characteristic为空");
            return;
        }

        // 在写之前（每次写时）都应更新特征值（以免在多次重试间被改变）
        boolean setOk = mWriteCharacteristic.setValue(bytes);
        Log.d("MyopiaCHomeEdition A", "写特征设置值结果：" + setOk + " tryCount:" + tryIndex);
        // A false return means the stack did not accept the request, for example because another
        // GATT operation is pending; the branches below retry that case.
        boolean ok = mBluetoothGatt.writeCharacteristic(mWriteCharacteristic);
        Log.d("MyopiaCHomeEdition A", "mBluetoothGatt.writeCharacteristic 返回: " + ok);

        // A characteristic that has both write properties takes this no-response path.
        boolean isWriteNoResponse = (mWriteCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0;

        // When the property bits allow write-without-response, success is simulated at once, and
        // onCharacteristicWrite ignores the stack's own callback for it. getValue() still holds
        // these bytes, so CharacteristicWrite takes its matching branch and the queue advances.
        if (ok) {
            // 如果是 write-no-response，在某些设备上 onCharacteristicWrite 可能不会回调
            if (isWriteNoResponse) {
                // 注意：这里只能把它视作“发送成功”，并手动触发回调以便上层知道
                Log.d("MyopiaCHomeEdition A", "WRITE_NO_RESPONSE，模拟成功回调");
                // 调用 CharacteristicWrite 逻辑，保证与正常路径行为一致
                CharacteristicWrite(BluetoothGatt.GATT_SUCCESS, mWriteCharacteristic);
            }
            // 如果是普通写，等待 onCharacteristicWrite 回调
            return;
        }

        // writeCharacteristic 返回 false —— 短延迟重试（避免系统繁忙或GATT短时内拒绝）
        if (tryIndex + 1 < WRITE_TRY_MAX) {
            // With WRITE_TRY_MAX 3: tryIndex 0 fails and schedules try 1 after 120 ms, try 1 fails
            // and schedules try 2, and when try 2 fails, 2+1 is not below 3, so the else branch
            // gives up.
            Log.w("MyopiaCHomeEdition A", "writeCharacteristic 返回 false，短延迟重试 try:" + (tryIndex + 1));
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startWrite(bytes, tryIndex + 1);
                }
            }, 120); // 延迟 120ms
            return;
        } else {
            // On giving up, the payload is dropped after SendFail and the queue moves on; queued
            // payloads are not cancelled.
            Log.e("MyopiaCHomeEdition A", "writeCharacteristic 多次重试失败");
            // 回调 SendFail
            if (mListener != null) {
                mListener.SendFail(BluetoothDeviceMac(), "写入失败（writeCharacteristic 返回 false）");
            }
            finishCurrentWriteWithFailure("writeCharacteristic 返回 false");
            return;
        }
    }

    // 当当前写失败并决定不再重试时，调用此方法结束并尝试下一个队列项
    private void finishCurrentWriteWithFailure(String reason) {
        // The monitor is reentrant, so callers that already hold the mWriteQueue lock, such as
        // ConnectionStateChange, can enter here without deadlock.
        synchronized (mWriteQueue) {
            mWriteInProgress = false;
            mWriteBytes = null;
            mRepeatWriteCount = 0;
            // 继续发送队列下一个
            startNextWriteIfAny();
        }
    }

    // 从队列中取下一条并尝试写
    private void startNextWriteIfAny() {
        synchronized (mWriteQueue) {
            // FIFO order; poll yields null on an empty queue, which takes the idle branch.
            final byte[] next = mWriteQueue.poll();
            if (next != null) {
                // 设置为发送中
                mWriteInProgress = true;
                mWriteBytes = next;
                mRepeatWriteCount = 0;
                // Posted rather than called directly, so the next write starts only after the
                // current handler task, often a write callback, has returned.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        startWrite(next, 0);
                    }
                });
            } else {
                // 队列为空
                mWriteInProgress = false;
                mWriteBytes = null;
            }
        }
    }

    //使用读取的数据
    public boolean Read()
    {
        // The result only says whether the read was issued; the data arrives later through
        // CharacteristicRead as ReadSucc. It is false until discovery has found the read
        // characteristic.
        boolean rs = false;
        Log.d("MyopiaCHomeEdition A", "Read");
        if(mBluetoothGatt != null && mReadCharacteristic != null){
            rs = mBluetoothGatt.readCharacteristic(mReadCharacteristic);
            Log.d("MyopiaCHomeEdition A", "Read rs:" + rs);
            if (!rs)
            {
                Log.e("MyopiaCHomeEdition A", "当前不能读取");
            }
        }

        return rs;
    }

    //1.连接到蓝牙，等待通知和接收数据
    private boolean ConnectGatt()
    {
        boolean rs = true;
        Log.d("MyopiaCHomeEdition A", "ConnectGatt sdk_int:" + Build.VERSION.SDK_INT);
        // A missing device is reported as an Error with an empty address and no reconnect.
        if (mBluetoothDevice == null)
        {
            rs = false;
            if (mListener != null)
            {
                mListener.Error(BluetoothDeviceMac(), "连接设备不存在，请确保需要连接的蓝牙设备正常");
            }

            return rs;
        }

        /**
         * public BluetoothGatt connectGatt (Context context, boolean autoConnect,
         * BluetoothGattCallback callback, int transport, int phy)
         * 通过此方法可以选择传输方式和物理层，这里使用 LE 传输、LE 1M PHY，autoConnect = false。
         * 上一次尚未完成的连接先关闭，避免旧的GATT客户端一直注册着。
         */
        if (mBluetoothGatt != null)
        {
            // The previous client is closed before it is replaced, so only one client stays
            // registered with the stack.
            mBluetoothGatt.close();
        }
        mBluetoothGatt = mBluetoothDevice.connectGatt(mContext, false, mGattCallback, BluetoothDevice.TRANSPORT_LE, BluetoothDevice.PHY_LE_1M_MASK);
        // A null client is reported as an Error; this path does not reconnect on its own.
        if (mBluetoothGatt == null)
        {
            rs = false;
            if (mListener != null)
            {
                mListener.Error(BluetoothDeviceMac(), "连接发生错误");
            }
        }

        return rs;
    }

    /**
     * The counter rises before the new attempt, so the failure branch of ConnectionStateChange
     * counts this retry as used. The MTU and discovery-timeout paths call it too, with no check of
     * the counter.
     */
    private boolean TryReconnection()
    {
        mReConnectionNum++;
        CloseConnection();
        return ConnectGatt();//这边还是一个异步，最好设置一个超时等待时间
    }

    /**
     * 定义蓝牙 GATT（通用属性协议）回调对象
     * BluetoothGattCallback是android sdk提供用来实现ble通讯的类
     * 当与GATT服务端交互时,回调会被调用, 包括连接状态及其其它
     * 所有的这些回调都是在子线程中执行的，但不是HandlerThread的子线程。在进行耗时操作和操作UI线程（或者主线程）时需要切换线程。
     */
    private BluetoothGattCallback mGattCallback = new BluetoothGattCallback()
    {
        /**
         * 当连接状态改变时回调
         * @param gatt BluetoothGatt对象
         * @param status 连接是否成功
         * @param newState 新的连接状态，有已连接，未连接~
         */
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState)
        {
            // Callbacks arrive on a stack thread; posting them puts state changes in order with
            // the writes and the discovery timeout on the handler thread.
            Log.d("MyopiaCHomeEdition A", "onConnectionStateChange status:" + status + ",newState:" + newState);
            super.onConnectionStateChange(gatt, status, newState);
            mHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    ConnectionStateChange(gatt, status, newState);
                }
            });

        }

//系统调用requestMtu的时候，这个无论协商的大小还是多少，系统都会回调这个方法的
        @Override
        public void onMtuChanged(final BluetoothGatt gatt, final int mtu, final int status) {
            super.onMtuChanged(gatt, mtu, status);
            Log.d("MyopiaCHomeEdition A", "onCharacteristicWrite status:" + status);
            // MtuChanged runs on the handler thread and continues the chain with service
            // discovery.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    MtuChanged(status, mtu);
                }
            });
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, final int status)
        {
            super.onServicesDiscovered(gatt, status);
            Log.d("MyopiaCHomeEdition A", "onServicesDiscovered status:" + status);
            mHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // ServicesDiscovered runs on the handler thread, where the 2 s timeout also
                    // runs, so the two cannot interleave.
                    ServicesDiscovered(status);
                }
            });
        }

        @Override
        public void onCharacteristicRead(final BluetoothGatt gatt,
                                         final BluetoothGattCharacteristic characteristic, final int status)
        {
            super.onCharacteristicRead(gatt, characteristic, status);
            Log.d("MyopiaCHomeEdition A", "onCharacteristicRead status:" + status);
            mHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    CharacteristicRead(status, characteristic);
                }
            });
        }

        //特征被写入成功 发送数据后会回调这个里面，可以知道java层是否发送成功。这个里面的标志位成功是指java层发去成功，和硬件的数据收到没有关系
        @Override
        public void onCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic,
                                          final int status){
            super.onCharacteristicWrite(gatt, characteristic, status);
            Log.d("MyopiaCHomeEdition A", "onCharacteristicWrite status:" + status);
            // write-no-response 的写已在 startWrite 中视作成功，系统随后的回调不再处理，否则同一条数据会完成两次
            if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0) {
                return;
            }
            // Running on the handler thread keeps write completions in order with startWrite, the
            // resends and the queue handoff.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    //在 HandlerThread 中执行 CharacteristicWrite 的方法
                    CharacteristicWrite(status, characteristic);
                }
            });
        }

        //改变特征的数据时回调这个函数，硬件会传递一些数据上来。这里直接在回调线程中执行CharacteristicChanged的方法
        @Override
        public void onCharacteristicChanged(final BluetoothGatt gatt,
                                            final BluetoothGattCharacteristic characteristic)
        {
            super.onCharacteristicChanged(gatt, characteristic);
            // Because this runs on the stack's thread while CharacteristicRead runs on the handler
            // thread, the listener's ReadSucc can be called from two different threads.
            CharacteristicChanged(characteristic);
        }

        @Override
        public void onDescriptorWrite(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor,
                                      final int status)
        {
            super.onDescriptorWrite(gatt, descriptor, status);
            Log.d("MyopiaCHomeEdition A", "onDescriptorWrite status:" + status);
            mHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    DescriptorWrite(status, descriptor);
                }
            });
        }

        @Override
        public void onReadRemoteRssi(final BluetoothGatt gatt, final int rssi, final int status)
        {
            super.onReadRemoteRssi(gatt, rssi, status);
            // Also handled directly; the RSSI value is only logged.
            ReadRemoteRssi(status, rssi);
        }

        @Override
        public void onDescriptorRead(final BluetoothGatt gatt,
                                     final BluetoothGattDescriptor descriptor, final int status)
        {
            super.onDescriptorRead(gatt, descriptor, status);
            Log.d("MyopiaCHomeEdition A", "onDescriptorRead status:" + status);
            mHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    DescriptorRead(status, descriptor);
                }
            });
        }
    };

    //连接状态变化
    private void ConnectionStateChange(BluetoothGatt gatt, int status, int newState)
    {
        // Handles the state change that onConnectionStateChange posted, after any earlier posted
        // work has finished.
        Log.d("MyopiaCHomeEdition A", "ConnectionStateChange status" + status + ",newState:" + newState);
        // 连接断开后，正在等待的写不会再有onCharacteristicWrite回调，这里回调发送失败并结束这次写
        synchronized (mWriteQueue) {
            // Checked before the status test, so a pending write is failed on both clean and error
            // disconnects, and the queue then moves on to the next payload.
            if (newState == BluetoothProfile.STATE_DISCONNECTED && mWriteInProgress) {
                if (mListener != null) {
                    mListener.SendFail(gatt.getDevice().getAddress(), "连接断开，数据发送失败");
                }
                finishCurrentWriteWithFailure("连接断开");
            }
        }
        if (status == BluetoothGatt.GATT_SUCCESS)
        {
            if (newState == BluetoothProfile.STATE_CONNECTED)
            {
                //成功连接到设备的GATT服务器
                mIsConnected = true;
                if (mListener != null)
                {
                    mListener.ConnectionSuccess(BluetoothDeviceMac(), BluetoothDeviceName());
                }

                // The result of the priority request is ignored; only the MTU request can trigger
                // a reconnect here.
                mBluetoothGatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);

                /**
                 * 调整系统默认的MTU值，加大MTU大小，能够有更大的数据块进行传输。
                 * 注意：
                 * 协商完成后会回调onMtuChanged(android.bluetooth.BluetoothGatt, int, int)，在那里继续发现服务。
                 * 请求失败时尝试重连。
                 */
                boolean suc = mBluetoothGatt.requestMtu(500);
                // If the MTU request is refused, onMtuChanged will not continue the chain, so a
                // reconnect is started instead.
                if (!suc)
                {
                    if (mListener != null)
                    {
                        mListener.Error(BluetoothDeviceMac(), "设置MTU失败，请确保蓝牙设备运行正常");
                    }
                    TryReconnection();
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED)
            {
                //与远程GATT服务器断开连接
                mIsConnected = false;
                if (mListener != null)
                {
                    // Only a clean disconnect ends here. A disconnect with an error status takes
                    // the else branch, where a reconnect may run first.
                    mListener.DisConnection(gatt.getDevice().getAddress());
                }

                // On a clean disconnect the GATT that reported it is closed here, not a newer one
                // that Connect may already have opened for another device.
                gatt.close();
            } else if (newState == BluetoothProfile.STATE_CONNECTING)
            {
                Log.d("MyopiaCHomeEdition A", "正在连接...");
            } else if (newState == BluetoothProfile.STATE_DISCONNECTING)
            {
                Log.d("MyopiaCHomeEdition A", "正在断开...");
            }
        } else
        {
            // Every non-success status lands here. After Connect the counter is 0 and the maximum
            // is 1, so a first failure while not connected starts one reconnect. Once
            // TryReconnection has raised the counter to the maximum, a failure reports
            // ConnectionFail, or DisConnection if it was connected, and then closes.
            Log.d("MyopiaCHomeEdition A", "mReConnectionNum:" + mReConnectionNum + ",mIsConnected:" + mIsConnected);
            //重连次数未达到上限(小于1)，并且连接状态为false，那么就进行重新连接
            if (mReConnectionNum < mMaxConnectionNum && !mIsConnected)
            {
                // TryReconnection has now raised the counter to 1, so a further failure status
                // goes to the else branch rather than retrying again.
                if (!TryReconnection())
                {
                    if (mListener != null)
                    {
                        mListener.Error(BluetoothDeviceMac(), "重连错误");
                    }
                }
            } else
            {
                /**
                 * 报133的时候，有的手机会在onConnectionStateChange直接回调STATE_DISCONNECTED，
                 * 而有的手机不会，这时必须自己调用disconnect或者close，否则无法再进行connect
                 */

                if (mIsConnected)
                {
                    // Cleared before the callback, so that a Connect made from it opens a new GATT.
                    mIsConnected = false;
                    // Reached only from a connection that had reached STATE_CONNECTED at some
                    // point since Connect or the last close.
                    if (mListener != null)
                    {
                        mListener.DisConnection(BluetoothDeviceMac());
                    }
                } else
                {
                    if (mListener != null)
                    {
                        // Reached when the link never came up, or when the one allowed retry has
                        // already been used.
                        mListener.ConnectionFail(BluetoothDeviceMac());
                    }
                }

                // The GATT that reported is closed, not a newer one that a Connect from the
                // callbacks above may already have opened.
                gatt.disconnect();
                // Closing the reporting GATT releases its client registration, so a later Connect
                // can succeed.
                gatt.close();
            }
        }
    }

    //设置完MTU的大小会进去这边
    private void MtuChanged(int status, int mtu)
    {
        // Runs on the handler thread in response to the requestMtu(500) made in
        // ConnectionStateChange.
        Log.d("MyopiaCHomeEdition A", "MtuChanged status:" + status + ",mtu:" + mtu);
        if (status == BluetoothGatt.GATT_SUCCESS)
        {
            Log.d("MyopiaCHomeEdition A", "协商后的MTU=" + mtu);
            // Discovery starts only on a successful MTU exchange; on any other status the method
            // only logs and the chain stops there.
            boolean suc = mBluetoothGatt.discoverServices();
            if (!suc)
            {
                if (mListener != null)
                {
                    mListener.Error(BluetoothDeviceMac(),"执行发现服务失败，请确保蓝牙设备运行正常");
                }
                TryReconnection();
            } else
            {
                // Reset before the timeout is posted: an MTU result at t=0 is checked at t=2000
                // ms, and only a successful ServicesDiscovered in between sets the flag true.
                mDiscoverServicesSucc = false;
                //超时判断：调用discoverServices后可能一直没有回调，
                //2s后如果仍未发现服务，就重新尝试连接
                mHandler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // A discovery that returned a failure status leaves the flag false, so it
                        // also leads to a reconnect here.
                        if (!mDiscoverServicesSucc)
                        {
                            TryReconnection();
                        }
                    }
                }, 2000);
            }
        } else
        {
            Log.d("MyopiaCHomeEdition A", "MTU=" + mtu);
        }
    }

    //发现了服务 在发现服务以后需要检查能不能获取到对应UUID的服务，读服务特征和写服务特征。
    private void ServicesDiscovered(int status)
    {
        if (status == BluetoothGatt.GATT_SUCCESS)
        {
            // Set before the service and characteristic checks, so a device that lacks them gets
            // an Error but no timeout reconnect.
            mDiscoverServicesSucc = true;
            mGattServiceList.clear();
            mGattServiceList.addAll(mBluetoothGatt.getServices());
            // 上一次会话找到的服务和特征先清空，下面的检查只认这次发现的结果
            mBluetoothGattService = null;
            // The previous session's results are cleared here (with the service above) so that
            // this discovery's results are the only ones checked.
            mReadCharacteristic = null;
            mWriteCharacteristic = null;
            for (BluetoothGattService service : mGattServiceList)
            {
                Log.d("MyopiaCHomeEdition A", "mServiceUUID:" + mServiceUUID.toString());
                Log.d("MyopiaCHomeEdition A", "service.getUuid():" + service.getUuid().toString());
                // The first matching service wins because of the break.
                if (service.getUuid().equals(mServiceUUID))
                {
                    mBluetoothGattService = service;
                    break;
                }
            }

            if (mBluetoothGattService == null)
            {
                Log.e("MyopiaCHomeEdition A", "mBluetoothGattService==null");
                if (mListener != null)
                {
                    mListener.Error(BluetoothDeviceMac(), "获取BluetoothGattService失败");
                }
                return;
            }

            if (mListener != null)
            {
                // Sent as soon as the service is found, so a listener can receive
                // DiscoveredServices and then an Error for a missing characteristic.
                mListener.DiscoveredServices(BluetoothDeviceMac());
            }

            for (BluetoothGattCharacteristic characteristic : mBluetoothGattService.getCharacteristics())
            {
                UUID uuid = characteristic.getUuid();
                Log.d("MyopiaCHomeEdition A", "mReadUUID:" + mReadUUID.toString() + ",mWriteUUID:" + mWriteUUID.toString());
                Log.d("MyopiaCHomeEdition A", "temp characteristic UUID:" + uuid.toString());
                // If a UUID appears more than once, the last match wins.
                if (uuid.equals(mReadUUID))
                {
                    mReadCharacteristic = characteristic;
                } else if (uuid.equals(mWriteUUID))
                {
                    mWriteCharacteristic = characteristic;
                }
            }

            if (mReadCharacteristic == null)
            {
                Log.e("MyopiaCHomeEdition A", "mReadCharacteristic==null");
                if (mListener != null)
                {
                    mListener.Error(BluetoothDeviceMac(), "获取读特征失败");
                }

                return;
            }

            if (mWriteCharacteristic == null)
            {
                Log.e("MyopiaCHomeEdition A", "mWriteCharacteristic==null");
                if (mListener != null)
                {
                    mListener.Error(BluetoothDeviceMac(), "获取写特征失败");
                }

                return;
            }

            /**
             * 通过setCharacteristicNotification方法在本地订阅读特征的数据变化，
             * 数据变化时onCharacteristicChanged的回调将会被触发。
             */
            mBluetoothGatt.setCharacteristicNotification(mReadCharacteristic, true);
            /**
             * 还需要把读特征的描述符写入ENABLE_NOTIFICATION_VALUE，开启服务端的通知。
             * 完成后，服务端发送过来的数据会在onCharacteristicChanged回调中收到。
             */
            for (BluetoothGattDescriptor descriptor : mReadCharacteristic.getDescriptors())
            {
                // Every descriptor of the read characteristic gets the enable value; the writes
                // are issued one after another without waiting for onDescriptorWrite, and their
                // return values are ignored.
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                mBluetoothGatt.writeDescriptor(descriptor);
            }

            if (mListener != null)
            {
                // Reported right after the descriptor writes are issued, before they are
                // confirmed; a later failure shows up through DescriptorWrite as an Error.
                mListener.ConnectMeSuccess(BluetoothDeviceMac(), BluetoothDeviceName());
            }
        } else
        {
            // Leaving the flag false lets the pending 2 s timeout start a reconnect.
            mDiscoverServicesSucc = false;
            if (mListener != null)
            {
                mListener.Error(BluetoothDeviceMac(), "发现服务失败");
            }
        }
    }

    private void CharacteristicRead(int status, BluetoothGattCharacteristic characteristic)
    {
        if (status == BluetoothGatt.GATT_SUCCESS)
        {
            // Read data goes to the same ReadSucc callback as notifications, so the listener
            // cannot tell the two apart.
            byte[] bytes = characteristic.getValue();
            Log.d("MyopiaCHomeEdition A", "CharacteristicRead bytes:" + ByteUtils.byteArrayToHexString(bytes));
            if (mListener != null)
            {
                mListener.ReadSucc(BluetoothDeviceMac(), bytes);
            }
        } else if (status == BluetoothGatt.GATT_READ_NOT_PERMITTED)
        {
            if (mListener != null)
            {
                mListener.Error(BluetoothDeviceMac(), "无读取权限");
            }
        } else
        {
            if (mListener != null)
            {
                mListener.Error(BluetoothDeviceMac(), "特征读取失败 status =" + status);
            }
        }
    }

    /**
     *写入回调：
     * status: BluetoothGatt.GATT_SUCCESS or others
     * characteristic: the written characteristic (with setValue() applied)
     *
     * 写入成功但校验不通过时重发，最多5次
     * @param status
     * @param characteristic
     */
    private void CharacteristicWrite(int status,
                                     BluetoothGattCharacteristic characteristic) {
        // 写入成功的回调
        if (status == BluetoothGatt.GATT_SUCCESS) {
            // On the no-response path this is the value that startWrite has just set, so it
            // matches mWriteBytes.
            byte[] bytes = characteristic.getValue();
            Log.d("MyopiaCHomeEdition A", "CharacteristicWrite bytes:" + ByteUtils.byteArrayToHexString(bytes) +
                    ",mWriteBytes:" + ByteUtils.byteArrayToHexString(mWriteBytes));
            // 确保这个 writingBytes ==回调的发送数据
            if (mWriteBytes != null && Arrays.equals(bytes, mWriteBytes)) {
                mWriteBytes = null;
                mRepeatWriteCount = 0;
                if (mListener != null) {
                    mListener.SendSucc(BluetoothDeviceMac());
                }

                // 当前这条消息已经发送完毕，标记写结束
                synchronized (mWriteQueue) {
                    mWriteInProgress = false;
                    // 开始发送队列中的下一条消息
                    startNextWriteIfAny();
                }
            } else {
                //校验不通过时延迟80毫秒再重发，最多重发5次
                if (mRepeatWriteCount >= 5) {
                    // After five resends the payload is given up with an Error, not SendFail, and
                    // the queue moves on.
                    mWriteBytes = null;
                    mRepeatWriteCount = 0;
                    if (mListener != null) {
                        mListener.Error(BluetoothDeviceMac(), "重复写入数据错误，请检查是否数据异常，或请重新启动软件再次尝试");
                    }
                    synchronized (mWriteQueue) {
                        mWriteInProgress = false;
                        startNextWriteIfAny();
                    }
                    return;
                }

                // The count runs from 1 to 5 over five resends; the mismatch that follows the
                // fifth finds it at 5 and gives up.
                mRepeatWriteCount++;
                Log.w("MyopiaCHomeEdition A", "写校验不通过，重发次数:" + mRepeatWriteCount);
                // Captured now so the delayed Runnable resends this payload; if mWriteBytes was
                // null, the else branch below moves the queue on instead.
                final byte[] toResend = mWriteBytes;
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mBluetoothGatt != null && mWriteCharacteristic != null && toResend != null) {
                            mWriteCharacteristic.setValue(toResend);
                            // Unlike startWrite, this path has no retry on a false return and no
                            // no-response shortcut; the result is only logged, and the payload
                            // waits for the next onCharacteristicWrite.
                            boolean rs = mBluetoothGatt.writeCharacteristic(mWriteCharacteristic);
                            Log.d("MyopiaCHomeEdition A", "重发结果:" + rs);
                        } else {
                            // 如果真的准备不好，放弃并切换到队列中的下一条（避免永久等待）
                            synchronized (mWriteQueue) {
                                mWriteInProgress = false;
                                mWriteBytes = null;
                                startNextWriteIfAny();
                            }
                        }
                    }
                }, 80);
            }
        } else if (status == BluetoothGatt.GATT_FAILURE) {
            // 写特征失败
            if (mListener != null) {
                // Every non-success status ends this payload with SendFail, without retry, and
                // moves the queue on.
                mListener.SendFail(BluetoothDeviceMac(), "特征写入失败 status =" + status);
            }

            // Clears the in-flight payload and hands the queue to startNextWriteIfAny, which
            // starts the next payload or marks the writer idle.
            synchronized (mWriteQueue) {
                mWriteInProgress = false;
                mWriteBytes = null;
                startNextWriteIfAny();
            }

        } else if (status == BluetoothGatt.GATT_WRITE_NOT_PERMITTED) {
            // Write not permitted ends the payload in the same way, with a permission message.
            if (mListener != null) {
                mListener.SendFail(BluetoothDeviceMac(), "特征写入失败 " + "没有权限");
            }
            synchronized (mWriteQueue) {
                mWriteInProgress = false;
                mWriteBytes = null;
                startNextWriteIfAny();
            }

        } else {
            // 其他错误码，也应当回调发送失败，把状态恢复并尝试下一个
            Log.w("MyopiaCHomeEdition A", "CharacteristicWrite 未知 status:" + status);
            // Status values not checked above are reported with their number.
            if (mListener != null) {
                mListener.SendFail(BluetoothDeviceMac(), "特征写入失败 status =" + status);
            }
            synchronized (mWriteQueue) {
                mWriteInProgress = false;
                mWriteBytes = null;
                startNextWriteIfAny();
            }
        }
    }


    private void CharacteristicChanged(BluetoothGattCharacteristic characteristic)
    {
        // The stack delivers notification data here once the descriptor writes in
        // ServicesDiscovered have enabled it.
        byte[] bytes = characteristic.getValue();
        Log.d("MyopiaCHomeEdition A", "CharacteristicChanged bytes:" + ByteUtils.byteArrayToHexString(bytes));
        if (mListener != null)
        {
            mListener.ReadSucc(BluetoothDeviceMac(), bytes);
        }
    }

    private void DescriptorWrite(int status, BluetoothGattDescriptor descriptor)
    {
        // Only failures are reported; a successful descriptor write produces no callback to the
        // listener.
        if (status != BluetoothGatt.GATT_SUCCESS)
        {
            if (mListener != null)
            {
                mListener.Error(BluetoothDeviceMac(), "描述写入失败 status =" + status);
            }
        }
    }

    private void ReadRemoteRssi(int status, int rssi)
    {
        // Failed RSSI reads are ignored.
        if (status == BluetoothGatt.GATT_SUCCESS)
        {
            Log.d("MyopiaCHomeEdition A", "ReadRemoteRssi rssi:" + rssi);
        }
    }

    private void DescriptorRead(int status, BluetoothGattDescriptor descriptor)
    {
        // Descriptor reads are never requested in this class; failures of any that occur are still
        // reported.
        if (status != BluetoothGatt.GATT_SUCCESS)
        {
            if (status == BluetoothGatt.GATT_READ_NOT_PERMITTED)
            {
                if (mListener != null)
                {
                    mListener.Error(BluetoothDeviceMac(), "无读取权限");
                }
            } else
            {
                if (mListener != null)
                {
                    mListener.Error(BluetoothDeviceMac(), "读取描述失败 status =" + status);
                }
            }
        }
    }

    /**
     * ConnectionSuccess fires when the link comes up, before the MTU and discovery steps;
     * ConnectMeSuccess fires once both characteristics are found and notifications are requested,
     * which is the point where Send and Read can work. Most calls come from the handler thread,
     * except ReadSucc for notifications.
     */
    public interface IConnectListener
    {
        //当前连接的设备地址以及连接成功
        void ConnectionSuccess(String mac, String name);

        //当前连接的设备地址以及连接断开
        void DisConnection(String mac);

        //当前连接的设备地址以及连接出错
        void Error(String mac, String msg);

        //当前连接的设备地址以及数据发送成功
        void SendSucc(String mac);

        //当前连接的设备地址以及数据发送失败
        void SendFail(String mac, String msg);

        //当前连接的设备地址以及发现服务成功
        void DiscoveredServices(String mac);

        //服务连接成功
        void ConnectMeSuccess(String mac, String name);

        //当前连接的设备地址以及连接失败
        void ConnectionFail(String mac);

        //当前连接的设备地址以及数据读取成功
        void ReadSucc(String mac, byte[] bytes);
    }
}
