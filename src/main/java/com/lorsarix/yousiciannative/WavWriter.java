package com.lorsarix.yousiciannative;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Writes 16-bit PCM WAV. The 44-byte header is filled in only on close(), once the data size is
 * known.
 */
public class WavWriter {
    private final int channels;
    private final long sampleRate;
    private long samplesWritten = 0;
    private FileChannel outputChannel;
    /**
     * 16 bits per sample is 2 bytes.
     */
    private static final int BYTES_PER_SAMPLE = 16 / 8;
    private static final int HEADER_SIZE = 44;
    /**
     * Initialize a new WAV file writer.
     *
     * @param filename   Filename to write output to
     * @param channels   Number of output audio channels
     * @param sampleRate Sample rate (in Hz) of output file
     */
    public WavWriter(String filename, int channels, long sampleRate) throws IOException {
        File file = new File(filename);
        if (!file.exists()) {
            file.createNewFile();
        }
        RandomAccessFile raf = new RandomAccessFile(file, "rw");
        // Truncates any existing file to a 44-byte placeholder. Sample data starts right after it.
        raf.setLength(HEADER_SIZE);
        raf.seek(HEADER_SIZE);
        outputChannel = raf.getChannel();
        this.channels = channels;
        this.sampleRate = sampleRate;
    }
    /**
     * Decode an encoded audio file to a 16-bit wav file.
     *
     * @param inputFilename  Input audio file
     * @param outputFilename Output audio file
     */
    public static boolean DecodeToFile(final String inputFilename, final String outputFilename) {
        WavWriter writer;
        AudioDecoder decoder;
        try {
            decoder = new AudioDecoder(inputFilename);
            writer = new WavWriter(outputFilename, decoder.getChannelCount(), decoder.getSampleRate());
        } catch (IOException | IllegalArgumentException e) {
            return false;
        }
        // A capacity of 4 bounds memory: offer() holds the decoder while the writer falls behind.
        final BlockingQueue<AudioDecoderReadResult> resultQueue = new LinkedBlockingQueue<>(4);
        final AtomicBoolean decodingFinished = new AtomicBoolean(false);
        final AtomicBoolean errorOccurred = new AtomicBoolean(false);
        class Decoder implements Runnable {
            @Override
            public void run() {
                // An exception on either thread sets errorOccurred, which ends both loops.
                while (!errorOccurred.get()) {
                    try {
                        AudioDecoderReadResult readResult = decoder.decode();
                        if (readResult == null) {
                            decodingFinished.set(true);
                            break;
                        }
                        // The timeout lets the loop end on a writer error instead of waiting
                        // forever for room in a queue that nobody empties.
                        while (!resultQueue.offer(readResult, 10, TimeUnit.MILLISECONDS)) {
                            if (errorOccurred.get()) {
                                return;
                            }
                        }
                    } catch (Exception e) {
                        errorOccurred.set(true);
                    }
                }
            }
        }
        class Writer implements Runnable {
            @Override
            public void run() {
                while (!errorOccurred.get()) {
                    try {
                        // The writer closes only once decoding has finished and every queued
                        // result is written, so no tail data is lost.
                        if (decodingFinished.get() &&
                                resultQueue.isEmpty()) {
                            writer.close();
                            break;
                        }
                        // The timeout lets the loop re-check the error and finish flags instead of
                        // blocking forever.
                        AudioDecoderReadResult readResult = resultQueue.poll(10, TimeUnit.MILLISECONDS);
                        // A result without a buffer carries no data and is skipped.
                        if (readResult != null && readResult.dataBuffer != null) {
                            // Limits the write to the decoded range inside the shared buffer.
                            readResult.dataBuffer.position(readResult.dataOffset);
                            readResult.dataBuffer.limit(readResult.dataOffset + readResult.dataSize);
                            writer.writeBytes(readResult.dataBuffer);
                            // The buffer is handed back to the decoder only after its bytes are
                            // written.
                            decoder.releaseBuffer(readResult.bufferIndex);
                        }
                    } catch (Exception e) {
                        errorOccurred.set(true);
                    }
                }
            }
        }
        Thread decoderThread = new Thread(new Decoder());
        Thread writerThread = new Thread(new Writer());

        decoderThread.start();
        writerThread.start();

        try {
            decoderThread.join();
            writerThread.join();
        } catch (Exception e) {
            return false;
        }
        // After an error the header is still written for the data that made it, and the file closed.
        if (errorOccurred.get()) {
            try {
                writer.close();
            } catch (IOException ignored) {
            }
        }

        return !errorOccurred.get();
    }
    /**
     * Write a buffer of 16-bit samples to the file.
     *
     * @throws IOException
     */
    public void writeBytes(ByteBuffer data) throws IOException {
        data.order(ByteOrder.BIG_ENDIAN);
        int written = outputChannel.write(data);
        // Counts 16-bit samples across all channels, not frames. For example, 4096 bytes of stereo
        // gives 2048.
        samplesWritten += written / BYTES_PER_SAMPLE;
    }
    public void close() throws IOException {
        // The header goes last because its size fields depend on samplesWritten.
        writeHeader();
        outputChannel.close();
        outputChannel = null;
    }

    private void writeHeader() throws IOException {
        final int bitsPerSample = 16;
        // For example, 44100 Hz, 2 channels and 16 bits gives 176400 bytes per second.
        final long byteRate = sampleRate * channels * bitsPerSample / 8;
        final long actualDataBytes = samplesWritten * bitsPerSample / 8;
        // 36 is the 44-byte header minus the 8 bytes of "RIFF" and its size field.
        final long fileBytes = 36 + actualDataBytes;
        final byte[] header = new byte[]{
                // RIFF header.
                'R', 'I', 'F', 'F',
                (byte) (fileBytes & 0xff), (byte) ((fileBytes >> 8) & 0xff),
                (byte) ((fileBytes >> 16) & 0xff), (byte) ((fileBytes >> 24) & 0xff),
                'W', 'A', 'V', 'E',
                // 'fmt ' chunk.
                'f', 'm', 't', ' ',
                // 4 bytes: size of 'fmt ' chunk.
                16, 0, 0, 0,
                // Format = 1
                1, 0,
                // Channels.
                (byte) (channels & 0xff), (byte) ((channels >> 8) & 0xff),
                // Sample rate.
                (byte) (sampleRate & 0xff), (byte) ((sampleRate >> 8) & 0xff),
                (byte) ((sampleRate >> 16) & 0xff), (byte) ((sampleRate >> 24) & 0xff),
                // Byte rate.
                (byte) (byteRate & 0xff), (byte) ((byteRate >> 8) & 0xff),
                (byte) ((byteRate >> 16) & 0xff), (byte) ((byteRate >> 24) & 0xff),
                // Block align.
                (byte) (channels * bitsPerSample / 8),
                0,
                // Bits per sample.
                (byte) bitsPerSample, 0,
                // data chunk
                'd', 'a', 't', 'a',
                (byte) (actualDataBytes & 0xff), (byte) ((actualDataBytes >> 8) & 0xff),
                (byte) ((actualDataBytes >> 16) & 0xff), (byte) ((actualDataBytes >> 24) & 0xff)
        };
        // Overwrites the placeholder at the start of the file.
        outputChannel.position(0);
        outputChannel.write(ByteBuffer.wrap(header));
    }
}
