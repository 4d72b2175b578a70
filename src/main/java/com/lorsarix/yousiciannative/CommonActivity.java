/*
 * A Unity player activity whose onCreate initialises Singletons only after the superclass onCreate
 * returns. Code that runs inside super.onCreate therefore cannot use them yet.
 */
package com.lorsarix.yousiciannative;

import android.os.Bundle;

import com.unity3d.player.UnityPlayerActivity;

/**
 * Base of the app's activities: sets up the Singletons before anything reads them.
 */
public class CommonActivity extends UnityPlayerActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Singletons.initialise(getApplicationContext());
    }
}
