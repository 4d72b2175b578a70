/*
 * Bridges USB MIDI devices to JUCE's Android MIDI interface. MidiDeviceManager keeps one set of
 * attached input devices and one of output devices. The watcher's attach and detach callbacks
 * update these sets and then call JuceJavaFunctionalityProvider.midiDevicesChanged. Listing device
 * names copies a set into a snapshot for the calling thread, and the later open and name calls
 * index into that thread's snapshot, so a list call must come first on the same thread. InputPort
 * turns note-on and note-off callbacks into three-byte MIDI messages for native handleReceive, and
 * both port types start, stop and close by resuming or suspending their device.
 */
package com.lorsarix.yousiciannative;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import jp.kshoji.driver.midi.device.MidiDeviceConnectionWatcher;
import jp.kshoji.driver.midi.device.MidiInputDevice;
import jp.kshoji.driver.midi.device.MidiOutputDevice;
import jp.kshoji.driver.midi.listener.OnMidiDeviceAttachedListener;
import jp.kshoji.driver.midi.listener.OnMidiDeviceDetachedListener;
import jp.kshoji.driver.midi.listener.OnMidiInputEventListener;

public class MidiUsbToJuce {
    /**
     * Enumerates USB MIDI devices attached to an android device.
     */
    public static class MidiDeviceManager implements JuceJavaFunctionalityProvider.MidiDeviceManagerInterface {
        /**
         * Events for plain USB devices are ignored, and only the MIDI input and output callbacks
         * change the sets.
         */
        MidiDeviceManager(Context context) {
            connectionWatcher = new MidiDeviceConnectionWatcher(
                    context, (UsbManager) context.getSystemService(Context.USB_SERVICE),
                    new OnMidiDeviceAttachedListener() {
                        @Override
                        public void onDeviceAttached(@NonNull UsbDevice usbDevice) {
                        }

                        @Override
                        public void onMidiInputDeviceAttached(@NonNull MidiInputDevice midiInputDevice) {
                            // The set stores a device reported twice only once, but JUCE is
                            // notified both times.
                            inputDevices.add(midiInputDevice);
                            // This runs after the add, so any re-enumeration JUCE makes in
                            // response already sees the device.
                            JuceJavaFunctionalityProvider.midiDevicesChanged();
                        }

                        @Override
                        public void onMidiOutputDeviceAttached(@NonNull MidiOutputDevice midiOutputDevice) {
                            outputDevices.add(midiOutputDevice);
                            JuceJavaFunctionalityProvider.midiDevicesChanged();
                        }
                    },
                    new OnMidiDeviceDetachedListener() {
                        @Override
                        public void onDeviceDetached(@NonNull UsbDevice usbDevice) { }

                        @Override
                        public void onMidiInputDeviceDetached(@NonNull MidiInputDevice midiInputDevice) {
                            // Removing a device that is not in the set changes nothing, yet JUCE
                            // is still notified.
                            inputDevices.remove(midiInputDevice);
                            JuceJavaFunctionalityProvider.midiDevicesChanged();
                        }

                        @Override
                        public void onMidiOutputDeviceDetached(@NonNull MidiOutputDevice midiOutputDevice) {
                            outputDevices.remove(midiOutputDevice);
                            JuceJavaFunctionalityProvider.midiDevicesChanged();
                        }
                    }
            );
        }
        /**
         * The name includes the snapshot index. For example, product "Keys" at index 2 becomes
         * "Keys In 2", so a name belongs to a position in the latest snapshot and not to the
         * device alone.
         */
        private static String inputDeviceName(MidiInputDevice d, int juceIndex) { return d.getProductName() + " In " + juceIndex; }
        private static String outputDeviceName(MidiOutputDevice d, int juceIndex) { return d.getProductName() + " Out " + juceIndex; }
        // Synchronized: the watcher changes them on its thread while JUCE enumerates on another.
        Set<MidiInputDevice> inputDevices = Collections.synchronizedSet(new HashSet<>());
        Set<MidiOutputDevice> outputDevices = Collections.synchronizedSet(new HashSet<>());

        /**
         * Each thread gets its own snapshot, so an enumeration on one thread cannot shift the
         * indices another thread is using. The initial value is empty, so opening a port before
         * listing returns null.
         */
        private final ThreadLocal<DeviceList> lastReturned = new ThreadLocal<DeviceList>() {
            @Override
            protected DeviceList initialValue() {
                return new DeviceList();
            }
        };

        MidiDeviceConnectionWatcher connectionWatcher;
        /**
         * Ordered copies of the sets; the JUCE indices refer to positions in these lists.
         */
        private class DeviceList {
            ArrayList<MidiInputDevice> inputDevices = new ArrayList<>();
            ArrayList<MidiOutputDevice> outputDevices = new ArrayList<>();
        }

