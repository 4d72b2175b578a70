/*
 * Creates streaming 16-bit PCM AudioTracks and wraps AudioTrack features of newer APIs behind SDK
 * checks with fallbacks. On API 26 and higher, build uses AudioTrack.Builder in low-latency mode;
 * below that it uses the deprecated constructor on STREAM_MUSIC. Below API 24, setBufferSize
 * returns -1 and getUnderrunCount returns 0. The is*Supported methods let callers tell these
 * fallbacks apart from real results.
 */
package com.lorsarix.yousiciannative;

import android.annotation.TargetApi;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;

public class AudioTrackBuilder
{
    /**
     * API thresholds: N (24) brings frame-based buffer sizing and underrun counts, and O (26)
     * brings performance modes.
     */
    private static final int SDK_BUFFER_SIZE = Build.VERSION_CODES.N;
    private static final int SDK_LOW_LATENCY = Build.VERSION_CODES.O;
    private static final int SDK_UNDERRUN_COUNT = Build.VERSION_CODES.N;

    /**
     * Here the buffer size is in bytes, while setBufferSize below takes frames.
     */
    private static AudioTrack buildLegacy(
            int sampleRate,
            int channelConfig,
            int bufferSizeInBytes )
    {
        //noinspection deprecation
        return new AudioTrack(AudioManager.STREAM_MUSIC,
                              sampleRate,
                              channelConfig,
                              AudioFormat.ENCODING_PCM_16BIT,
                              bufferSizeInBytes,
                              AudioTrack.MODE_STREAM );
    }

    @TargetApi(SDK_LOW_LATENCY)
    private static AudioTrack buildLowLatency(
            int sampleRate,
            int channelConfig,
            int bufferSizeInBytes )
    {
        // USAGE_MEDIA is the attribute counterpart of the STREAM_MUSIC stream used by the legacy
        // path.
        AudioAttributes attributes =
                new AudioAttributes.Builder()
                        .setUsage( AudioAttributes.USAGE_MEDIA )
                        .build();
        // channelConfig becomes the channel mask, so callers pass the same channel-out constants
        // on both paths.
        AudioFormat format =
                new AudioFormat.Builder()
                        .setSampleRate( sampleRate )
                        .setEncoding( AudioFormat.ENCODING_PCM_16BIT )
                        .setChannelMask( channelConfig )
                        .build();
        return new AudioTrack.Builder()
                .setAudioAttributes( attributes )
                .setAudioFormat( format )
                .setPerformanceMode( AudioTrack.PERFORMANCE_MODE_LOW_LATENCY )
                .setTransferMode( AudioTrack.MODE_STREAM )
                .setBufferSizeInBytes( bufferSizeInBytes )
                .build();
    }

    public static boolean isLowLatencySupported()
    {
        return Build.VERSION.SDK_INT >= SDK_LOW_LATENCY;
    }

    public static AudioTrack build( int sampleRate, int channelConfig, int bufferSizeInBytes ) {
        if( isLowLatencySupported() ) {
            return buildLowLatency( sampleRate, channelConfig, bufferSizeInBytes );
        }
        else {
            return buildLegacy( sampleRate, channelConfig, bufferSizeInBytes );
        }
    }

    public static boolean isBufferSizeSupported()
    {
        return Build.VERSION.SDK_INT >= SDK_BUFFER_SIZE;
    }

    /**
     * setBufferSizeInFrames can clamp the request, so the size actually in effect is read back and
     * returned. Callers should use that value, not what they asked for.
     */
    @TargetApi(SDK_BUFFER_SIZE)
    private static int setBufferSizeInternal( AudioTrack audioTrack, int bufferSizeInFrames ) {
        audioTrack.setBufferSizeInFrames( bufferSizeInFrames );
        return audioTrack.getBufferSizeInFrames();
    }

    public static int setBufferSize( AudioTrack audioTrack, int bufferSizeInFrames ) {
        if( isBufferSizeSupported() ) {
            return setBufferSizeInternal( audioTrack, bufferSizeInFrames );
        }
        else {
            // -1 means not supported, since no real frame count is negative.
            return -1;
        }
    }

    public static boolean isUnderrunCountSupported() {
        return Build.VERSION.SDK_INT >= SDK_UNDERRUN_COUNT;
    }

    @TargetApi(SDK_UNDERRUN_COUNT)
    private static int getUnderrunCountInternal( AudioTrack audioTrack ) {
        return audioTrack.getUnderrunCount();
    }

    /**
     * Below API 24 this returns 0, which looks the same as no underruns; check
     * isUnderrunCountSupported to tell them apart.
     */
    public static int getUnderrunCount( AudioTrack audioTrack ) {
        if( isUnderrunCountSupported() ) {
            return getUnderrunCountInternal( audioTrack );
        }
        else {
            return 0;
        }
    }
}
