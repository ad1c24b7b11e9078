package com.melvera.host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.ForType;

/**
 * The phone's managed dialogs: {@code showDialog(id, args)} runs the platform's own code, which
 * calls {@code onCreateDialog(id, args)}, then prepares and shows the dialog. Robolectric's
 * ShadowActivity calls {@code onCreateDialog(id)} instead. Named in robolectric.properties.
 */
@Implements(Activity.class)
public class ShadowManagedDialogs extends ShadowActivity {

    @RealObject
    private Activity mActivity;

    @Implementation
    @Override
    protected boolean showDialog(int id, Bundle args) {
        return reflector(PlatformActivity.class, mActivity).showDialog(id, args);
    }

    @ForType(value = Activity.class, direct = true)
    interface PlatformActivity {
        boolean showDialog(int id, Bundle args);
    }
}
