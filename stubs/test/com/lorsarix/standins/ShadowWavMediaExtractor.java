/*
 * Stand-in for Android's MediaExtractor under Robolectric, which has no media parser: reads a WAV
 * file's fmt and data chunks (16-bit PCM) and serves the data as one audio/raw track, in samples as
 * many whole frames as fit into Robolectric's codec buffers (SAMPLE_BYTES), with their times. Any other file is refused with IOException, as Android's
 * extractor does. Listed in robolectric.properties.
 */
package com.lorsarix.standins;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MediaExtractor.class)
public class ShadowWavMediaExtractor {
    private static final int SAMPLE_BYTES = 512;

    private MediaFormat format;
    private byte[] data;
    private int frameSize;
    private int sampleSize;
    private int sampleRate;
    private int position;
    private boolean selected;
    /** Set by release(), with which Android's extractor frees its file and parser. */
    public boolean released;

    @Implementation
    protected void __constructor__() {
    }

    @Implementation
    protected void setDataSource(String path) throws IOException {
        byte[] file;
        try (RandomAccessFile input = new RandomAccessFile(path, "r")) {
            file = new byte[(int) input.length()];
            input.readFully(file);
        }
        ByteBuffer wav = ByteBuffer.wrap(file).order(ByteOrder.LITTLE_ENDIAN);
        if (file.length < 12 || wav.getInt(0) != 0x46464952 || wav.getInt(8) != 0x45564157) {
            throw new IOException("Failed to instantiate extractor: not a WAV file: " + path);
        }
        int channels = 0;
        for (int chunk = 12; chunk + 8 <= file.length; chunk += 8 + ((wav.getInt(chunk + 4) + 1) & ~1)) {
            int id = wav.getInt(chunk);
            int size = wav.getInt(chunk + 4);
            if (id == 0x20746d66) {
                if (wav.getShort(chunk + 8) != 1 || wav.getShort(chunk + 22) != 16) {
                    throw new IOException("Only 16-bit PCM WAV is served: " + path);
                }
                channels = wav.getShort(chunk + 10);
                sampleRate = wav.getInt(chunk + 12);
            } else if (id == 0x61746164 && channels > 0) {
                data = new byte[Math.min(size, file.length - chunk - 8)];
                System.arraycopy(file, chunk + 8, data, 0, data.length);
            }
        }
        if (data == null) {
            throw new IOException("WAV file without fmt and data chunks: " + path);
        }
        frameSize = channels * 2;
        sampleSize = Math.max(1, SAMPLE_BYTES / frameSize) * frameSize;
        format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW, sampleRate, channels);
        format.setLong(MediaFormat.KEY_DURATION, timeOf(data.length));
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, sampleSize);
    }

    private long timeOf(int offset) {
        return offset / frameSize * 1000000L / sampleRate;
    }

    @Implementation
    protected int getTrackCount() {
        return 1;
    }

    @Implementation
    protected MediaFormat getTrackFormat(int index) {
        return format;
    }

    @Implementation
    protected void selectTrack(int index) {
        selected = true;
    }

    @Implementation
    protected long getCachedDuration() {
        return -1;
    }

    @Implementation
    protected int readSampleData(ByteBuffer buffer, int offset) {
        if (!selected || position >= data.length) {
            return -1;
        }
        int size = Math.min(sampleSize, data.length - position);
        buffer.position(offset);
        // This leaves the buffer's position after the data and its limit unchanged, whereas
        // Android's extractor, since API 21, sets the position to offset and the limit to the end
        // of the data read.
        buffer.put(data, position, size);
        return size;
    }

    @Implementation
    protected long getSampleTime() {
        return position < data.length ? timeOf(position) : -1;
    }

    @Implementation
    protected boolean advance() {
        position = Math.min(position + sampleSize, data.length);
        return position < data.length;
    }

    @Implementation
    protected void release() {
        released = true;
    }

    /**
     * Every sample is a sync sample: moves to the sample at or before the time given.
     */
    @Implementation
    protected void seekTo(long timeUs, int mode) {
        // The mode is ignored, so SEEK_TO_NEXT_SYNC and SEEK_TO_CLOSEST_SYNC also give the earlier
        // sample here, unlike Android.
        long offset = Math.max(0, timeUs) * sampleRate / 1000000L * frameSize;
        position = (int) Math.min(offset / sampleSize * sampleSize, data.length);
    }
}
