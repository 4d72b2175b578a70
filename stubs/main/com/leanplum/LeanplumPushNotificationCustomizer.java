/*
 * Stand-in for the Leanplum push SDK (a marketing push service, not on a Maven class path):
 * restyles a push notification before it is posted.
 */
package com.leanplum;

import android.app.Notification;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

public interface LeanplumPushNotificationCustomizer {
    void customize(NotificationCompat.Builder builder, Bundle notificationPayload);

    void customize(Notification.Builder builder, Bundle notificationPayload, @Nullable Notification.Style notificationStyle);
}
