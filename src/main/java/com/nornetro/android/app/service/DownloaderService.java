/*
 * Runs queued downloads of library items as a started service, driven by a "command" extra ("add",
 * "start", "cancel", "close", "remove") and an "item_key" extra. The in-memory queue tracks item
 * statuses in the database: queueing moves PENDING to DOWNLOADPENDING and DOWNLOADRESUME to
 * DOWNLOADPENDINGRESUME, and removing or closing moves them back. One ServiceDownloadTask at a
 * time runs with this service as its listener, and takeNextItem hands out the queue head. When a
 * download finishes, is cancelled or fails, the service either starts the next task or stops
 * itself. Each event goes as a numbered result code with a Bundle to the last ResultReceiver
 * given.
 */
package com.nornetro.android.app.service;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.os.ResultReceiver;

import com.nornetro.android.app.AppHelper;
import com.nornetro.android.app.callback.DownloadTaskListener;
import com.nornetro.android.app.download.ServiceDownloadTask;
import com.nornetro.android.app.model.ItemStatus;
import com.nornetro.android.app.model.LibraryItem;
import com.nornetro.android.app.utility.LibraryDatabaseHelper;

import java.util.ArrayList;

public class DownloaderService extends Service implements DownloadTaskListener {

    /**
     * Static, so it outlives any one instance. It becomes true when an add or start command
     * launches work, and becomes false only in onDestroy. It stays true while finished downloads
     * chain into new tasks.
     */
    public static boolean running = false;

    /**
     * Replaced only by an intent that carries a "receiver" extra, and kept across later commands.
     * While it is null, every result is dropped.
     */
    private ResultReceiver resultReceiver;
    /**
     * Always refers to the most recent task. Cancel and close act on it only while its status is
     * RUNNING.
     */
    ServiceDownloadTask downloadTask;
    /**
     * Holds only the items still waiting, because takeNextItem removes the head before it is
     * downloaded. It is null until the first add or start command.
     */
    private ArrayList<LibraryItem> queue;
    /**
     * Static snapshot of the queue size, refreshed after each queue change. It stays readable
     * through getQueuedCount after the service is destroyed.
     */
    private static int queuedCount = 0;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LibraryDatabaseHelper dbHelper = AppHelper.getInstance().getDatabaseHelper();
        // Without this extra, the receiver from an earlier command stays in use.
        if (intent.hasExtra("receiver"))
            resultReceiver = intent.getParcelableExtra("receiver");

