package com.lorsarix.yousiciannative;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Decodes track 0 of a file with MediaExtractor and MediaCodec. Every output buffer handed out in
 * a result must be returned through releaseBuffer.
 */
public class AudioDecoder {

    MediaExtractor extractor;
    private long durationMicroseconds;
    private int sampleRate;
    private int channelCount;

    MediaCodec codec;
    ByteBuffer[] codecInputBuffers;
    ByteBuffer[] codecOutputBuffers;

    MediaCodec.BufferInfo info;
    /**
     * Set once the end of input is queued: the codec takes no more input until a seek flushes it.
     */
    private boolean inputEOSQueued = false;

    public long getDurationMicroseconds() {
        return durationMicroseconds;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public int getChannelCount() {
        return channelCount;
    }

    public AudioDecoder(String filePath) throws IOException {
        this.extractor = new MediaExtractor();
        extractor.setDataSource(filePath);

        // Only track 0 is checked. If it is not audio, the constructor throws
        // IllegalArgumentException.
        MediaFormat format = extractor.getTrackFormat(0);
        String mime = format.getString(MediaFormat.KEY_MIME);
        if (!mime.startsWith("audio/")){
            extractor.release();
            throw new IllegalArgumentException("AudioDecoder input is not an audio file");
        }

        durationMicroseconds = format.getLong(MediaFormat.KEY_DURATION);
        sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);

        this.codec = MediaCodec.createDecoderByType(mime);
        codec.configure(format, null, null, 0);
        codec.start();
        codecInputBuffers = codec.getInputBuffers();
        codecOutputBuffers = codec.getOutputBuffers();
        // The track must be selected before readSampleData returns any samples.
        extractor.selectTrack(0);

        extractor.getCachedDuration();

        info = new MediaCodec.BufferInfo();
    }

    public void release() {
        codec.stop();
        codec.release();
        extractor.release();
    }

    public void seek(long timeMicro) {
        // Decoding resumes from the sync sample at or before timeMicro, so it may start earlier
        // than requested. The flush drops queued buffers, and output indices not yet released are
        // no longer valid.
        extractor.seekTo(timeMicro, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
        codec.flush();
        inputEOSQueued = false;
    }

    public void releaseBuffer(int outputBufferIndex) {
        // false means the buffer is only handed back to the codec, not rendered to a surface.
        codec.releaseOutputBuffer(outputBufferIndex, false);
    }


    /// Returns null on end of stream
    public AudioDecoderReadResult decode() {

        // Each pass queues at most one input sample, none once the end of input is queued, and
        // returns on the first output buffer. An empty result means the end of input was queued
        // in this call but no output was ready yet; later calls wait for the pending output.
        boolean sawInputEOS = false;
        while (!sawInputEOS) {
            // Both dequeue timeouts are 5000 microseconds, so one pass waits at most about 10 ms.
            int inputBufferIndex = inputEOSQueued ? -1 : codec.dequeueInputBuffer(5000);
            if (inputBufferIndex >= 0) {

                ByteBuffer inputBuffer = codecInputBuffers[inputBufferIndex];
                long presentationTimeUs = 0;
                int sampleSize = extractor.readSampleData(inputBuffer, 0);

                if (sampleSize < 0) {
                    sawInputEOS = true;
                    inputEOSQueued = true;
                    // The end of the stream is signalled with a zero-length input buffer carrying
                    // the END_OF_STREAM flag.
                    sampleSize = 0;
                } else {
                    presentationTimeUs = extractor.getSampleTime();
                }

                int flags = sawInputEOS ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0;
                codec.queueInputBuffer(inputBufferIndex, 0, sampleSize, presentationTimeUs, flags);

                // The extractor advances only after a real sample has been queued.
                if (!sawInputEOS) {
                    extractor.advance();
                }
            }

            int outputBufferIndex = codec.dequeueOutputBuffer(info, 5000);
            if (outputBufferIndex >= 0) {
                ByteBuffer outputBuffer = codecOutputBuffers[outputBufferIndex];

                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    // End of stream: every decoded buffer before this one has been handed out.
                    return null;
                }

                return new AudioDecoderReadResult(outputBufferIndex, outputBuffer, info);


            } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                // On the older buffer-array API the cached array must be refreshed, or later
                // indices would point into stale buffers.
                codecOutputBuffers = codec.getOutputBuffers();
            }

        }
        return new AudioDecoderReadResult();
    }

}
