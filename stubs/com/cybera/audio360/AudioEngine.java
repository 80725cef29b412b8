// Stand-in for the Audio360 native spatial-audio engine, which no registry here serves: only what
// ExoPlayerHelper calls, keeping what it is handed.
package com.cybera.audio360;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class AudioEngine {
    public final int sampleRate;
    public final List<SpatDecoderQueue> queues = new ArrayList<>();
    public boolean started;
    public boolean suspended;
    public boolean deleted;
    public TBQuat listenerRotation;

    private AudioEngine(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    public static AudioEngine create(int sampleRate, Context context) {
        return new AudioEngine(sampleRate);
    }

    public SpatDecoderQueue createSpatDecoderQueue() {
        SpatDecoderQueue queue = new SpatDecoderQueue();
        queues.add(queue);
        return queue;
    }

    public void destroySpatDecoderQueue(SpatDecoderQueue queue) {
        queues.remove(queue);
    }

    public void start() {
        started = true;
        suspended = false;
    }

    public void suspend() {
        suspended = true;
    }

    public void delete() {
        deleted = true;
    }

    /** No device output here, so no output latency. */
    public float getOutputLatencyMs() {
        return 0;
    }

    public void setListenerRotation(TBQuat rotation) {
        listenerRotation = rotation;
    }
}
