/*
 * Forwards deep links to Unity scripts, both from the intent that creates the activity and from
 * intents delivered to it later. It also offers static helpers to check the notification
 * permission and to open this app's system settings page. onCreate stores the context and package
 * name in static fields, and the helpers read those fields, so the helpers work only after
 * onCreate has run.
 */
package com.lorsarix.yousiciannative;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import androidx.core.app.NotificationManagerCompat;

import com.unity3d.player.UnityPlayer;

import java.util.Set;

public class LorsarixActivity extends CommonActivity {

    /**
     * Reads the context stored by onCreate, so before onCreate has run mainContext is still null.
     */
    public static boolean areNotificationsEnabled() {
        return NotificationManagerCompat.from(mainContext).areNotificationsEnabled();
    }
    public void openSettings() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // Builds a "package:<name>" URI so the details screen opens for this app.
        intent.setData(Uri.fromParts("package", packageName, null));
        startActivity(intent);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mainContext = this;
        packageName = getPackageName();
        onDeepLink(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        onDeepLink(intent);
    }

    /**
     * ACTION_MAIN forwards the "dl" extra to pushNotificationCallback only when an "lp_messageId"
     * extra exists. ACTION_VIEW forwards the data URI to deepLinkCallback. A null or empty link,
     * or any other action, sends nothing.
     */
    protected void onDeepLink(Intent intent) {
        String action = intent.getAction();

        if (Intent.ACTION_MAIN.equals(action)) {
            // Push notifications carry the deep link in the "dl" extra
            String deepLink = null;
            Bundle extras = intent.getExtras();
            if(extras != null) {
                Set<String> keys = extras.keySet();
                if(keys.contains("lp_messageId")) {
                    deepLink = intent.getStringExtra("dl");
                }
            }
            if (deepLink != null && !deepLink.isEmpty()) {
                UnityPlayer.UnitySendMessage(listenerGameObject, pushNotificationCallback, deepLink);
            }

        } else if (Intent.ACTION_VIEW.equals(action)) {
            String deepLink = intent.getDataString();
            if (deepLink == null || deepLink.isEmpty())
                return;
            UnityPlayer.UnitySendMessage(listenerGameObject, deepLinkCallback, deepLink);
        }
    }

    public static Context mainContext;
    public static String packageName;

    /**
     * UnitySendMessage takes the GameObject name and the method name, so these strings must match
     * the receiving object and its methods in the scene.
     */
    protected static final String listenerGameObject = "DeepLinkListener";
    protected static final String deepLinkCallback = "OnDeepLink";
    protected static final String pushNotificationCallback = "OnPushNotificationDeepLink";
}