        @Override
        public String[] getJuceAndroidMidiInputDevices() {
            // The snapshot copies the synchronized set in one step, and the names iterate the
            // snapshot, so ret[i] names snapshot entry i even while the set changes.
            lastReturned.get().inputDevices.clear();
            lastReturned.get().inputDevices.addAll(inputDevices);
            String[] ret = new String[lastReturned.get().inputDevices.size()];
            int i = 0;
            for(MidiInputDevice d : lastReturned.get().inputDevices) {
                ret[i] = inputDeviceName(d, i);
                ++i;
            }
            return ret;
        }

        @Override
        public String[] getJuceAndroidMidiOutputDevices() {
            // Replaces only this thread's output snapshot and leaves its input snapshot as it was.
            lastReturned.get().outputDevices.clear();
            lastReturned.get().outputDevices.addAll(outputDevices);
            String[] ret = new String[lastReturned.get().outputDevices.size()];
            int i = 0;
            for(MidiOutputDevice d : lastReturned.get().outputDevices) {
                ret[i] = outputDeviceName(d, i);
                ++i;
            }
            return ret;
        }

        @Override
        public JuceJavaFunctionalityProvider.JuceMidiPort openMidiInputPortWithJuceIndex(int juceIndex, long javaHost) {
            // The index refers to this thread's last input listing, not to the live set.
            ArrayList<MidiInputDevice> devices = lastReturned.get().inputDevices;
            // A negative or too-large index returns null, and so does any index before this thread
            // has listed devices, because the snapshot starts empty.
            if(juceIndex < 0 || juceIndex >= devices.size()) {
                return null;
            }
            // Each call builds a new InputPort, which registers its own event listener on the
            // device.
            return new InputPort(devices.get(juceIndex), javaHost);
        }

        @Override
        public JuceJavaFunctionalityProvider.JuceMidiPort openMidiOutputPortWithJuceIndex(int juceIndex) {
            ArrayList<MidiOutputDevice> devices = lastReturned.get().outputDevices;
            if(juceIndex < 0 || juceIndex >= devices.size()) {
                return null;
            }
            return new OutputPort(devices.get(juceIndex));
        }

        @Override
        public String getInputPortNameForJuceIndex(int juceIndex) {
            ArrayList<MidiInputDevice> devices = lastReturned.get().inputDevices;
            // An index outside the snapshot gives "" rather than null. A valid index goes through
            // the same format used for listing, so the result equals the listed string at that
            // index.
            return juceIndex >= 0 && juceIndex < devices.size()? inputDeviceName(devices.get(juceIndex), juceIndex): "";
        }

        @Override
        public String getOutputPortNameForJuceIndex(int juceIndex) {
            ArrayList<MidiOutputDevice> devices = lastReturned.get().outputDevices;
            return juceIndex >= 0 && juceIndex < devices.size()? outputDeviceName(devices.get(juceIndex), juceIndex): "";
        }
    }

    /**
     * Wraps one output device; start, stop and close only resume or suspend it.
     */
    public static class OutputPort implements JuceJavaFunctionalityProvider.JuceMidiPort {
        MidiOutputDevice device;
        OutputPort(@NonNull MidiOutputDevice device) {
            this.device = device;
            // The device is resumed here, so the port is active without a separate start call.
            this.device.resume();
        }

        @Override
        public void start() {
            device.resume();
        }

        @Override
        public void stop() {
            device.suspend();
        }

        @Override
        public void close() {
            // close has the same effect as stop, so start can resume the device afterwards.
            device.suspend();
        }

        @Override
        public boolean isInputPort() {
            return false;
        }

        @Override
        public JuceJavaFunctionalityProvider.MidiPortID getPortId() {
            // Port ID 0, with the input flag false; InputPort uses the same number with the flag
            // true.
            return new JuceJavaFunctionalityProvider.MidiPortID(0, false);
        }

        @Override
        public void sendMidi(byte[] buffer, int offset, int length) {
        }
    }

    /**
     * Wraps one input device and passes its note messages, as raw MIDI bytes, to the native host.
     */
    public static class InputPort implements JuceJavaFunctionalityProvider.JuceMidiPort {
        private MidiInputDevice device;
        /**
         * Handle supplied by JUCE when the port is opened, passed back unchanged on each
         * handleReceive.
         */
        private long host;
        /**
         * One buffer is reused for every event, and each note callback overwrites bytes 0 to 2. A
         * receiver that keeps the array therefore sees the bytes of later events.
         */
        private byte[] buffer = new byte[4];

