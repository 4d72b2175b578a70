/*
 * Reports the music stream volume to native code, as a fraction of its maximum, together with its
 * mute state. Each instance registers an observer for every system setting when it is built and
 * removes it in release. A static list of live instances lets updateAll make each one check again.
 * Native code is called only when the volume or mute state differs from the values last reported.
 */
package com.lorsarix.yousiciannative;

import android.content.Context;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

public class VolumeSettings {
    private class SettingsObserver extends ContentObserver {
        public SettingsObserver() {
            // Handler() binds to the Looper of the thread that constructs the instance, so
            // construction needs a thread that has one.
            super(new Handler());
        }
        @Override
        public void onChange(boolean selfChange) { onChange(selfChange, null); }
        @Override
        public boolean deliverSelfNotifications() { return true; }
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            int newVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            boolean newMuted = musicStreamMuted();
            // volume is null only on the first check, so the first check always reports.
            if(volume == null || !volume.equals(newVolume) || !muted.equals(newMuted)) {
                volume = newVolume;
                muted = newMuted;
                // Example: volume 7 of a maximum of 15 is reported as 7 / 15 ≈ 0.467.
                volumeSettingsChanged((float)volume.intValue() / audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), muted);
            }
        }

        private Integer volume;
        private Boolean muted;
    }
    private native void volumeSettingsChanged(float volume, boolean muted);

    VolumeSettings(@NonNull Context context) {
        this.context = context;
        audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
        // With notifyForDescendants set to true, a change to any URI under the system settings
        // triggers a check, not only a change to the root.
        context.getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, contentObserver);
        // Makes an immediate check, so the starting state is reported without waiting for a
        // settings change.
        contentObserver.dispatchChange(true, null);
        synchronized (VolumeSettings.class) {
            instances.add(this);
        }
    }

    /**
     * Stops observing and drops this instance from the list; until then updateAll keeps reaching
     * it.
     */
    public void release() {
        context.getContentResolver().unregisterContentObserver(contentObserver);
        synchronized (VolumeSettings.class) {
            instances.remove(this);
        }
    }

    public static void updateAll() {
        synchronized (VolumeSettings.class) {
            for(VolumeSettings s: instances) {
                s.contentObserver.dispatchChange(true, null);
            }
        }
    }

    private boolean musicStreamMuted() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return audioManager.isStreamMute(AudioManager.STREAM_MUSIC);
        } else {
            // Before API 23 there is no per-stream mute query, so a volume of zero counts as
            // muted.
            return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == 0;
        }
    }

    private final Context context;
    /**
     * Reads and writes hold the VolumeSettings.class lock, because instances are added, removed
     * and iterated from different methods.
     */
    private static List<VolumeSettings> instances = new ArrayList<>();
    private final AudioManager audioManager;
    private final ContentObserver contentObserver = new SettingsObserver();
}
