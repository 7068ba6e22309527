/*
 * Checks the app's start. With location allowed, Main opens five tabs with the sign-in view
 * showing, and the third tab creates MapTab with its map. With no provider allowed, launch ends on
 * a dialog asking to enable location.
 */
package org.pelmenex.android.teamGPS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.TabHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
    @Test
    public void startsWithFiveTabsAndTheMapTabStartsMapTab() throws Exception {
        Host.prepareDevice(true);
        Main main = (Main) Host.launch().get();
        TabHost tabs = main.getTabHost();
        assertEquals(5, tabs.getTabWidget().getTabCount());
        assertTrue(main.findViewById(R.id.LoginView).isShown());
        tabs.setCurrentTab(2);
        // Switching tabs starts MapTab through the main looper, so idling comes before MapTab.me
        // is read.
        ShadowLooper.idleMainLooper();
        assertNotNull(MapTab.me);
        assertTrue(MapTab.me.findViewById(R.id.map).isShown());
    }

    @Test
    public void warnsWhenLocationIsOff() throws Exception {
        Host.prepareDevice(false);
        Host.launch();
        assertEquals("Please enable Use Wireless and GPS in the Settings -> Security & location.", TeamTest.dialog());
    }
}
