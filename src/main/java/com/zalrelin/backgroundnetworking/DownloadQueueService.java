/*
 * Queues file downloads with the platform DownloadManager, tracks each one under a string ID
 * supplied by the caller, and reports progress through package-local broadcasts and a progress
 * notification. Every intent runs on the IntentService worker thread, in three steps. First, if
 * memory holds no records, the eight record maps are reloaded from private files. Next, the
 * intent's action is passed to a handler. Last, a loop polls DownloadManager about every 500 ms,
 * updating the maps, broadcasting each record's status and refreshing the notification, until
 * every record is finished or another intent is waiting. When no intent waits, the maps are
 * written back to files and foreground mode ends. uIDTodlID maps a caller ID to a download ID, and
 * the other seven maps are keyed by that download ID, so handlers add or remove entries in all of
 * them together.
 */
package com.zalrelin.backgroundnetworking;

import android.app.DownloadManager;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The record maps and flags are read and written only from onHandleIntent and the handlers it
 * calls. IntentService runs those on one worker thread, one intent at a time, so they are not
 * synchronized.
 */
public class DownloadQueueService extends IntentService {
    /**
     * onHandleIntent compares getAction() against these names. An intent with any other action
     * still runs the poll loop and can still change useForegroundService.
     */
    static final String ACTION_DOWNLOAD = "com.zalrelin.action.DOWNLOAD";
    static final String ACTION_CANCEL = "com.zalrelin.action.CANCEL";
    static final String ACTION_CANCEL_ALL = "com.zalrelin.action.CANCELALL";
    static final String ACTION_CLEAR = "com.zalrelin.action.CLEAR";
    static final String ACTION_INIT = "com.zalrelin.action.INIT";
    static final String ACTION_PROJECT_ADD = "com.zalrelin.action.PROJECTADD";
    static final String ACTION_PROJECT_REMOVE = "com.zalrelin.action.PROJECTREMOVE";

    /**
     * setPackage limits both broadcasts to this app. STATUS carries one download's record on each
     * pass of the loop. DOWNLOADS carries only the record count and is sent once after an INIT
     * intent.
     */
    static final String BROADCAST_STATUS = "com.zalrelin.broadcast.STATUS";
    static final String BROADCAST_DOWNLOADS = "com.zalrelin.broadcast.DOWNLOADS";

    /**
     * The counter must exceed this value, so the sixth paused or offline poll fails the download.
     * At 500 ms per sleep that is roughly three seconds.
     */
    static final int TIMEOUT = 5; // related to 500 millisecond delay in main thread loop

    /**
     * Count of intents received but not yet handled. onStartCommand raises it before the worker
     * thread reaches the intent, so the polling loop can stop and let the next intent run. It is
     * atomic because the main thread raises it while the worker thread lowers and reads it.
     */
    private final AtomicInteger intentQueue = new AtomicInteger(0);
    /**
     * True while startForeground is in effect, so later intents in the same run don't call it
     * again. It is cleared together with stopForeground.
     */
    private boolean started = false;
    /**
     * Set by an INIT intent and cleared by the first poll after the count broadcast is sent.
     */
    private boolean broadcastDLs = false;
    /**
     * Taken from the most recent non-null intent's extra, defaulting to true. It decides both the
     * startForeground call and the stopForeground call at the end.
     */
    private boolean useForegroundService = true;
    /**
     * Fetched lazily, and only in handleDownloadIntent. The cancel handlers do nothing while it is
     * null.
     */
    private DownloadManager dlMngr;
    /**
     * A single Query object is reused for every download, and its id filter is reset before each
     * query.
     */
    private DownloadManager.Query dlQuery;
    private NotificationManager nMngr;
    private NotificationCompat.Builder nBuilder;

