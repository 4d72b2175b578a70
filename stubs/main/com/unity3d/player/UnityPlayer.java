/*
 * Stand-in for Unity's player (the host engine, not rebuilt here): UnitySendMessage keeps and
 * prints each message that the Java side sends to a Unity GameObject.
 */
package com.unity3d.player;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {
    /** Each message sent, as {gameObject, method, message}, oldest first. */
    public static final List<String[]> messages = new ArrayList<>();

    /**
     * Unity's UnitySendMessage passes the message to the engine's GameObject. This stub only
     * records it in messages and prints it, so no GameObject method runs.
     */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        messages.add(new String[] { gameObject, method, message });
        System.out.println("Unity received " + gameObject + "." + method + "(\"" + message + "\")");
    }
}
