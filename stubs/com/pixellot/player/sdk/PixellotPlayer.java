/*
 * Stand-in for the Pixellot player SDK's video view, as no registry reached here serves the SDK. It
 * is a TextureView. Robolectric gives a TextureView no surface of its own, so this one hands its
 * listener a SurfaceTexture once it has a size, and each new size after that, as a device would.
 */
package com.pixellot.player.sdk;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.TextureView;

public class PixellotPlayer extends TextureView {
    private SurfaceTexture surface;

    public PixellotPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public SurfaceTexture getSurfaceTexture() {
        return surface;
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        SurfaceTextureListener listener = getSurfaceTextureListener();
        if (listener == null || width == 0 || height == 0) {
            return;
        }
        if (surface == null) {
            surface = new SurfaceTexture(0);
            listener.onSurfaceTextureAvailable(surface, width, height);
        } else {
            listener.onSurfaceTextureSizeChanged(surface, width, height);
        }
    }
}
