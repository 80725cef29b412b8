// Stand-in for the Unity engine's activity (com.unity3d.player.UnityPlayerActivity): Unity is not
// rebuilt here, so this is a plain Activity that ServiceInteractActivity extends.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}
