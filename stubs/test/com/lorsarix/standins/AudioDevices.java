/*
 * Host stand-in for what Robolectric lacks around audio devices: AudioDeviceInfoBuilder gives every
 * device the same id, no name and no direction, ShadowAudioTrack accepts no preferred device, no
 * routing listener without a Handler and no new buffer size, and ShadowAudioRecord reports no routed device and no
 * route changes. Only what the routing jobs need.
 */
package com.lorsarix.standins;

import android.media.AudioDeviceInfo;
import android.media.AudioPort;
import android.media.AudioRecord;
import android.media.AudioRouting;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;

import com.lorsarix.yousiciannative.Direction;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.util.ReflectionHelpers;

public class AudioDevices {
    /** A device of the given AudioDeviceInfo.TYPE_*, with its own id, product name and direction. */
    public static AudioDeviceInfo create(Direction direction, int type, int id, String productName) {
        AudioDeviceInfo device = AudioDeviceInfoBuilder.newBuilder().setType(type).build();
        Object port = ReflectionHelpers.getField(device, "mPort");
        ReflectionHelpers.setField(ReflectionHelpers.getField(port, "mHandle"), "mId", id);
        ReflectionHelpers.setField(port, "mName", productName);
        if (direction == Direction.Input) {
            ReflectionHelpers.setField(port, "mType", AudioDeviceInfo.convertDeviceTypeToInternalInputDevice(type));
        }
        ReflectionHelpers.setField(port, "mRole", direction == Direction.Input ? AudioPort.ROLE_SOURCE : AudioPort.ROLE_SINK);
        return device;
    }

    /** An AudioTrack that accepts a preferred device, a listener without Handler and a buffer size, as Android's does. */
    @Implements(AudioTrack.class)
    public static class RoutableAudioTrack extends ShadowAudioTrack {
        @Implementation
        protected boolean native_setOutputDevice(int deviceId) {
            // This always reports success without routing anything, whatever the device id.
            // Android's AudioTrack asks the native side, which can refuse.
            return true;
        }

        @Implementation
        @Override
        protected void addOnRoutingChangedListener(AudioRouting.OnRoutingChangedListener listener, Handler handler) {
            super.addOnRoutingChangedListener(listener, handler != null ? handler : new Handler(Looper.getMainLooper()));
        }

        @Implementation
        protected int native_set_buffer_size_frames(int bufferSizeInFrames) {
            ReflectionHelpers.setField(ShadowAudioTrack.class, this, "bufferSizeInFrames", bufferSizeInFrames);
            // The requested size comes back unchanged. Android's setBufferSizeInFrames may return
            // a smaller size, limited by the track's capacity.
            return bufferSizeInFrames;
        }
    }

    /** An AudioRecord that accepts a preferred device, reports its routed device and its changes. */
    @Implements(AudioRecord.class)
    public static class RoutedAudioRecord {
        private AudioDeviceInfo routedDevice;

        @Implementation
        protected boolean native_setInputDevice(int deviceId) {
            return true;
        }

        @Implementation
        protected AudioDeviceInfo getRoutedDevice() {
            // This stays null until route() is called, whatever preferred device was set.
            // Android's AudioRecord reports the device that the native side actually uses.
            return routedDevice;
        }

        /** Routes the record to the device and tells its routing listeners, as the native side does. */
        public static void route(AudioRecord record, AudioDeviceInfo device) {
            ((RoutedAudioRecord) Shadow.extract(record)).routedDevice = device;
            ReflectionHelpers.callInstanceMethod(record, "broadcastRoutingChange");
        }
    }
}
