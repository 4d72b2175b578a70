/*
 * Host stand-in for the soft keyboard, which Robolectric does not show: opening it sets the visible
 * inset at the bottom of a window, as an open keyboard does, and lets the layout pass run.
 * Robolectric's visible display frame is the whole display, so the shadow below takes the window's
 * visible insets off it, as Android does; listed in robolectric.properties.
 */
package com.lorsarix.standins;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowLinearLayout;
import org.robolectric.util.ReflectionHelpers;

public class SoftKeyboard {
    /** Covers the bottom of the view's window by the given height; 0 closes the keyboard. */
    public static void show(View viewInWindow, int height) {
        shadowOf(Looper.getMainLooper()).idle();
        visibleInsets(viewInWindow).bottom = height;
        viewInWindow.getRootView().requestLayout();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Rect visibleInsets(View view) {
        return ReflectionHelpers.getField(ReflectionHelpers.getField(view, "mAttachInfo"), "mVisibleInsets");
    }

    /**
     * Only LinearLayout is shadowed, so other view classes still get Robolectric's whole display
     * from getWindowVisibleDisplayFrame, unlike Android, where every attached view gets the
     * window's visible frame.
     */
    @Implements(LinearLayout.class)
    public static class VisibleFrameLinearLayout extends ShadowLinearLayout {
        @RealObject
        private LinearLayout layout;

        @Implementation
        @Override
        protected void getWindowVisibleDisplayFrame(Rect outRect) {
            super.getWindowVisibleDisplayFrame(outRect);
            if (ReflectionHelpers.getField(layout, "mAttachInfo") != null) {
                Rect insets = visibleInsets(layout);
                outRect.set(outRect.left + insets.left, outRect.top + insets.top, outRect.right - insets.right, outRect.bottom - insets.bottom);
            }
        }
    }
}
