/*
 * Stand-in for the Leanplum push SDK (a marketing push service, not on a Maven class path): keeps
 * the customizer that LeanplumLocalPushListenerService applies to each notification.
 */
package com.leanplum;

public class LeanplumPushService {
    private static LeanplumPushNotificationCustomizer customizer;

    public static void setCustomizer(LeanplumPushNotificationCustomizer customizer) {
        LeanplumPushService.customizer = customizer;
    }

    static LeanplumPushNotificationCustomizer customizer() {
        return customizer;
    }
}
