/*
 * Creates a dynamic link for comeback code AB12 and waits until the engine gets onUrlCompletion
 * with the long link, whose game URL is percent-encoded into its link parameter, and false.
 */
package com.example.util;

import com.example.sgf.SgfApp;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DynamicLinkTest {
    @Rule public final SgfApp app = new SgfApp();

    @Test
    public void withNoShortLinkTheEngineGetsTheLongOne() {
        app.start(null);
        YWPDynamicLinkHelper.createDynamicLink("AB12");
        app.await("onUrlCompletion(\"https://links.example/?link=https%3A%2F%2Fgame.example%2F%3Fcomeback_code%3DAB12"
                + "&apn=com.example.sgf&ibi=com.studio.YWP&isi=YOUR_APP_STORE_ID\", false)");
    }
}
