/*
 * Stand-in for the USB MIDI driver jp.kshoji.driver.midi (not served): one OUT endpoint of a USB
 * MIDI device. Nothing is sent through it here, so it only keeps whether it is resumed.
 */
package jp.kshoji.driver.midi.device;

import android.hardware.usb.UsbDevice;

import androidx.annotation.NonNull;

public class MidiOutputDevice {
    private final UsbDevice usbDevice;
    private boolean resumed;

    MidiOutputDevice(@NonNull UsbDevice usbDevice) {
        this.usbDevice = usbDevice;
    }

    public String getProductName() {
        return usbDevice.getProductName();
    }

    public void resume() {
        resumed = true;
    }

    public void suspend() {
        resumed = false;
    }
}
