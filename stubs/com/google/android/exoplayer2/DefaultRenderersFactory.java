// Stand-in for ExoPlayer 2, which no registry here serves: only what ExoPlayerHelper calls.
package com.google.android.exoplayer2;

import android.content.Context;
import android.os.Handler;

import com.google.android.exoplayer2.audio.AudioProcessor;
import com.google.android.exoplayer2.audio.AudioRendererEventListener;
import com.google.android.exoplayer2.audio.MediaCodecAudioRenderer;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.drm.FrameworkMediaCrypto;
import com.google.android.exoplayer2.mediacodec.MediaCodecSelector;

import java.util.ArrayList;

/** Builds the player's renderers; only audio renderers exist in this stand-in. */
public class DefaultRenderersFactory {
    public final Context context;

    public DefaultRenderersFactory(Context context) {
        this.context = context;
    }

    /**
     * Builds only audio renderers, passing no DRM, handler, listener or processors and extension
     * mode 0; ExoPlayer's factory also builds video, text and metadata renderers.
     */
    ArrayList<Renderer> createRenderers() {
        ArrayList<Renderer> out = new ArrayList<>();
        buildAudioRenderers(context, null, new AudioProcessor[0], null, null, 0, out);
        return out;
    }

    protected void buildAudioRenderers(Context context, DrmSessionManager<FrameworkMediaCrypto> drmSessionManager, AudioProcessor[] audioProcessors, Handler eventHandler, AudioRendererEventListener eventListener, int extensionRendererMode, ArrayList<Renderer> out) {
        // No sink given: the renderer would use the platform's default audio output.
        out.add(new MediaCodecAudioRenderer(context, MediaCodecSelector.DEFAULT, drmSessionManager, false, eventHandler, eventListener, null));
    }
}
