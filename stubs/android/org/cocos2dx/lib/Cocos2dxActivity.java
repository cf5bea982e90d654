// Stand-in for the game engine's (Cocos2d-x) base activity: a plain Activity.
package org.cocos2dx.lib;

import android.app.Activity;

public class Cocos2dxActivity extends Activity {
}
