/*
 * Stand-in for the app's native (JNI) audio and MIDI engine under Robolectric: the shadows nested
 * here implement the Java side's native methods, and each keeps and prints the call it receives.
 * They are listed in robolectric.properties, which instruments com.lorsarix.yousiciannative.
 */
package com.lorsarix.standins;

import com.lorsarix.yousiciannative.AudioDevicesObserver;
import com.lorsarix.yousiciannative.AudioRecordRouting;
import com.lorsarix.yousiciannative.AudioTrackRouting;
import com.lorsarix.yousiciannative.DeviceDescriptor;
import com.lorsarix.yousiciannative.JuceJavaFunctionalityProvider;
import com.lorsarix.yousiciannative.MidiUsbToJuce;
import com.lorsarix.yousiciannative.VolumeSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

public class NativeEngine {
    /** Each call received, as {method, arguments...}, oldest first. */
    public static final List<Object[]> calls = new ArrayList<>();

    /** The arguments of each call of the method, oldest first. */
    public static synchronized List<Object[]> calls(String method) {
        List<Object[]> found = new ArrayList<>();
        for (Object[] call : calls) {
            if (call[0].equals(method)) found.add(Arrays.copyOfRange(call, 1, call.length));
        }
        return found;
    }

    /**
     * The calls of the method once there are at least count of them, or after 5 seconds: calls
     * from another thread, such as a MIDI input device's reader, come in their own time.
     */
    public static List<Object[]> waitFor(String method, int count) throws InterruptedException {
        for (int i = 0; i < 500 && calls(method).size() < count; i++) Thread.sleep(10);
        return calls(method);
    }

    static synchronized void received(String method, Object... arguments) {
        Object[] call = new Object[arguments.length + 1];
        call[0] = method;
        System.arraycopy(arguments, 0, call, 1, arguments.length);
        calls.add(call);
        StringBuilder line = new StringBuilder("Native engine received " + method + "(");
        for (int i = 0; i < arguments.length; i++) {
            line.append(i > 0 ? ", " : "").append(text(arguments[i]));
        }
        System.out.println(line.append(")"));
    }

    private static String text(Object argument) {
        if (argument instanceof DeviceDescriptor) {
            DeviceDescriptor device = (DeviceDescriptor) argument;
            return "{id " + device.id + ", " + device.productName + ", type " + device.type + "}";
        }
        if (argument instanceof byte[]) {
            StringBuilder bytes = new StringBuilder("[");
            for (byte b : (byte[]) argument) bytes.append(bytes.length() > 1 ? ", " : "").append(String.format("0x%02X", b));
            return bytes.append("]").toString();
        }
        if (argument instanceof Object[]) {
            StringBuilder list = new StringBuilder("[");
            for (Object item : (Object[]) argument) list.append(list.length() > 1 ? ", " : "").append(text(item));
            return list.append("]").toString();
        }
        return String.valueOf(argument);
    }

    @Implements(AudioDevicesObserver.class)
    public static class DevicesObserver {
        @Implementation
        protected void devicesChanged(DeviceDescriptor[] inputDevices, DeviceDescriptor[] outputDevices) {
            received("devicesChanged", inputDevices, outputDevices);
        }
    }

    @Implements(AudioTrackRouting.class)
    public static class TrackRouting {
        @Implementation
        protected void routingChanged(long client, DeviceDescriptor deviceDescriptor) {
            received("AudioTrackRouting.routingChanged", client, deviceDescriptor);
        }
    }

    @Implements(AudioRecordRouting.class)
    public static class RecordRouting {
        @Implementation
        protected void routingChanged(long client, DeviceDescriptor deviceDescriptor) {
            received("AudioRecordRouting.routingChanged", client, deviceDescriptor);
        }
    }

    @Implements(VolumeSettings.class)
    public static class Volume {
        @Implementation
        protected void volumeSettingsChanged(float volume, boolean muted) {
            received("volumeSettingsChanged", volume, muted);
        }
    }

    @Implements(JuceJavaFunctionalityProvider.class)
    public static class Juce {
        @Implementation
        protected static void midiDevicesChanged() {
            received("midiDevicesChanged");
        }
    }

    /** Keeps a copy of the message: the port reuses its buffer. */
    @Implements(MidiUsbToJuce.InputPort.class)
    public static class MidiInput {
        @Implementation
        protected void handleReceive(long host, byte[] buffer, int offset, int length, long time) {
            received("handleReceive", host, Arrays.copyOfRange(buffer, offset, offset + length), offset, length, time);
        }
    }
}
