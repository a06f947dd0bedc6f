/*
 * Checks that starting the game activity wires up the SDK. The activity and its application
 * context become the current ones, the backend URL given before start becomes the base of the
 * products URL, and each manager getter returns its real implementation class.
 */
package com.beltabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.beltabex.common.ClientConfig;
import com.beltabex.common.CurrentContextStorage;
import com.beltabex.inapp.InAppManagerImpl;
import com.beltabex.push.PushAgentImpl;
import com.beltabex.rcontent.ContentManagerImpl;
import com.quavotia.papermatesfull.stubs.GameActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SdkMainTest {

    @Test
    public void theGameStartsTheRealManagersOnItsContext() {
        // Must be set before the activity is built, because the products URL asserted below is
        // this value joined with api/products, with one '/' between them.
        GameActivity.setBackendUrl("http://127.0.0.1:1");
        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();

        // The stored activity must be this very instance, not a copy, so assertSame is used.
        assertSame(game, CurrentContextStorage.getActivity());
        assertSame(game.getApplicationContext(), CurrentContextStorage.getAppContext());
        assertEquals("http://127.0.0.1:1/api/products", ClientConfig.getProductsUrl());
        assertTrue(SdkMain.getInAppManager() instanceof InAppManagerImpl);
        assertTrue(SdkMain.getContentManager() instanceof ContentManagerImpl);
        assertTrue(SdkMain.getPushAgent() instanceof PushAgentImpl);
    }
}
