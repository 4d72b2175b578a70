/*
 * Measures the soft keyboard's height by showing an invisible, zero-width popup that spans the
 * screen height and is resized by the input method. On every layout pass of that popup, its
 * visible display frame is compared with the display size, and the difference goes to each
 * registered listener, even when it has not changed. The expected order is: construct, add
 * listeners, then call start once the activity's content view has a window. stop removes all
 * listeners and dismisses the popup. Results of zero or less are passed on without the real-size
 * correction.
 */
package com.lorsarix.softkeyboardheight;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import java.util.HashSet;
import java.util.Set;

@SuppressWarnings("unused")
public class SoftKeyboardHeightProvider extends PopupWindow {
    @SuppressLint("StaticFieldLeak")
    private Activity activity;

    private View popupLayout;

    private Point realDeviceSize = new Point();

    /**
     * A HashSet, so a listener added twice is registered and notified only once, and notification
     * order is not defined.
     */
    private Set<SoftKeyboardHeightListener> listeners = new HashSet<>();

    public SoftKeyboardHeightProvider(Activity activity) {
        super(activity);
        this.activity = activity;
        // The real size includes system bars. It is read here and again on each layout pass, as a
        // rotation swaps it, and used to add back the part of the screen that getSize leaves out.
        activity.getWindowManager().getDefaultDisplay().getRealSize(realDeviceSize);

        popupLayout = new LinearLayout(this.activity);
        popupLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        popupLayout.setBackgroundColor(Color.TRANSPARENT);

        // This listener is what drives measurement: each time the input method resizes the popup,
        // a layout pass fires and a new height is reported.
        popupLayout.getViewTreeObserver().addOnGlobalLayoutListener(onGlobalLayoutListener());

        setContentView(popupLayout);

        // With INPUT_METHOD_NEEDED and ADJUST_RESIZE the popup is shrunk above the keyboard, so
        // the bottom of its visible frame follows the keyboard's top edge.
        setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        // Zero width keeps the popup out of sight, while MATCH_PARENT height lets it reach down to
        // where the keyboard appears.
        setWidth(0);
        setHeight(WindowManager.LayoutParams.MATCH_PARENT);
    }

    public void start() {
        View parent = activity.findViewById(android.R.id.content);

        // Before the content view is attached, its window token is null and start does nothing, so
        // it must be called again later. The isShowing check makes repeated calls harmless.
        if (!isShowing() && parent.getWindowToken() != null) {
            setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            showAtLocation(parent, Gravity.NO_GRAVITY, 0, 0);
        }
    }

    public void stop() {
        // Listeners are cleared first, so layout passes caused by the dismiss reach no one.
        listeners.clear();
        dismiss();
    }

    public void addListener(SoftKeyboardHeightListener listener) {
        listeners.add(listener);
    }

    private OnGlobalLayoutListener onGlobalLayoutListener() {
        return new OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (popupLayout == null) return;

                Point screenSize = new Point();
                Rect rect = new Rect();

                activity.getWindowManager().getDefaultDisplay().getSize(screenSize);
                activity.getWindowManager().getDefaultDisplay().getRealSize(realDeviceSize);
                popupLayout.getWindowVisibleDisplayFrame(rect);

                int orientation = activity.getResources().getConfiguration().orientation;
                // Example: getSize height 2200, visible frame bottom 1400 gives 800. With a real
                // height of 2340, the correction below adds 140, reporting 940.
                int keyboardHeight = screenSize.y - rect.bottom;

                // Only a positive height gets the real-size correction; zero or negative values
                // are reported unchanged.
                if (keyboardHeight > 0) keyboardHeight += (orientation == Configuration.ORIENTATION_UNDEFINED ? realDeviceSize.x : realDeviceSize.y) - screenSize.y;

                for (SoftKeyboardHeightListener listener : listeners) listener.keyboardHeightChanged(keyboardHeight);
            }
        };
    }
}
