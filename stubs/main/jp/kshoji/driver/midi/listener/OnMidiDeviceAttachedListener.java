/*
 * Stand-in for the USB MIDI driver jp.kshoji.driver.midi (not served): told of attached devices.
 */
package jp.kshoji.driver.midi.listener;

import android.hardware.usb.UsbDevice;

import androidx.annotation.NonNull;

import jp.kshoji.driver.midi.device.MidiInputDevice;
import jp.kshoji.driver.midi.device.MidiOutputDevice;

public interface OnMidiDeviceAttachedListener {
    void onDeviceAttached(@NonNull UsbDevice usbDevice);
    void onMidiInputDeviceAttached(@NonNull MidiInputDevice midiInputDevice);
    void onMidiOutputDeviceAttached(@NonNull MidiOutputDevice midiOutputDevice);
}
