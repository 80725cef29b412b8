/*
 * Builds one ExoPlayer instance, can route its audio through a spatial audio engine, and prepares
 * it with local, DASH, SmoothStreaming or HLS media. createInstance turns the requested channel
 * count and channel-map name into a ChannelMap. When that map is valid and the sample rate is
 * positive, it builds the engine, a decoder queue and a sink, and creates the player through a
 * renderers factory that writes audio to that sink; otherwise it creates a default player. The
 * player, the engine objects and the last map and rate are shared state, so createInstance must
 * run before any prepare method. destroyInstance releases all of it.
 */
package io.pelnorio.exoplayerlib;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.support.annotation.Keep;
import android.support.annotation.Nullable;
import android.util.Log;

import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Renderer;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.audio.AudioProcessor;
import com.google.android.exoplayer2.audio.AudioRendererEventListener;
import com.google.android.exoplayer2.audio.AudioSink;
import com.google.android.exoplayer2.audio.MediaCodecAudioRenderer;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.drm.FrameworkMediaCrypto;
import com.google.android.exoplayer2.mediacodec.MediaCodecSelector;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.DefaultSsChunkSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.cybera.audio360.AudioEngine;
import com.cybera.audio360.ChannelMap;
import com.cybera.audio360.SpatDecoderQueue;
import com.cybera.audio360.TBQuat;
import com.cybera.audio360exo2.Audio360Sink;

import java.util.ArrayList;

@Keep
public class ExoPlayerHelper {

    /**
     * The single player handed out by createInstance; it is null before the first call and after
     * destroyInstance.
     */
    private SimpleExoPlayer player;

    /**
     * Kept for the life of the helper, so it exists even when no engine does;
     * setSpatialOrientation overwrites its four components in place.
     */
    private TBQuat spatialOrientation;
    private AudioEngine audioEngine;
    /**
     * The map and sample rate of the current player; createInstance compares the next request with
     * them to decide whether to reuse the player or rebuild it.
     */
    private ChannelMap currentAudioMap;
    private int currentAudioSampleRate;
    /**
     * The engine, the queue and the sink exist only while a spatial-audio player is alive.
     * destroyInstance releases them and sets them back to null.
     */
    private SpatDecoderQueue spatQueue;
    private Audio360Sink audio360Sink;

    /**
     * One meter for the helper's whole life, so bandwidth estimates carry over when the player is
     * rebuilt.
     */
    private DefaultBandwidthMeter defaultBandwidthMeter;
    /**
     * Built lazily on the first createInstance with that call's context, then reused by every
     * later player.
     */
    private DataSource.Factory dataSourceFactory;
    /**
     * Has no bandwidth listener, so manifest downloads made through it do not feed the bandwidth
     * estimate.
     */
    private DataSource.Factory noBandwidthDataSourceFactory;

