/*
 * Connects a Unity player activity to DownloadQueueService: public methods send action intents to
 * the service, and a broadcast receiver copies each download's reported state into local maps.
 * uIDTodlID links each caller UID to the download ID the service reports. Six sparse arrays keyed
 * by that ID hold status, error, byte counts, version and project list, and the getters read them
 * back by UID. Cancel and clear calls drop local entries at once instead of waiting for a
 * broadcast. The volume keys can also be routed to the music stream.
 */
package com.zalrelin.backgroundnetworking;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.util.LongSparseArray;
import android.util.Log;
import android.view.KeyEvent;

import com.unity3d.player.UnityPlayerActivity;

import java.util.ArrayList;
import java.util.HashMap;

public class ServiceInteractActivity extends UnityPlayerActivity {
    /**
     * Set in onCreate; the receiver ignores every broadcast while this is null.
     */
    public static ServiceInteractActivity instance;
    public boolean handleVolumeKeys = false;
    /**
     * Entries are added only by status broadcasts and are removed only by cancelDL, clearDL and
     * cancelAllDL.
     */
    public HashMap<String, Long> uIDTodlID = new HashMap<>();
    /**
     * This array and the five below share the download ID as key; the receiver fills them together
     * and the cancel and clear methods remove them together.
     */
    private LongSparseArray<Long> dlIDtoBytesDL = new LongSparseArray<>();
    private LongSparseArray<Long> dlIDtoTotalBytes = new LongSparseArray<>();
    private LongSparseArray<Integer> dlIDtoStatus = new LongSparseArray<>();
    private LongSparseArray<Integer> dlIDtoError = new LongSparseArray<>();
    private LongSparseArray<Integer> dlIDtoVersion = new LongSparseArray<>();
    private LongSparseArray<ArrayList<String>> dlIDtoProjects = new LongSparseArray<>();
    // -999 means no download count has been received yet
    private int dls = -999;
    /**
     * Fetched in onCreate from the application context; onKeyDown checks it for null before use.
     */
    private AudioManager audioManager = null;
    /**
     * One receiver serves both broadcast actions, so onDestroy can unregister it with a single
     * call.
     */
    private ResponseReceiver mReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assigned before the receivers are registered, so a broadcast that arrives at once passes
        // the instance check in onReceive.
        instance = this;
        IntentFilter statusFilter = new IntentFilter(DownloadQueueService.BROADCAST_STATUS);
        IntentFilter dlsFilter = new IntentFilter(DownloadQueueService.BROADCAST_DOWNLOADS);
        mReceiver = new ResponseReceiver();
        // Both filters go to the same receiver, which tells the two broadcasts apart by action.
        registerReceiver(mReceiver, statusFilter);
        registerReceiver(mReceiver, dlsFilter);
        this.audioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    /**
     * Only starts the service with the init action; any state comes back later through broadcasts.
     */
    public void init() {
        Intent intent = new Intent(this, DownloadQueueService.class).setAction(DownloadQueueService.ACTION_INIT);
        startService(intent);
    }

    /**
     * The remote URI travels as the intent data and everything else as extras. Nothing is stored
     * here: the UID appears in the maps only once the service broadcasts a status carrying a
     * download ID.
     */
    public void dlFile(String UID, String URI, String LocalURI, long fileSize, int version, int localVersion, boolean wifiOnly, String notificationTitle, String projectId) {
        Intent intent = new Intent(this, DownloadQueueService.class).setAction(DownloadQueueService.ACTION_DOWNLOAD).setData(Uri.parse(URI)).putExtra("localURI", LocalURI).putExtra("uID", UID).putExtra("fileSize", fileSize).putExtra("notificationTitle", notificationTitle).putExtra("version", version).putExtra("localVersion", localVersion).putExtra("wifiOnly", wifiOnly).putExtra("projectId", projectId);
        startService(intent);
    }

    /**
     * The local project list changes only when the next status broadcast for this UID arrives.
     */
    public void addProjectId(String UID, String projectId) {
        Intent intent = new Intent(this, DownloadQueueService.class).setAction(DownloadQueueService.ACTION_PROJECT_ADD).putExtra("uID", UID).putExtra("projectId", projectId);
        startService(intent);
    }