    /**
     * Caller ID to download ID. For files already on disk the value is a random ID not obtained
     * from DownloadManager, marked successful so the poll loop and cancel skip it.
     */
    private HashMap<String, Long> uIDTodlID = new HashMap<String, Long>();
    /**
     * These per-download fields are all keyed by the download ID held in uIDTodlID. Handlers put
     * or remove an entry in every map at once, so the poll loop's lookups find a value for each
     * ID.
     */
    private HashMap<Long, Long> dlIDtoBytesDL = new HashMap<Long, Long>();
    private HashMap<Long, Long> dlIDtoTotalBytes = new HashMap<Long, Long>();
    private HashMap<Long, Integer> dlIDtoStatus = new HashMap<Long, Integer>();
    private HashMap<Long, Integer> dlIDtoError = new HashMap<Long, Integer>();
    private HashMap<Long, Integer> dlIDtoVersion = new HashMap<Long, Integer>();
    /**
     * Counts polls spent paused or offline, starting at 0. It is no longer stored once it would
     * pass TIMEOUT.
     */
    private HashMap<Long, Integer> dlIDtoTimeout = new HashMap<Long, Integer>();
    /**
     * Project IDs attached to each download. One download can carry several, added by a repeated
     * download request or by PROJECTADD.
     */
    private HashMap<Long, ArrayList<String>> dlIDtoProjects = new HashMap<Long, ArrayList<String>>();

    /**
     * The name labels the IntentService worker thread.
     */
    public DownloadQueueService() {
        super("DownloadQueueService");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Raised before super queues the intent, so when the worker's loop next checks the counter
        // it already sees this intent as waiting.
        intentQueue.incrementAndGet();
        super.onStartCommand(intent, flags, startId);

        // Let it continue running until it is stopped.
        return START_STICKY;
    }

