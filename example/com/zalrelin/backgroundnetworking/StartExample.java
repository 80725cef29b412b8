/*
 * Runs the app once from launch to teardown and prints what the activity reports along the way.
 * Two downloads are requested through the activity, one for a file that already exists, and the
 * service starts this makes are handed to the service by hand. The run then moves the single
 * DownloadManager row the service queued, and waits until the service's status broadcasts reach
 * the activity's getters. Last it steps the volume keys and takes an ExoPlayerHelper spatial
 * player from create to destroy.
 */
package com.zalrelin.backgroundnetworking;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.view.KeyEvent;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.audio.MediaCodecAudioRenderer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import io.pelnorio.exoplayerlib.ExoPlayerHelper;

/**
 * The start: launches the app under Robolectric, the Android host here, and does what the Unity
 * scripts do. Where Android would act and Robolectric does not, it does Android's part: it hands
 * the intents that the activity started to DownloadQueueService, whose own worker thread handles
 * them, and moves the DownloadManager row. Run by the README's start command; not a test.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() takes the activity through create, start and resume, so its broadcast receiver
        // is registered before the service reports anything.
        ServiceInteractActivity activity = Robolectric.buildActivity(ServiceInteractActivity.class, launch).setup().get();
        // Only created: nothing here starts it, so each start command it gets comes from the loop
        // further down.
        DownloadQueueService service = Robolectric.buildService(DownloadQueueService.class).create().get();

        // intro.mp4 exists before intro is requested, so the service records intro as done without
        // a DownloadManager request; that is why only one request is awaited below.
        File onDisk = new File(app.getFilesDir(), "intro.mp4");
        onDisk.createNewFile();
        activity.init();
        // Arguments in order: uID, URL, local path, expected size of 3,000,000 bytes, version 2,
        // local version 1, Wi-Fi only, notification title and project id.
        activity.dlFile("scene1", "http://example.invalid/scene1.mp4", new File(app.getFilesDir(), "scene1.mp4").getPath(), 3000000L, 2, 0, true, "Tour", "tour");
        activity.dlFile("intro", "http://example.invalid/intro.mp4", onDisk.getPath(), 1000000L, 2, 1, true, "Tour", "tour");
        // getNextStartedService removes and returns each recorded start in the order made, and
        // gives null once none is left.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            service.onStartCommand(intent, 0, 0);
        }

        DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        waitFor(() -> shadowOf(dm).getRequestCount() == 1);
        ShadowDownloadManager.ShadowRequest row = shadowOf(shadowOf(dm).getRequest(0));
        // Half of 3,000,000 bytes is done, so the first print shows scene1 at 1500000/3000000.
        row.setTotalSize(3000000);
        row.setBytesSoFar(1500000);
        row.setStatus(DownloadManager.STATUS_RUNNING);
        // Also waits for getDlCount to reach 2, so both records have been reported before
        // printing.
        waitFor(() -> activity.getDLBytes("scene1") == 1500000 && activity.getDlCount() == 2);
        print(activity);
        row.setBytesSoFar(3000000);
        row.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        waitFor(() -> activity.getDLStatus("scene1") == DownloadManager.STATUS_SUCCESSFUL);
        print(activity);

        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0); // the device's volume
        activity.setHandlevolumeKeys(true);
        // With handling on, a volume-up press raises the music stream by one step, as
        // ServiceInteractActivityTest shows, so this prints 7 -> 8.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        System.out.println("volume up: music volume 7 -> " + audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        ExoPlayerHelper helper = new ExoPlayerHelper();
        SimpleExoPlayer player = helper.createInstance(activity, 4, 48000, "AMBIX_4");
        System.out.println("createInstance(4, 48000, AMBIX_4): audio sink "
                + ((MediaCodecAudioRenderer) player.renderers.get(0)).audioSink.getClass().getSimpleName()
                + ", map " + ExoPlayerHelper.audioDetailsToChannelMap(4, "AMBIX_4"));
        helper.prepareDashStream("http://example.invalid/tour.mpd");
        System.out.println("prepareDashStream: " + player.mediaSource.getClass().getSimpleName());
        // Arguments go x, y, z, w, as ExoPlayerHelperTest shows; y and w of 0.7071 make a unit
        // quaternion.
        helper.setSpatialOrientation(0, 0.7071f, 0, 0.7071f);
        helper.destroyInstance();
        System.out.println("destroyInstance: player released " + player.released);
    }

    private void print(ServiceInteractActivity activity) {
        System.out.println("getDlCount " + activity.getDlCount() + ", getUIDs " + Arrays.toString(activity.getUIDs()));
        for (String uID : new String[]{"scene1", "intro"}) {
            System.out.println("  " + uID + ": status " + activity.getDLStatus(uID) + ", error " + activity.getDLError(uID)
                    + ", bytes " + activity.getDLBytes(uID) + "/" + activity.getDLTotalBytes(uID)
                    + ", version " + activity.getVersion(uID) + ", projects " + Arrays.toString(activity.getProjects(uID)));
        }
    }

    /** Delivers the service's broadcasts on the main thread until the condition holds. */
    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 100 rounds of 100 ms, about 10 seconds. The condition is checked before each
        // sleep, and if it never holds the method returns without error and the run goes on.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
