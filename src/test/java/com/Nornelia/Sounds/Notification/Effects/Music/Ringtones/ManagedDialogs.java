package com.Nornelia.Sounds.Notification.Effects.Music.Ringtones;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Part of the test host, registered in robolectric.properties: Android prepares a managed dialog
 * on every show and restores it when the activity is recreated; Robolectric's showDialog does
 * neither, so these calls go to Android's own code.
 */
@Implements(Activity.class)
public class ManagedDialogs extends ShadowActivity {
    @RealObject
    Activity real;

    @Implementation
    @Override
    protected boolean showDialog(int id, Bundle args) {
        return reflector(Dialogs.class, this.real).showDialog(id, args);
    }

    @Implementation
    @Override
    protected void removeDialog(int id) {
        reflector(Dialogs.class, this.real).removeDialog(id);
    }
}

@ForType(Activity.class)
interface Dialogs {
    @Direct
    boolean showDialog(int id, Bundle args);

    @Direct
    void removeDialog(int id);
}
