/*
 * A plain immutable triple handed to the native side. DeviceDescriptorConversions builds it from
 * an AudioDeviceInfo, while LegacyAudioRouting builds it from a device type alone.
 */
package com.lorsarix.yousiciannative;

/**
 * An audio device as the native side receives it.
 */
public class DeviceDescriptor {
    /**
     * The AudioDeviceInfo id as a String: the id that the routing classes take as preferred id.
     */
    public final String id;
    public final String productName;
    /**
     * One of AudioDeviceInfo.TYPE_*.
     */
    public final int type;

    public DeviceDescriptor(String id, String productName, int type) {
        this.id = id;
        this.productName = productName;
        this.type = type;
    }
}
