/*
 * Gathers the Android device's manufacturer and model, OS release, hardware name and serial once,
 * and caches them in a static field.
 */
package ir.selmeria.carcontrol.viewModels;

import android.os.Build;

public class DeviceInfo {
    static DeviceInfo _deviceInfo;

    public String deviceName;
    public String version;
    public String hardwareId;
    public String imei;

    //Build.SERIAL
    public String serialNumber;

    DeviceInfo() {

    }

    /**
     * Builds the shared instance lazily on the first call; imei is never filled here and starts
     * null.
     */
    public static DeviceInfo Get() {
        if (_deviceInfo == null) {
            _deviceInfo = new DeviceInfo();
            _deviceInfo.deviceName = String.format("%s %s", android.os.Build.MANUFACTURER, android.os.Build.MODEL);
            _deviceInfo.version = Build.VERSION.RELEASE;
            _deviceInfo.hardwareId = Build.HARDWARE;
            _deviceInfo.serialNumber = Build.SERIAL;
        }
        return _deviceInfo;
    }
}
