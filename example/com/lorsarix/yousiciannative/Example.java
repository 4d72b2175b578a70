/*
 * Drives the app's Java entry points in one Robolectric run, in the order a device would reach
 * them. The steps are an activity launch from a deep link or a tapped push, the
 * notification-settings calls, audio device observation and volume reporting, and track building.
 * Then come a USB MIDI keyboard read through the JUCE-facing manager, a soft-keyboard height
 * measurement and an optional WAV decode, each printing its result. The AudioManager, UsbManager
 * and NotificationManager shadows are filled before the code that reads them runs. The main looper
 * is idled so that posted callbacks execute before their results are printed.
 */
package com.lorsarix.yousiciannative;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.usb.UsbManager;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.net.Uri;
import android.os.Looper;

import com.lorsarix.softkeyboardheight.SoftKeyboardHeightProvider;
import com.lorsarix.standins.AudioDevices;
import com.lorsarix.standins.NativeEngine;
import com.lorsarix.standins.SoftKeyboard;
import com.lorsarix.standins.UsbMidiKeyboard;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: runs the app's jobs under Robolectric as their hosts call them, and prints what comes
 * out. Options (system properties): link, the deep link that Android opens the app with; push=true,
 * the link comes in a push that PushListener posts and the user taps; wav=FILE, a WAV file that
 * WavWriter.DecodeToFile converts to FILE.out.wav.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() throws IOException, InterruptedException {
        // With no "link" property the default song link is used, so the run works with no options
        // at all.
        String link = System.getProperty("link", "lorsarix://songs/42");
        Intent launch = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        // Boolean.getBoolean is true only when the property's text is "true", ignoring case; any
        // other value takes the plain view-link path.
        if (Boolean.getBoolean("push")) {
            // The launch intent is replaced by what tapping the posted notification would start,
            // so the activity sees a push rather than a view link.
            launch = push(link);
        } else {
            System.out.println("Android opens " + link);
        }
        // setup() takes the activity through create, start and resume, so the launch intent has
        // already been handled when get() returns.
        LorsarixActivity activity = Robolectric.buildActivity(LorsarixActivity.class, launch).setup().get();

        System.out.println("areNotificationsEnabled() = " + LorsarixActivity.areNotificationsEnabled());
        activity.openSettings();
        // LorsarixActivityTest shows this is ACTION_APPLICATION_DETAILS_SETTINGS with a "package:"
        // URI for this app.
        Intent settings = shadowOf(activity).getNextStartedActivity();
        System.out.println("openSettings() started " + settings.getAction() + " for " + settings.getData());

        AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // The device lists must be set before the observer is built, because AudioRoutingTest
        // shows it reports at once on construction. Its lists are filtered: here the mic, speaker
        // and headset would be listed, and the earpiece would not.
        shadowOf(audioManager).setInputDevices(Arrays.asList(
                AudioDevices.create(Direction.Input, AudioDeviceInfo.TYPE_BUILTIN_MIC, 1, "Built-in mic")));
        shadowOf(audioManager).setOutputDevices(Arrays.asList(
                AudioDevices.create(Direction.Output, AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, 2, "Speaker"),
                AudioDevices.create(Direction.Output, AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, 3, "Earpiece"),
                AudioDevices.create(Direction.Output, AudioDeviceInfo.TYPE_WIRED_HEADSET, 4, "Headset")));
        System.out.println("The native engine creates an AudioDevicesObserver");
        new AudioDevicesObserver(activity.getApplicationContext());

        System.out.println("The native engine creates VolumeSettings");
        new VolumeSettings(activity.getApplicationContext());
        // Idling runs what the observers posted to the main looper, so their reports come before
        // the track output below.
        shadowOf(Looper.getMainLooper()).idle();
        // AudioTrackAndVolumeTest shows this gives a 16-bit streaming track, with the low-latency
        // flag from API 26. setBufferSize returns the size it sets, 256, but returns -1 at API 23.
        AudioTrack track = AudioTrackBuilder.build(48000, AudioFormat.CHANNEL_OUT_STEREO, 4096);
        System.out.println("AudioTrackBuilder.build(48000, CHANNEL_OUT_STEREO, 4096): " + track.getSampleRate() + " Hz, "
                + track.getChannelCount() + " channels, " + track.getBufferSizeInFrames() + " frames");
        System.out.println("AudioTrackBuilder.setBufferSize(track, 256) = " + AudioTrackBuilder.setBufferSize(track, 256)
                + ", getUnderrunCount(track) = " + AudioTrackBuilder.getUnderrunCount(track));

        System.out.println("A USB MIDI keyboard is plugged in");
        // getAndroidMidiDeviceManager keeps one manager, so this call and any later one with a
        // different context share it. It is fetched before the device is added.
        JuceJavaFunctionalityProvider.MidiDeviceManagerInterface midi =
                JuceJavaFunctionalityProvider.getAndroidMidiDeviceManager(activity.getApplicationContext());
        // The second argument of the shadow's addOrUpdateUsbDevice grants the app permission for
        // the device as it is added.
        shadowOf((UsbManager) activity.getSystemService(Context.USB_SERVICE))
                .addOrUpdateUsbDevice(UsbMidiKeyboard.create("/dev/bus/usb/001/002", "Keys"), true);
        // Advancing the main looper clock by one second runs any delayed tasks posted after the
        // device appeared, before the lists are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        System.out.println("JUCE lists inputs " + Arrays.toString(midi.getJuceAndroidMidiInputDevices())
                + " and outputs " + Arrays.toString(midi.getJuceAndroidMidiOutputDevices()));
        // Index 0 is the first name in the input list printed above, and the javaHost value 1 is
        // passed through as given.
        JuceJavaFunctionalityProvider.JuceMidiPort input = midi.openMidiInputPortWithJuceIndex(0, 1);
        input.start();
        System.out.println("The keyboard sends note on and note off of middle C on channel 1");
        // The eight bytes are two four-byte USB MIDI packets, each a code byte followed by a
        // three-byte MIDI message: status, note 60, velocity.
        UsbMidiKeyboard.send(input, (byte) 0x09, (byte) 0x90, (byte) 60, (byte) 100, (byte) 0x08, (byte) 0x80, (byte) 60, (byte) 0);
        NativeEngine.waitFor("handleReceive", 2);
        input.close();

        System.out.println("A Unity script starts a SoftKeyboardHeightProvider, and a 300 px keyboard opens");
        SoftKeyboardHeightProvider keyboardHeight = new SoftKeyboardHeightProvider(activity);
        keyboardHeight.start();
        // The listener is added after start, so it hears heights measured from the keyboard shown
        // next.
        keyboardHeight.addListener(height -> System.out.println("keyboardHeightChanged(" + height + ")"));
        SoftKeyboard.show(keyboardHeight.getContentView(), 300);
        // stop comes after the keyboard is shown, so the measurement made while it is open reaches
        // the listener first.
        keyboardHeight.stop();

        String wav = System.getProperty("wav");
        if (wav != null) {
            boolean decoded = WavWriter.DecodeToFile(wav, wav + ".out.wav");
            System.out.println("WavWriter.DecodeToFile(" + wav + ", " + wav + ".out.wav) = " + decoded);
            // The header is little-endian, as RIFF requires. In the 44-byte layout checked by
            // AudioDecoderTest, offset 22 holds the channel count, 24 the sample rate and 40 the
            // data size. For example, a stereo 44100 Hz file of 3000 frames prints 44100, 2 and
            // 12000.
            ByteBuffer header = ByteBuffer.wrap(Files.readAllBytes(Paths.get(wav + ".out.wav"))).order(ByteOrder.LITTLE_ENDIAN);
            System.out.println("Output: " + header.getInt(24) + " Hz, " + header.getShort(22) + " channels, "
                    + header.getInt(40) + " data bytes");
        }
    }

    /** Posts a push carrying the link through PushListener, prints it, and taps it. */
    private static Intent push(String link) {
        // The extras lp_messageId, lp_message and dl mimic a push; create() then startCommand with
        // flags 0 and start id 1 lets the service post it.
        Robolectric.buildService(PushListener.class, new Intent().putExtra("lp_messageId", "example")
                .putExtra("lp_message", "New lesson").putExtra("dl", link)).create().startCommand(0, 1);
        Context context = RuntimeEnvironment.getApplication();
        // get(0) assumes the service posted at least one notification.
        Notification notification = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().get(0);
        // The cast requires the large icon to load as a BitmapDrawable, so its pixel size can be
        // printed.
        Bitmap largeIcon = ((BitmapDrawable) notification.getLargeIcon().loadDrawable(context)).getBitmap();
        // DEFAULT_SOUND is printed beside defaults so the reader can check whether the sound bit
        // is set.
        System.out.printf("PushListener posted: colour 0x%08X, small icon %s, large icon %dx%d px, defaults %d (DEFAULT_SOUND %d)%n",
                notification.color, context.getResources().getResourceEntryName(notification.getSmallIcon().getResId()),
                largeIcon.getWidth(), largeIcon.getHeight(), notification.defaults, Notification.DEFAULT_SOUND);
        System.out.println("The user taps it");
        // The shadow returns the intent the PendingIntent would start. LorsarixActivityTest shows
        // an intent with lp_messageId and dl reaching OnPushNotificationDeepLink.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }
}
