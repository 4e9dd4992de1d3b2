package my.talrorex.ushv;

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
 * Robolectric's own Activity shadow prepares a managed dialog (showDialog) only when it first
 * builds it; this one lets the real Activity manage its dialogs, which calls onPrepareDialog on
 * every show, as on a device.
 */
@Implements(Activity.class)
public class ShadowManagedDialogs extends ShadowActivity {
    @RealObject
    private Activity activity;

    @Implementation
    protected void showDialog(int id) {
        reflector(ManagedDialogs.class, activity).showDialog(id);
    }

    @Implementation
    protected boolean showDialog(int id, Bundle args) {
        return reflector(ManagedDialogs.class, activity).showDialog(id, args);
    }

    @Implementation
    protected void dismissDialog(int id) {
        reflector(ManagedDialogs.class, activity).dismissDialog(id);
    }

    @Implementation
    protected void removeDialog(int id) {
        reflector(ManagedDialogs.class, activity).removeDialog(id);
    }

    @ForType(Activity.class)
    interface ManagedDialogs {
        @Direct
        void showDialog(int id);

        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void dismissDialog(int id);

        @Direct
        void removeDialog(int id);
    }
}
