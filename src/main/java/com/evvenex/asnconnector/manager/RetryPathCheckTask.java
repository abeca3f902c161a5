/*
 * Timer task that reruns the storage path check with the same accepted and rejected actions and
 * one fewer retry left.
 */
package com.evvenex.asnconnector.manager;

import java.util.TimerTask;

class RetryPathCheckTask extends TimerTask {
    final StoragePathCheck parent;

    RetryPathCheckTask(StoragePathCheck o) { this.parent = o;}

    @Override
    public void run() {
        parent.transferManager.checkFilePermissionAndExecute(parent.accepted, parent.rejected, parent.retryCountOnFailure-1);
    }
}
