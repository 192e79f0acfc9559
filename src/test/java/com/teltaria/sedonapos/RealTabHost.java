package com.teltaria.sedonapos;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Lets the framework's own TabHost and TabSpec run in place of Robolectric's ShadowTabHost, which
 * keeps the tab indicators out of the TabWidget that the app's screens read and click. Named for
 * every test in robolectric.properties.
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {

    @Implements(TabHost.TabSpec.class)
    public static class Spec {
    }
}
