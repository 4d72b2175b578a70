/*
 * Host stand-in for a USB MIDI keyboard under Robolectric, whose ShadowUsbManager and
 * ShadowUsbDeviceConnection play the device: a UsbDevice with one MIDI-streaming interface (audio
 * class, subclass 3) with an IN and an OUT endpoint, and the packets that it sends to an opened
 * input port.
 */
package com.lorsarix.standins;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import org.robolectric.util.ReflectionHelpers;

public class UsbMidiKeyboard {
    public static UsbDevice create(String deviceName, String productName) {
        UsbInterface midiStreaming = new UsbInterface(1, 0, "MIDI", UsbConstants.USB_CLASS_AUDIO, 3, 0);
        midiStreaming.setEndpoints(new UsbEndpoint[] {
                new UsbEndpoint(UsbConstants.USB_DIR_IN | 1, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(UsbConstants.USB_DIR_OUT | 2, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "MIDI", 0, 50);
        configuration.setInterfaces(new UsbInterface[] {midiStreaming});
        return new UsbDevice.Builder(deviceName, 0x1234, 0x5678, 0, 0, 0, "Maker", productName, "1.0",
                new UsbConfiguration[] {configuration}, "1", false, false, true, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "1";
                    }
                });
    }

    /** Sends 4-byte USB-MIDI packets from the keyboard to the opened input port, through the driver's connection. */
    public static void send(Object inputPort, byte... packets) {
        Object device = ReflectionHelpers.getField(inputPort, "device");
        UsbDeviceConnection connection = ReflectionHelpers.getField(device, "connection");
        shadowOf(connection).writeIncomingData(packets);
    }
}
