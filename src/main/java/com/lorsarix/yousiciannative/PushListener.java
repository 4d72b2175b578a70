/*
 * Changes how push notifications look by installing a customizer into LeanplumPushService each
 * time this service is created. On Android 7.0 and later it sets the small icon
 * "ic_notification_small_green" and a large icon decoded from "ic_notification_large". Older
 * releases get "ic_notification_small". Every customized notification also gets an accent colour
 * and sound-only defaults.
 */
package com.lorsarix.yousiciannative;

import android.app.Notification;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.leanplum.LeanplumLocalPushListenerService;
import com.leanplum.LeanplumPushNotificationCustomizer;
import com.leanplum.LeanplumPushService;

public class PushListener extends LeanplumLocalPushListenerService {
    @Override
    public void onCreate() {
        super.onCreate();
        // Only the Android 5.0+ gets nice tweaks of the notification appearance
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            return;
        // Add accented color and icons to the notification
        LeanplumPushService.setCustomizer(new LeanplumPushNotificationCustomizer() {
            @Override
            public void customize(Notification.Builder builder, Bundle bundle, @Nullable Notification.Style style) {

            }

            @Override
            public void customize(NotificationCompat.Builder builder, Bundle bundle) {
                // Accent colour, given as an ARGB int.
                builder.setColor(0xFF80C900);

                int id;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // getIdentifier looks the drawable up by name at runtime and returns 0 when
                    // there is no match.
                    id = getResources().getIdentifier("ic_notification_small_green", "drawable", getPackageName());

                    Bitmap icon = BitmapFactory.decodeResource(PushListener.this.getResources(),
                        getResources().getIdentifier("ic_notification_large", "drawable", getPackageName()));
                    builder.setLargeIcon(icon);
                } else {
                    id = getResources().getIdentifier("ic_notification_small", "drawable", getPackageName());
                }
                builder.setSmallIcon(id);
                // setDefaults replaces any earlier defaults, leaving only the sound.
                builder.setDefaults(Notification.DEFAULT_SOUND);
            }
        });
    }
}
