/*
 * Routing for old devices, driven by an observer. The constructor registers one receiver for three
 * broadcasts, and each broadcast recomputes the whole route through devices(). Both sides then go
 * to the observer, whether or not they changed. The caller owns the registration and must call
 * release to end it. AudioRoutingTest shows a headset-plug broadcast reaching the native side this
 * way at API 22.
 */
package com.lorsarix.yousiciannative;

import android.bluetooth.BluetoothA2dp;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.util.Pair;

import androidx.annotation.NonNull;

/**
 * The current input and output route below API 23, where AudioDeviceInfo does not exist. The route
 * is read from AudioManager's state: a wired headset first, then Bluetooth, else the built-in
 * devices. Each route-change broadcast is passed on to the observer until release.
 */
public class LegacyAudioRouting {
    public interface Observer {
        void onRoutingChanged(DeviceDescriptor input, DeviceDescriptor output);
    }

    private final Context context;
    private final AudioManager audioManager;
    /**
     * The receiver reads the observer field. The constructor assigns it before registerReceiver,
     * so no broadcast can see it null.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Pair<DeviceDescriptor, DeviceDescriptor> devices = devices();
            observer.onRoutingChanged(devices.first, devices.second);
        }
    };
    private final Observer observer;

    public LegacyAudioRouting(@NonNull Context context, @NonNull Observer observer) {
        this.context = context;
        this.observer = observer;
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Headset plug, SCO audio state and A2DP connection changes are the events that can alter
        // what devices() reports.
        IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        filter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
        filter.addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
        context.registerReceiver(receiver, filter);
    }

    /**
     * The current route as (input, output).
     */
    @SuppressWarnings("deprecation")
    public Pair<DeviceDescriptor, DeviceDescriptor> devices() {
        int input;
        int output;
        // A wired headset takes both directions, ahead of Bluetooth. With a headset in and A2DP
        // on, the route is headset for input and headset for output.
        if (audioManager.isWiredHeadsetOn()) {
            input = AudioDeviceInfo.TYPE_WIRED_HEADSET;
            output = AudioDeviceInfo.TYPE_WIRED_HEADSET;
        } else {
            // Input and output are chosen independently here. SCO on with A2DP off gives Bluetooth
            // SCO input with the built-in speaker as output.
            input = audioManager.isBluetoothScoOn() ? AudioDeviceInfo.TYPE_BLUETOOTH_SCO : AudioDeviceInfo.TYPE_BUILTIN_MIC;
            output = audioManager.isBluetoothA2dpOn() ? AudioDeviceInfo.TYPE_BLUETOOTH_A2DP : AudioDeviceInfo.TYPE_BUILTIN_SPEAKER;
        }
        return new Pair<>(descriptor(input), descriptor(output));
    }

    /**
     * Android throws IllegalArgumentException when unregistering a receiver that is not
     * registered, so a second call fails.
     */
    public void release() {
        context.unregisterReceiver(receiver);
    }

    /**
     * Below API 23 a device has no id of its own, so its type stands in for it.
     */
    private static DeviceDescriptor descriptor(int type) {
        String name;
        switch (type) {
            case AudioDeviceInfo.TYPE_WIRED_HEADSET: name = "Wired headset"; break;
            case AudioDeviceInfo.TYPE_BLUETOOTH_SCO: case AudioDeviceInfo.TYPE_BLUETOOTH_A2DP: name = "Bluetooth"; break;
            default: name = "Built-in"; break;
        }
        // A wired headset gives an id equal to its type and the name "Wired headset". Both
        // Bluetooth types share the name "Bluetooth" but keep distinct ids.
        return new DeviceDescriptor(String.valueOf(type), name, type);
    }
}
