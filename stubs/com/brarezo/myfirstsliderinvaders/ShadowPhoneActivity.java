/*
 * Stand-in for the phone's dialog handling. Robolectric's own Activity shadow creates a managed
 * dialog through onCreateDialog(int) only; a phone (API 8 and later) calls
 * onCreateDialog(int, Bundle), which is what the game overrides. This shadow runs the platform's
 * own showDialog.
 */
package com.brarezo.myfirstsliderinvaders;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(Activity.class)
public class ShadowPhoneActivity extends ShadowActivity {

    @Override
    @Implementation
    protected boolean showDialog(int id, Bundle args) {
        return reflector(PlatformActivity.class, realActivity).showDialog(id, args);
    }

    @ForType(Activity.class)
    interface PlatformActivity {
        @Direct
        boolean showDialog(int id, Bundle args);
    }
}
