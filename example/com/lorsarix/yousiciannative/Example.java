package com.lorsarix.yousiciannative;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The start: runs the app's jobs under Robolectric as their hosts call them, and prints what comes
 * out. Options (system properties): link, the deep link that Android opens the app with.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() {
        String link = System.getProperty("link", "lorsarix://songs/42");
        System.out.println("Android opens " + link);
        ActivityController<LorsarixActivity> controller = Robolectric.buildActivity(LorsarixActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup();
        LorsarixActivity activity = controller.get();

        System.out.println("areNotificationsEnabled() = " + LorsarixActivity.areNotificationsEnabled());
        activity.openSettings();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        System.out.println("openSettings() started " + settings.getAction() + " for " + settings.getData());
    }
}
