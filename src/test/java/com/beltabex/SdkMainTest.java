package com.beltabex;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.beltabex.common.CurrentContextStorage;
import com.beltabex.inapp.InAppManagerImpl;
import com.beltabex.push.PushAgentImpl;
import com.beltabex.rcontent.ContentManagerImpl;
import com.quavotia.papermatesfull.stubs.GameActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SdkMainTest {

    @After
    public void tearDown() {
        SdkMain.dispose();
    }

    @Test
    public void initCreatesTheManagersOnTheGamesContext() {
        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();

        SdkMain.init(game, "http://127.0.0.1:1");

        assertSame(game, CurrentContextStorage.getActivity());
        assertSame(game.getApplicationContext(), CurrentContextStorage.getAppContext());
        assertTrue(SdkMain.getInAppManager() instanceof InAppManagerImpl);
        assertTrue(SdkMain.getContentManager() instanceof ContentManagerImpl);
        assertTrue(SdkMain.getPushAgent() instanceof PushAgentImpl);
        assertNotNull(SdkMain.getInAppManager().getPurchasedNonConsumables());
    }
}
