/*
 * Callback interface through which scan results, connection progress, received data, log lines and
 * start/stop events are reported.
 */
package app.ble;

public interface DeviceListener {
    void onDeviceFound(String deviceAddr, int rssi);
    void onServiceReady(String deviceAddr);
    void onData(String msg);
    void onLog(String msg);
    void onWarning(String msg);
    void onStart();
    void onStop();
}
