/*
 * Stand-in for the USB MIDI driver jp.kshoji.driver.midi (not served): told of detached devices.
 */
package jp.kshoji.driver.midi.listener;

import android.hardware.usb.UsbDevice;

import androidx.annotation.NonNull;

import jp.kshoji.driver.midi.device.MidiInputDevice;
import jp.kshoji.driver.midi.device.MidiOutputDevice;

public interface OnMidiDeviceDetachedListener {
    void onDeviceDetached(@NonNull UsbDevice usbDevice);
    void onMidiInputDeviceDetached(@NonNull MidiInputDevice midiInputDevice);
    void onMidiOutputDeviceDetached(@NonNull MidiOutputDevice midiOutputDevice);
}
