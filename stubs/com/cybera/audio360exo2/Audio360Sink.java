// Stand-in for the Audio360 native spatial-audio engine, which no registry here serves: only what
// ExoPlayerHelper calls, keeping what it is handed.
package com.cybera.audio360exo2;

import com.cybera.audio360.ChannelMap;
import com.cybera.audio360.SpatDecoderQueue;
import com.google.android.exoplayer2.audio.AudioSink;

/** ExoPlayer audio sink writing decoded audio into an Audio360 decoder queue. */
public class Audio360Sink implements AudioSink {
    public final SpatDecoderQueue queue;
    public final ChannelMap channelMap;
    public final float latencyMs;
    public boolean released;

    public Audio360Sink(SpatDecoderQueue queue, ChannelMap channelMap, float latencyMs) {
        this.queue = queue;
        this.channelMap = channelMap;
        this.latencyMs = latencyMs;
    }

    public void release() {
        released = true;
    }
}
