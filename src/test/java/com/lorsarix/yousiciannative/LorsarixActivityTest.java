/*
 * Checks how LorsarixActivity turns launch intents into Unity messages and how it exposes
 * notification settings. Messages sent to Unity land in the static list UnityPlayer.messages as
 * object, method and argument arrays, so each test clears it first and then counts. A view link
 * goes to OnDeepLink. A push intent, ACTION_MAIN with lp_messageId and dl extras, goes to
 * OnPushNotificationDeepLink, both on first launch and on newIntent.
 */
package com.lorsarix.yousiciannative;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LorsarixActivityTest {
    @Before
    public void clearMessages() {
        // The list is static, so it is cleared before each test to make the counts start at zero.
        UnityPlayer.messages.clear();
    }

    private static ActivityController<LorsarixActivity> launch(Intent intent) {
        // setup runs the launch lifecycle, so the intent has been handled by the time launch
        // returns.
        return Robolectric.buildActivity(LorsarixActivity.class, intent).setup();
    }

    private static Intent push(String messageId, String link) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        // A null messageId leaves the extra out entirely, which is one of the cases that must send
        // nothing.
        if (messageId != null) intent.putExtra("lp_messageId", messageId);
        return intent.putExtra("dl", link);
    }

    @Test
    public void viewLinksReachOnDeepLinkOnLaunchAndRelaunch() {
        ActivityController<LorsarixActivity> controller = launch(new Intent(Intent.ACTION_VIEW, Uri.parse("lorsarix://songs/42")));
        // newIntent delivers a second view link to the running activity, producing a second
        // OnDeepLink message.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("lorsarix://songs/7")));

        assertEquals(2, UnityPlayer.messages.size());
        assertArrayEquals(new String[] {"DeepLinkListener", "OnDeepLink", "lorsarix://songs/42"}, UnityPlayer.messages.get(0));
        assertArrayEquals(new String[] {"DeepLinkListener", "OnDeepLink", "lorsarix://songs/7"}, UnityPlayer.messages.get(1));
    }

    @Test
    public void pushLinkReachesOnPushNotificationDeepLink() {
        launch(push("m1", "lorsarix://lessons/3"));

        assertEquals(1, UnityPlayer.messages.size());
        assertArrayEquals(new String[] {"DeepLinkListener", "OnPushNotificationDeepLink", "lorsarix://lessons/3"}, UnityPlayer.messages.get(0));
    }

    @Test
    public void emptyLinksAndPushesWithoutMessageIdSendNothing() {
        // Four cases send nothing: an empty view link, a push without lp_messageId, a push with an
        // empty dl, and ACTION_MAIN with no extras.
        ActivityController<LorsarixActivity> controller = launch(new Intent(Intent.ACTION_VIEW, Uri.parse("")));
        controller.newIntent(push(null, "lorsarix://lessons/3"));
        controller.newIntent(push("m1", ""));
        controller.newIntent(new Intent(Intent.ACTION_MAIN));

        assertTrue(UnityPlayer.messages.isEmpty());
    }

    @Test
    public void notificationSettingsFollowTheSystemAndOpenAppDetails() {
        LorsarixActivity activity = launch(new Intent(Intent.ACTION_MAIN)).get();
        assertTrue(LorsarixActivity.areNotificationsEnabled());
        // Disabling through the shadow is seen at once by the static areNotificationsEnabled, with
        // no new activity needed.
        shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        assertFalse(LorsarixActivity.areNotificationsEnabled());

        activity.openSettings();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings intent targets this app's details page through a "package:" URI built from
        // the activity's package name.
        assertEquals(Uri.parse("package:" + activity.getPackageName()), settings.getData());
    }
}
