// Stand-in for ExoPlayer 2, which no registry here serves: only what ExoPlayerHelper calls.
package com.google.android.exoplayer2.audio;

import android.content.Context;
import android.os.Handler;

import com.google.android.exoplayer2.Renderer;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.drm.FrameworkMediaCrypto;
import com.google.android.exoplayer2.mediacodec.MediaCodecSelector;

public class MediaCodecAudioRenderer implements Renderer {
    public final AudioSink audioSink;

    /**
     * Keeps only the sink and ignores every other argument, unlike ExoPlayer's renderer.
     */
    public MediaCodecAudioRenderer(Context context, MediaCodecSelector mediaCodecSelector, DrmSessionManager<FrameworkMediaCrypto> drmSessionManager, boolean playClearSamplesWithoutKeys, Handler eventHandler, AudioRendererEventListener eventListener, AudioSink audioSink) {
        this.audioSink = audioSink;
    }
}
