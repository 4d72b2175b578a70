/*
 * Stand-in for the USB MIDI driver jp.kshoji.driver.midi (not served): finds the attached USB
 * devices that have a MIDI-streaming interface (audio class, subclass 3) through UsbManager, reports
 * each IN endpoint as an input device and each OUT endpoint as an output device, and reports them
 * again when the device is gone. UsbManager's device list is checked at once and then every second.
 */
package jp.kshoji.driver.midi.device;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.kshoji.driver.midi.listener.OnMidiDeviceAttachedListener;
import jp.kshoji.driver.midi.listener.OnMidiDeviceDetachedListener;

public class MidiDeviceConnectionWatcher {
    private static final int MIDI_STREAMING_SUBCLASS = 3;
    private static final long CHECK_INTERVAL_MILLIS = 1000;

    private static class AttachedDevice {
        final UsbDevice usbDevice;
        UsbDeviceConnection connection;
        final List<MidiInputDevice> inputs = new ArrayList<>();
        final List<MidiOutputDevice> outputs = new ArrayList<>();

        AttachedDevice(UsbDevice usbDevice) {
            this.usbDevice = usbDevice;
        }
    }

    private final UsbManager usbManager;
    private final OnMidiDeviceAttachedListener attachedListener;
    private final OnMidiDeviceDetachedListener detachedListener;
    private final Map<String, AttachedDevice> attached = new HashMap<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable check = new Runnable() {
        @Override
        public void run() {
            checkDevices();
            // This repeats every second from construction on. The stub has no stop() method to end
            // it, unlike the driver's watcher.
            handler.postDelayed(this, CHECK_INTERVAL_MILLIS);
        }
    };

    public MidiDeviceConnectionWatcher(@NonNull Context context, @NonNull UsbManager usbManager,
            @NonNull OnMidiDeviceAttachedListener attachedListener,
            @NonNull OnMidiDeviceDetachedListener detachedListener) {
        this.usbManager = usbManager;
        this.attachedListener = attachedListener;
        this.detachedListener = detachedListener;
        check.run();
    }

    private void checkDevices() {
        Map<String, UsbDevice> present = usbManager.getDeviceList();
        for (String name : new ArrayList<>(attached.keySet())) {
            if (!present.containsKey(name)) {
                detach(name);
            }
        }
        for (UsbDevice usbDevice : present.values()) {
            if (!attached.containsKey(usbDevice.getDeviceName())) {
                attach(usbDevice);
            }
        }
    }

    private void attach(UsbDevice usbDevice) {
        AttachedDevice device = new AttachedDevice(usbDevice);
        for (int i = 0; i < usbDevice.getInterfaceCount(); i++) {
            UsbInterface usbInterface = usbDevice.getInterface(i);
            if (usbInterface.getInterfaceClass() != UsbConstants.USB_CLASS_AUDIO
                    || usbInterface.getInterfaceSubclass() != MIDI_STREAMING_SUBCLASS) {
                continue;
            }
            if (device.connection == null) {
                // The device is opened without asking for USB permission, which the driver itself
                // requests through UsbManager before opening.
                device.connection = usbManager.openDevice(usbDevice);
                if (device.connection == null) {
                    return;
                }
            }
            device.connection.claimInterface(usbInterface, true);
            for (int e = 0; e < usbInterface.getEndpointCount(); e++) {
                UsbEndpoint endpoint = usbInterface.getEndpoint(e);
                if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                    device.inputs.add(new MidiInputDevice(usbDevice, device.connection, endpoint));
                } else {
                    device.outputs.add(new MidiOutputDevice(usbDevice));
                }
            }
        }
        if (device.connection == null) {
            return;
        }
        attached.put(usbDevice.getDeviceName(), device);
        attachedListener.onDeviceAttached(usbDevice);
        for (MidiInputDevice input : device.inputs) {
            attachedListener.onMidiInputDeviceAttached(input);
        }
        for (MidiOutputDevice output : device.outputs) {
            attachedListener.onMidiOutputDeviceAttached(output);
        }
    }

    private void detach(String name) {
        AttachedDevice device = attached.remove(name);
        for (MidiInputDevice input : device.inputs) {
            input.suspend();
            detachedListener.onMidiInputDeviceDetached(input);
        }
        for (MidiOutputDevice output : device.outputs) {
            output.suspend();
            detachedListener.onMidiOutputDeviceDetached(output);
        }
        detachedListener.onDeviceDetached(device.usbDevice);
        device.connection.close();
    }
}
