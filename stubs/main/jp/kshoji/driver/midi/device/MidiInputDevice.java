/*
 * Stand-in for the USB MIDI driver jp.kshoji.driver.midi (not served): one IN endpoint of a USB
 * MIDI device. While resumed, it reads the endpoint one 4-byte USB-MIDI event packet at a time and
 * passes the packets to the listener (code index 0x9 note on, 0x8 note off).
 */
package jp.kshoji.driver.midi.device;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbRequest;

import androidx.annotation.NonNull;

import java.nio.ByteBuffer;

import jp.kshoji.driver.midi.listener.OnMidiInputEventListener;

public class MidiInputDevice {
    private final UsbDevice usbDevice;
    private final UsbDeviceConnection connection;
    private final UsbEndpoint endpoint;
    private volatile OnMidiInputEventListener listener;
    private Thread reader;
    private UsbRequest request;

    MidiInputDevice(@NonNull UsbDevice usbDevice, @NonNull UsbDeviceConnection connection, @NonNull UsbEndpoint endpoint) {
        this.usbDevice = usbDevice;
        this.connection = connection;
        this.endpoint = endpoint;
    }

    public String getProductName() {
        return usbDevice.getProductName();
    }

    public void setMidiEventListener(OnMidiInputEventListener listener) {
        this.listener = listener;
    }

    /**
     * Starts reading the endpoint, unless it is read already.
     */
    public synchronized void resume() {
        if (reader != null) {
            return;
        }
        request = new UsbRequest();
        request.initialize(connection, endpoint);
        final UsbRequest readRequest = request;
        reader = new Thread(() -> read(readRequest), "MidiInputDevice " + usbDevice.getDeviceName());
        reader.setDaemon(true);
        reader.start();
    }

    /**
     * Stops reading; packets that arrive until the next resume are not delivered.
     */
    public synchronized void suspend() {
        if (reader == null) {
            return;
        }
        reader.interrupt();
        request.close();
        reader = null;
        request = null;
    }

    private void read(UsbRequest readRequest) {
        // Each transfer reads one 4-byte event, and a transfer of any other length is dropped. The
        // driver reads up to the endpoint's packet size and splits it into 4-byte events.
        ByteBuffer buffer = ByteBuffer.allocate(4);
        try {
            while (!Thread.currentThread().isInterrupted()) {
                buffer.clear();
                if (!readRequest.queue(buffer) || connection.requestWait() != readRequest) {
                    return;
                }
                if (!Thread.currentThread().isInterrupted() && buffer.position() == 4) {
                    dispatch(buffer.array());
                }
            }
        } catch (RuntimeException closed) {
            // The request was closed by suspend() or a detach.
        }
    }

    private void dispatch(byte[] packet) {
        OnMidiInputEventListener listener = this.listener;
        int cable = (packet[0] >> 4) & 0xf;
        int codeIndex = packet[0] & 0xf;
        int channel = packet[1] & 0xf;
        int note = packet[2] & 0x7f;
        int velocity = packet[3] & 0x7f;
        // Only code index 0x9 and 0x8 reach the listener here, and every other callback of
        // OnMidiInputEventListener is never called. The driver dispatches each code index to its
        // matching callback.
        if (listener != null && codeIndex == 0x9) {
            listener.onMidiNoteOn(this, cable, channel, note, velocity);
        } else if (listener != null && codeIndex == 0x8) {
            listener.onMidiNoteOff(this, cable, channel, note, velocity);
        }
    }
}
