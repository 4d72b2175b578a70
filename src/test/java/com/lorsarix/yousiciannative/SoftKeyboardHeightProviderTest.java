/*
 * Checks that SoftKeyboardHeightProvider reports keyboard heights to its listeners. The display's
 * real height is set 40 px above its usable height, so every reported height includes those 40 px.
 * SoftKeyboard.show sets the keyboard height over the provider's content view, and only the last
 * reported value is checked. The test also rotates to landscape while the provider is running,
 * stops and restarts it, and starts a provider before the activity's window is attached.
 */
package com.lorsarix.yousiciannative;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Point;
import android.view.Display;

import com.lorsarix.softkeyboardheight.SoftKeyboardHeightProvider;
import com.lorsarix.standins.SoftKeyboard;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SoftKeyboardHeightProviderTest {
    @Test
    public void listenersGetTheKeyboardHeightUntilStopped() {
        Activity activity = Robolectric.buildActivity(LorsarixActivity.class).setup().get();
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // With the real height 40 px over the usable height, a 300 px keyboard is reported as 300
        // + 40 = 340.
        shadowOf(display).setRealHeight(size.y + 40);
        SoftKeyboardHeightProvider provider = new SoftKeyboardHeightProvider(activity);
        List<Integer> heights = new ArrayList<>();
        provider.addListener(heights::add);
        provider.start();

        SoftKeyboard.show(provider.getContentView(), 300);
        assertEquals(340, (int) heights.get(heights.size() - 1));
        SoftKeyboard.show(provider.getContentView(), 0);
        // A hidden keyboard may be reported as zero or below, so only <= 0 is required.
        assertTrue(heights.get(heights.size() - 1) <= 0);

        // "+land" switches the qualifiers to landscape. The display size is then read again, and
        // the same 40 px gap is set on the new height.
        RuntimeEnvironment.setQualifiers("+land");
        display.getSize(size);
        shadowOf(display).setRealHeight(size.y + 40);
        // Rotated with the provider running: the first pass lays the popup out anew.
        SoftKeyboard.show(provider.getContentView(), 0);
        SoftKeyboard.show(provider.getContentView(), 300);
        // After the re-layout pass, the same 300 px keyboard again gives 300 + 40 = 340.
        assertEquals(340, (int) heights.get(heights.size() - 1));

        provider.stop();
        int reported = heights.size();
        // After stop() and then start(), the listener added earlier must get nothing, so the count
        // of reports stays where it was.
        provider.start();
        SoftKeyboard.show(provider.getContentView(), 300);
        assertEquals(reported, heights.size());
    }

    @Test
    public void startBeforeTheWindowIsAttachedShowsNothing() {
        // Only create() runs, so the window is not attached yet. Starting the provider must not
        // show its popup, and must not fail either.
        Activity activity = Robolectric.buildActivity(LorsarixActivity.class).create().get();
        SoftKeyboardHeightProvider provider = new SoftKeyboardHeightProvider(activity);
        provider.start();
        assertFalse(provider.isShowing());
    }
}
