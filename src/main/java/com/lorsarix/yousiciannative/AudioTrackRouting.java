/*
 * Tracks which output device an AudioTrack plays to and reports changes to native code, tagged
 * with the caller's client handle. The constructor picks one of three Impl strategies by API
 * level. On M and N, a preferred device id pins that device and throws RuntimeException if it
 * cannot be found or set; with a null id, the strategy listens for routing changes instead. The
 * legacy strategy follows the output half of LegacyAudioRouting. Unlike the record-side
 * counterpart, the M and N strategies also call VolumeSettings.updateAll after each routing change
 * and after a device is pinned.
 */
package com.lorsarix.yousiciannative;

import android.media.AudioDeviceInfo;
import android.media.AudioRouting;
import android.media.AudioTrack;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

public class AudioTrackRouting {
    /**
     * Each strategy reports the current output device and undoes whatever it registered.
     */
    private interface Impl {
        void release();
        DeviceDescriptor device();
    }

    private class LegacyImplementation implements Impl {
        private final LegacyAudioRouting audioRouting;

        public LegacyImplementation() {
            audioRouting = new LegacyAudioRouting( Singletons.context(), new LegacyAudioRouting.Observer() {
                @Override
                public void onRoutingChanged(DeviceDescriptor input, DeviceDescriptor output) {
                    // Only the output half of each legacy routing change is forwarded. The legacy
                    // path does not call VolumeSettings.updateAll.
                    routingChanged(client, output);
                }
            } );
        }

        @Override
        public DeviceDescriptor device() {
            // The legacy routing is queried on each call instead of keeping a cached value.
            return audioRouting.devices().second;
        }

        @Override
        public void release() {
            audioRouting.release();
        }
    }

    @RequiresApi(api= Build.VERSION_CODES.M)
    private class AndroidMImplementation implements Impl {
        private final DeviceDescriptor preferredDevice;
        private final AudioTrack.OnRoutingChangedListener observer;

        /**
         * A null id means follow the system's routing; a non-null id means pin that device and
         * register no listener.
         */
        public AndroidMImplementation(String preferredDeviceId) throws RuntimeException {
            if (preferredDeviceId == null) {
                observer = new AudioTrack.OnRoutingChangedListener() {
                    @Override
                    public void onRoutingChanged(AudioTrack router) {
                        // Native code is notified first and volume settings are refreshed after
                        // it. While the track is not playing, the device sent is null.
                        routingChanged(client, AudioTrackRouting.this.resolveDevice());
                        VolumeSettings.updateAll();
                    }

                    @Override
                    public void onRoutingChanged(AudioRouting router) {
                        // Taken care of by other signal
                        throw new RuntimeException("Unimplemented");
                    }
                };
                audioTrack.addOnRoutingChangedListener(observer, null);

                preferredDevice = null;
            }
            else {
                // Returns null when the id matches no current output device, and that case throws
                // below.
                AudioDeviceInfo deviceInfo = DeviceDescriptorConversions.deviceInfo(preferredDeviceId, Direction.Output);

                // Volume settings are refreshed only after the preferred device has been accepted.
                // If it is refused, nothing is refreshed and the constructor throws.
                if (deviceInfo != null && audioTrack.setPreferredDevice(deviceInfo)) {
                    observer = null;
                    preferredDevice = DeviceDescriptorConversions.fromDeviceInfo(deviceInfo);
                    VolumeSettings.updateAll();
                }
                else {
                    throw new RuntimeException();
                }
            }
        }

        @Override
        public void release() {
            // A listener exists only in follow mode; a pinned device registered nothing.
            if (observer != null) {
                audioTrack.removeOnRoutingChangedListener(observer);
            }
        }

        @Override
        public DeviceDescriptor device() {
            // A pinned device is returned as stored, without asking where audio actually goes.
            return preferredDevice == null ? resolveDevice() : preferredDevice;
        }
    }

    /**
     * Same behaviour as the M strategy, but it uses the single-method AudioRouting listener
     * available from API 24.
     */
    @RequiresApi(api= Build.VERSION_CODES.N)
    private class AndroidNImplementation implements Impl {
        private final DeviceDescriptor preferredDevice;
        private final AudioRouting.OnRoutingChangedListener observer;

        public AndroidNImplementation(String preferredDeviceId) throws RuntimeException {
            if (preferredDeviceId == null) {
                observer = new AudioRouting.OnRoutingChangedListener() {
                    @Override
                    public void onRoutingChanged(AudioRouting router) {
                        routingChanged(client, AudioTrackRouting.this.resolveDevice());
                        VolumeSettings.updateAll();
                    }
                };
                audioTrack.addOnRoutingChangedListener(observer, null);

                preferredDevice = null;
            }
            else {
                AudioDeviceInfo deviceInfo = DeviceDescriptorConversions.deviceInfo(preferredDeviceId, Direction.Output);
                if (deviceInfo != null && audioTrack.setPreferredDevice(deviceInfo)) {
                    observer = null;
                    preferredDevice = DeviceDescriptorConversions.fromDeviceInfo(deviceInfo);
                    VolumeSettings.updateAll();
                }
                else {
                    throw new RuntimeException();
                }
            }
        }

        @Override
        public void release() {
            if (observer != null) {
                audioTrack.removeOnRoutingChangedListener(observer);
            }
        }

        @Override
        public DeviceDescriptor device() {
            return preferredDevice == null ? resolveDevice() : preferredDevice;
        }
    }

    private final Impl impl;
    private final AudioTrack audioTrack;
    /**
     * An opaque value handed back unchanged with every routingChanged call, so native code can
     * tell which track changed.
     */
    private final long client;

    /**
     * Shared by the listeners and by device() in follow mode.
     */
    @RequiresApi(api= Build.VERSION_CODES.M)
    private DeviceDescriptor resolveDevice() {
        // The routed device is only taken while PLAYSTATE_PLAYING is active; otherwise null is reported.
        return audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING
                ? DeviceDescriptorConversions.fromDeviceInfo(audioTrack.getRoutedDevice())
                : null;
    }

    public DeviceDescriptor device() {
        return impl.device();
    }

    /**
     * audioTrack and client must be assigned before impl is built, because the implementations use
     * both.
     */
    public AudioTrackRouting( @NonNull AudioTrack audioTrack, String preferredOutputDeviceId, long client) throws RuntimeException {
        this.audioTrack = audioTrack;
        this.client = client;

        // N is checked before M, because every N device also passes the M check. Any
        // RuntimeException from a strategy escapes from this constructor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            impl = new AndroidNImplementation(preferredOutputDeviceId);
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            impl = new AndroidMImplementation(preferredOutputDeviceId);
        }
        else {
            impl = new LegacyImplementation();
        }
    }

    /**
     * In follow mode this removes the routing listener. In pinned mode the M and N strategies do
     * nothing, and the preferred device stays set on the track.
     */
    public void release() {
        impl.release();
    }

    /**
     * Implemented in native code; deviceDescriptor may be null.
     */
    private native void routingChanged(long client, DeviceDescriptor deviceDescriptor);
}