    public void removeProjectId(String UID, String projectId) {
        Intent intent = new Intent(this, DownloadQueueService.class).setAction(DownloadQueueService.ACTION_PROJECT_REMOVE).putExtra("uID", UID).putExtra("projectId", projectId);
        startService(intent);
    }

    /**
     * The service is told first, then every local entry for the UID's download ID is dropped, so
     * the getters return their defaults straight away. For an unknown UID only the intent is sent.
     */
    public void cancelDL(String UID) {
        Intent intent = new Intent(this, DownloadQueueService.class).setAction(DownloadQueueService.ACTION_CANCEL).putExtra("uID", UID);
        startService(intent);
        if (this.uIDTodlID.containsKey(UID)) {
            Long dlID = this.uIDTodlID.get(UID);
            this.uIDTodlID.remove(UID);
            this.dlIDtoStatus.remove(dlID);
            this.dlIDtoError.remove(dlID);
            this.dlIDtoBytesDL.remove(dlID);
            this.dlIDtoTotalBytes.remove(dlID);
            this.dlIDtoVersion.remove(dlID);
            this.dlIDtoProjects.remove(dlID);
        }
        // The count is recomputed only once a broadcast has set it; while it is still -999 it
        // stays unset. Example: three UIDs are tracked and one is cancelled, so dls goes from 3 to
        // 2.
        if (this.dls != -999) {
            this.dls = this.uIDTodlID.size();
        }
    }

    public void cancelAllDL() {
        Intent intent = new Intent(this, DownloadQueueService.class).setAction(DownloadQueueService.ACTION_CANCEL_ALL);
        startService(intent);
        // All local state is cleared without waiting for the service to confirm.
        this.uIDTodlID.clear();
        this.dlIDtoStatus.clear();
        this.dlIDtoError.clear();
        this.dlIDtoBytesDL.clear();
        this.dlIDtoTotalBytes.clear();
        this.dlIDtoVersion.clear();
        this.dlIDtoProjects.clear();
        if (this.dls != -999) {
            this.dls = this.uIDTodlID.size();
        }
    }

    /**
     * Same local removal as cancelDL, but the service receives the clear action instead of cancel.
     */
    public void clearDL(String UID) {
        Intent intent = new Intent(this, DownloadQueueService.class).setAction(DownloadQueueService.ACTION_CLEAR).putExtra("uID", UID);
        startService(intent);
        if (this.uIDTodlID.containsKey(UID)) {
            Long dlID = this.uIDTodlID.get(UID);
            this.uIDTodlID.remove(UID);
            this.dlIDtoStatus.remove(dlID);
            this.dlIDtoError.remove(dlID);
            this.dlIDtoBytesDL.remove(dlID);
            this.dlIDtoTotalBytes.remove(dlID);
            this.dlIDtoVersion.remove(dlID);
            this.dlIDtoProjects.remove(dlID);
        }
        if (this.dls != -999) {
            this.dls = this.uIDTodlID.size();
        }
    }

    public int getDLStatus(String UID) {
        Long dlID = this.uIDTodlID.get(UID);
        // An unknown UID gets the same status that the receiver stores when a broadcast carries no
        // status extra.
        return dlID != null ? this.dlIDtoStatus.get(dlID) : DownloadManager.STATUS_PENDING;
    }

    public int getDLError(String UID) {
        Long dlID = this.uIDTodlID.get(UID);
        // The default matches the receiver's default for a missing error extra.
        return dlID != null ? this.dlIDtoError.get(dlID) : DownloadManager.PAUSED_UNKNOWN;
    }

    /**
     * An unknown UID gives 0, which is also what the receiver stores when the broadcast has no
     * byte extra.
     */
    public long getDLBytes(String UID) {
        Long dlID = this.uIDTodlID.get(UID);
        if (dlID != null) {
            return this.dlIDtoBytesDL.get(dlID);
        }
        return 0L;
    }

    /**
     * Like getDLBytes, this falls back to 0, the receiver's default for a missing total.
     */
    public long getDLTotalBytes(String UID) {
        Long dlID = this.uIDTodlID.get(UID);
        if (dlID != null) {
            return this.dlIDtoTotalBytes.get(dlID);
        }
        return 0L;
    }

