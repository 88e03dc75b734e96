// Stand-in for the maker's in-app billing player activity library (billing is not rebuilt
// here): the player activity alone, with no purchase flow, so nothing in it answers paid.
package jp.obririx.android.common.iab;

import com.unity3d.player.UnityPlayerActivity;

public class KonamiIabUnityPlayerActivity extends UnityPlayerActivity {
}
