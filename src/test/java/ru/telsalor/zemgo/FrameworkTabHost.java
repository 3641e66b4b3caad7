package ru.telsalor.zemgo;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric's own TabHost shadow fires onTabChanged again on every setCurrentTab, which a device
 * does not; these empty shadows (listed in robolectric.properties) let the framework's TabHost run.
 */
@Implements(TabHost.class)
public class FrameworkTabHost extends ShadowViewGroup {

    /**
     * TabSpec gets an empty shadow too, so the framework's TabSpec code runs as well.
     */
    @Implements(TabHost.TabSpec.class)
    public static class Spec {
    }
}
