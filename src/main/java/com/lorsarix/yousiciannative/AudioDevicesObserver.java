/*
 * Sends the current audio input and output devices to native code through devicesChanged, once
 * during construction and again whenever the device set changes. On API 23 and higher, update
 * lists devices from AudioManager, leaves out some types and re-sends both full lists on every add
 * or remove callback. On older versions LegacyAudioRouting supplies exactly one input and one
 * output, sent as one-element arrays. release must be called to unregister the callback or release
 * the legacy routing.
 */
package com.lorsarix.yousiciannative;

import android.content.Context;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import java.util.ArrayList;
import java.util.List;

public class AudioDevicesObserver {
    private final AudioManager audioManager;
    private final LegacyAudioRouting legacyAudioRouting;
    private final AudioDeviceCallback audioDeviceCallback;

    // Missing on older SDK levels
    public static final int TYPE_BUILTIN_SPEAKER_SAFE = 24;
    /**
     * Compared against getType values in update's filter, together with the constant above.
     */
    public static final int TYPE_REMOTE_SUBMIX = 25;

    @RequiresApi(api = Build.VERSION_CODES.M)
    private void update() {
        // Holds one array per Direction, in enum declaration order. The final call passes index 0
        // as inputs and index 1 as outputs, so Input must be declared before Output.
        List<DeviceDescriptor[]> result = new ArrayList<>();

        for (Direction direction : Direction.values()) {
            AudioDeviceInfo[] audioDevices = audioManager.getDevices(direction == Direction.Input ? AudioManager.GET_DEVICES_INPUTS : AudioManager.GET_DEVICES_OUTPUTS);
            List<DeviceDescriptor> descriptors = new ArrayList<>();

            for (AudioDeviceInfo deviceInfo : audioDevices) {

                // Leave out device types that are not reported to the native side
                int type = deviceInfo.getType();
                if (type == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE
                        || type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
                        || type == AudioDeviceInfo.TYPE_DOCK
                        || type == AudioDeviceInfo.TYPE_FM_TUNER
                        || type == AudioDeviceInfo.TYPE_TELEPHONY
                        || type == TYPE_BUILTIN_SPEAKER_SAFE
                        || type == TYPE_REMOTE_SUBMIX) {
                    continue;
                }

                descriptors.add(DeviceDescriptorConversions.fromDeviceInfo(deviceInfo));
            }

            // Each direction adds an array even when no device passes the filter, so both lists
            // are always sent, and may be empty.
            result.add(descriptors.toArray(new DeviceDescriptor[descriptors.size()]));
        }

        devicesChanged(result.get(0), result.get(1));
    }

    public AudioDevicesObserver(@NonNull Context applicationContext) {
        audioManager = (AudioManager) applicationContext.getSystemService(Context.AUDIO_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            legacyAudioRouting = null;
            // The first update runs before the callback is registered, so native code has a device
            // list from construction onward.
            update();
            audioDeviceCallback = new AudioDeviceCallback() {
                @Override
                public void onAudioDevicesAdded(AudioDeviceInfo[] addedDevices) {
                    // Every add or remove rebuilds and re-sends both complete lists, not just the
                    // devices that changed.
                    update();
                }

                @Override
                public void onAudioDevicesRemoved(AudioDeviceInfo[] removedDevices) {
                    update();
                }
            };
            audioManager.registerAudioDeviceCallback(audioDeviceCallback, null);
        }
        else {
            audioDeviceCallback = null;
            legacyAudioRouting = new LegacyAudioRouting(applicationContext, new LegacyAudioRouting.Observer() {
                @Override
                public void onRoutingChanged(DeviceDescriptor input, DeviceDescriptor output) {
                    devicesChanged(new DeviceDescriptor[] { input }, new DeviceDescriptor[] { output });
                }
            });
            // The pair's first element is the input and its second is the output, matching the
            // order used in the observer above.
            Pair<DeviceDescriptor, DeviceDescriptor> devices = legacyAudioRouting.devices();
            devicesChanged(
                    new DeviceDescriptor[] { devices.first },
                    new DeviceDescriptor[] { devices.second });
        }

    }

    public void release() {
        // The same SDK check as in the constructor picks the branch, so the field used here is
        // always the one that was set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            audioManager.unregisterAudioDeviceCallback(audioDeviceCallback);
        }
        else {
            legacyAudioRouting.release();
        }

    }

    private native void devicesChanged(DeviceDescriptor[] inputDevices, DeviceDescriptor[] outputDevices);
}
