/*
 * Runs a whole game session as one Robolectric test and prints each call and each recorded
 * callback. It searches, stops, connects to whichever device the scan reported first, sends,
 * receives a notification, reads, switches to the other device, shows and hides the keyboard,
 * disconnects and disposes. Each step waits for its callback before the next one starts, because
 * ConnectHelper answers on its own thread.
 */
package com.unity3d.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Insets;
import android.os.Looper;
import android.view.View;
import android.view.WindowInsets;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Plays the game's part, as a Unity script would: creates BluetoothHelper with the Activity and a
 * listener that prints each callback, then makes the calls a game makes, against two stand-in
 * devices. Run with: mvn -B test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample
{
    @Test
    public void PlayTheGame() throws InterruptedException
    {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // true makes the listener print every callback line.
        RecordingListener listener = new RecordingListener(true);
        StandInBleDevice eye1 = new StandInBleDevice("11:22:33:44:55:66", "Eye-1", -58);
        StandInBleDevice eye2 = new StandInBleDevice("AA:BB:CC:DD:EE:FF", "Eye-2", -71);
        BluetoothHelper helper = new BluetoothHelper(activity, listener);

        System.out.println("> StartSearch: " + helper.StartSearch());
        // Splitting the line "OnSearchListener(name, mac, ...)" on ", " leaves the MAC at index 1.
        String firstMac = listener.Await("OnSearchListener").split(", ")[1];
        // Both devices were registered, so a second result is consumed before stopping.
        listener.Await("OnSearchListener");
        System.out.println("> StopSearch");
        helper.StopSearch();
        listener.Await("OnSearchListenerOver");

        // The scan order is not fixed, so the reported MAC is mapped back to its device.
        StandInBleDevice first = firstMac.equals(eye1.Device().getAddress()) ? eye1 : eye2;
        StandInBleDevice second = first == eye1 ? eye2 : eye1;
        System.out.println("> Connect " + firstMac + ": " + helper.Connect(firstMac));
        // Runs the device's posted accept of the connection.
        shadowOf(Looper.getMainLooper()).idle();
        listener.Await("OnConnectedMeListener");

        System.out.println("> Send A5010203: " + helper.Send("A5010203"));
        listener.Await("SendDataSucc");
        System.out.println("  the device got " + ByteUtils.byteArrayToHexString(first.LastWritten()) + " and replies 5A0102");
        // The reply arrives as a notification, which gives one ReceivedData; the Read that follows
        // gives another.
        first.Notify(new byte[]{0x5A, 0x01, 0x02});
        listener.Await("ReceivedData");
        System.out.println("> Read: " + helper.Read());
        listener.Await("ReceivedData");

        String secondMac = second.Device().getAddress();
        // Connecting to another MAC closes the first link and retargets the same ConnectHelper.
        System.out.println("> Connect " + secondMac + ": " + helper.Connect(secondMac));
        shadowOf(Looper.getMainLooper()).idle();
        listener.Await("OnConnectedMeListener(" + secondMac);

        View decor = activity.getWindow().getDecorView();
        System.out.println("> the soft keyboard shows, 900 px high");
        // This should give KeyBoardShow(900), and the next dispatch KeyBoardHide(0).
        decor.dispatchApplyWindowInsets(new WindowInsets.Builder().setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, 900))
                .setVisible(WindowInsets.Type.ime(), true).build());
        System.out.println("> the soft keyboard hides");
        decor.dispatchApplyWindowInsets(new WindowInsets.Builder().setVisible(WindowInsets.Type.ime(), false).build());

        System.out.println("> Disconnect");
        helper.Disconnect();
        listener.Await("OnDisConeectedMeListener(" + secondMac);
        System.out.println("> Dispose");
        helper.Dispose();
    }
}
