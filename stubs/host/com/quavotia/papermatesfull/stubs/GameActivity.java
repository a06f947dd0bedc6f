/*
 * Stand-in for the game's activity (the engine's, not this code's): the launcher that
 * notifications open. Like the game, it starts SdkMain with its backend's URL when it is created
 * and disposes of it when it is destroyed.
 */
package com.quavotia.papermatesfull.stubs;

import android.app.Activity;
import android.os.Bundle;

import com.beltabex.SdkMain;

public class GameActivity extends Activity {
    private static String sBackendUrl;

    /**
     * The game's setting: where its backend is
     */
    public static void setBackendUrl(String url) {
        sBackendUrl = url;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SdkMain.init(this, sBackendUrl);
    }

    @Override
    protected void onDestroy() {
        SdkMain.dispose();
        super.onDestroy();
    }
}
