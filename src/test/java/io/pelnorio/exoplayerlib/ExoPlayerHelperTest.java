/*
 * Checks how ExoPlayerHelper builds, reuses, feeds and tears down its player and the optional
 * spatial audio engine, using Audio360 classes here that record the calls made on them. The
 * helper's private audioEngine, spatialOrientation and defaultBandwidthMeter fields are read by
 * reflection, so renaming them breaks these tests. A spatial player's single audio renderer writes
 * to an Audio360Sink that is fed by one of the engine's decoder queues. A standard player has
 * neither sink nor engine.
 */
package io.pelnorio.exoplayerlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.cybera.audio360.AudioEngine;
import com.cybera.audio360.ChannelMap;
import com.cybera.audio360.TBQuat;
import com.cybera.audio360exo2.Audio360Sink;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.audio.MediaCodecAudioRenderer;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ExoPlayerHelperTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final ExoPlayerHelper helper = new ExoPlayerHelper();

    private AudioEngine engine() {
        return ReflectionHelpers.getField(helper, "audioEngine");
    }

    private static Audio360Sink sink(SimpleExoPlayer player) {
        // Every player here has exactly one renderer, the audio one. For a standard player its
        // sink is null, and the cast passes the null through.
        assertEquals(1, player.renderers.size());
        return (Audio360Sink) ((MediaCodecAudioRenderer) player.renderers.get(0)).audioSink;
    }

    @Test
    public void standardPlayerHasPlainAudioAndNoEngine() {
        SimpleExoPlayer player = helper.createInstance(context);
        assertNull(sink(player));
        assertNull(engine());
    }

    @Test
    public void spatialPlayerIsKeptForTheSameSettingsAndRebuiltForOthers() {
        SimpleExoPlayer player = helper.createInstance(context, 4, 48000, "AMBIX_4");
        AudioEngine engine = engine();
        // The engine gets the requested sample rate and is started, and its only decoder queue
        // goes to the sink along with the channel map.
        assertEquals(48000, engine.sampleRate);
        assertTrue(engine.started);
        assertEquals(1, engine.queues.size());
        assertSame(engine.queues.get(0), sink(player).queue);
        assertEquals(ChannelMap.AMBIX_4, sink(player).channelMap);
        // The same count, rate and map return the same player rather than building a new one.
        assertSame(player, helper.createInstance(context, 4, 48000, "AMBIX_4"));

        // A different rate releases the old player and deletes its engine, and the new player gets
        // an engine at 44100 Hz.
        SimpleExoPlayer rebuilt = helper.createInstance(context, 4, 44100, "AMBIX_4");
        assertNotSame(player, rebuilt);
        assertTrue(player.released);
        assertTrue(engine.deleted);
        assertEquals(44100, engine().sampleRate);

        // This setup brings no engine. The next call keeps the player although its rate differs,
        // so without an engine the rate does not decide reuse.
        SimpleExoPlayer stereo = helper.createInstance(context, 2, 44100, "STEREO");
        assertNull(engine());
        assertSame(stereo, helper.createInstance(context, 2, 48000, "STEREO"));
    }

    @Test
    public void channelMapsFollowTheCountAndName() {
        // The count sets the choices and the name picks among them. For 4, 6 and 8 channels an
        // unmatched name falls back to one default map, and 9, 10 and 11 ignore the name.
        assertEquals(ChannelMap.TBE_CHANNEL7, ExoPlayerHelper.audioDetailsToChannelMap(1, "TBE_CHANNEL7"));
        assertEquals(ChannelMap.TBE_8_PAIR2, ExoPlayerHelper.audioDetailsToChannelMap(2, "TBE_8_PAIR2"));
        assertEquals(ChannelMap.TBE_4, ExoPlayerHelper.audioDetailsToChannelMap(4, "TBE_4"));
        assertEquals(ChannelMap.AMBIX_4, ExoPlayerHelper.audioDetailsToChannelMap(4, null));
        assertEquals(ChannelMap.TBE_4_2, ExoPlayerHelper.audioDetailsToChannelMap(6, "TBE_4_2"));
        assertEquals(ChannelMap.TBE_6, ExoPlayerHelper.audioDetailsToChannelMap(6, "x"));
        assertEquals(ChannelMap.TBE_6_2, ExoPlayerHelper.audioDetailsToChannelMap(8, "TBE_6_2"));
        assertEquals(ChannelMap.TBE_8, ExoPlayerHelper.audioDetailsToChannelMap(8, ""));
        assertEquals(ChannelMap.AMBIX_9, ExoPlayerHelper.audioDetailsToChannelMap(9, "TBE_8"));
        assertEquals(ChannelMap.TBE_8_2, ExoPlayerHelper.audioDetailsToChannelMap(10, null));
        assertEquals(ChannelMap.AMBIX_9_2, ExoPlayerHelper.audioDetailsToChannelMap(11, null));

        // Counts 1 and 2 need an exact name, and a count of 3 has no map at all, so these give
        // INVALID.
        assertEquals(ChannelMap.INVALID, ExoPlayerHelper.audioDetailsToChannelMap(3, "AMBIX_4"));
        assertEquals(ChannelMap.INVALID, ExoPlayerHelper.audioDetailsToChannelMap(1, null));
        assertEquals(ChannelMap.INVALID, ExoPlayerHelper.audioDetailsToChannelMap(2, ""));
        assertEquals(ChannelMap.INVALID, ExoPlayerHelper.audioDetailsToChannelMap(2, "TBE_8"));
    }

    @Test
    public void eachPrepareNeedsAPlayerAndPreparesItsKindOfSource() {
        for (String kind : new String[]{"local", "dash", "ss", "hls"}) {
            // With no player yet, every prepare throws IllegalStateException. fail throws an
            // AssertionError that this catch does not take, so a prepare that returns normally
            // ends the test.
            try {
                prepare(kind, "http://example.invalid/v");
                fail(kind);
            } catch (IllegalStateException expected) {
            }
        }

        SimpleExoPlayer player = helper.createInstance(context);
        prepare("local", "file:///sdcard/v.mp4");
        ExtractorMediaSource local = (ExtractorMediaSource) player.mediaSource;
        assertEquals("file:///sdcard/v.mp4", local.uri.toString());
        // Local media reads through a DefaultDataSourceFactory that reports to the helper's
        // defaultBandwidthMeter.
        assertSame(ReflectionHelpers.getField(helper, "defaultBandwidthMeter"), ((DefaultDataSourceFactory) local.dataSourceFactory).listener);

        prepare("dash", "http://example.invalid/v.mpd");
        DashMediaSource dash = (DashMediaSource) player.mediaSource;
        assertEquals("http://example.invalid/v.mpd", dash.uri.toString());
        // DASH reuses that factory for media chunks but fetches the manifest through a factory
        // with no listener, which Smooth Streaming then shares.
        assertSame(local.dataSourceFactory, dash.chunkSourceFactory.dataSourceFactory);
        assertNull(((DefaultDataSourceFactory) dash.manifestDataSourceFactory).listener);

        prepare("ss", "http://example.invalid/v.ism");
        SsMediaSource ss = (SsMediaSource) player.mediaSource;
        assertEquals("http://example.invalid/v.ism", ss.uri.toString());
        assertSame(dash.manifestDataSourceFactory, ss.manifestDataSourceFactory);

        prepare("hls", "http://example.invalid/v.m3u8");
        HlsMediaSource hls = (HlsMediaSource) player.mediaSource;
        assertEquals("http://example.invalid/v.m3u8", hls.uri.toString());
        assertTrue(hls.allowChunklessPreparation);
    }

    private void prepare(String kind, String url) {
        switch (kind) {
            case "local":
                helper.prepareLocalMedia(url);
                break;
            case "dash":
                helper.prepareDashStream(url);
                break;
            case "ss":
                helper.prepareSsStream(url);
                break;
            default:
                // Any other kind prepares HLS.
                helper.prepareHlsStream(url);
        }
    }

    @Test
    public void orientationReachesTheEngineOnceThereIsOne() {
        // Before any engine exists, the rotation is only kept in spatialOrientation; the arguments
        // go x, y, z, w.
        helper.setSpatialOrientation(0.5f, 0, 0, 0.5f);
        TBQuat kept = ReflectionHelpers.getField(helper, "spatialOrientation");
        assertEquals(0.5f, kept.x, 0);

        helper.createInstance(context, 4, 48000, "AMBIX_4");
        helper.setSpatialOrientation(0, 1, 0, 0);
        // Once an engine exists, the rotation goes straight to its listenerRotation.
        assertEquals(1f, engine().listenerRotation.y, 0);
        assertEquals(0f, engine().listenerRotation.w, 0);
    }

    @Test
    public void destroyReleasesThePlayerAndTearsDownTheSpatialParts() {
        SimpleExoPlayer player = helper.createInstance(context, 8, 48000, "TBE_8");
        AudioEngine engine = engine();
        Audio360Sink sink = sink(player);
        // destroyInstance undoes every part that createInstance built for an 8-channel TBE_8
        // player, and clears audioEngine.
        helper.destroyInstance();
        assertTrue(player.stopped);
        assertTrue(player.released);
        assertTrue(sink.released);
        assertTrue(engine.suspended);
        assertTrue(engine.queues.isEmpty());
        assertTrue(engine.deleted);
        assertNull(engine());
    }
}
