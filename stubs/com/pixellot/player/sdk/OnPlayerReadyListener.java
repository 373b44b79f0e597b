/*
 * Stand-in for the Pixellot player SDK, which no registry reached here serves: the listener that a
 * PixellotProcessor tells of its player.
 */
package com.pixellot.player.sdk;

import com.google.android.exoplayer2.SimpleExoPlayer;

public interface OnPlayerReadyListener {
    void onPlayerCreated(SimpleExoPlayer exoPlayer);

    /** A stream is prepared: its duration is known. */
    void onPlayerReady();

    void onPlayerReleased();

    /** A stream cannot be opened. */
    void onError(Exception e);

    void onPlayerStateChanged(int state);
}