    /**
     * Unknown counts, and unknown names for 1 or 2 channels, give INVALID, which createInstance
     * treats as "no spatial audio". For 4, 6 and 8 channels an unknown name falls back to a
     * default map; for 9, 10 and 11 the name is ignored. Example: (4, null) becomes "" and hits
     * default, giving AMBIX_4; (2, null) stays INVALID; (3, "TBE_4") is INVALID because the count
     * does not match.
     */
    public static ChannelMap audioDetailsToChannelMap(int channelCount, String channelMapString)
    {
        ChannelMap audioMap = ChannelMap.INVALID;

        // The three-argument createInstance passes no channel map; fall back to the per-count defaults
        if (channelMapString == null) {
            channelMapString = "";
        }

        // A count of -1, as passed by the one-argument createInstance, matches no case, so the
        // result is INVALID.
        switch (channelCount)
        {
            case 1: // MONO
                switch (channelMapString)
                {
                    case "HEADLOCKED_CHANNEL0":
                        audioMap = ChannelMap.HEADLOCKED_CHANNEL0;
                        break;
                    case "HEADLOCKED_CHANNEL1":
                        audioMap = ChannelMap.HEADLOCKED_CHANNEL1;
                        break;
                    // Plain mono is deliberately left INVALID, so it plays through the default
                    // audio path.
                    case "MONO":
                        audioMap = ChannelMap.INVALID;
                        break;
                    case "TBE_CHANNEL0":
                        audioMap = ChannelMap.TBE_CHANNEL0;
                        break;
                    case "TBE_CHANNEL1":
                        audioMap = ChannelMap.TBE_CHANNEL1;
                        break;
                    case "TBE_CHANNEL2":
                        audioMap = ChannelMap.TBE_CHANNEL2;
                        break;
                    case "TBE_CHANNEL3":
                        audioMap = ChannelMap.TBE_CHANNEL3;
                        break;
                    case "TBE_CHANNEL4":
                        audioMap = ChannelMap.TBE_CHANNEL4;
                        break;
                    case "TBE_CHANNEL5":
                        audioMap = ChannelMap.TBE_CHANNEL5;
                        break;
                    case "TBE_CHANNEL6":
                        audioMap = ChannelMap.TBE_CHANNEL6;
                        break;
                    case "TBE_CHANNEL7":
                        // This is the last case of the inner switch, so it does not fall through
                        // without a break.
                        audioMap = ChannelMap.TBE_CHANNEL7;
                }
                break;
            case 2: // STEREO
                switch (channelMapString)
                {
                    case "HEADLOCKED_STEREO":
                        audioMap = ChannelMap.HEADLOCKED_STEREO;
                        break;
                    case "TBE_8_PAIR0":
                        audioMap = ChannelMap.TBE_8_PAIR0;
                        break;
                    case "TBE_8_PAIR1":
                        audioMap = ChannelMap.TBE_8_PAIR1;
                        break;
                    case "TBE_8_PAIR2":
                        audioMap = ChannelMap.TBE_8_PAIR2;
                        break;
                    case "TBE_8_PAIR3":
                        audioMap = ChannelMap.TBE_8_PAIR3;
                        break;
                    // Plain stereo, like mono, yields INVALID and uses the default player.
                    case "STEREO":
                        audioMap = ChannelMap.INVALID;
                        break;
                }
                break;
            case 4: // AMBIX_4
                switch (channelMapString)
                {
                    case "TBE_4":
                        audioMap = ChannelMap.TBE_4;
                        break;
                    case "AMBIX_4":
                    // Any name other than "TBE_4", including the empty string, selects AMBIX_4.
                    default:
                        audioMap = ChannelMap.AMBIX_4;
                        break;
                }
                break;
            case 6: // TBE_6
                switch (channelMapString)
                {
                    case "TBE_4_2":
                        audioMap = ChannelMap.TBE_4_2;
                        break;
                    case "TBE_6":
                    default:
                        audioMap = ChannelMap.TBE_6;
                        break;
                }
                break;
            case 8: // TBE_8
                switch (channelMapString)
                {
                    case "TBE_6_2":
                        audioMap = ChannelMap.TBE_6_2;
                        break;
                    case "TBE_8":
                    default:
                        audioMap = ChannelMap.TBE_8;
                        break;
                }
                break;
            case 9: // AMBIX_9
                audioMap = ChannelMap.AMBIX_9;
                break;
            case 10: // TBE_8_2
                audioMap = ChannelMap.TBE_8_2;
                break;
            case 11: // AMBIX_9_2
                audioMap = ChannelMap.AMBIX_9_2;
                break;
        }

        return audioMap;
    }

    /**
     * Replaces the default audio renderers with one MediaCodec renderer that writes into the given
     * sink. Extension renderers and the passed audio processors are therefore not used.
     */
    private class SpatialRenderersFactory extends DefaultRenderersFactory {

        private AudioSink audioSink;

        public SpatialRenderersFactory(Context context, AudioSink audioSink) {
            super(context);

            this.audioSink = audioSink;
        }