        if (intent.hasExtra("command")) {
            if ("add".equals(intent.getStringExtra("command"))) {
                // The queue is created lazily. Commands other than add and start can therefore
                // find it null.
                if (queue == null)
                    queue = new ArrayList<>();

                enqueueItem(intent.getStringExtra("item_key"));

                // New items join the current queue. A task is started only if none is running,
                // because each finished task starts the next one itself, and only if something is
                // queued.
                if (!running && !queue.isEmpty()) {
                    startDownloadTask();
                    running = true;
                }
            } else if ("cancel".equals(intent.getStringExtra("command"))) {
                // Only the download in progress is cancelled, and only if its item matches the
                // key. An item that is only queued is left alone here; the remove command takes it
                // out instead.
                if (downloadTask != null && downloadTask.getStatus() == AsyncTask.Status.RUNNING &&
                        downloadTask.getItem().getItemId().equals(intent.getStringExtra("item_key"))) {
                    downloadTask.cancel(true);
                }
            } else if ("start".equals(intent.getStringExtra("command"))) {
                // Replaces the whole queue with the database's pending items, so anything already
                // held in memory is discarded first.
                queue = dbHelper.getPendingItems();
                if (queue.size() != 0) {
                    for (int i = 0; i < queue.size(); i++) {
                        // Resume items are reported with code 190 and all other items with code
                        // 170. SHOW_TOAST is false here because these are bulk re-queues, unlike a
                        // single add.
                        if (queue.get(i).getStatus() == ItemStatus.DOWNLOADRESUME) {
                            AppHelper.getInstance().getDatabaseHelper().updateStatus(queue.get(i), ItemStatus.DOWNLOADPENDINGRESUME);
                            if (resultReceiver != null) {
                                Bundle resultData = new Bundle();
                                resultData.putString("ITEM_KEY", queue.get(i).getItemId());
                                resultData.putBoolean("SHOW_TOAST", false);
                                resultReceiver.send(190, resultData);
                            }
                        } else {
                            AppHelper.getInstance().getDatabaseHelper().updateStatus(queue.get(i), ItemStatus.DOWNLOADPENDING);
                            if (resultReceiver != null) {
                                Bundle resultData = new Bundle();
                                resultData.putString("ITEM_KEY", queue.get(i).getItemId());
                                resultData.putBoolean("SHOW_TOAST", false);
                                resultReceiver.send(170, resultData);
                            }
                        }
                    }
                    // A task is started only if none is running. The flag is then set whether or
                    // not a new task started.
                    if (!running)
                        startDownloadTask();
                    running = true;
                }
                // Set even when nothing is pending. An empty database result gives 0 and starts no
                // task.
                queuedCount = queue.size();
            } else if ("close".equals(intent.getStringExtra("command"))) {
                // Status rollback applies to the whole database, not just the queued items. It is
                // skipped when the queue was never created.
                if(queue != null) {
                    queue.clear();
                    AppHelper.getInstance().getDatabaseHelper().replaceStatus(ItemStatus.DOWNLOADPENDING, ItemStatus.PENDING);
                    AppHelper.getInstance().getDatabaseHelper().replaceStatus(ItemStatus.DOWNLOADPENDINGRESUME, ItemStatus.DOWNLOADRESUME);
                }
                if (downloadTask != null && downloadTask.getStatus() == AsyncTask.Status.RUNNING) {
                    downloadTask.cancel(true);
                }
                // Stopping leads to onDestroy, which sends code 160 and clears running.
                stopSelf();

            } else if ("remove".equals(intent.getStringExtra("command"))) {
                // If the queue is empty or null, removal is skipped entirely.
                if (queue != null && queue.size() > 0) {
                    removeItem(intent.getStringExtra("item_key"));
                }
            }
        }
        // START_NOT_STICKY means the system does not restart the service after killing it. The
        // in-memory queue is lost, and the database keeps the pending statuses.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Code 160 with an empty Bundle tells the receiver that the service has ended.
        if (resultReceiver != null) {
            Bundle resultData = new Bundle();
            resultReceiver.send(160, resultData);
        }
        resultReceiver = null;
        running = false;
        // Keeps the count of items left over at shutdown. A service whose queue was never created
        // reports 0.
        queuedCount = queue != null ? queue.size() : 0;
    }

    /**
     * Duplicates are ignored. Only PENDING or DOWNLOADRESUME items are queued; any other status, or
     * an item with no database row, leaves the queue unchanged and sends no result.
     */
    private void enqueueItem(String issueid) {
        boolean found = false;
        // The loop has no break, so it scans the whole queue. It only needs to learn whether any
        // entry matches.
        for (int i = 0; i < queue.size(); i++) {
            if (queue.get(i).getItemId().equals(issueid)) {
                found = true;
            }
        }
        if (!found) {
            LibraryDatabaseHelper dbHelper = AppHelper.getInstance().getDatabaseHelper();
            LibraryItem item = dbHelper.getItemByIssueId(issueid);

            if (item == null) {
                // The count is refreshed even when the key has no database row.
                queuedCount = queue.size();
                return;
            }
            if (item.getStatus() == ItemStatus.PENDING) {
                dbHelper.updateStatus(item, ItemStatus.DOWNLOADPENDING);
                queue.add(item);
                if (resultReceiver != null) {
                    Bundle resultData = new Bundle();
                    resultData.putString("ITEM_KEY", item.getItemId());
                    resultData.putBoolean("SHOW_TOAST", true);
                    resultReceiver.send(170, resultData);
                }
            } else if (item.getStatus() == ItemStatus.DOWNLOADRESUME) {
                dbHelper.updateStatus(item, ItemStatus.DOWNLOADPENDINGRESUME);
                queue.add(item);
                if (resultReceiver != null) {
                    Bundle resultData = new Bundle();
                    resultData.putString("ITEM_KEY", item.getItemId());
                    resultData.putBoolean("SHOW_TOAST", true);
                    resultReceiver.send(190, resultData);
                }
            }
        }
        // For example, a queue of 2 that gains a new PENDING item leaves queuedCount at 3. A
        // duplicate or a skipped status leaves it at 2.
        queuedCount = queue.size();
    }

    /**
     * Takes out the first queued entry with the given key and rolls its database status back. An
     * item with any other status stays queued, and a key that is not queued changes nothing.
     */
    private void removeItem(String issueid) {
        int pos = -1;
        for (int i = 0; i < queue.size(); i++) {
            if (queue.get(i).getItemId().equals(issueid)) {
                pos = i;
                break;
            }
        }
        if (pos > -1) {
            LibraryDatabaseHelper dbHelper = AppHelper.getInstance().getDatabaseHelper();
            LibraryItem item = dbHelper.getItemByIssueId(issueid);
            // With no database row there is no status to restore, so the entry is simply dropped
            // and no result is sent.
            if (item == null) {
                queue.remove(pos);
                queuedCount = queue.size();
                return;
            }
            if (item.getStatus() == ItemStatus.DOWNLOADPENDING) {
                dbHelper.updateStatus(item, ItemStatus.PENDING);
                queue.remove(pos);
                if (resultReceiver != null) {
                    Bundle resultData = new Bundle();
                    resultData.putString("ITEM_KEY", item.getItemId());
                    resultReceiver.send(180, resultData);
                }
            } else if (ItemStatus.DOWNLOADPENDINGRESUME == item.getStatus()) {
                dbHelper.updateStatus(item, ItemStatus.DOWNLOADRESUME);
                queue.remove(pos);
                if (resultReceiver != null) {
                    Bundle resultData = new Bundle();
                    resultData.putString("ITEM_KEY", item.getItemId());
                    resultReceiver.send(200, resultData);
                }
            }
        }
        queuedCount = queue.size();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // The service is used only through start commands; binding returns no interface.
        return null;
    }

    /**
     * Always replaces the downloadTask reference. THREAD_POOL_EXECUTOR lets the task run alongside
     * other AsyncTasks instead of waiting on the default serial executor.
     */
    private void startDownloadTask() {
        downloadTask = new ServiceDownloadTask(this);
        downloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onDownloadStarted(int maxProgress, float percentage, LibraryItem item) {
        if (resultReceiver != null) {
            Bundle resultData = new Bundle();
            resultData.putInt("MAX_PROGRESS", maxProgress);
            resultData.putFloat("PERCENTAGE", percentage);
            resultData.putString("ITEM_KEY", item.getItemId());
            // Code 100 carries the maximum progress and the starting percentage along with the
            // item key.
            resultReceiver.send(100, resultData);
        }
    }

    @Override
    public void onDownloadProgress(float percentage, LibraryItem item) {
        if (resultReceiver != null) {
            Bundle resultData = new Bundle();
            resultData.putFloat("PERCENTAGE", percentage);
            resultData.putString("ITEM_KEY", item.getItemId());
            resultReceiver.send(110, resultData);
        }
    }

    @Override
    public void onExtractStarted(LibraryItem item) {
        if (resultReceiver != null) {
            Bundle resultData = new Bundle();
            resultData.putString("ITEM_KEY", item.getItemId());
            resultReceiver.send(120, resultData);
        }
    }

    @Override
    public void onDownloadComplete(LibraryItem item) {
        if (resultReceiver != null) {
            Bundle resultData = new Bundle();
            resultData.putString("ITEM_KEY", item.getItemId());
            resultReceiver.send(150, resultData);
        }
        // The finished item was already taken off the queue, so a size of 0 means nothing is
        // waiting. The service stops, and onDestroy resets running.
        if (queue.size() == 0) {
            stopSelf();
        } else {
            startDownloadTask();
        }

    }

    @Override
    public void onDownloadCancelled(LibraryItem item) {
        if (resultReceiver != null) {
            Bundle resultData = new Bundle();
            resultData.putString("ITEM_KEY", item.getItemId());
            resultReceiver.send(130, resultData);
        }
        // A cancel skips only the current item, and the rest of the queue carries on with a new
        // task.
        if (queue.size() == 0) {
            stopSelf();
        } else {
            startDownloadTask();
        }
    }


    @Override
    public void onDownloadFailed(String failReason, LibraryItem item) {
        if (resultReceiver != null) {
            Bundle resultData = new Bundle();
            resultData.putString("FAIL_REASON", failReason);
            resultData.putString("ITEM_KEY", item.getItemId());
            resultReceiver.send(140, resultData);
        }
        // A failure is handled like a cancel: code 140 carries the reason, and the next queued
        // item still gets its turn.
        if (queue.size() == 0) {
            stopSelf();
        } else {
            startDownloadTask();
        }
    }

    // Takes the next item off the queue, or null when the queue is empty
    @Override
    public LibraryItem takeNextItem() {
        if (queue.size() == 0)
            return null;
        else {
            LibraryItem item = queue.get(0);
            // The size is taken before the removal, so it still counts the item being handed out.
            // For example, with 3 queued, queuedCount becomes 3 and the queue is left with 2.
            queuedCount = queue.size();
            queue.remove(0);
            return item;
        }
    }

    /**
     * Gives callers without a service instance the last recorded size, which may be stale between
     * updates.
     */
    public static int getQueuedCount() {
        return queuedCount;
    }
}
