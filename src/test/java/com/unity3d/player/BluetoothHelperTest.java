/*
 * Runs BluetoothHelper under Robolectric against StandInBleDevice objects and checks the callbacks
 * that a RecordingListener records. Each test builds a fresh Activity, listener and helper, and
 * TearDown disposes the helper. StandInBleDevice accepts a connection through a post to the main
 * looper, so tests idle that looper after Connect. ConnectHelper calls back on its own thread, so
 * tests wait with Await and Poll rather than checking at once. Timers are driven with idleFor on
 * the main looper and ShadowSystemClock.advanceBy. ConnectLooper finds ConnectHelper's thread so
 * that a test can pause it while it acts.
 */
package com.unity3d.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.graphics.Insets;
import android.os.Looper;
import android.view.WindowInsets;
import java.time.Duration;
import java.util.UUID;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class BluetoothHelperTest
{
    /**
     * Both MACs are in the uppercase, colon-separated form that checkBluetoothAddress accepts.
     */
    private static final String MAC1 = "11:22:33:44:55:66";
    private static final String MAC2 = "AA:BB:CC:DD:EE:FF";

    private Activity mActivity;
    private RecordingListener mListener;
    private BluetoothHelper mHelper;

    @Before
    public void SetUp()
    {
        // setup() runs the activity through its lifecycle so that the window and decor view exist
        // for the insets listener.
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        mListener = new RecordingListener(false);
        mHelper = new BluetoothHelper(mActivity, mListener);
    }

    @After
    public void TearDown()
    {
        // Also runs after tests that already called Dispose; the StopSearch guard and the null
        // check on ConnectHelper make the second call harmless.
        mHelper.Dispose();
    }

    /** Connects to the device and waits until ConnectHelper has found its characteristics. */
    private void ConnectTo(String mac) throws InterruptedException
    {
        assertTrue(mHelper.Connect(mac));
        // Runs the device's posted accept, without which the connection never completes.
        shadowOf(Looper.getMainLooper()).idle();
        mListener.Await("OnConnectedMeListener(" + mac);
    }

    /** The looper of ConnectHelper's own thread, to hold its work back while the test acts. */
    private static Looper ConnectLooper()
    {
        Looper connectLooper = null;
        for (Looper looper : ShadowLooper.getAllLoopers())
        {
            // Keeps the last live looper whose thread is named Ble_ConnectThread, skipping threads
            // left by earlier helpers; the result is null if there is none.
            connectLooper = looper.getThread().getName().equals("Ble_ConnectThread") && looper.getThread().isAlive() ? looper : connectLooper;
        }
        return connectLooper;
    }

    @Test
    public void SearchReportsDevicesThenEnds() throws InterruptedException
    {
        // Created before StartSearch so that its scan result is registered with the shadow
        // scanner.
        new StandInBleDevice(MAC1, "Eye-1", -60);
        assertTrue(mHelper.StartSearch());
        assertEquals("OnSearchListener(Eye-1, " + MAC1 + ", -60, " + BluetoothDevice.BOND_NONE + ", " + BluetoothDevice.DEVICE_TYPE_LE + ")",
                mListener.Await("OnSearchListener"));
        // Five seconds is half the scan period, so the timer has not fired when StopSearch runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        mHelper.StopSearch();
        mListener.Await("OnSearchListenerOver");
        // The stopped scan's timeout was dropped: a new scan runs its whole period, then stops by itself.
        assertTrue(mHelper.StartSearch());
        // If the first scan's timer had been left posted at t=10 s, it would fire here, 5 s into
        // the new scan, and end it early.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNull(mListener.Poll("OnSearchListenerOver", 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // Reaching the full 10 s of the new scan fires its own timer.
        mListener.Await("OnSearchListenerOver");
        mHelper.StopSearch();
        // StopSearch after the timer's stop reports nothing more.
        assertNull(mListener.Poll("OnSearchListenerOver", 0));
    }

    @Test
    public void SearchWithBluetoothOffFails() throws InterruptedException
    {
        // No StandInBleDevice has turned the adapter on in this test, so StartSearch takes the
        // disabled branch.
        assertFalse(mHelper.StartSearch());
        mListener.Await("OnError");
    }

    @Test
    public void ConnectReportsEachStep() throws InterruptedException
    {
        new StandInBleDevice(MAC1, "Eye-1", -60);
        assertTrue(mHelper.Connect(MAC1));
        shadowOf(Looper.getMainLooper()).idle();
        // The expected order is GATT connected, then services discovered, then ready for data.
        assertEquals("OnConnectedGatt(" + MAC1 + ", Eye-1)", mListener.Await("OnConnectedGatt"));
        assertEquals("OnDiscoveredServices(" + MAC1 + ")", mListener.Await("OnDiscoveredServices"));
        assertEquals("OnConnectedMeListener(" + MAC1 + ", Eye-1)", mListener.Await("OnConnectedMeListener"));
    }

    @Test
    public void ConnectToMalformedMacGivesError() throws InterruptedException
    {
        // An invalid address gives a null device, and Connect returns false with an error.
        assertFalse(mHelper.Connect("not a mac"));
        mListener.Await("OnError(连接设备不存在");
    }

    @Test
    public void ConnectToDeviceWithoutServiceGivesError() throws InterruptedException
    {
        // The device offers a different service UUID, so the expected service is not found.
        new StandInBleDevice(MAC1, "Other", -60, UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb"),
                BluetoothGattCharacteristic.PROPERTY_WRITE);
        assertTrue(mHelper.Connect(MAC1));
        shadowOf(Looper.getMainLooper()).idle();
        mListener.Await("OnError(获取BluetoothGattService失败");
        // A connection without the service must not be reported as ready.
        assertNull(mListener.Poll("OnConnectedMeListener", 0));
    }

    @Test
    public void FailedConnectionRetriesOnceThenGivesConnectedFail() throws InterruptedException
    {
        StandInBleDevice device = new StandInBleDevice(MAC1, "Eye-1", -60);
        assertTrue(mHelper.Connect(MAC1));
        BluetoothGatt first = device.Gatt();
        // A disconnect with a non-zero status is fed straight into the first GATT's callback to
        // stand for a failed connect.
        shadowOf(first).getGattCallback().onConnectionStateChange(first, 133, BluetoothProfile.STATE_DISCONNECTED);
        // The first failure is retried once with a new GATT; the retry's failure is reported and not retried.
        for (int i = 0; i < 500 && device.Gatt() == first; i++)
        {
            Thread.sleep(10);
        }
        // The first failure is retried silently.
        assertNull(mListener.Poll("OnConnectedFailListener", 0));
        BluetoothGatt second = device.Gatt();
        shadowOf(second).getGattCallback().onConnectionStateChange(second, 133, BluetoothProfile.STATE_DISCONNECTED);
        assertEquals("OnConnectedFailListener(" + MAC1 + ")", mListener.Await("OnConnectedFailListener"));
        // No third GATT appears, so the retry's failure was not retried again.
        assertSame(second, device.Gatt());
    }

    @Test
    public void SendsReachTheDeviceInOrder() throws InterruptedException
    {
        StandInBleDevice device = new StandInBleDevice(MAC1, "Eye-1", -60);
        ConnectTo(MAC1);
        assertTrue(mHelper.Send("A501"));
        // Two back-to-back sends must both complete, and the device must end up with the second
        // one's bytes.
        assertTrue(mHelper.Send("A502"));
        assertEquals("SendDataSucc(" + MAC1 + ")", mListener.Await("SendDataSucc"));
        mListener.Await("SendDataSucc");
        assertArrayEquals(new byte[]{(byte) 0xA5, 0x02}, device.LastWritten());
    }

    @Test
    public void SendBeforeConnectFails()
    {
        // With no ConnectHelper yet, Send returns false.
        assertFalse(mHelper.Send("A501"));
    }

    @Test
    public void RefusedWriteGivesSendFailAfterRetries() throws InterruptedException
    {
        StandInBleDevice device = new StandInBleDevice(MAC1, "Eye-1", -60);
        ConnectTo(MAC1);
        // writeCharacteristic now returns failure on every attempt.
        shadowOf(device.Gatt()).setWriteCharacteristicResult(BluetoothGatt.GATT_FAILURE);
        assertTrue(mHelper.Send("A501"));
        String fail = null;
        // The retries wait 120 ms each on Robolectric's clock.
        for (int i = 0; i < 50 && fail == null; i++)
        {
            ShadowSystemClock.advanceBy(Duration.ofMillis(120));
            fail = mListener.Poll("SendDataFail(" + MAC1, 100);
        }
        assertTrue(fail, fail != null);
        // A refused write must never also report success.
        assertNull(mListener.Poll("SendDataSucc", 0));
    }

    @Test
    public void WriteWithoutSuccessGivesSendFail() throws InterruptedException
    {
        // The helper from SetUp is disposed so that a new one can use the reconnecting listener.
        mHelper.Dispose();
        final boolean[] reconnect = {true};
        // This listener calls Connect from inside the disconnect callback, which runs on
        // ConnectHelper's thread, and does so only the first time.
        mListener = new RecordingListener(false)
        {
            @Override
            public void OnDisConeectedMeListener(String macId)
            {
                // This game connects again, once, as soon as it is told that the link dropped.
                if (reconnect[0])
                {
                    reconnect[0] = false;
                    mHelper.Connect(macId);
                }
                super.OnDisConeectedMeListener(macId);
            }
        };
        mHelper = new BluetoothHelper(mActivity, mListener);
        StandInBleDevice device = new StandInBleDevice(MAC1, "Eye-1", -60);
        ConnectTo(MAC1);
        BluetoothGatt gatt = device.Gatt();
        // The real callback is kept so that the test can drive it after it swaps in an empty
        // callback that never confirms the write.
        final BluetoothGattCallback callback = shadowOf(gatt).getGattCallback();
        // The device takes a write without answering, then the link drops.
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {});
        assertTrue(mHelper.Send("A501"));
        // The link drop goes through the real callback with a non-zero status while the write is
        // still unanswered.
        callback.onConnectionStateChange(gatt, 8, BluetoothProfile.STATE_DISCONNECTED);
        // The pending send fails before the disconnect is reported.
        mListener.Await("SendDataFail(" + MAC1);
        mListener.Await("OnDisConeectedMeListener(" + MAC1);
        // The game's new connection stays open, and its device gets the next write; it answers
        // with insufficient authentication.
        shadowOf(Looper.getMainLooper()).idle();
        mListener.Await("OnConnectedMeListener(" + MAC1);
        // The connection that the game made inside the disconnect callback must not be closed by
        // the handling of the drop.
        assertFalse(shadowOf(device.Gatt()).isClosed());
        shadowOf(device.Gatt()).setGattCallback(new BluetoothGattCallback()
        {
            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status)
            {
                // Each write is passed to the real callback with an insufficient-authentication
                // status.
                callback.onCharacteristicWrite(g, characteristic, BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION);
            }
        });
        assertTrue(mHelper.Send("A502"));
        mListener.Await("SendDataFail(" + MAC1);
        // The bytes reached the device, yet the send is reported as failed.
        assertArrayEquals(new byte[]{(byte) 0xA5, 0x02}, device.LastWritten());
        assertNull(mListener.Poll("SendDataSucc", 0));
    }

    @Test
    public void WriteWithoutResponseCompletesEachSendOnce() throws InterruptedException
    {
        // The write characteristic has only PROPERTY_WRITE_NO_RESPONSE.
        StandInBleDevice device = new StandInBleDevice(MAC1, "Eye-1", -60, StandInBleDevice.SERVICE_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE);
        ConnectTo(MAC1);
        Looper connectLooper = ConnectLooper();
        // Pausing ConnectHelper's thread makes both sends queue before either runs.
        shadowOf(connectLooper).pause();
        assertTrue(mHelper.Send("A501"));
        assertTrue(mHelper.Send("A502"));
        shadowOf(connectLooper).unPause();
        mListener.Await("SendDataSucc");
        mListener.Await("SendDataSucc");
        // Read's answer comes after all that the two writes left on ConnectHelper's thread.
        device.Notify(new byte[]{0x5A});
        assertTrue(mHelper.Read());
        mListener.Await("ReceivedData");
        // The two ReceivedData callbacks are the notification and then the read; Read's answer is
        // queued last, so getting it shows that the thread has finished the two writes' work.
        mListener.Await("ReceivedData");
        assertTrue(mHelper.Send("A503"));
        mListener.Await("SendDataSucc");
        // A delayed resend would be due by now and run before Read's answer: none may write again.
        ShadowSystemClock.advanceBy(Duration.ofMillis(500));
        assertTrue(mHelper.Read());
        mListener.Await("ReceivedData");
        assertArrayEquals(new byte[]{(byte) 0xA5, 0x03}, device.LastWritten());
        // Each send completes once, and nothing overwrites A503.
        assertNull(mListener.Poll("SendDataSucc", 0));
        assertNull(mListener.Poll("OnError", 0));
    }

    @Test
    public void NotificationAndReadGiveReceivedData() throws InterruptedException
    {
        StandInBleDevice device = new StandInBleDevice(MAC1, "Eye-1", -60);
        ConnectTo(MAC1);
        device.Notify(new byte[]{0x5A, 0x10, 0x20});
        // The bytes are recorded as hex, so 5A 10 20 appears as 5A1020.
        assertEquals("ReceivedData(" + MAC1 + ", 5A1020)", mListener.Await("ReceivedData"));
        assertTrue(mHelper.Read());
        // Read returns the value that Notify left in the characteristic.
        assertEquals("ReceivedData(" + MAC1 + ", 5A1020)", mListener.Await("ReceivedData"));
    }

    @Test
    public void DisconnectSwitchAndDispose() throws InterruptedException
    {
        new StandInBleDevice(MAC1, "Eye-1", -60);
        StandInBleDevice second = new StandInBleDevice(MAC2, "Eye-2", -70);
        ConnectTo(MAC1);
        // Switching reports the first device gone and leaves the second one's connection open, even
        // when ConnectHelper's thread is busy while the switch happens.
        Looper connectLooper = ConnectLooper();
        // ConnectHelper's thread is paused while Connect switches the target to the second device.
        shadowOf(connectLooper).pause();
        assertTrue(mHelper.Connect(MAC2));
        shadowOf(connectLooper).unPause();
        shadowOf(Looper.getMainLooper()).idle();
        mListener.Await("OnConnectedMeListener(" + MAC2);
        assertEquals("OnDisConeectedMeListener(" + MAC1 + ")", mListener.Await("OnDisConeectedMeListener"));
        // The switch must not close the new device's GATT.
        assertFalse(shadowOf(second.Gatt()).isClosed());
        mHelper.Disconnect();
        assertEquals("OnDisConeectedMeListener(" + MAC2 + ")", mListener.Await("OnDisConeectedMeListener"));
        // After Dispose a new Connect works through a new ConnectHelper.
        mHelper.Dispose();
        // ConnectTo succeeds after Dispose, which shows that Connect builds a new ConnectHelper.
        ConnectTo(MAC1);
    }

    @Test
    public void KeyboardShowAndHide() throws InterruptedException
    {
        android.view.View decor = mActivity.getWindow().getDecorView();
        // The IME is visible with a bottom inset of 840 px.
        WindowInsets shown = new WindowInsets.Builder().setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, 840))
                .setVisible(WindowInsets.Type.ime(), true).build();
        decor.dispatchApplyWindowInsets(shown);
        // The same visibility is dispatched twice, so only one KeyBoardShow is expected.
        decor.dispatchApplyWindowInsets(shown);
        assertEquals("KeyBoardShow(840)", mListener.Await("KeyBoardShow"));
        assertNull(mListener.Poll("KeyBoardShow", 0));
        decor.dispatchApplyWindowInsets(new WindowInsets.Builder().setVisible(WindowInsets.Type.ime(), false).build());
        // Hiding the keyboard always reports 0.
        assertEquals("KeyBoardHide(0)", mListener.Await("KeyBoardHide"));
    }
}
