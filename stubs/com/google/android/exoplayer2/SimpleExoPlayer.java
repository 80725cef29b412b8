// Stand-in for ExoPlayer 2, which no registry here serves: only what ExoPlayerHelper calls.
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.trackselection.TrackSelector;

import java.util.List;

public class SimpleExoPlayer {
    public final List<Renderer> renderers;
    public final TrackSelector trackSelector;
    public MediaSource mediaSource;
    public boolean stopped;
    public boolean released;

    SimpleExoPlayer(List<Renderer> renderers, TrackSelector trackSelector) {
        this.renderers = renderers;
        this.trackSelector = trackSelector;
    }

    /**
     * Only records the source; ExoPlayer's prepare starts loading and buffering it.
     */
    public void prepare(MediaSource mediaSource) {
        this.mediaSource = mediaSource;
        stopped = false;
    }

    public void stop() {
        stopped = true;
    }

    public void release() {
        released = true;
    }
}
