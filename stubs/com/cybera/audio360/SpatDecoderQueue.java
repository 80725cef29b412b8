// Stand-in for the Audio360 native spatial-audio engine, which no registry here serves: only what
// ExoPlayerHelper calls, keeping what it is handed.
package com.cybera.audio360;

public class SpatDecoderQueue {
    SpatDecoderQueue() {
    }
}
