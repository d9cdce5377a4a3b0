/*
 * Stand-in for the bundled player's constants, which can't be had here: only the player type that
 * RewardVideoView names.
 */
package com.vivo.google.android.exoplayer3.extend;

public class VideoConstant {

    public enum PlayerType {
        EXO
    }
}
