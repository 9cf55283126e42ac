package com.ixvolia.custom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The build's resources and manifest reach Robolectric: the skin chosen for this API level resolves its resources. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class) // until SmartChatApplication joins the compiled set
public class InCallLayoutsTest {

    @Test
    public void skinForThisApiLevelResolvesItsResources() {
        assertEquals(InCallLayouts.lpInCallScreen, InCallLayouts.getLayoutKey());
        Resources res = RuntimeEnvironment.getApplication().getResources();
        assertEquals("layout", res.getResourceTypeName(InCallLayouts.getLayoutKey()));
        assertTrue(res.getStringArray(InCallLayouts.getCannedResponsesRes()).length > 0);
        assertEquals("drawable", res.getResourceTypeName(InCallLayouts.getUnknownPictureRes()));
    }
}
