/*
 * Stand-in for the game's activity (the engine's, not this code's): the launcher that
 * notifications open and the activity that the game hands to SdkMain.
 */
package com.quavotia.papermatesfull.stubs;

import android.app.Activity;

public class GameActivity extends Activity {
}