    /**
     * Returns 0 for an unknown UID, matching the receiver's default for a missing version extra.
     */
    public int getVersion(String UID) {
        Long dlID = this.uIDTodlID.get(UID);
        if (dlID != null) {
            return this.dlIDtoVersion.get(dlID);
        }
        return 0;
    }

    /**
     * Returns -999 until the receiver handles its first broadcast of either action. After that it
     * equals the number of UIDs in the map.
     */
    public int getDlCount() {
        return this.dls;
    }

    /**
     * The order follows HashMap iteration, not the order in which downloads were requested.
     */
    public String[] getUIDs() {
        return this.uIDTodlID.keySet().toArray(new String[this.uIDTodlID.keySet().size()]);
    }

    /**
     * An unknown UID yields an empty array rather than null.
     */
    public String[] getProjects(String UID) {
        Long dlID = this.uIDTodlID.get(UID);
        return dlID != null ? this.dlIDtoProjects.get(dlID).toArray(new String[this.dlIDtoProjects.get(dlID).size()]) : new String[0];
    }

    private class ResponseReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && ServiceInteractActivity.instance != null) {
                if (intent.getAction().equals(DownloadQueueService.BROADCAST_STATUS)) {
                    String uID = intent.getStringExtra("uID");
                    // -999 marks a missing ID. A status broadcast without a uID or a dlID skips
                    // the map updates and only refreshes the count below.
                    long dlID = intent.getLongExtra("dlID", -999L);
                    if (uID != null && dlID != -999) {
                        // put replaces any earlier ID for this UID, and all six arrays are
                        // overwritten for the new ID.
                        ServiceInteractActivity.this.uIDTodlID.put(uID, dlID);
                        // A missing extra falls back to the same default the matching getter
                        // returns for an unknown UID.
                        ServiceInteractActivity.this.dlIDtoStatus.put(dlID, intent.getIntExtra("status", DownloadManager.STATUS_PENDING));
                        ServiceInteractActivity.this.dlIDtoError.put(dlID, intent.getIntExtra("error", DownloadManager.PAUSED_UNKNOWN));
                        ServiceInteractActivity.this.dlIDtoBytesDL.put(dlID, intent.getLongExtra("dlBytes", 0L));
                        ServiceInteractActivity.this.dlIDtoTotalBytes.put(dlID, intent.getLongExtra("totalBytes", 0L));
                        ServiceInteractActivity.this.dlIDtoVersion.put(dlID, intent.getIntExtra("version", 0));
                        ServiceInteractActivity.this.dlIDtoProjects.put(dlID, intent.getStringArrayListExtra("projects"));
                    }
                    // Runs on every status broadcast, even one skipped above, so dls stops being
                    // -999 here.
                    ServiceInteractActivity.this.dls = ServiceInteractActivity.this.uIDTodlID.size();
                } else if (intent.getAction().equals(DownloadQueueService.BROADCAST_DOWNLOADS)) {
                    // The service's count is only compared against the map for the warning. The
                    // next assignment replaces it with the map size, so getDlCount always reflects
                    // local state.
                    ServiceInteractActivity.this.dls = intent.getIntExtra("dls", 0);
                    if (ServiceInteractActivity.this.dls != ServiceInteractActivity.this.uIDTodlID.size()) {
                        Log.w("Unity", "Number of downloads from broadcast does not equal Activity HashMap size");
                    }
                    ServiceInteractActivity.this.dls = ServiceInteractActivity.this.uIDTodlID.size();
                }
            }
        }
    }

    /**
     * Turns on or off the volume-key handling in onKeyDown.
     */
    public void setHandlevolumeKeys(boolean v) {
        this.handleVolumeKeys = v;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent e) {
        // When handling is off or no AudioManager was obtained, every key goes to the Unity
        // activity's default handling.
        if (this.handleVolumeKeys && this.audioManager != null) {
            // Volume down / volume up adjust the music stream and show the volume UI
            if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                this.audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
                // Returning true consumes the event so the superclass does not also act on it.
                return true;
            }
            if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                this.audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
                return true;
            }
        }
        // Any key not handled above, including volume keys while handling is off, reaches the
        // Unity activity.
        return super.onKeyDown(keyCode, e);
    }
}
