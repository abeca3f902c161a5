/*
 * Ensures the shared static storage path is set and its directory exists, then runs the accepted
 * action. If the directory cannot be ensured while retries remain, it clears the path and retries
 * after one second through RetryPathCheckTask. With no retries left it runs the rejected action.
 */
package com.evvenex.asnconnector.manager;

import com.evvenex.asnconnector.util.StringUtils;

import java.util.Timer;
import java.util.TimerTask;

class StoragePathCheck implements Runnable {
    final FileTransferManager transferManager;
    final int retryCountOnFailure;
    final Runnable accepted;
    final Runnable rejected;

    StoragePathCheck(FileTransferManager transferManager, int retryCountOnFailure, Runnable accepted, Runnable rejected) {
        this.transferManager = transferManager;
        this.retryCountOnFailure = retryCountOnFailure;
        this.accepted = accepted;
        this.rejected = rejected;
    }

    @Override
    public void run() {
        //ensure storage path
        if(StringUtils.isNullOrEmpty(FileTransferManager.fileStoragePath)) {
            // The path is loaded from persistence only while empty, so once it is set, later
            // checks go straight to accepted.
            FileTransferManager.fileStoragePath = transferManager.persistence.getStoragePath();
            if(!FileTransferManager.fileStoragePath.endsWith("/")) {
                // From here on the stored path always ends with a slash.
                FileTransferManager.fileStoragePath += "/";
            }
            boolean exists = transferManager.ensureFileStoragePathExists();
            if(!exists && retryCountOnFailure > 0) {
                // retry after one second
                FileTransferManager.fileStoragePath = "";
                // The path is cleared first so the retry reloads it instead of skipping the check.
                // A daemon timer runs the retry once after 1000 ms and then cancels itself. With
                // retryCountOnFailure 2, up to two retries run before rejected.
                final Timer retryTimer = new Timer(true);
                final Runnable retryTask = new RetryPathCheckTask(this);
                retryTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        retryTimer.cancel();
                        retryTask.run();
                    }
                }, 1000);
                return;
            } else if (!exists) {
                // accepted and rejected may be null; a null action is simply skipped.
                if (null != rejected) rejected.run();
                return;
            }
        }

        if (null != accepted) accepted.run();
    }
}
