// Stand-in for ExoPlayer 2, which no registry here serves: only what ExoPlayerHelper calls.
package com.google.android.exoplayer2.drm;

public interface DrmSessionManager<T> {
}
