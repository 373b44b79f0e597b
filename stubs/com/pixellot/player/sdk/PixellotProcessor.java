/*
 * Stand-in for the Pixellot player SDK's processor, as no registry reached here serves the SDK. It
 * plays the stream of the current play mode (HD at first) through android.media.MediaPlayer, which
 * Robolectric plays as its ShadowMediaPlayer. Offsets, durations and jumps are in seconds.
 */
package com.pixellot.player.sdk;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Surface;

import java.io.IOException;
import java.util.EnumMap;
import java.util.Map;

public class PixellotProcessor {
    private final Context context;
    private final Map<PlayMode, Uri> streams;
    private final OnPlayerReadyListener listener;
    private SurfaceTexture texture;
    private PlayMode playMode = PlayMode.HD;
    private MediaPlayer mediaPlayer;
    private Surface surface;
    private boolean prepared;
    private boolean playing;
    private boolean seeking;
    // Where the next stream opens, or where a seek under way lands, in milliseconds.
    private int offsetMillis;

    private PixellotProcessor(Builder builder) {
        context = builder.context;
        streams = builder.streams;
        listener = builder.listener;
        texture = builder.player.getSurfaceTexture();
    }

    /** Opens the stream of the current mode and plays it; a second start while playing changes nothing. */
    public void start() {
        if (mediaPlayer == null) {
            open();
        }
        resume();
    }

    public void resume() {
        playing = true;
        if (prepared && !mediaPlayer.isPlaying()) {
            mediaPlayer.start();
        }
    }

    public void pause() {
        playing = false;
        if (prepared) {
            mediaPlayer.pause();
        }
    }

    /** Stops and releases the stream; a later start plays it again from the beginning. */
    public void stop() {
        playing = false;
        offsetMillis = 0;
        release();
    }

    /** Plays the stream of another mode from the same position. */
    public void changePlayMode(PlayMode playMode) {
        offsetMillis = positionMillis();
        this.playMode = playMode;
        release();
        open();
    }

    public void jumpBackwards(int seconds) {
        jumpToTimestamp(Math.max(0, getCurrentOffset() - seconds));
    }

    public void jumpToTimestamp(int seconds) {
        seekTo(seconds * 1000);
    }

    public int getCurrentOffset() {
        return positionMillis() / 1000;
    }

    public long getDuration() {
        return prepared ? mediaPlayer.getDuration() / 1000 : 0;
    }

    public void setTexture(SurfaceTexture texture) {
        this.texture = texture;
        if (mediaPlayer != null) {
            show();
        }
    }

    public void setSurfaceSize(int width, int height) {
        if (texture != null) {
            texture.setDefaultBufferSize(width, height);
        }
    }

    /** The stand-in records nothing, so there is nothing to stop. */
    public void stopRecording() {
    }

    private void seekTo(int millis) {
        offsetMillis = millis;
        if (prepared) {
            seeking = true;
            mediaPlayer.seekTo(millis);
        }
    }

    private int positionMillis() {
        return prepared && !seeking ? mediaPlayer.getCurrentPosition() : offsetMillis;
    }

    private void open() {
        mediaPlayer = new MediaPlayer();
        if (texture != null) {
            show();
        }
        mediaPlayer.setOnSeekCompleteListener(player -> seeking = false);
        mediaPlayer.setOnPreparedListener(player -> {
            prepared = true;
            if (offsetMillis > 0) {
                seekTo(offsetMillis);
            }
            if (playing) {
                player.start();
            }
            listener.onPlayerReady();
        });
        try {
            mediaPlayer.setDataSource(context, streams.get(playMode));
            mediaPlayer.prepareAsync();
        } catch (IOException | RuntimeException e) {
            release();
            listener.onError(e);
        }
    }

    /** Shows the player on a surface of the current texture, releasing the one before. */
    private void show() {
        if (surface != null) {
            surface.release();
        }
        surface = new Surface(texture);
        mediaPlayer.setSurface(surface);
    }

    private void release() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (surface != null) {
            surface.release();
            surface = null;
        }
        prepared = false;
        seeking = false;
    }

    public static class Builder {
        private final Context context;
        private final Map<PlayMode, Uri> streams = new EnumMap<>(PlayMode.class);
        private PixellotPlayer player;
        private OnPlayerReadyListener listener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder info(PlayMode playMode, Uri stream) {
            streams.put(playMode, stream);
            return this;
        }

        public Builder player(PixellotPlayer player) {
            this.player = player;
            return this;
        }

        public Builder listener(OnPlayerReadyListener listener) {
            this.listener = listener;
            return this;
        }

        public PixellotProcessor build() {
            return new PixellotProcessor(this);
        }
    }
}
