/*
 * Checks DownloadQueueService by running its intent handling on the test thread against
 * Robolectric's DownloadManager, NotificationManager and broadcast records. Each test requests
 * downloads through a real ServiceInteractActivity, has handle() feed the resulting starts to the
 * service, then edits the shadow DownloadManager rows and reads back the broadcasts, the
 * notification and the activity's getters. handle(false) lets each poll loop make one pass, and
 * handle(true) lets the last one run until every download has finished; the timeouts catch a loop
 * that never ends. The held flag carries across handle calls within a test, and newService resets
 * it along with the service.
 */
package com.zalrelin.backgroundnetworking;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class DownloadQueueServiceTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Application app;
    private ServiceInteractActivity activity;
    private DownloadQueueService service;
    private DownloadManager dm;
    /**
     * True while an extra start command that handle(false) gave the service is still unhandled;
     * while it is pending, each poll loop stops after one pass.
     */
    private boolean held;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        activity = Robolectric.buildActivity(ServiceInteractActivity.class).setup().get();
        service = newService();
    }

    private DownloadQueueService newService() {
        DownloadQueueService s = Robolectric.buildService(DownloadQueueService.class).create().get();
        // The test thread handles the intents in the worker's place, in the order they came.
        shadowOf((Looper) ReflectionHelpers.getField(s, "mServiceLooper")).pause();
        // A new service has no pending extra start, whatever the previous one had.
        held = false;
        return s;
    }

    /**
     * Hands the intents that the app started to the service as its worker thread would. Unless
     * untilDone, one more start stays queued, so each intent's poll loop ends after one pass.
     */
    private void handle(boolean untilDone) {
        List<Intent> intents = new ArrayList<>();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            intents.add(intent);
        }
        // If nothing was started and no extra start is pending, a null start still gives the
        // service one pass. In untilDone mode with a start pending, that pending start is handled
        // instead.
        if (intents.isEmpty() && !(untilDone && held)) {
            intents.add(null); // a start without an intent, as after a sticky restart
        }
        for (Intent intent : intents) {
            service.onStartCommand(intent, 0, 0);
        }
        // Example: handle(false) on a fresh service with one download start sends the starts
        // download and null but handles only the download, so the null start stays pending and
        // held becomes true.
        if (!untilDone && !held) {
            service.onStartCommand(null, 0, 0);
        } else if (untilDone && held) {
            intents.add(null);
        }
        // After handle(false) one start is always left pending; after handle(true) none is.
        held = !untilDone;
        for (Intent intent : intents) {
            service.onHandleIntent(intent);
        }
        // Runs the main looper so the service's broadcasts reach the activity's receiver before
        // its getters are read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void download(String uID, String localURI, String projectId) {
        // Fixed arguments: expected size 0, version 7, local version 3, Wi-Fi only and no
        // notification title. Records made from an existing file report version 3.
        activity.dlFile(uID, "http://example.invalid/" + uID, localURI, 0L, 7, 3, true, null, projectId);
    }

    private ShadowDownloadManager.ShadowRequest row(long dlID) {
        // Request ids count from 0 in the order requests were enqueued, which row(0) and row(1) in
        // the tests rely on.
        return shadowOf(shadowOf(dm).getRequest(dlID));
    }

    /** The broadcasts with this action sent since the broadcasts were last cleared. */
    private List<Intent> broadcasts(String action) {
        List<Intent> sent = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                sent.add(intent);
            }
        }
        return sent;
    }

    private Set<String> reportedUIDs() {
        // A TreeSet keeps each uID once, in sorted order, so the string reads like [a, b] however
        // many passes reported a uID. Clearing afterwards makes the next call see only newer
        // broadcasts.
        Set<String> uIDs = new TreeSet<>();
        for (Intent intent : broadcasts(DownloadQueueService.BROADCAST_STATUS)) {
            uIDs.add(intent.getStringExtra("uID"));
        }
        shadowOf(app).clearBroadcastIntents();
        return uIDs;
    }

    private Notification notification() {
        // 378 is the id under which these tests find the service's notification.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(378);
    }

    @Test(timeout = 20000)
    public void downloadQueuesNewFilesOnceAndRecordsLocalFilesAsDone() throws Exception {
        File local = new File(folder.getRoot(), "a.bin");
        // The local file does not exist yet, so a DownloadManager request is made. Wi-Fi only
        // shows up as not allowed over metered networks.
        activity.dlFile("a", "http://example.invalid/a.bin", local.getPath(), 3000000L, 7, 3, true, null, "p1");
        handle(false);
        assertEquals("http://example.invalid/a.bin", row(0).getUri().toString());
        assertEquals("file://" + local.getPath(), row(0).getDestination().toString());
        assertFalse(row(0).getAllowedOverMetered());
        // The total comes from the requested size, since no row has reported one yet.
        assertEquals(3000000L, activity.getDLTotalBytes("a"));
        assertEquals(7, activity.getVersion("a"));
        assertArrayEquals(new String[]{"p1"}, activity.getProjects("a"));

        row(0).setStatus(DownloadManager.STATUS_PENDING);
        handle(false);
        // Requesting a again while its row is pending adds p2 to its record without a new request.
        // b's file exists, so b is recorded as successful with error 1009 and its local version 3.
        download("a", local.getPath(), "p2");
        download("b", folder.newFile("b.bin").getPath(), null);
        handle(false);
        assertEquals(1, shadowOf(dm).getRequestCount());
        assertArrayEquals(new String[]{"p1", "p2"}, activity.getProjects("a"));
        assertEquals(DownloadManager.STATUS_SUCCESSFUL, activity.getDLStatus("b"));
        assertEquals(1009, activity.getDLError("b"));
        assertEquals(3, activity.getVersion("b"));
    }

    @Test(timeout = 20000)
    public void eachPassReportsEveryRecordAndShowsTheTotalProgress() {
        download("a", new File(folder.getRoot(), "a.bin").getPath(), null);
        download("b", new File(folder.getRoot(), "b.bin").getPath(), null);
        handle(false);
        row(0).setStatus(DownloadManager.STATUS_RUNNING);
        row(0).setBytesSoFar(1000000);
        row(0).setTotalSize(2000000);
        row(1).setStatus(DownloadManager.STATUS_RUNNING);
        row(1).setBytesSoFar(500000);
        row(1).setTotalSize(1000000);
        shadowOf(app).clearBroadcastIntents();

        handle(false);
        assertEquals("[a, b]", reportedUIDs().toString());
        assertEquals(1000000L, activity.getDLBytes("a"));
        assertEquals(2000000L, activity.getDLTotalBytes("a"));
        // Row totals of 2,000,000 and 1,000,000 make 3,000,000 bytes, shown as 3MB. 1,500,000
        // bytes done is half, so the progress is 500 out of a maximum of 1000.
        assertEquals("Downloading Content (3MB)", notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(500, notification().extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals(1000, notification().extras.getInt(Notification.EXTRA_PROGRESS_MAX));
    }

    @Test(timeout = 20000)
    public void pollingEndsWhenAllAreDoneAndPausedDownloadsFailOnTheSixthPoll() {
        download("a", new File(folder.getRoot(), "a.bin").getPath(), null);
        download("b", new File(folder.getRoot(), "b.bin").getPath(), null);
        handle(false);
        row(0).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        row(1).setStatus(DownloadManager.STATUS_PAUSED);
        shadowOf(app).clearBroadcastIntents();

        // handle(true) polls until no download is unfinished. b stays paused, so five passes
        // report it paused and the sixth turns it into a failure with error 1008. The loop then
        // ends and the foreground is stopped.
        handle(true);
        List<Integer> statuses = new ArrayList<>();
        for (Intent intent : broadcasts(DownloadQueueService.BROADCAST_STATUS)) {
            if ("b".equals(intent.getStringExtra("uID"))) {
                statuses.add(intent.getIntExtra("status", 0));
            }
        }
        int paused = DownloadManager.STATUS_PAUSED;
        assertEquals(Arrays.asList(paused, paused, paused, paused, paused, DownloadManager.STATUS_FAILED), statuses);
        assertEquals(1008, activity.getDLError("b"));
        assertEquals(DownloadManager.STATUS_SUCCESSFUL, activity.getDLStatus("a"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test(timeout = 20000)
    public void offlinePollsTimeOutUnfinishedDownloadsOnly() throws Exception {
        download("a", new File(folder.getRoot(), "a.bin").getPath(), null);
        download("b", folder.newFile("b.bin").getPath(), null);
        handle(false);
        row(0).setStatus(DownloadManager.STATUS_RUNNING);

        // The service checks the connection by resolving a name in the hosts file that the tests use.
        String hosts = System.getProperty("jdk.net.hosts.file");
        byte[] online = Files.readAllBytes(Paths.get(hosts));
        Files.write(Paths.get(hosts), new byte[0]);
        try {
            handle(true);
        } finally {
            Files.write(Paths.get(hosts), online);
        }
        // Only the unfinished download times out; b, recorded from an existing file, keeps its
        // success.
        assertEquals(DownloadManager.STATUS_FAILED, activity.getDLStatus("a"));
        assertEquals(1008, activity.getDLError("a"));
        assertEquals(DownloadManager.STATUS_SUCCESSFUL, activity.getDLStatus("b"));
        assertEquals(1009, activity.getDLError("b"));
    }

    @Test(timeout = 20000)
    public void cancelDropsUnfinishedDownloadsAndClearDropsAnyRecord() throws Exception {
        download("a", new File(folder.getRoot(), "a.bin").getPath(), null);
        download("b", folder.newFile("b.bin").getPath(), null);
        download("c", new File(folder.getRoot(), "c.bin").getPath(), null);
        handle(false);
        shadowOf(app).clearBroadcastIntents();

        // a and c got rows 0 and 1, while b got none because its file exists. Cancelling removes
        // a's row and record, but b is already finished and is still reported.
        activity.cancelDL("a");
        activity.cancelDL("b");
        handle(false);
        assertNull(shadowOf(dm).getRequest(0));
        assertEquals("[b, c]", reportedUIDs().toString());

        // The notification's Cancel button.
        notification().actions[0].actionIntent.send();
        handle(false);
        // Cancel All from the notification removes c's row and record too, leaving only the
        // finished b.
        assertEquals(0, shadowOf(dm).getRequestCount());
        assertEquals("[b]", reportedUIDs().toString());

        // Clearing drops even a finished record, so no status broadcast follows.
        activity.clearDL("b");
        handle(false);
        assertEquals("[]", reportedUIDs().toString());
    }

    @Test(timeout = 20000)
    public void initBroadcastsTheRecordCountOnce() {
        download("a", new File(folder.getRoot(), "a.bin").getPath(), null);
        activity.init();
        // The second pass sends no further BROADCAST_DOWNLOADS, so init yields the record count
        // once.
        handle(false);
        handle(false);
        List<Intent> sent = broadcasts(DownloadQueueService.BROADCAST_DOWNLOADS);
        assertEquals(1, sent.size());
        assertEquals(1, sent.get(0).getIntExtra("dls", 0));
        assertEquals(1, activity.getDlCount());
    }

    @Test(timeout = 20000)
    public void projectsAreAddedOnceAndRemovedForKnownUIDsOnly() {
        download("a", new File(folder.getRoot(), "a.bin").getPath(), "p1");
        handle(false);
        // Duplicate adds, null adds, adds for an unknown uID and null removes are all ignored.
        activity.addProjectId("a", "p2");
        activity.addProjectId("a", "p2");
        activity.addProjectId("a", null);
        activity.addProjectId("x", "p2");
        activity.removeProjectId("a", "p1");
        activity.removeProjectId("a", null);
        handle(false);
        assertArrayEquals(new String[]{"p2"}, activity.getProjects("a"));
        assertArrayEquals(new String[0], activity.getProjects("x"));
    }

    @Test(timeout = 20000)
    public void aNewServiceInstanceTakesOverTheStoredRecords() throws Exception {
        download("b", folder.newFile("b.bin").getPath(), null);
        // Running until done leaves the records stored in uIDTodlID.map in the app's files
        // directory.
        handle(true);
        assertTrue(app.getFileStreamPath("uIDTodlID.map").exists());

        // The new instance reads the stored map, deletes the file and reports b with its stored
        // error and version.
        service = newService();
        activity.init();
        shadowOf(app).clearBroadcastIntents();
        handle(false);
        assertFalse(app.getFileStreamPath("uIDTodlID.map").exists());
        assertEquals(1, broadcasts(DownloadQueueService.BROADCAST_DOWNLOADS).get(0).getIntExtra("dls", 0));
        Intent status = broadcasts(DownloadQueueService.BROADCAST_STATUS).get(0);
        assertEquals("b", status.getStringExtra("uID"));
        assertEquals(1009, status.getIntExtra("error", 0));
        assertEquals(3, status.getIntExtra("version", 0));
    }

    @Test(timeout = 20000)
    public void notificationTitleIsShownAndForegroundCanBeTurnedOff() {
        activity.dlFile("a", "http://example.invalid/a", new File(folder.getRoot(), "a.bin").getPath(), 0L, 1, 0, true, "Maps", null);
        handle(false);
        assertEquals("Maps", shadowOf(service).getLastForegroundNotification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        service = newService();
        // An init start with useForegroundService set to false keeps the new service out of the
        // foreground.
        app.startService(new Intent(app, DownloadQueueService.class).setAction(DownloadQueueService.ACTION_INIT).putExtra("useForegroundService", false));
        handle(true);
        assertNull(shadowOf(service).getLastForegroundNotification());
    }
}
