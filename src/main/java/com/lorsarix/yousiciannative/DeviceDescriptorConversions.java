/*
 * Maps AudioDeviceInfo to DeviceDescriptor and back by the id string. Each lookup queries
 * Singletons.audioManager() afresh, so Singletons must be initialised first and only currently
 * listed devices are found.
 */
package com.lorsarix.yousiciannative;

import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;

import androidx.annotation.RequiresApi;

/**
 * Converts between AudioDeviceInfo and the DeviceDescriptor that the native side receives.
 */
@RequiresApi(api = Build.VERSION_CODES.M)
public class DeviceDescriptorConversions {
    public static DeviceDescriptor fromDeviceInfo(AudioDeviceInfo deviceInfo) {
        if (deviceInfo == null) {
            return null;
        }
        // String.valueOf turns a null product name into the text "null" rather than a null field.
        return new DeviceDescriptor(String.valueOf(deviceInfo.getId()),
                String.valueOf(deviceInfo.getProductName()), deviceInfo.getType());
    }

    /**
     * The device with the given id among the current inputs or outputs, or null if there is none.
     */
    public static AudioDeviceInfo deviceInfo(String id, Direction direction) {
        AudioDeviceInfo[] devices = Singletons.audioManager().getDevices(
                direction == Direction.Input ? AudioManager.GET_DEVICES_INPUTS : AudioManager.GET_DEVICES_OUTPUTS);
        for (AudioDeviceInfo deviceInfo : devices) {
            // Ids are compared as strings, so a null id matches no device and yields null. A
            // device unplugged since its id was taken is not found either.
            if (String.valueOf(deviceInfo.getId()).equals(id)) {
                return deviceInfo;
            }
        }
        return null;
    }
}
