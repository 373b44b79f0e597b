/*
 * Stand-in for ExoPlayer's player type, which no registry reached here serves. The app only names it
 * in OnPlayerReadyListener.onPlayerCreated and calls none of its members.
 */
package com.google.android.exoplayer2;

public class SimpleExoPlayer {
}
