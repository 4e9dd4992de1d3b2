package my.talrorex.ushv;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric's own TabHost shadow keeps tabs to itself and adds no indicator to the TabWidget;
 * these two shadows implement nothing, so the real TabHost and TabSpec run as on a device.
 */
@Implements(TabHost.class)
public class ShadowRealTabHost extends ShadowViewGroup {
    @Implements(TabHost.TabSpec.class)
    public static class ShadowRealTabSpec {
    }
}
