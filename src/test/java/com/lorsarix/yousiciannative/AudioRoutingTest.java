/*
 * Checks the routing classes against Robolectric's AudioManager and AudioTrack shadows, reading
 * what reached the native side from the NativeEngine call log. Each test starts from an empty log
 * and a resumed LorsarixActivity, whose application context the classes use. The starting inputs
 * are mic and telephony, the outputs speaker and earpiece, and ids "1" to "6" name the devices.
 * The tests cover the observer's filtered lists, pinning to a listed device, following the route
 * while active, and the path below API 23.
 */
package com.lorsarix.yousiciannative;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Looper;

import com.lorsarix.standins.AudioDevices;
import com.lorsarix.standins.NativeEngine;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AudioRoutingTest {
    /**
     * Ids 1 to 5 are unique across both directions, so an id in an assertion names exactly one
     * device.
     */
    private final AudioDeviceInfo mic = AudioDevices.create(Direction.Input, AudioDeviceInfo.TYPE_BUILTIN_MIC, 1, "Mic");
    private final AudioDeviceInfo telephony = AudioDevices.create(Direction.Input, AudioDeviceInfo.TYPE_TELEPHONY, 2, "Phone");
    private final AudioDeviceInfo speaker = AudioDevices.create(Direction.Output, AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, 3, "Speaker");
    private final AudioDeviceInfo earpiece = AudioDevices.create(Direction.Output, AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, 4, "Earpiece");
    private final AudioDeviceInfo headset = AudioDevices.create(Direction.Output, AudioDeviceInfo.TYPE_WIRED_HEADSET, 5, "Headset");
    private Context context;
    private AudioManager manager;
    private ShadowAudioManager audioManager;

    @Before
    public void start() {
        // The call log is static, so it is cleared first; otherwise calls left from earlier tests
        // would be counted.
        NativeEngine.calls.clear();
        // The activity is created first because CommonActivity.onCreate initialises Singletons,
        // which DeviceDescriptorConversions reads for its audio manager.
        context = Robolectric.buildActivity(LorsarixActivity.class).setup().get().getApplicationContext();
        manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        audioManager = shadowOf(manager);
        audioManager.setInputDevices(Arrays.asList(mic, telephony));
        audioManager.setOutputDevices(Arrays.asList(speaker, earpiece));
    }

    /**
     * The native side receives device lists as DeviceDescriptor arrays; this helper joins their
     * ids with spaces, for example "3 5".
     */
    private static String ids(Object devices) {
        StringBuilder ids = new StringBuilder();
        for (DeviceDescriptor device : (DeviceDescriptor[]) devices) ids.append(device.id).append(' ');
        return ids.toString().trim();
    }

    /**
     * Returns the arguments of the most recent call to the method; the get throws if the method
     * was never called.
     */
    private static Object[] last(String method) {
        List<Object[]> calls = NativeEngine.calls(method);
        return calls.get(calls.size() - 1);
    }

    private static AudioRecord record() {
        return new AudioRecord(MediaRecorder.AudioSource.MIC, 44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, 4096);
    }

    @Test
    public void observerReportsFilteredListsAtOnceAndOnChangesUntilReleased() {
        AudioDevicesObserver observer = new AudioDevicesObserver(context);
        // The observer reports during construction, with no idling needed. Only the mic (1) and
        // the speaker (3) survive, so telephony and earpiece are filtered out.
        Object[] first = NativeEngine.calls("devicesChanged").get(0);
        assertEquals("1", ids(first[0]));
        assertEquals("3", ids(first[1]));

        // The change reaches the observer only after the main looper is idled; the output list
        // then grows to "3 5".
        audioManager.addOutputDevice(headset, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("3 5", ids(last("devicesChanged")[1]));
        audioManager.removeOutputDevice(speaker, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("5", ids(last("devicesChanged")[1]));

        // After release, adding a USB input leaves the report count taken just before unchanged.
        observer.release();
        int reports = NativeEngine.calls("devicesChanged").size();
        audioManager.addInputDevice(AudioDevices.create(Direction.Input, AudioDeviceInfo.TYPE_USB_DEVICE, 6, "USB"), true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(reports, NativeEngine.calls("devicesChanged").size());
    }

    @Test
    public void trackRoutingPinsAListedOutputOrThrows() {
        new VolumeSettings(context);
        // Sets the volume that the report checked below divides by the stream maximum.
        audioManager.setStreamVolume(7);
        AudioTrack track = AudioTrackBuilder.build(48000, AudioFormat.CHANNEL_OUT_STEREO, 4096);

        // Id "3" is the speaker, a listed output, so the track is pinned to it. The 7 is the value
        // that routingChanged reports back as its first argument.
        AudioTrackRouting routing = new AudioTrackRouting(track, "3", 7);
        assertEquals("3", routing.device().id);
        shadowOf(Looper.getMainLooper()).idle();
        // After idling, the latest report from the VolumeSettings created above is 7 over the
        // stream maximum, as a float.
        assertEquals(7f / manager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), last("volumeSettingsChanged")[0]);
        // Id "1" is the mic, which is not among the outputs, so the constructor throws.
        assertThrows(RuntimeException.class, () -> new AudioTrackRouting(track, "1", 7));
    }

    @Test
    public void trackRoutingFollowsTheRouteOnlyWhilePlaying() {
        AudioTrack track = AudioTrackBuilder.build(48000, AudioFormat.CHANNEL_OUT_STEREO, 4096);
        // A null id pins nothing, and the track follows the system route.
        new AudioTrackRouting(track, null, 7);
        track.play();
        ShadowAudioTrack.setRoutedDevice(headset);
        shadowOf(Looper.getMainLooper()).idle();
        // The first argument echoes the 7 given above, now as a long; the second describes the
        // routed headset, id 5.
        assertEquals(7L, last("AudioTrackRouting.routingChanged")[0]);
        assertEquals("5", ((DeviceDescriptor) last("AudioTrackRouting.routingChanged")[1]).id);

        track.stop();
        ShadowAudioTrack.setRoutedDevice(speaker);
        shadowOf(Looper.getMainLooper()).idle();
        // Once the track is stopped, the next route change is reported with a null device.
        assertNull(last("AudioTrackRouting.routingChanged")[1]);
    }

    @Test
    public void recordRoutingPinsAListedInputOrThrowsAndFollowsWhileRecording() {
        AudioRecord record = record();
        assertEquals("1", new AudioRecordRouting(record, "1", 8).device().id);
        // Id "3" is an output, not an input, so this throws just as tracks do.
        assertThrows(RuntimeException.class, () -> new AudioRecordRouting(record, "3", 8));

        new AudioRecordRouting(record, null, 9);
        record.startRecording();
        // The route change reaches AudioRecordRouting only after the main looper idles.
        AudioDevices.RoutedAudioRecord.route(record, mic);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(9L, last("AudioRecordRouting.routingChanged")[0]);
        assertEquals("1", ((DeviceDescriptor) last("AudioRecordRouting.routingChanged")[1]).id);

        record.stop();
        // After stop the latest report carries null, as it does for tracks.
        AudioDevices.RoutedAudioRecord.route(record, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(last("AudioRecordRouting.routingChanged")[1]);
    }

    @Test
    public void belowApi23AHeadsetPlugReachesTheNativeSideThroughLegacyRouting() {
        AudioTrack track = AudioTrackBuilder.build(48000, AudioFormat.CHANNEL_OUT_STEREO, 4096);
        AudioRecord record = record();
        // The track and record are built before SDK_INT is lowered. Only the routing objects
        // created afterwards see API 22.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.LOLLIPOP_MR1);
        new AudioDevicesObserver(context);
        new AudioTrackRouting(track, "3", 10);
        new AudioRecordRouting(record, null, 11);
        // Below API 23 ids are device types; with no headset or Bluetooth on, the output list is
        // the speaker type alone.
        assertEquals(String.valueOf(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER), ids(last("devicesChanged")[1]));

        // The headset flag must be set before the broadcast, because the receiver reads
        // AudioManager state and ignores the intent's extras.
        manager.setWiredHeadsetOn(true);
        context.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        shadowOf(Looper.getMainLooper()).idle();
        String wired = String.valueOf(AudioDeviceInfo.TYPE_WIRED_HEADSET);
        assertEquals(wired, ids(last("devicesChanged")[0]));
        assertEquals(wired, ids(last("devicesChanged")[1]));
        // One broadcast updates the observer's lists and both routings. Input and output become
        // the wired headset type, and the record routing still echoes 11.
        assertEquals(wired, ((DeviceDescriptor) last("AudioTrackRouting.routingChanged")[1]).id);
        assertEquals(11L, last("AudioRecordRouting.routingChanged")[0]);
        assertEquals(wired, ((DeviceDescriptor) last("AudioRecordRouting.routingChanged")[1]).id);
    }
}
