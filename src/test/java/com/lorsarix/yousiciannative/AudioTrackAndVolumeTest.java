/*
 * Checks what AudioTrackBuilder produces at several API levels, reading private AudioTrack fields
 * through ReflectionHelpers. SDK_INT is lowered mid-test to reach the older branches. Also checks
 * that VolumeSettings reports music volume and mute to the native side only when they differ, and
 * only until release.
 */
package com.lorsarix.yousiciannative;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;

import com.lorsarix.standins.NativeEngine;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AudioTrackAndVolumeTest {
    private static void assertStreamingTrack(AudioTrack track, int lowLatencyFlag) {
        assertEquals(AudioFormat.ENCODING_PCM_16BIT, track.getAudioFormat());
        assertEquals(48000, track.getSampleRate());
        assertEquals(AudioFormat.CHANNEL_OUT_STEREO, track.getChannelConfiguration());
        // The data-load mode and the attributes are read from the private fields mDataLoadMode and
        // mAttributes.
        assertEquals(AudioTrack.MODE_STREAM, (int) ReflectionHelpers.getField(track, "mDataLoadMode"));
        AudioAttributes attributes = ReflectionHelpers.getField(track, "mAttributes");
        // Masking isolates the low-latency bit whatever other flags are set: 0 means it is absent,
        // FLAG_LOW_LATENCY means it is present.
        assertEquals(lowLatencyFlag, attributes.getAllFlags() & AudioAttributes.FLAG_LOW_LATENCY);
    }

    @Test
    public void buildGivesALowLatencyStreamingTrackFromApi26AndALegacyOneBelow() {
        AudioTrack track = AudioTrackBuilder.build(48000, AudioFormat.CHANNEL_OUT_STEREO, 4096);
        assertStreamingTrack(track, AudioAttributes.FLAG_LOW_LATENCY);
        // At the default test API level, setBufferSize returns the 256 frames it set, and a new
        // track has 0 underruns.
        assertEquals(256, AudioTrackBuilder.setBufferSize(track, 256));
        assertEquals(0, AudioTrackBuilder.getUnderrunCount(track));

        // At API 25 the builder still makes a 16-bit stereo streaming track, but without the
        // low-latency flag.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.N_MR1);
        assertStreamingTrack(AudioTrackBuilder.build(48000, AudioFormat.CHANNEL_OUT_STEREO, 4096), 0);
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.M);
        // At API 23 setBufferSize returns -1 instead of resizing; the track built earlier is
        // reused for this check.
        assertEquals(-1, AudioTrackBuilder.setBufferSize(track, 256));
    }

    @Test
    public void volumeSettingsReportOncePerChangeUntilReleased() {
        NativeEngine.calls.clear();
        Context context = Robolectric.buildActivity(LorsarixActivity.class).setup().get().getApplicationContext();
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // Starting at 5 makes VolumeSettings' first report 5 over the maximum.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        // Notifies observers of the system settings URI and runs the main looper, as a real
        // settings change would.
        Runnable settingsChange = () -> {
            context.getContentResolver().notifyChange(Settings.System.CONTENT_URI, null);
            shadowOf(Looper.getMainLooper()).idle();
        };

        VolumeSettings volumeSettings = new VolumeSettings(context);
        shadowOf(Looper.getMainLooper()).idle();
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        // Volume 3 followed by two identical notifications yields only one report of 3 over the
        // maximum, since nothing changed the second time.
        settingsChange.run();
        settingsChange.run();
        // Muting changes only the flag, and that alone is enough for a new report: 3 over the
        // maximum, muted.
        shadowOf(audioManager).setIsStreamMute(AudioManager.STREAM_MUSIC, true);
        settingsChange.run();
        // updateAll with nothing changed adds no report. After volume 4, the second updateAll
        // produces 4 over the maximum, still muted.
        VolumeSettings.updateAll();
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 4, 0);
        VolumeSettings.updateAll();
        shadowOf(Looper.getMainLooper()).idle();
        // After release, neither settings changes nor updateAll report the new volume 1.
        volumeSettings.release();
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0);
        settingsChange.run();
        VolumeSettings.updateAll();
        shadowOf(Looper.getMainLooper()).idle();

        List<Object[]> reports = NativeEngine.calls("volumeSettingsChanged");
        // Four reports in all: the start, volume 3, the mute, and volume 4.
        assertEquals(4, reports.size());
        Object[][] expected = {{5f / max, false}, {3f / max, false}, {3f / max, true}, {4f / max, true}};
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i][0], reports.get(i)[0]);
            assertEquals(expected[i][1], reports.get(i)[1]);
        }
    }
}
