package com.ixvolia.custom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The build's resources and manifest reach Robolectric: the manifest's application starts, and the
 * in-call skin chosen for this API level resolves its resources.
 */
@RunWith(RobolectricTestRunner.class)
public class InCallLayoutsTest {

    @Test
    public void skinForThisApiLevelResolvesItsResources() {
        assertEquals(InCallLayouts.lpInCallScreen, InCallLayouts.getLayoutKey());
        assertEquals("com.ixvolia.ello.ui.SmartChatApplication", RuntimeEnvironment.getApplication().getClass().getName());
        Resources res = RuntimeEnvironment.getApplication().getResources();
        assertEquals("layout", res.getResourceTypeName(InCallLayouts.getLayoutKey()));
        assertTrue(res.getStringArray(InCallLayouts.getCannedResponsesRes()).length > 0);
        assertEquals("drawable", res.getResourceTypeName(InCallLayouts.getUnknownPictureRes()));
    }
}
