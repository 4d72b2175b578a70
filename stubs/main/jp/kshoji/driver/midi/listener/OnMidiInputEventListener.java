/*
 * Stand-in for the USB MIDI driver jp.kshoji.driver.midi (not served): told of the MIDI events that
 * an input device reads. Arguments after the device: cable, then the event's own values.
 */
package jp.kshoji.driver.midi.listener;

import androidx.annotation.NonNull;

import jp.kshoji.driver.midi.device.MidiInputDevice;

public interface OnMidiInputEventListener {
    void onMidiMiscellaneousFunctionCodes(@NonNull MidiInputDevice sender, int cable, int byte1, int byte2, int byte3);
    void onMidiCableEvents(@NonNull MidiInputDevice sender, int cable, int byte1, int byte2, int byte3);
    void onMidiSystemCommonMessage(@NonNull MidiInputDevice sender, int cable, byte[] bytes);
    void onMidiSystemExclusive(@NonNull MidiInputDevice sender, int cable, byte[] systemExclusive);
    void onMidiNoteOff(@NonNull MidiInputDevice sender, int cable, int channel, int note, int velocity);
    void onMidiNoteOn(@NonNull MidiInputDevice sender, int cable, int channel, int note, int velocity);
    void onMidiPolyphonicAftertouch(@NonNull MidiInputDevice sender, int cable, int channel, int note, int pressure);
    void onMidiControlChange(@NonNull MidiInputDevice sender, int cable, int channel, int function, int value);
    void onMidiProgramChange(@NonNull MidiInputDevice sender, int cable, int channel, int program);
    void onMidiChannelAftertouch(@NonNull MidiInputDevice sender, int cable, int channel, int pressure);
    void onMidiPitchWheel(@NonNull MidiInputDevice sender, int cable, int channel, int amount);
    void onMidiSingleByte(@NonNull MidiInputDevice sender, int cable, int byte1);
    void onMidiTimeCodeQuarterFrame(@NonNull MidiInputDevice sender, int cable, int timing);
    void onMidiSongSelect(@NonNull MidiInputDevice sender, int cable, int song);
    void onMidiSongPositionPointer(@NonNull MidiInputDevice sender, int cable, int position);
    void onMidiTuneRequest(@NonNull MidiInputDevice sender, int cable);
    void onMidiTimingClock(@NonNull MidiInputDevice sender, int cable);
    void onMidiStart(@NonNull MidiInputDevice sender, int cable);
    void onMidiContinue(@NonNull MidiInputDevice sender, int cable);
    void onMidiStop(@NonNull MidiInputDevice sender, int cable);
    void onMidiActiveSensing(@NonNull MidiInputDevice sender, int cable);
    void onMidiReset(@NonNull MidiInputDevice sender, int cable);
    void onMidiRPNReceived(@NonNull MidiInputDevice sender, int cable, int channel, int function, int value);
    void onMidiRPNReceived(@NonNull MidiInputDevice sender, int cable, int channel, int function, int valueMSB, int valueLSB);
    void onMidiNRPNReceived(@NonNull MidiInputDevice sender, int cable, int channel, int function, int value);
    void onMidiNRPNReceived(@NonNull MidiInputDevice sender, int cable, int channel, int function, int valueMSB, int valueLSB);
}
