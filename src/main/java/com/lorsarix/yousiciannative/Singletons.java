/*
 * Keeps an application context, with the audio and media router services fetched from it, in
 * static fields so code without a Context can reach them. initialise must run first, because until
 * then each accessor returns null.
 */
package com.lorsarix.yousiciannative;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaRouter;

import androidx.annotation.NonNull;

/**
 * A convenience class to get Android resources that are easy to access from Java.
 */
public class Singletons {
    private static Context context = null;
    private static AudioManager audioManager = null;
    private static MediaRouter mediaRouter = null;

    /**
     * Calling this again replaces all three fields with values from the new context.
     */
    public static void initialise(@NonNull Context context) {
        Singletons.context = context;
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        mediaRouter = (MediaRouter) context.getSystemService(Context.MEDIA_ROUTER_SERVICE);
    }

    public static Context context() { return context; }

    public static AudioManager audioManager() { return audioManager; }

    public static MediaRouter mediaRouter() { return mediaRouter; }
}
