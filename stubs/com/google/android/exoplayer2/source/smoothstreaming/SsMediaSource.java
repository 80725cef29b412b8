// Stand-in for ExoPlayer 2, which no registry here serves: only what ExoPlayerHelper calls.
package com.google.android.exoplayer2.source.smoothstreaming;

import android.net.Uri;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.DataSource;

/**
 * Unlike ExoPlayer's SsMediaSource, which fetches the manifest and loads chunks when prepared,
 * this stub only stores the URI and both factories.
 */
public final class SsMediaSource implements MediaSource {
    public final Uri uri;
    public final DefaultSsChunkSource.Factory chunkSourceFactory;
    public final DataSource.Factory manifestDataSourceFactory;

    private SsMediaSource(Uri uri, DefaultSsChunkSource.Factory chunkSourceFactory, DataSource.Factory manifestDataSourceFactory) {
        this.uri = uri;
        this.chunkSourceFactory = chunkSourceFactory;
        this.manifestDataSourceFactory = manifestDataSourceFactory;
    }

    public static final class Factory {
        private final DefaultSsChunkSource.Factory chunkSourceFactory;
        private final DataSource.Factory manifestDataSourceFactory;

        public Factory(DefaultSsChunkSource.Factory chunkSourceFactory, DataSource.Factory manifestDataSourceFactory) {
            this.chunkSourceFactory = chunkSourceFactory;
            this.manifestDataSourceFactory = manifestDataSourceFactory;
        }

        public SsMediaSource createMediaSource(Uri uri) {
            return new SsMediaSource(uri, chunkSourceFactory, manifestDataSourceFactory);
        }
    }
}
