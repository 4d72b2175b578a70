/*
 * Starts PushListener as a service with a local push's extras: message id, text and deep link. It
 * then reads the one notification that was posted from the shadow NotificationManager. One test
 * checks the notification's colour, icons and sound, and follows its tap intent into
 * LorsarixActivity until the link reaches Unity as a message. The other test forces an API level
 * below 24 and checks the plain small icon with no large icon.
 */
package com.lorsarix.yousiciannative;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.lorsarix.lorsarix.resources.R;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PushListenerTest {
    private static Notification post() {
        // startCommand(0, 1) passes flags 0 and start id 1. Only one push is sent, so exactly one
        // notification must be in the shadow manager.
        Robolectric.buildService(PushListener.class, new Intent().putExtra("lp_messageId", "m1")
                .putExtra("lp_message", "New lesson").putExtra("dl", "lorsarix://lessons/3")).create().startCommand(0, 1);
        Context context = RuntimeEnvironment.getApplication();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(manager).size());
        return shadowOf(manager).getAllNotifications().get(0);
    }

    @Test
    public void pushIsStyledAndItsTapSendsTheLinkToUnity() {
        // UnityPlayer.messages is static and outlives a test, so it is emptied first and the link
        // can be read at index 0.
        UnityPlayer.messages.clear();
        Notification notification = post();
        // The colour is a fully opaque ARGB value, with alpha 0xFF.
        assertEquals(0xFF80C900, notification.color);
        assertEquals(R.drawable.ic_notification_small_green, notification.getSmallIcon().getResId());
        assertNotNull(notification.getLargeIcon());
        // Masking keeps only the sound bit, so other default flags may be set too.
        assertEquals(Notification.DEFAULT_SOUND, notification.defaults & Notification.DEFAULT_SOUND);

        // getSavedIntent gives the Intent that is wrapped inside the PendingIntent the tap would
        // fire.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(LorsarixActivity.class.getName(), tap.getComponent().getClassName());
        // setup() runs create, start and resume with the tap intent, so the activity handles the
        // push's extras as a launch would.
        Robolectric.buildActivity(LorsarixActivity.class, tap).setup();
        assertArrayEquals(new String[] {"DeepLinkListener", "OnPushNotificationDeepLink", "lorsarix://lessons/3"}, UnityPlayer.messages.get(0));
    }

    @Test
    public void belowApi24PushGetsThePlainSmallIconAndNoLargeIcon() {
        // Build.VERSION_CODES.M is API 23, below the 24 the test name refers to.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.M);
        Notification notification = post();
        // This reads the legacy icon field, because the plain icon is checked by resource id
        // there.
        assertEquals(R.drawable.ic_notification_small, notification.icon);
        assertNull(notification.getLargeIcon());
    }
}