        @Override
        protected void buildAudioRenderers(Context context, @Nullable DrmSessionManager<FrameworkMediaCrypto> drmSessionManager, AudioProcessor[] audioProcessors, Handler eventHandler, AudioRendererEventListener eventListener, int extensionRendererMode, ArrayList<Renderer> out) {
            // The true argument lets clear samples play before DRM keys arrive; eventHandler and
            // eventListener keep the player's audio events working.
            out.add(new MediaCodecAudioRenderer(context, MediaCodecSelector.DEFAULT, drmSessionManager, true, eventHandler, eventListener, audioSink));
        }
    }

    public ExoPlayerHelper() {
        defaultBandwidthMeter = new DefaultBandwidthMeter();

        // Define rotation quaternion
        spatialOrientation = new TBQuat();
    }

    /**
     * Passes -1 for both channel count and sample rate, which always produces the default,
     * non-spatial player.
     */
    public SimpleExoPlayer createInstance(Context context) {
        return createInstance(context, -1, -1, null) ;
    }

    public SimpleExoPlayer createInstance(Context context, int audioChannelCount, int audioSampleRate) {
        return createInstance(context, audioChannelCount, audioSampleRate, null);
    }

    public SimpleExoPlayer createInstance(Context context, int audioChannelCount, int audioSampleRate, String audioChannelMap) {
        ChannelMap audioMap = audioDetailsToChannelMap(audioChannelCount, audioChannelMap);

        Log.w("Unity", "player: " + (player == null) + " - currentAudioMap: " + currentAudioMap + " - audioMap: " + audioMap + " - currentAudioSampleRate: " + currentAudioSampleRate + " - audioSampleRate: " + audioSampleRate);

        if (player != null) {
            // Reuse needs the same map. The sample rate must also match, unless the map is
            // INVALID, in which case the rate has no effect. For example, two plain calls with -1
            // then 0 return the same player. Any other change tears the old player down first.
            if (audioMap == currentAudioMap && (audioSampleRate == currentAudioSampleRate || audioMap == ChannelMap.INVALID)) {
                Log.w("Unity", "returning existing player");
                return player;
            } else {
                Log.w("Unity", "destroying existing player");
                destroyInstance();
            }
        }

        // Stored before the build, so the next call compares against this request.
        currentAudioMap = audioMap;
        currentAudioSampleRate = audioSampleRate;

        // ExoPlayer's adaptive selection needs 6000 ms of buffer before switching up. It switches
        // down once the buffer falls below 20000 ms, keeps 8000 ms after discarding, and uses 85%
        // of the estimated bandwidth.
        TrackSelection.Factory videoTrackSelectionFactory =
                new AdaptiveTrackSelection.Factory(defaultBandwidthMeter, 6000, 20000, 8000, .85f);

        TrackSelector trackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);

        // create instance
        if (currentAudioMap != ChannelMap.INVALID && currentAudioSampleRate > 0) {
            // Spatial path. The queue is created from the engine and started before the sink wraps
            // it. The sink is also given the engine's output latency.
            Log.w("Unity", "Using Audio360");

            // Create AudioEngine
            audioEngine = AudioEngine.create(currentAudioSampleRate, context);
            Log.w("Unity", "AudioEngine created with sample rate: " + currentAudioSampleRate);

            // Create spatialiser
            spatQueue = audioEngine.createSpatDecoderQueue();
            Log.w("Unity", "spatqueue created");

            // Start audio engine
            audioEngine.start();
            Log.w("Unity", "AudioEngine started");

            // Create audio sink
            audio360Sink = new Audio360Sink(spatQueue, currentAudioMap, audioEngine.getOutputLatencyMs());
            Log.w("Unity", "AudioSink created");

            // Create player
            player = ExoPlayerFactory.newSimpleInstance(new SpatialRenderersFactory(context, audio360Sink), trackSelector);
            Log.w("Unity", "SimpleExoPlayer created");
        } else {
            // Default path: ExoPlayer's standard renderers with the same track selector.
            player = ExoPlayerFactory.newSimpleInstance(context, trackSelector);
        }

        // The null checks keep the factories across rebuilds, so a later createInstance with
        // another context reuses the first one's.
        if (dataSourceFactory == null) {
            dataSourceFactory = new DefaultDataSourceFactory(context, defaultBandwidthMeter, new DefaultHttpDataSourceFactory(Util.getUserAgent(context, "gallanix"), defaultBandwidthMeter));
        }

