/*
 * Stand-in for the Leanplum push SDK (a marketing push service, not on a Maven class path; no
 * server, account or key): started with a local push's extras, it builds the notification, hands it
 * to the customizer set through LeanplumPushService, and posts it. Tapping it opens the app's
 * launcher activity with the push's extras.
 */
package com.leanplum;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

public class LeanplumLocalPushListenerService extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Bundle extras = intent == null ? null : intent.getExtras();
        if (extras != null && extras.containsKey("lp_messageId")) {
            showNotification(extras);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    private void showNotification(Bundle extras) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Intent open = getPackageManager().getLaunchIntentForPackage(getPackageName());
        open.putExtras(extras);
        String messageId = extras.getString("lp_messageId");
        PendingIntent contentIntent = PendingIntent.getActivity(this, messageId.hashCode(), open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // No channel: with one, NotificationCompat drops the defaults (sound) that the customizer sets.
        @SuppressWarnings("deprecation")
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setContentTitle(getApplicationInfo().loadLabel(getPackageManager()))
                .setContentText(extras.getString("lp_message"))
                .setContentIntent(contentIntent)
                .setAutoCancel(true);
        LeanplumPushNotificationCustomizer customizer = LeanplumPushService.customizer();
        if (customizer != null) {
            customizer.customize(builder, extras);
        }
        notificationManager.notify(messageId.hashCode(), builder.build());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
