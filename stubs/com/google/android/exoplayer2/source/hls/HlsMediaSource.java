// Stand-in for ExoPlayer 2, which no registry here serves: only what ExoPlayerHelper calls.
package com.google.android.exoplayer2.source.hls;

import android.net.Uri;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.DataSource;

/**
 * Unlike ExoPlayer's HlsMediaSource, which loads playlists and segments when prepared, this stub
 * only records the URI, factory and chunkless-preparation flag.
 */
public final class HlsMediaSource implements MediaSource {
    public final Uri uri;
    public final DataSource.Factory dataSourceFactory;
    public final boolean allowChunklessPreparation;

    private HlsMediaSource(Uri uri, DataSource.Factory dataSourceFactory, boolean allowChunklessPreparation) {
        this.uri = uri;
        this.dataSourceFactory = dataSourceFactory;
        this.allowChunklessPreparation = allowChunklessPreparation;
    }

    public static final class Factory {
        private final DataSource.Factory dataSourceFactory;
        private boolean allowChunklessPreparation;

        public Factory(DataSource.Factory dataSourceFactory) {
            this.dataSourceFactory = dataSourceFactory;
        }

        public Factory setAllowChunklessPreparation(boolean allowChunklessPreparation) {
            this.allowChunklessPreparation = allowChunklessPreparation;
            return this;
        }

        public HlsMediaSource createMediaSource(Uri uri) {
            return new HlsMediaSource(uri, dataSourceFactory, allowChunklessPreparation);
        }
    }
}
