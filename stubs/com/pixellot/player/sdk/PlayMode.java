/*
 * Stand-in for the Pixellot player SDK, which no registry reached here serves: the play modes that
 * the app names, each with a stream of its own.
 */
package com.pixellot.player.sdk;

public enum PlayMode {
    HD,
    HIGHLIGHT,
    PANORAMIC
}
