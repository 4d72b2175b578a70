/*
 * Holds the Java contracts that JUCE's native MIDI code calls, with the single
 * MidiUsbToJuce.MidiDeviceManager behind them. Ports are addressed by a JUCE index into the name
 * lists the manager returns. midiDevicesChanged carries list changes back to native code.
 */
package com.lorsarix.yousiciannative;

import android.content.Context;

/**
 * What JUCE's native MIDI code reaches on the Java side: the MIDI device manager and its ports,
 * and the notification that the device lists changed.
 */
public class JuceJavaFunctionalityProvider {
    public interface JuceMidiPort {
        boolean isInputPort();
        MidiPortID getPortId();
        void start();
        void stop();
        void close();
        void sendMidi(byte[] buffer, int offset, int length);
    }

    public interface MidiDeviceManagerInterface {
        String[] getJuceAndroidMidiInputDevices();
        String[] getJuceAndroidMidiOutputDevices();
        /**
         * Example opens index 0 with javaHost 1 once a USB keyboard is listed, calls start before
         * the messages arrive and calls close afterwards.
         */
        JuceMidiPort openMidiInputPortWithJuceIndex(int juceIndex, long javaHost);
        JuceMidiPort openMidiOutputPortWithJuceIndex(int juceIndex);
        String getInputPortNameForJuceIndex(int juceIndex);
        String getOutputPortNameForJuceIndex(int juceIndex);
    }

    public static class MidiPortID {
        public final int index;
        public final boolean isInput;

        public MidiPortID(int index, boolean isInput) {
            this.index = index;
            this.isInput = isInput;
        }
    }

    /**
     * Never reset once set, so the context given on the first call is the one the manager keeps;
     * the class lock in getAndroidMidiDeviceManager guards it.
     */
    private static MidiUsbToJuce.MidiDeviceManager midiDeviceManager;

    /**
     * The one MIDI device manager, created on the first call with the given context.
     */
    public static synchronized MidiDeviceManagerInterface getAndroidMidiDeviceManager(Context context) {
        if (midiDeviceManager == null) {
            midiDeviceManager = new MidiUsbToJuce.MidiDeviceManager(context);
        }
        return midiDeviceManager;
    }

    /**
     * Tells JUCE that the MIDI device lists changed.
     */
    public static native void midiDevicesChanged();
}