    @Override
    protected void onHandleIntent(Intent dlIntent) {
        // Lowered first, so that when the counter is read at the end of the loop it counts only
        // intents still waiting behind this one.
        intentQueue.decrementAndGet();

        // Records are reloaded only when memory holds none and the saved key map exists. If any of
        // the other seven files is missing, openFileInput throws and the catch below drops the
        // whole load.
        if (uIDTodlID.isEmpty() && getFileStreamPath("uIDTodlID.map").exists()) {
            try {
                FileInputStream inStream = openFileInput("uIDTodlID.map");
                ObjectInputStream objStream = new ObjectInputStream(inStream);
                // Each map comes from its own file, named after the field. These names must match
                // the ones written by the save block at the end of this method.
                uIDTodlID = (HashMap<String, Long>) objStream.readObject();
                objStream.close();
                inStream = openFileInput("dlIDtoBytesDL.map");
                objStream = new ObjectInputStream(inStream);
                dlIDtoBytesDL = (HashMap<Long, Long>) objStream.readObject();
                objStream.close();
                inStream = openFileInput("dlIDtoTotalBytes.map");
                objStream = new ObjectInputStream(inStream);
                dlIDtoTotalBytes = (HashMap<Long, Long>) objStream.readObject();
                objStream.close();
                inStream = openFileInput("dlIDtoStatus.map");
                objStream = new ObjectInputStream(inStream);
                dlIDtoStatus = (HashMap<Long, Integer>) objStream.readObject();
                objStream.close();
                inStream = openFileInput("dlIDtoError.map");
                objStream = new ObjectInputStream(inStream);
                dlIDtoError = (HashMap<Long, Integer>) objStream.readObject();
                objStream.close();
                inStream = openFileInput("dlIDtoVersion.map");
                objStream = new ObjectInputStream(inStream);
                dlIDtoVersion = (HashMap<Long, Integer>) objStream.readObject();
                objStream.close();
                inStream = openFileInput("dlIDtoTimeout.map");
                objStream = new ObjectInputStream(inStream);
                dlIDtoTimeout = (HashMap<Long, Integer>) objStream.readObject();
                objStream.close();
                inStream = openFileInput("dlIDtoProjects.map");
                objStream = new ObjectInputStream(inStream);
                dlIDtoProjects = (HashMap<Long, ArrayList<String>>) objStream.readObject();
                objStream.close();
            } catch (Exception e) {
                Log.e("Unity", "Could not load old download records from file");
                e.printStackTrace();
                // A partial load is dropped, so that every map stays empty together.
                uIDTodlID.clear();
                dlIDtoBytesDL.clear();
                dlIDtoTotalBytes.clear();
                dlIDtoStatus.clear();
                dlIDtoError.clear();
                dlIDtoVersion.clear();
                dlIDtoTimeout.clear();
                dlIDtoProjects.clear();
            } finally {
                // Records are removed once read, whether loading succeeded or not.
                try {
                    // Deleting the files stops a stale copy from being loaded again on a later
                    // intent. The current state is written back only when the loop ends with no
                    // intent waiting.
                    File delF = getFileStreamPath("uIDTodlID.map");
                    if (delF.exists())
                        delF.delete();
                    delF = getFileStreamPath("dlIDtoBytesDL.map");
                    if (delF.exists())
                        delF.delete();
                    delF = getFileStreamPath("dlIDtoTotalBytes.map");
                    if (delF.exists())
                        delF.delete();
                    delF = getFileStreamPath("dlIDtoStatus.map");
                    if (delF.exists())
                        delF.delete();
                    delF = getFileStreamPath("dlIDtoError.map");
                    if (delF.exists())
                        delF.delete();
                    delF = getFileStreamPath("dlIDtoVersion.map");
                    if (delF.exists())
                        delF.delete();
                    delF = getFileStreamPath("dlIDtoTimeout.map");
                    if (delF.exists())
                        delF.delete();
                    delF = getFileStreamPath("dlIDtoProjects.map");
                    if (delF.exists())
                        delF.delete();
                } catch (Exception de) {
                    Log.e("Unity", "Could not delete faulty download records");
                    de.printStackTrace();
                }
            }
        }

        // A null intent arrives when the system restarts the sticky service. It skips dispatch and
        // keeps the last foreground setting, but still runs the poll loop.
        if (dlIntent != null) {
            // getAction() is dereferenced directly, so every non-null intent must carry an action.
            if (dlIntent.getAction().equals(ACTION_DOWNLOAD)) {
                handleDownloadIntent(dlIntent);
            } else if (dlIntent.getAction().equals(ACTION_CANCEL)) {
                handleCancelIntent(dlIntent);
            } else if (dlIntent.getAction().equals(ACTION_CANCEL_ALL)) {
                handleCancelAllIntent();
            } else if (dlIntent.getAction().equals(ACTION_CLEAR)) {
                handleClearIntent(dlIntent);
            } else if (dlIntent.getAction().equals(ACTION_INIT)) {
                // INIT changes no record. It only asks the next poll to broadcast how many records
                // exist.
                broadcastDLs = true;
            } else if (dlIntent.getAction().equals(ACTION_PROJECT_ADD)) {
                handleProjectAdd(dlIntent);
            } else if (dlIntent.getAction().equals(ACTION_PROJECT_REMOVE)) {
                handleProjectRemove(dlIntent);
            }
            // Read after dispatch on every non-null intent, so the latest intent decides. An
            // intent without this extra turns foreground mode back on.
            useForegroundService = dlIntent.getBooleanExtra("useForegroundService", true);
        }

        // The manager and builder are created once per service instance and then reused, so a
        // title set by one intent carries over into later runs.
        if (nMngr == null) {
            nMngr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        }
        if (nBuilder == null) {
            // Icons are looked up by resource name at run time, and getIdentifier returns 0 when
            // the name is not found.
            int icon = getResources().getIdentifier("app_icon", "drawable", getPackageName());
            int cancelIcon = getResources().getIdentifier("ic_stat_cancel", "drawable", getPackageName());
            // Tapping the notification opens ServiceInteractActivity, reusing it if it is already
            // on top.
            final Intent appIntent = new Intent(this, ServiceInteractActivity.class)
                    .setAction(Intent.ACTION_VIEW)
                    .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent appPI = PendingIntent.getActivity(this, 0, appIntent, 0);
            // The Cancel button sends CANCEL_ALL back to this service. It is queued like any other
            // intent, so it raises intentQueue and ends the current poll loop.
            final Intent cancelIntent = new Intent(this, DownloadQueueService.class).setAction(ACTION_CANCEL_ALL);
            PendingIntent cancelPI = PendingIntent.getService(this, 0, cancelIntent, 0);
            NotificationCompat.Action.Builder nAB = new NotificationCompat.Action.Builder(cancelIcon, "Cancel", cancelPI);
            // The bar starts indeterminate, and the first poll replaces it with determinate
            // progress out of 1000.
            nBuilder = new NotificationCompat.Builder(this)
                    .setSmallIcon(icon)
                    .setContentTitle("")
                    .setContentText("Downloading Content")
                    .setContentIntent(appPI)
                    .addAction(nAB.build())
                    .setCategory(NotificationCompat.CATEGORY_PROGRESS)
                    .setOnlyAlertOnce(true)
                    .setProgress(100, 0, true);
        }

        // A title extra replaces the earlier title; without one, the earlier title stays.
        if (dlIntent != null && dlIntent.getStringExtra("notificationTitle") != null) {
            nBuilder.setContentTitle(dlIntent.getStringExtra("notificationTitle"));
        }

        // The same notification id is used here and in the poll loop, so the loop's updates
        // replace the foreground notification instead of adding a second one.
        if (!started && useForegroundService) {
            startForeground(378, nBuilder.build());
            started = true;
        }

        if (dlQuery == null) {
            dlQuery = new DownloadManager.Query();
        }

        // Each pass rebuilds the totals from every record, so finished downloads still count
        // toward the size and progress shown.
        boolean allDone;
        boolean internetConnected;
        do {
            long totalDownloaded = 0;
            long totalBytes = 0;
            allDone = true;
            internetConnected = false;
            try {
                // Connectivity is judged by whether a fixed host name resolves. A successful
                // lookup marks the device online, and any exception marks it offline.
                InetAddress testIP = InetAddress.getByName("google.com");
                if (!testIP.equals(""))
                    internetConnected = true;
                else
                    internetConnected = false;
            } catch (Exception e) {
                internetConnected = false;
            }
            // Only the handlers change the maps, and they never run during this loop, so the key
            // set stays fixed while it is iterated.
            for (String uID : uIDTodlID.keySet()) {
                long cDLID = uIDTodlID.get(uID);
                // Finished records are not queried again. Their stored status, bytes and error are
                // reused on every pass.
                if (dlIDtoStatus.get(cDLID) != DownloadManager.STATUS_FAILED && dlIDtoStatus.get(cDLID) != DownloadManager.STATUS_SUCCESSFUL) {
                    dlQuery.setFilterById(cDLID);
                    Cursor queryResult = dlMngr.query(dlQuery);
                    // A download that DownloadManager no longer has gives an empty cursor. The
                    // record then keeps its old values and still counts as unfinished.
                    if (queryResult != null && queryResult.moveToFirst()) {
                        int status = queryResult.getInt(queryResult.getColumnIndex(DownloadManager.COLUMN_STATUS));
                        int error = queryResult.getInt(queryResult.getColumnIndex(DownloadManager.COLUMN_REASON));
                        long dlBytes = queryResult.getLong(queryResult.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                        long byteSize = queryResult.getLong(queryResult.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                        dlIDtoStatus.put(cDLID, status);
                        dlIDtoError.put(cDLID, error);
                        dlIDtoBytesDL.put(cDLID, dlBytes);
                        // A reported size of zero or less leaves the stored total in place. That
                        // total was first taken from the request's fileSize extra.
                        if (byteSize > 0)
                            dlIDtoTotalBytes.put(cDLID, byteSize);
                    }
                    // Closed also when the download is gone and the cursor is empty.
                    if (queryResult != null)
                        queryResult.close();
                }
                // Paused and offline polls of unfinished records both count toward the timeout. The
                // counter is never reset here, so the polls add up across pauses.
                if (dlIDtoStatus.get(cDLID) == DownloadManager.STATUS_PAUSED || (!internetConnected
                        && dlIDtoStatus.get(cDLID) != DownloadManager.STATUS_FAILED && dlIDtoStatus.get(cDLID) != DownloadManager.STATUS_SUCCESSFUL)) {
                    // Worked example: a paused record with count 5 reaches 6 here, which exceeds
                    // TIMEOUT. It is marked failed, and its stored count stays at 5.
                    int timeOut = dlIDtoTimeout.get(cDLID) + 1;
                    if (timeOut > TIMEOUT) {
                        dlIDtoStatus.put(cDLID, DownloadManager.STATUS_FAILED);
                        dlIDtoError.put(cDLID, 1008); // download timed out
                    } else {
                        dlIDtoTimeout.put(cDLID, timeOut);
                    }
                }
                // Sent for every record on every pass, finished ones included, so each receiver
                // gets up to about two status broadcasts per second per record.
                Intent statsBroadcast =
                        new Intent(BROADCAST_STATUS)
                        .setPackage(getPackageName())
                        .putExtra("uID", uID)
                        .putExtra("dlID", cDLID)
                        .putExtra("status", dlIDtoStatus.get(cDLID))
                        .putExtra("error", dlIDtoError.get(cDLID))
                        .putExtra("dlBytes", dlIDtoBytesDL.get(cDLID))
                        .putExtra("totalBytes", dlIDtoTotalBytes.get(cDLID))
                        .putExtra("version", dlIDtoVersion.get(cDLID))
                        .putExtra("projects", dlIDtoProjects.get(cDLID));
                sendBroadcast(statsBroadcast);
                // allDone stays true only if every record is failed or successful. An empty map
                // leaves it true, so the loop runs just once.
                if (dlIDtoStatus.get(cDLID) != DownloadManager.STATUS_FAILED && dlIDtoStatus.get(cDLID) != DownloadManager.STATUS_SUCCESSFUL) {
                    allDone = false;
                }
                totalBytes += dlIDtoTotalBytes.get(cDLID);
                totalDownloaded += dlIDtoBytesDL.get(cDLID);
            }
            // Worked example: 30,000,000 of 120,000,000 bytes shows 120MB and progress 250 of
            // 1000. Long division truncates the MB figure, and Math.max keeps a zero total from
            // dividing by zero.
            nBuilder
                    .setContentText("Downloading Content (" + totalBytes / 1000000 + "MB)")
                    .setProgress(1000, (int) Math.floor(1000.0 * totalDownloaded / Math.max(totalBytes, 1)), false);
            // Posted even when foreground mode is off, so the progress notification appears in
            // that case too.
            nMngr.notify(378, nBuilder.build());
            if (broadcastDLs) {
                Intent dlsBroadcast =
                        new Intent(BROADCAST_DOWNLOADS)
                        .setPackage(getPackageName())
                        .putExtra("dls", uIDTodlID.size());
                sendBroadcast(dlsBroadcast);
                broadcastDLs = false;
            }

            try {
                // This pause sets the poll rate that TIMEOUT is counted in. An interrupt is only
                // logged, and the loop carries on.
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } while (!allDone && intentQueue.get() == 0);

        // State is saved and foreground mode dropped only when no intent waits. Otherwise the next
        // onHandleIntent call picks up the maps already in memory.
        if (intentQueue.get() == 0) {
            // With no records nothing is written, and the files deleted during load stay absent,
            // so a later start begins empty.
            if (!uIDTodlID.isEmpty()) {
                try {
                    // MODE_PRIVATE overwrites any earlier file of the same name.
                    FileOutputStream fileStream = openFileOutput("uIDTodlID.map", Context.MODE_PRIVATE);
                    ObjectOutputStream objectStream = new ObjectOutputStream(fileStream);
                    objectStream.writeObject(uIDTodlID);
                    objectStream.close();
                    fileStream = openFileOutput("dlIDtoBytesDL.map", Context.MODE_PRIVATE);
                    objectStream = new ObjectOutputStream(fileStream);
                    objectStream.writeObject(dlIDtoBytesDL);
                    objectStream.close();
                    fileStream = openFileOutput("dlIDtoTotalBytes.map", Context.MODE_PRIVATE);
                    objectStream = new ObjectOutputStream(fileStream);
                    objectStream.writeObject(dlIDtoTotalBytes);
                    objectStream.close();
                    fileStream = openFileOutput("dlIDtoStatus.map", Context.MODE_PRIVATE);
                    objectStream = new ObjectOutputStream(fileStream);
                    objectStream.writeObject(dlIDtoStatus);
                    objectStream.close();
                    fileStream = openFileOutput("dlIDtoError.map", Context.MODE_PRIVATE);
                    objectStream = new ObjectOutputStream(fileStream);
                    objectStream.writeObject(dlIDtoError);
                    objectStream.close();
                    fileStream = openFileOutput("dlIDtoVersion.map", Context.MODE_PRIVATE);
                    objectStream = new ObjectOutputStream(fileStream);
                    objectStream.writeObject(dlIDtoVersion);
                    objectStream.close();
                    fileStream = openFileOutput("dlIDtoTimeout.map", Context.MODE_PRIVATE);
                    objectStream = new ObjectOutputStream(fileStream);
                    objectStream.writeObject(dlIDtoTimeout);
                    objectStream.close();
                    fileStream = openFileOutput("dlIDtoProjects.map", Context.MODE_PRIVATE);
                    objectStream = new ObjectOutputStream(fileStream);
                    objectStream.writeObject(dlIDtoProjects);
                    objectStream.close();
                } catch (Exception e) {
                    Log.e("Unity", "Could not store download records to file: " + e.getMessage());
                    e.printStackTrace();
                    // If saving fails, every file is removed so that a partial set cannot be
                    // loaded later. The records then exist only in memory.
                    try {
                        File tf = getFileStreamPath("uIDTodlID.map");
                        if (tf.exists())
                            tf.delete();
                        tf = getFileStreamPath("dlIDtoBytesDL.map");
                        if (tf.exists())
                            tf.delete();
                        tf = getFileStreamPath("dlIDtoTotalBytes.map");
                        if (tf.exists())
                            tf.delete();
                        tf = getFileStreamPath("dlIDtoStatus.map");
                        if (tf.exists())
                            tf.delete();
                        tf = getFileStreamPath("dlIDtoError.map");
                        if (tf.exists())
                            tf.delete();
                        tf = getFileStreamPath("dlIDtoVersion.map");
                        if (tf.exists())
                            tf.delete();
                        tf = getFileStreamPath("dlIDtoTimeout.map");
                        if (tf.exists())
                            tf.delete();
                        tf = getFileStreamPath("dlIDtoProjects.map");
                        if (tf.exists())
                            tf.delete();
                    } catch (Exception de) {
                        Log.e("Unity", "Could not delete faulty download records");
                        de.printStackTrace();
                    }
                }
            }
            // stopForeground(true) also removes the notification. When foreground mode is off, the
            // posted notification is left in place.
            if (useForegroundService) {
                stopForeground(true);
                started = false;
            }
        }
    }

    /**
     * Adds or updates the record for the uID extra. A repeat of an active download only gains the
     * project ID, and a file already on disk becomes a finished placeholder. Anything else is
     * enqueued with DownloadManager, and its new ID replaces the uID's mapping in uIDTodlID.
     */
    private void handleDownloadIntent(Intent dlIntent) {
        String UID = dlIntent.getStringExtra("uID");
        String localURI = dlIntent.getStringExtra("localURI");
        long newDLID;
        Long dlID = uIDTodlID.get(UID);

        // Don't attempt to re-download files already slated for download.
        if (dlID != null) {
            // Failed and successful records fall through, so their file is checked and downloaded
            // again.
            int status = dlIDtoStatus.get(dlID);
            if (status == DownloadManager.STATUS_PAUSED || status == DownloadManager.STATUS_PENDING || status == DownloadManager.STATUS_RUNNING) {
                Log.w("Unity", "Already downloading: " + UID);
                String pId = dlIntent.getStringExtra("projectId");
                if (pId != null) {
                    // The project ID is appended even if it is already listed, unlike in
                    // handleProjectAdd.
                    dlIDtoProjects.get(dlID).add(pId);
                }
                return;
            }
        }

        File localFile = new File(localURI);

        // Don't download files that already exist locally, mark them as successfully downloaded dummy
        // instead and mark them as being dummies and thus not cancelable.
        if (localFile.exists()) {
            Log.w("Unity", "File intended to be downloaded already exists locally, not downloading: " + UID);
            do {
                newDLID = (new Random()).nextLong();
            } while (dlIDtoBytesDL.get(newDLID) != null); // Done to prevent seemingly unlikely (but just to sure) collisions
            uIDTodlID.put(UID, newDLID);
            dlIDtoBytesDL.put(newDLID, 0L);
            dlIDtoTotalBytes.put(newDLID, 0L);
            dlIDtoStatus.put(newDLID, DownloadManager.STATUS_SUCCESSFUL);
            dlIDtoError.put(newDLID, 1009); // file already exists locally
            // Takes the version from the localVersion extra, whereas an enqueued download uses the
            // version extra.
            dlIDtoVersion.put(newDLID, dlIntent.getIntExtra("localVersion", 0));
            dlIDtoTimeout.put(newDLID, 0);
            dlIDtoProjects.put(newDLID, new ArrayList<String>());
            return;
        }

        DownloadManager.Request dlRqst = new DownloadManager.Request(dlIntent.getData())
                .setTitle(UID)
                .setDestinationUri(Uri.parse("file://" + localURI))
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN)
                .setVisibleInDownloadsUi(false);
        // wifiOnly defaults to true, so without the extra the download waits for an unmetered,
        // non-roaming network.
        if (dlIntent.getBooleanExtra("wifiOnly", true)) {
            dlRqst.setAllowedOverMetered(false)
                    .setAllowedOverRoaming(false);
        } else {
            dlRqst.setAllowedOverMetered(true)
                    .setAllowedOverRoaming(true);
        }
        if (dlMngr == null) {
            dlMngr = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        }
        // enqueue returns the ID that DownloadManager uses for query and remove. The new record
        // starts as pending with zero bytes.
        newDLID = dlMngr.enqueue(dlRqst);
        uIDTodlID.put(UID, newDLID);
        dlIDtoBytesDL.put(newDLID, 0L);
        dlIDtoTotalBytes.put(newDLID, dlIntent.getLongExtra("fileSize", 0));
        dlIDtoStatus.put(newDLID, DownloadManager.STATUS_PENDING);
        // PAUSED_UNKNOWN fills the error slot until the first poll reads COLUMN_REASON.
        dlIDtoError.put(newDLID, DownloadManager.PAUSED_UNKNOWN);
        dlIDtoVersion.put(newDLID, dlIntent.getIntExtra("version", 0));
        dlIDtoTimeout.put(newDLID, 0);
        ArrayList<String>projectList = new ArrayList<String>();
        String pId = dlIntent.getStringExtra("projectId");
        if(pId != null) {
            projectList.add(pId);
        }
        dlIDtoProjects.put(newDLID, projectList);
    }

    /**
     * Cancels one download by uID. Successful records, including placeholders for existing files,
     * are kept. A record is dropped only if DownloadManager reports at least one row removed, so a
     * download it no longer knows stays in the maps.
     */
    private void handleCancelIntent(Intent cancelIntent) {
        String cUID = cancelIntent.getStringExtra("uID");
        Long dlID = uIDTodlID.get(cUID);
        // dlMngr stays null until handleDownloadIntent first runs in this service instance; until
        // then this path logs instead of cancelling.
        if (dlID != null && dlMngr != null && dlIDtoStatus.get(dlID) != DownloadManager.STATUS_SUCCESSFUL) {
            int removed = dlMngr.remove(dlID);
            if (removed > 0) {
                uIDTodlID.remove(cUID);
                dlIDtoBytesDL.remove(dlID);
                dlIDtoTotalBytes.remove(dlID);
                dlIDtoError.remove(dlID);
                dlIDtoStatus.remove(dlID);
                dlIDtoVersion.remove(dlID);
                dlIDtoTimeout.remove(dlID);
                dlIDtoProjects.remove(dlID);
            }
        } else {
            Log.w("Unity", "Download with UID " + cUID + " not cancelled, because it was finished or not found");
        }
    }

    /**
     * Applies handleCancelIntent's rule to every record, including failed ones, and does nothing
     * while dlMngr is null. The iterator's remove lets the key map shrink while it is walked.
     */
    private void handleCancelAllIntent() {
        if (dlMngr != null) {
            Iterator<String> idIter = uIDTodlID.keySet().iterator();
            while (idIter.hasNext()) {
                String cUID = idIter.next();
                Long dlID = uIDTodlID.get(cUID);
                if(dlIDtoStatus.get(dlID) != DownloadManager.STATUS_SUCCESSFUL) {
                    int removed = dlMngr.remove(dlID);
                    if(removed > 0) {
                        idIter.remove();
                        dlIDtoBytesDL.remove(dlID);
                        dlIDtoTotalBytes.remove(dlID);
                        dlIDtoError.remove(dlID);
                        dlIDtoStatus.remove(dlID);
                        dlIDtoVersion.remove(dlID);
                        dlIDtoTimeout.remove(dlID);
                        dlIDtoProjects.remove(dlID);
                    }
                }
            }
        }
    }

    /**
     * Drops a record from every map without asking DownloadManager, whatever its status. This is
     * how finished records, which cancel keeps, leave the maps.
     */
    private void handleClearIntent(Intent clearIntent) {
        String cUID = clearIntent.getStringExtra("uID");
        Long dlID = uIDTodlID.get(cUID);
        if (dlID != null) {
            uIDTodlID.remove(cUID);
            dlIDtoBytesDL.remove(dlID);
            dlIDtoTotalBytes.remove(dlID);
            dlIDtoError.remove(dlID);
            dlIDtoStatus.remove(dlID);
            dlIDtoVersion.remove(dlID);
            dlIDtoTimeout.remove(dlID);
            dlIDtoProjects.remove(dlID);
        }
    }
    /**
     * Adds a project ID to an existing record at most once. A null project ID or an unknown uID
     * changes nothing, and a duplicate is only logged.
     */
    private void handleProjectAdd(Intent pjIntent) {
        String cUID = pjIntent.getStringExtra("uID");
        String pID = pjIntent.getStringExtra("projectId");
        if(pID == null) {
            return;
        }
        Long dlID = uIDTodlID.get(cUID);
        if(dlID != null) {
            ArrayList<String> projects = dlIDtoProjects.get(dlID);
            if(!projects.contains(pID)) {
                projects.add(pID);
            } else {
                Log.w("Unity", "ProjectId " + pID + " already in projects list of " + cUID);
            }
        }

    }

    /**
     * ArrayList.remove(Object) drops only the first match. A duplicate added by a repeated
     * download request therefore stays listed after one removal.
     */
    private void handleProjectRemove(Intent pjIntent) {
        String cUID = pjIntent.getStringExtra("uID");
        String pID = pjIntent.getStringExtra("projectId");
        if(pID == null) {
            return;
        }
        Long dlID = uIDTodlID.get(cUID);
        if(dlID != null) {
            ArrayList<String> projects = dlIDtoProjects.get(dlID);
            if(projects.contains(pID)) {
                projects.remove(pID);
            } else {
                Log.w("Unity", "ProjectId " + pID + " not found in projects list of " + cUID);
            }
        }

    }
}
