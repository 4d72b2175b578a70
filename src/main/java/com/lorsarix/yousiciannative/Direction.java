/*
 * A two-valued enum: DeviceDescriptorConversions maps Input to GET_DEVICES_INPUTS and any other
 * value to outputs.
 */
package com.lorsarix.yousiciannative;

/**
 * Direction of an audio device. Input comes first: AudioDevicesObserver relies on that order.
 */
public enum Direction {
    Input,
    Output
}
