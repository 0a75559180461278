/*
 * Callbacks that a Bluetooth link uses to report connection changes, errors and received bytes to
 * its listener.
 */
package io.mpos.comlinks.bluetooth.discovery;

import io.mpos.errors.MposError;

public interface BluetoothConnectionListener {
  void onConnected(String deviceName);
  void onDisconnected(String deviceName);
  void onConnectedButUnavailable(String deviceName);
  void onError(MposError error);
  void onIncomingData(byte[] data);
}
