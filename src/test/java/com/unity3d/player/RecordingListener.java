package com.unity3d.player;

import java.util.ArrayList;
import java.util.List;

/**
 * The game's side of ExBluetoothListener for the tests and the example: records each callback as
 * one line, "Name(arg, arg)" with bytes as hex, prints it when asked, and lets a caller wait for it
 * (ConnectHelper calls back on its own thread).
 */
public class RecordingListener implements ExBluetoothListener
{
    private final List<String> mEvents = new ArrayList<>();
    private final boolean mPrint;

    public RecordingListener(boolean print)
    {
        mPrint = print;
    }

    private synchronized void Record(String name, Object... args)
    {
        StringBuilder line = new StringBuilder(name).append('(');
        for (int i = 0; i < args.length; i++)
        {
            line.append(i > 0 ? ", " : "").append(args[i] instanceof byte[] ? ByteUtils.byteArrayToHexString((byte[]) args[i]) : args[i]);
        }
        mEvents.add(line.append(')').toString());
        if (mPrint)
        {
            System.out.println(mEvents.get(mEvents.size() - 1));
        }
        notifyAll();
    }

    /** Waits up to timeoutMs for a callback line that starts with prefix, takes it and returns it, or null. */
    public synchronized String Poll(String prefix, long timeoutMs) throws InterruptedException
    {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true)
        {
            for (String event : mEvents)
            {
                if (event.startsWith(prefix))
                {
                    mEvents.remove(event);
                    return event;
                }
            }
            long left = end - System.currentTimeMillis();
            if (left <= 0)
            {
                return null;
            }
            wait(left);
        }
    }

    /** Like Poll, but fails when the callback does not come within 5 s. */
    public String Await(String prefix) throws InterruptedException
    {
        String event = Poll(prefix, 5000);
        if (event == null)
        {
            throw new AssertionError("no callback " + prefix + " among " + mEvents);
        }
        return event;
    }

    @Override public void OnSearchListener(String deviceName, String macId, int rssi, int bondState, int deviceType) { Record("OnSearchListener", deviceName, macId, rssi, bondState, deviceType); }
    @Override public void OnConnectedFailListener(String macId) { Record("OnConnectedFailListener", macId); }
    @Override public void OnConnectedGatt(String macId, String deviceName) { Record("OnConnectedGatt", macId, deviceName); }
    @Override public void OnSearchListenerOver() { Record("OnSearchListenerOver"); }
    @Override public void OnDiscoveredServices(String macId) { Record("OnDiscoveredServices", macId); }
    @Override public void SendDataSucc(String macId) { Record("SendDataSucc", macId); }
    @Override public void ReceivedData(String macId, byte[] bytesData) { Record("ReceivedData", macId, bytesData); }
    @Override public void SendDataFail(String macId, String msg) { Record("SendDataFail", macId, msg); }
    @Override public void OnConnectedMeListener(String macId, String deviceName) { Record("OnConnectedMeListener", macId, deviceName); }
    @Override public void OnError(String msg) { Record("OnError", msg); }
    @Override public void KeyBoardShow(int posY) { Record("KeyBoardShow", posY); }
    @Override public void KeyBoardHide(int posY) { Record("KeyBoardHide", posY); }
    @Override public void OnDisConeectedMeListener(String macId) { Record("OnDisConeectedMeListener", macId); }
}
