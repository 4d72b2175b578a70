/*
 * An immutable value: the offset and size are copied out of MediaCodec.BufferInfo when it is
 * built, so later changes to that info object do not affect it.
 */
package com.lorsarix.yousiciannative;

import android.media.MediaCodec;

import java.nio.ByteBuffer;

/**
 * One output buffer of AudioDecoder: the codec's buffer index, to be handed back through
 * AudioDecoder.releaseBuffer, and where the decoded data lies in the buffer.
 */
public class AudioDecoderReadResult {
    public final int bufferIndex;
    public final ByteBuffer dataBuffer;
    public final int dataOffset;
    public final int dataSize;

    public AudioDecoderReadResult(int outputBufferIndex, ByteBuffer dataBuffer, MediaCodec.BufferInfo info) {
        this.bufferIndex = outputBufferIndex;
        this.dataBuffer = dataBuffer;
        this.dataOffset = info.offset;
        this.dataSize = info.size;
    }

    /**
     * A result with no data: no buffer was taken from the codec.
     */
    public AudioDecoderReadResult() {
        // A valid codec buffer index is never negative, so -1 means nothing is to be released.
        // Callers must check dataSize or bufferIndex before reading dataBuffer, which is null
        // here.
        this.bufferIndex = -1;
        this.dataBuffer = null;
        this.dataOffset = 0;
        this.dataSize = 0;
    }
}