        if (noBandwidthDataSourceFactory == null) {
            noBandwidthDataSourceFactory = new DefaultDataSourceFactory(context, null, new DefaultHttpDataSourceFactory(Util.getUserAgent(context, "gallanix"), null));
        }

        return player;
    }

    /**
     * Throws unless createInstance has run. The URL goes through an extractor source meant for
     * single progressive files; DefaultDataSourceFactory picks the data source from the URI
     * scheme.
     */
    public void prepareLocalMedia(String url) {
        if (player == null) {
            throw new IllegalStateException("Exoplayer instance not created yet. Call createInstance(Context) to create instance");
        }

        MediaSource mediaSource = new ExtractorMediaSource.Factory(dataSourceFactory).createMediaSource(Uri.parse(url));

        player.prepare(mediaSource);
    }

    public void prepareDashStream(String url) {
        if (player == null) {
            throw new IllegalStateException("Exoplayer instance not created yet. Call createInstance(Context) to create instance");
        }

        // Media chunks load through the metered factory so they drive adaptive selection. The
        // manifest loads through the unmetered one.
        MediaSource mediaSource = new DashMediaSource.Factory(new DefaultDashChunkSource.Factory(dataSourceFactory), noBandwidthDataSourceFactory).createMediaSource(Uri.parse(url));

        player.prepare(mediaSource);
    }

    public void prepareSsStream(String url) {
        if (player == null) {
            throw new IllegalStateException("Exoplayer instance not created yet. Call createInstance(Context) to create instance");
        }

        // Same split as DASH: chunks are metered and the manifest is not.
        MediaSource mediaSource = new SsMediaSource.Factory(new DefaultSsChunkSource.Factory(dataSourceFactory), noBandwidthDataSourceFactory).createMediaSource(Uri.parse(url));

        player.prepare(mediaSource);
    }

    public void prepareHlsStream(String url) {
        if (player == null) {
            throw new IllegalStateException("Exoplayer instance not created yet. Call createInstance(Context) to create instance");
        }

        // Chunkless preparation lets the player prepare from the playlists alone when they
        // describe the formats, without loading a media segment first.
        MediaSource mediaSource = new HlsMediaSource.Factory(dataSourceFactory).setAllowChunklessPreparation(true).createMediaSource(Uri.parse(url));

        player.prepare(mediaSource);
    }

    /**
     * Always stores the rotation, but applies it only when an engine exists. An engine created
     * later gets the stored value only when this method is called again.
     */
    public void setSpatialOrientation(float x, float y, float z, float w) {
        spatialOrientation.setX(x);
        spatialOrientation.setY(y);
        spatialOrientation.setZ(z);
        spatialOrientation.setW(w);

        if (audioEngine != null) {
            audioEngine.setListenerRotation(spatialOrientation);
        }
    }
    /**
     * The player is stopped and released first, so its renderer stops writing into the sink before
     * the sink and the queue behind it are freed. Afterwards createInstance builds from scratch.
     */
    public void destroyInstance() {
        // release player resources

        Log.w("Unity", "Player stop");
        player.stop();
        player.release();
        Log.w("Unity", "player release");

        if(audio360Sink!=null)
        {
            audio360Sink.release();
            Log.w("Unity", "audio360Sink release");
        }

        if (audioEngine != null) {
            Log.w("Unity", "audioEngine suspend & delete");
            // The engine is suspended before its queue is destroyed and the engine itself is
            // deleted; spatQueue is cleared so a later teardown does not destroy it twice.
            audioEngine.suspend();

            if(spatQueue!=null) {
                Log.w("Unity", "destroySpatDecoderQueue");
                audioEngine.destroySpatDecoderQueue(spatQueue);
                spatQueue = null;
            }
            audioEngine.delete();
        }
        // Nulling these fields makes the next createInstance build a new player, and makes
        // setSpatialOrientation skip the deleted engine.
        audioEngine = null;
        audio360Sink = null;
        player = null;
    }

}