        InputPort(@NonNull MidiInputDevice device, long host) {
            this.device = device;
            this.host = host;
            // Only note-off and note-on build a message; every other callback here has an empty
            // body.
            this.device.setMidiEventListener(new OnMidiInputEventListener() {
                @Override
                public void onMidiActiveSensing(@NonNull MidiInputDevice midiInputDevice, int cable) { }

                @Override
                public void onMidiCableEvents(@NonNull MidiInputDevice midiInputDevice, int cable, int byte1, int byte2, int byte3) { }

                @Override
                public void onMidiChannelAftertouch(@NonNull MidiInputDevice midiInputDevice, int cable, int channel, int pressure) { }

                @Override
                public void onMidiContinue(@NonNull MidiInputDevice midiInputDevice, int cable) { }

                @Override
                public void onMidiControlChange(@NonNull MidiInputDevice midiInputDevice, int cable, int channel, int function, int value) { }

                @Override
                public void onMidiMiscellaneousFunctionCodes(@NonNull MidiInputDevice midiInputDevice, int cable, int byte1, int byte2, int byte3) { }

                @Override
                public void onMidiNRPNReceived(@NonNull MidiInputDevice midiInputDevice, int cable, int channel, int function, int value) { }

                @Override
                public void onMidiNRPNReceived(@NonNull MidiInputDevice midiInputDevice, int cable, int channel, int function, int valueMSB, int valueLSB) { }

                @Override
                public void onMidiNoteOff(@NonNull MidiInputDevice midiInputDevice, int cable, int channel, int note, int velocity) {
                    // Status byte with command 8 in the high nibble. For example, channel 2 gives
                    // (8 << 4) | 2 = 0x82.
                    buffer[0] = firstMidiByte(8, channel);
                    // Masking keeps the low 8 bits, so values from 0 to 127 pass unchanged as data
                    // bytes.
                    buffer[1] = (byte)(note & 0xff);
                    buffer[2] = (byte)(velocity & 0xff);
                    // Sends three bytes from offset 0. The timestamp comes from System.nanoTime, a
                    // monotonic clock rather than wall time.
                    handleReceive(host, buffer, 0, 3, System.nanoTime());
                }

                @Override
                public void onMidiNoteOn(@NonNull MidiInputDevice midiInputDevice, int cable, int channel, int note, int velocity) {
                    // Command 9 marks note-on. For example, channel 0 gives 0x90.
                    buffer[0] = firstMidiByte(9, channel);
                    buffer[1] = (byte)(note & 0xff);
                    buffer[2] = (byte)(velocity & 0xff);
                    handleReceive(host, buffer, 0, 3, System.nanoTime());
                }

                @Override
                public void onMidiPitchWheel(@NonNull MidiInputDevice midiInputDevice, int cable, int channel, int amount) { }

                @Override
                public void onMidiPolyphonicAftertouch(@NonNull MidiInputDevice midiInputDevice, int cable, int channel, int note, int pressure) { }

                @Override
                public void onMidiProgramChange(@NonNull MidiInputDevice midiInputDevice, int cable, int channel, int program) { }

                @Override
                public void onMidiRPNReceived(@NonNull MidiInputDevice midiInputDevice, int cable, int channel, int function, int value) { }

                @Override
                public void onMidiRPNReceived(@NonNull MidiInputDevice midiInputDevice, int cable, int channel, int function, int valueMSB, int valueLSB) { }

                @Override
                public void onMidiReset(@NonNull MidiInputDevice midiInputDevice, int cable) { }

                @Override
                public void onMidiSingleByte(@NonNull MidiInputDevice midiInputDevice, int cable, int byte1) { }

                @Override
                public void onMidiSongPositionPointer(@NonNull MidiInputDevice midiInputDevice, int cable, int position) { }

                @Override
                public void onMidiSongSelect(@NonNull MidiInputDevice midiInputDevice, int cable, int song) { }

                @Override
                public void onMidiStart(@NonNull MidiInputDevice midiInputDevice, int cable) { }

                @Override
                public void onMidiStop(@NonNull MidiInputDevice midiInputDevice, int cable) { }

                @Override
                public void onMidiSystemCommonMessage(@NonNull MidiInputDevice midiInputDevice, int cable, byte[] bytes) { }

                @Override
                public void onMidiSystemExclusive(@NonNull MidiInputDevice midiInputDevice, int cable, byte[] bytes) { }

                @Override
                public void onMidiTimeCodeQuarterFrame(@NonNull MidiInputDevice midiInputDevice, int cable, int timing) { }

                @Override
                public void onMidiTimingClock(@NonNull MidiInputDevice midiInputDevice, int cable) { }

                @Override
                public void onMidiTuneRequest(@NonNull MidiInputDevice midiInputDevice, int cable) { }
            });
        }

        @Override
        public void start() {
            // Unlike OutputPort, the constructor does not resume the device; only start does.
            device.resume();
        }

        @Override
        public void stop() {
            device.suspend();
        }

        @Override
        public void close() {
            device.suspend();
        }

        @Override
        public boolean isInputPort() {
            return true;
        }

        @Override
        public void sendMidi(byte[] buffer, int offset, int length) { }

        @Override
        public JuceJavaFunctionalityProvider.MidiPortID getPortId() {
            return new JuceJavaFunctionalityProvider.MidiPortID(0, true);
        }

        /**
         * Each part is masked to 4 bits before it is packed. For example, command 9 and channel 17
         * give (9 << 4) | 1 = 0x91.
         */
        private static byte firstMidiByte(int command, int channel) {
            return (byte)((command & 0xf) << 4 | (channel & 0xf));
        }

        /**
         * Implemented in native code, and receives the host handle from the constructor with each
         * message.
         */
        private native void handleReceive(long host, byte[] buffer, int offset, int length, long time);
    }
}
