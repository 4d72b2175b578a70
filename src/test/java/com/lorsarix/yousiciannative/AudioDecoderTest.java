/*
 * Exercises AudioDecoder and WavWriter.DecodeToFile on WAV files that WavWriter itself writes,
 * under Robolectric with ShadowWavMediaExtractor behind the extractor. Each test builds its input
 * in a temporary folder, decodes it and compares bytes. The checks cover the header layout, the
 * chunked sample stream, seeking back and rejection of unreadable input.
 */
package com.lorsarix.yousiciannative;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

import com.lorsarix.standins.ShadowWavMediaExtractor;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
public class AudioDecoderTest {
    /**
     * 3000 frames times 4 bytes per stereo 16-bit frame gives 12000 sample bytes.
     */
    private static final int FRAMES = 3000;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A stereo 44100 Hz WAV of FRAMES frames; returns its samples. */
    private byte[] makeWav(File file) throws Exception {
        byte[] samples = new byte[FRAMES * 4];
        // Byte i holds (i * 7) mod 256, so the values run 0, 7, 14 and so on. A chunk placed at
        // the wrong offset usually fails the array comparison.
        for (int i = 0; i < samples.length; i++) samples[i] = (byte) (i * 7);
        WavWriter writer = new WavWriter(file.getPath(), 2, 44100);
        writer.writeBytes(ByteBuffer.wrap(samples));
        writer.close();
        return samples;
    }

    private static byte[] chunk(AudioDecoderReadResult result) {
        byte[] bytes = new byte[result.dataSize];
        // The buffer's position is moved to the chunk start; get then copies exactly dataSize
        // bytes, because the array has that length.
        result.dataBuffer.position(result.dataOffset);
        result.dataBuffer.get(bytes);
        return bytes;
    }

    @Test
    public void decodeToFileWritesTheSamplesAfterA44ByteHeader() throws Exception {
        File in = folder.newFile("in.wav");
        File out = new File(folder.getRoot(), "out.wav");
        byte[] samples = makeWav(in);

        assertTrue(WavWriter.DecodeToFile(in.getPath(), out.getPath()));
        byte[] wav = Files.readAllBytes(out.toPath());
        ByteBuffer header = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(wav, 0, 4, "US-ASCII"));
        // The RIFF size counts everything after its own 8 bytes: 36 header bytes plus 12000 data
        // bytes gives 12036.
        assertEquals(36 + samples.length, header.getInt(4));
        assertEquals("WAVEfmt ", new String(wav, 8, 8, "US-ASCII"));
        assertEquals(16, header.getInt(16));
        assertEquals(1, header.getShort(20));
        assertEquals(2, header.getShort(22));
        assertEquals(44100, header.getInt(24));
        // The byte rate is 44100 × 4 = 176400; the block align is 4, that is 2 channels × 2 bytes,
        // at 16 bits.
        assertEquals(44100 * 4, header.getInt(28));
        assertEquals(4, header.getShort(32));
        assertEquals(16, header.getShort(34));
        assertEquals("data", new String(wav, 36, 4, "US-ASCII"));
        assertEquals(samples.length, header.getInt(40));
        assertArrayEquals(samples, Arrays.copyOfRange(wav, 44, wav.length));

        File empty = folder.newFile("empty.wav");
        new WavWriter(empty.getPath(), 2, 44100).close();
        // An empty WAV still decodes successfully and yields a bare 44-byte header with no data.
        assertTrue(WavWriter.DecodeToFile(empty.getPath(), out.getPath()));
        assertEquals(44, out.length());
    }

    @Test
    public void decoderReportsTheFormatHandsOutChunksThenNullAndSeeks() throws Exception {
        File in = folder.newFile("in.wav");
        byte[] samples = makeWav(in);
        AudioDecoder decoder = new AudioDecoder(in.getPath());
        assertEquals(44100, decoder.getSampleRate());
        assertEquals(2, decoder.getChannelCount());
        // 3000 × 1000000 / 44100 is 68027 µs, with long division truncating the fraction.
        assertEquals(FRAMES * 1000000L / 44100, decoder.getDurationMicroseconds());

        AudioDecoderReadResult result = decoder.decode();
        byte[] first = chunk(result);
        decoder.releaseBuffer(result.bufferIndex);
        int total = first.length;
        // decode returns null at the end of the stream. Each non-null result's buffer is released
        // before the next decode.
        while ((result = decoder.decode()) != null) {
            total += result.dataSize;
            decoder.releaseBuffer(result.bufferIndex);
        }
        assertEquals(samples.length, total);
        // Only the first chunk's bytes are compared with the input; the later chunks are checked
        // by their total length.
        assertArrayEquals(Arrays.copyOf(samples, first.length), first);

        // Seeking to 0 after the end restarts the stream, so the next chunk equals the first.
        decoder.seek(0);
        assertArrayEquals(first, chunk(decoder.decode()));
        decoder.release();
        // The test inspects the extractor field through its Robolectric shadow to confirm that
        // release reached it.
        assertTrue(((ShadowWavMediaExtractor) Shadow.extract(decoder.extractor)).released);
    }

    @Test
    public void decodeToFileFailsOnAMissingFileAndOnAFileThatIsNoWav() throws Exception {
        File out = new File(folder.getRoot(), "out.wav");
        // A missing path is rejected by returning false rather than by throwing.
        assertFalse(WavWriter.DecodeToFile(new File(folder.getRoot(), "missing.wav").getPath(), out.getPath()));
        File text = folder.newFile("notes.txt");
        Files.write(text.toPath(), "not audio at all".getBytes("US-ASCII"));
        // A file that is not a WAV is likewise rejected with false.
        assertFalse(WavWriter.DecodeToFile(text.getPath(), out.getPath()));
    }
}
