/*
 * Builds settings-search nodes from a JSON row that holds only a resource name, then checks how
 * each reacts to device state. The calibrate node's status and intent follow the headset type. The
 * HiFi node's initialize result and resource column follow the HiFi property and the device name.
 */
package com.miui.torrera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

/** The settings search builds this node by its protected constructor from a search-index row. */
@RunWith(RobolectricTestRunner.class)
public class HeadsetSettingsTreeTest {
    private static HeadsetSettingsTree node(String resource) throws Exception {
        // Only the resource column is filled in; the other two arguments are null and false.
        return new HeadsetSettingsTree(RuntimeEnvironment.getApplication(), new JSONObject().put("resource", resource), null, false);
    }

    @Test
    public void calibrationIsOfferedWithAWiredHeadsetAndOpensItsScreen() throws Exception {
        Screens.headset("none");
        HeadsetSettingsTree calibrate = node("music_headset_calibrate");
        // Status and intent are read live, so the same node answers differently after the headset
        // changes, without being rebuilt.
        assertEquals(1, calibrate.getStatus());
        assertNull(calibrate.getIntent());

        Screens.headset("wired");
        assertEquals(3, calibrate.getStatus());
        assertEquals(HeadsetCalibrateActivity.class.getName(), calibrate.getIntent().getComponent().getClassName());
    }

    @Test
    public void hifiRowIsLeftOutWithoutHifiAndRenamedOnTheDevicesThatCallItHd() throws Exception {
        // With no HiFi property set, initialize returns true.
        assertTrue(node("music_hifi_title").initialize());

        Screens.properties("ro.vendor.audio.hifi.support=true");
        // With HiFi support and this device name, initialize rewrites the node's resource column
        // to the HD title.
        ShadowBuild.setDevice("scorpio");
        HeadsetSettingsTree hifi = node("music_hifi_title");
        hifi.initialize();
        assertEquals("music_hd_title", hifi.getColumnValue("resource"));
    }
}
