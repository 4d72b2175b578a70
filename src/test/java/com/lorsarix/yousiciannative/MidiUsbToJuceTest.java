/*
 * Runs a simulated USB MIDI keyboard through the Juce MIDI device manager under Robolectric. The
 * keyboard is added to the shadow UsbManager and the main looper is advanced, and then the test
 * checks the device lists, reads two note events through an opened input port, and detaches it.
 * NativeEngine.calls records what reaches the native side. It is static and its counts only grow,
 * so it is cleared first.
 */
package com.lorsarix.yousiciannative;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.lorsarix.standins.NativeEngine;
import com.lorsarix.standins.UsbMidiKeyboard;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MidiUsbToJuceTest {
    @Test
    public void usbKeyboardIsListedDeliversNotesAndLeavesOnDetach() throws Exception {
        NativeEngine.calls.clear();
        Context context = RuntimeEnvironment.getApplication();
        JuceJavaFunctionalityProvider.MidiDeviceManagerInterface manager =
                JuceJavaFunctionalityProvider.getAndroidMidiDeviceManager(context);
        UsbDevice keyboard = UsbMidiKeyboard.create("/dev/bus/usb/001/002", "Keys");
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        // The true argument adds the device with USB permission already granted in the shadow.
        shadowOf(usbManager).addOrUpdateUsbDevice(keyboard, true);
        // Advancing the main looper by one second runs whatever the device check posted to it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // The counts add up: two calls after attaching here, and four in all after the detach
        // further down.
        assertEquals(2, NativeEngine.calls("midiDevicesChanged").size());
        // Each name starts with the product name given to UsbMidiKeyboard.create, "Keys", and the
        // keyboard yields exactly one input and one output.
        assertArrayEquals(new String[] {"Keys In 0"}, manager.getJuceAndroidMidiInputDevices());
        assertArrayEquals(new String[] {"Keys Out 0"}, manager.getJuceAndroidMidiOutputDevices());
        // Index 1 is past the single input, so the port opens as null and the output name is an
        // empty string, with no exception.
        assertNull(manager.openMidiInputPortWithJuceIndex(1, 42));
        assertEquals("", manager.getOutputPortNameForJuceIndex(1));

        // 42 is handed back to the native side with every message, where it comes out as the long
        // 42L.
        JuceJavaFunctionalityProvider.JuceMidiPort port = manager.openMidiInputPortWithJuceIndex(0, 42);
        port.start();
        // These are two USB-MIDI packets. In 0x09, cable 0 = (0x09 >> 4) & 0xf and code index 9
        // (note on), then 0x93 with note 60 at velocity 100. Then 0x08, code index 8 (note off),
        // then 0x83 with note 60 at velocity 0.
        UsbMidiKeyboard.send(port, (byte) 0x09, (byte) 0x93, (byte) 60, (byte) 100, (byte) 0x08, (byte) 0x83, (byte) 60, (byte) 0);
        List<Object[]> messages = NativeEngine.waitFor("handleReceive", 2);
        assertEquals(2, messages.size());
        assertEquals(42L, messages.get(0)[0]);
        // The packet's header byte is dropped and the status byte 0x93 keeps its channel, 3.
        assertArrayEquals(new byte[] {(byte) 0x93, 60, 100}, (byte[]) messages.get(0)[1]);
        assertArrayEquals(new byte[] {(byte) 0x83, 60, 0}, (byte[]) messages.get(1)[1]);
        port.close();

        // The port is already closed here, so only the device removal is under test.
        shadowOf(usbManager).removeUsbDevice(keyboard);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(4, NativeEngine.calls("midiDevicesChanged").size());
        assertEquals(0, manager.getJuceAndroidMidiInputDevices().length);
        assertEquals(0, manager.getJuceAndroidMidiOutputDevices().length);
    }
}
