/*
 * Checks ServiceInteractActivity on its own: which service start each command makes, and how its
 * getters answer from the broadcasts it receives. No DownloadQueueService runs here. started()
 * pops the starts Robolectric recorded, and status() plays the service's part by sending a status
 * broadcast and idling the main looper so the activity's receiver takes it in. The volume test
 * reads the music stream back through the AudioManager.
 */
package com.zalrelin.backgroundnetworking;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.view.KeyEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ServiceInteractActivityTest {
    private Application app;
    private ServiceInteractActivity activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(ServiceInteractActivity.class).setup().get();
    }

    /**
     * Fails with a NullPointerException when no further start was recorded, because
     * getNextStartedService then gives null.
     */
    private Intent started(String action) {
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(action, intent.getAction());
        assertEquals(DownloadQueueService.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private void status(String uID, long dlID, int status) {
        // Fixed extras: error 0, 5 of 10 bytes, version 2 and the single project p; only uID, dlID
        // and status vary.
        app.sendBroadcast(new Intent(DownloadQueueService.BROADCAST_STATUS).putExtra("uID", uID).putExtra("dlID", dlID)
                .putExtra("status", status).putExtra("error", 0).putExtra("dlBytes", 5L).putExtra("totalBytes", 10L)
                .putExtra("version", 2).putExtra("projects", new ArrayList<>(Arrays.asList("p"))));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startsWithOneReceiverForBothBroadcastsAndTheAppsResources() {
        // A single receiver is registered, and the same one answers both actions.
        assertEquals(1, shadowOf(app).getReceiversForIntent(new Intent(DownloadQueueService.BROADCAST_STATUS)).size());
        assertEquals(shadowOf(app).getReceiversForIntent(new Intent(DownloadQueueService.BROADCAST_STATUS)),
                shadowOf(app).getReceiversForIntent(new Intent(DownloadQueueService.BROADCAST_DOWNLOADS)));
        // The activity can find the app_icon drawable among the app's resources.
        assertNotEquals(0, activity.getResources().getIdentifier("app_icon", "drawable", activity.getPackageName()));
    }

    @Test
    public void commandsStartTheirIntentsWithTheirExtras() {
        activity.init();
        started(DownloadQueueService.ACTION_INIT);

        activity.dlFile("a", "http://example.invalid/a", "/data/a", 10L, 2, 1, false, "Title", "p");
        Intent download = started(DownloadQueueService.ACTION_DOWNLOAD);
        // The URL travels as the intent's data, and the other arguments as extras named after
        // them.
        assertEquals("http://example.invalid/a", download.getDataString());
        assertEquals("a", download.getStringExtra("uID"));
        assertEquals("/data/a", download.getStringExtra("localURI"));
        assertEquals(10L, download.getLongExtra("fileSize", 0));
        assertEquals(2, download.getIntExtra("version", 0));
        assertEquals(1, download.getIntExtra("localVersion", 0));
        assertFalse(download.getBooleanExtra("wifiOnly", true));
        assertEquals("Title", download.getStringExtra("notificationTitle"));
        assertEquals("p", download.getStringExtra("projectId"));

        activity.addProjectId("a", "q");
        assertEquals("q", started(DownloadQueueService.ACTION_PROJECT_ADD).getStringExtra("projectId"));
        activity.removeProjectId("a", "q");
        assertEquals("a", started(DownloadQueueService.ACTION_PROJECT_REMOVE).getStringExtra("uID"));
        activity.cancelDL("a");
        assertEquals("a", started(DownloadQueueService.ACTION_CANCEL).getStringExtra("uID"));
        activity.cancelAllDL();
        started(DownloadQueueService.ACTION_CANCEL_ALL);
        activity.clearDL("a");
        assertEquals("a", started(DownloadQueueService.ACTION_CLEAR).getStringExtra("uID"));
    }

    @Test
    public void gettersAnswerFromBroadcastsWithDefaultsForUnknownUIDs() {
        // Cancelling an unknown uID changes nothing. The count keeps its -999 default, and an
        // unknown uID gets status 1, error 4, zero bytes and version, and no projects.
        activity.cancelDL("a");
        assertEquals(-999, activity.getDlCount());
        assertEquals(1, activity.getDLStatus("a"));
        assertEquals(4, activity.getDLError("a"));
        assertEquals(0, activity.getDLBytes("a"));
        assertEquals(0, activity.getDLTotalBytes("a"));
        assertEquals(0, activity.getVersion("a"));
        assertArrayEquals(new String[0], activity.getProjects("a"));

        // Statuses 2 and 8 are DownloadManager's running and successful. The count then follows
        // the uIDs known from status broadcasts, 2 here.
        status("a", 1L, 2);
        status("b", 2L, 8);
        assertEquals(2, activity.getDlCount());
        assertEquals(2, activity.getDLStatus("a"));
        assertEquals(0, activity.getDLError("a"));
        assertEquals(5, activity.getDLBytes("a"));
        assertEquals(10, activity.getDLTotalBytes("a"));
        assertEquals(2, activity.getVersion("a"));
        assertArrayEquals(new String[]{"p"}, activity.getProjects("a"));

        // cancelDL drops a's record at once without waiting for the service, so its status falls
        // back to the default 1; clearDL drops the finished b the same way.
        activity.cancelDL("a");
        assertEquals(1, activity.getDlCount());
        assertEquals(1, activity.getDLStatus("a"));
        activity.clearDL("b");
        assertEquals(0, activity.getDlCount());
        assertEquals(0, activity.getUIDs().length);
    }

    @Test
    public void volumeKeysChangeTheMusicStreamOnlyWhenHandled() {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);

        KeyEvent up = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP);
        KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN);
        // With handling off, onKeyDown returns false and leaves the stream alone.
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, up));
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        activity.setHandlevolumeKeys(true);
        // With handling on, each press moves the music stream one step: 5 to 6 to 7, then down to
        // 6.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, up));
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, up));
        assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, down));
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }
}
