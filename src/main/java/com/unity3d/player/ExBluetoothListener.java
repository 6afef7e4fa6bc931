/*
 * Callback interface for Bluetooth search, connection, service discovery, data send and receive,
 * and error events, most keyed by a device MAC string, plus keyboard show and hide events carrying
 * a vertical position.
 */
package com.unity3d.player;

public interface ExBluetoothListener {
	 void OnSearchListener(String deviceName, String macId, int rssi, int bondState, int deviceType);
	 void OnConnectedFailListener( String macId);
	 void OnConnectedGatt(String macId, String deviceName);
	 void OnSearchListenerOver();
	 void OnDiscoveredServices(String macId);
	 void SendDataSucc(String macId);
	 //蓝牙通知返回信息
	 void ReceivedData(String macId, byte[] bytesData);
	 //发送失败
	 void SendDataFail(String macId, String msg);
	 void OnConnectedMeListener(String macId, String deviceName);

	 void OnError(String msg);

	 void KeyBoardShow(int posY);
	 void KeyBoardHide(int posY);
     void OnDisConeectedMeListener(String macId);
}
