/*
 * A single-method callback, so a lambda can serve as the listener, as Example shows.
 */
package com.lorsarix.softkeyboardheight;

/**
 * Told the keyboard height on each layout pass of SoftKeyboardHeightProvider.
 */
public interface SoftKeyboardHeightListener {
    void keyboardHeightChanged(int height);
}
