/*
 * Stand-in for the USB MIDI driver jp.kshoji.driver.midi (not served): one OUT endpoint of a USB
 * MIDI device. Nothing is sent through it here, so resuming and suspending it have nothing to do.
 */
package jp.kshoji.driver.midi.device;

import android.hardware.usb.UsbDevice;

import androidx.annotation.NonNull;

public class MidiOutputDevice {
    private final UsbDevice usbDevice;

    MidiOutputDevice(@NonNull UsbDevice usbDevice) {
        this.usbDevice = usbDevice;
    }

    public String getProductName() {
        return usbDevice.getProductName();
    }

    public void resume() {
        // No writer to start: nothing is sent to output devices.
    }

    public void suspend() {
        // No writer to stop.
    }
}
