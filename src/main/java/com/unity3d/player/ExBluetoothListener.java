package com.unity3d.player;

/**
 * Callbacks for Bluetooth scanning, connection and data events; most pass the device's MAC id so
 * listeners can tell devices apart.
 */
public interface ExBluetoothListener {
	 void OnSearchListener(String deveiceName, String macId, int rssi, int i, int i1);
	 void OnConnectedFailListener( String macId);
	 void OnConnectedGatt(String macId, String serviceUid);
	 void OnSearchListenerOver();
	 void OnDiscoveredServices(String data);
	 void SendDataSucc(String data);
	 //蓝牙通知返回信息
	 void ReceivedData(String macId, byte[] bytesData);
	 //发送失败
	 void SendDataFail(String macId, String msg);
	 void OnConnectedMeListener(String macId, String serviceUid);

	 void OnError(String data);

	 void KeyBoardShow(int posY);
	 void KeyBoardHide(int posY);
     void OnDisConeectedMeListener(String macId);
}
