/*
 * Tracks which input device an AudioRecord uses and reports changes to native code, tagged with
 * the caller's client handle. The constructor picks one of three Impl strategies by API level. On
 * M and N, a preferred device id pins that device and throws RuntimeException if it cannot be
 * found or set; with a null id, the strategy instead listens for routing changes. The legacy
 * strategy follows the input half of LegacyAudioRouting. device() and release() delegate to
 * whichever strategy was chosen.
 */
package com.lorsarix.yousiciannative;

import android.media.AudioDeviceInfo;
import android.media.AudioRecord;
import android.media.AudioRouting;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

public class AudioRecordRouting {
    /**
     * Each strategy reports the current input device and undoes whatever it registered.
     */
    private interface Impl {
        void release();
        DeviceDescriptor device();
    }

    private class LegacyImplementation implements Impl {
        private final LegacyAudioRouting audioRouting;

        public LegacyImplementation() {
            audioRouting = new LegacyAudioRouting(Singletons.context(), new LegacyAudioRouting.Observer() {
                @Override
                public void onRoutingChanged(DeviceDescriptor input, DeviceDescriptor output) {
                    // Only the input half of each legacy routing change is forwarded; the output
                    // is ignored.
                    routingChanged(client, input);
                }
            });
        }

        @Override
        public DeviceDescriptor device() {
            // The legacy routing is queried on each call instead of keeping a cached value.
            return audioRouting.devices().first;
        }

        @Override
        public void release() {
            audioRouting.release();
        }
    }

    @RequiresApi(api= Build.VERSION_CODES.M)
    private class AndroidMImplementation implements Impl {
        private final DeviceDescriptor preferredDevice;
        private final AudioRecord.OnRoutingChangedListener observer;

        /**
         * A null id means follow whatever the system routes to; a non-null id means pin that
         * device and never listen for changes.
         */
        public AndroidMImplementation(String preferredDeviceId) throws RuntimeException {
            if (preferredDeviceId == null) {
                observer = new AudioRecord.OnRoutingChangedListener() {
                    @Override
                    public void onRoutingChanged(AudioRecord router) {
                        // The device reported comes from resolveDevice, so native code receives
                        // null if the record is not recording when routing changes.
                        routingChanged(client, AudioRecordRouting.this.resolveDevice());
                    }

                    @Override
                    public void onRoutingChanged(AudioRouting router) {
                        // Taken care of by other signal
                        throw new RuntimeException("Unimplemented");
                    }
                };
                audioRecord.addOnRoutingChangedListener(observer, null);

                preferredDevice = null;
            }
            else {
                // Returns null when the id matches no current input device, and that case throws
                // below.
                AudioDeviceInfo deviceInfo = DeviceDescriptorConversions.deviceInfo(preferredDeviceId, Direction.Input);

                // Both an unknown id and a refused setPreferredDevice throw. A strategy that was
                // built with an id therefore always holds a non-null preferredDevice.
                if (deviceInfo != null && audioRecord.setPreferredDevice(deviceInfo)) {
                    observer = null;
                    preferredDevice = DeviceDescriptorConversions.fromDeviceInfo(deviceInfo);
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
                audioRecord.removeOnRoutingChangedListener(observer);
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
                        routingChanged(client, AudioRecordRouting.this.resolveDevice());
                    }
                };
                audioRecord.addOnRoutingChangedListener(observer, null);

                preferredDevice = null;
            }
            else {
                AudioDeviceInfo deviceInfo = DeviceDescriptorConversions.deviceInfo(preferredDeviceId, Direction.Input);
                if (deviceInfo != null && audioRecord.setPreferredDevice(deviceInfo)) {
                    observer = null;
                    preferredDevice = DeviceDescriptorConversions.fromDeviceInfo(deviceInfo);
                }
                else {
                    throw new RuntimeException();
                }
            }
        }

        @Override
        public void release() {
            if (observer != null) {
                audioRecord.removeOnRoutingChangedListener(observer);
            }
        }

        @Override
        public DeviceDescriptor device() {
            return preferredDevice == null ? resolveDevice() : preferredDevice;
        }
    }

    private final Impl impl;
    private final AudioRecord audioRecord;
    /**
     * An opaque value handed back unchanged with every routingChanged call, so native code can
     * tell which recorder changed.
     */
    private final long client;

    /**
     * Shared by the listeners and by device() in follow mode.
     */
    @RequiresApi(api= Build.VERSION_CODES.M)
    private DeviceDescriptor resolveDevice() {
        // The routed device is only taken while RECORDSTATE_RECORDING is active; otherwise null is reported.
        return audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING
                ? DeviceDescriptorConversions.fromDeviceInfo(audioRecord.getRoutedDevice())
                : null;
    }

    public DeviceDescriptor device() {
        return impl.device();
    }

    /**
     * audioRecord and client are set before any strategy is built, because strategy constructors
     * and their callbacks read both. Any exception from a strategy constructor escapes from here.
     */
    public AudioRecordRouting(@NonNull AudioRecord audioRecord, String preferredInputDeviceId, long client) throws RuntimeException {
        this.audioRecord = audioRecord;
        this.client = client;

        // N is checked before M, because every N device also passes the M check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            impl = new AndroidNImplementation(preferredInputDeviceId);
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            impl = new AndroidMImplementation(preferredInputDeviceId);
        }
        else {
            impl = new LegacyImplementation();
        }
    }

    public void release() {
        impl.release();
    }

    /**
     * Implemented in native code; deviceDescriptor may be null.
     */
    private native void routingChanged(long client, DeviceDescriptor deviceDescriptor);
}
