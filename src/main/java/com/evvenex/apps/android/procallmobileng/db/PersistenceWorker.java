/*
 * Persists the data of the app's managers in the background and reports any that do not finish
 * within 20 seconds. setDataDirty and startPersistingData post to the main thread, so the dirty
 * flag is only read and written there. A request is enqueued with WorkManager only when the flag
 * was set, and the flag is cleared at that moment. doWork asks eight managers to persistData, each
 * with a callback that records the manager's index. It then posts a timeout check to the main
 * thread and returns success at once, without waiting. Late completions and timeouts are both sent
 * through ErrorReportUtil.
 */
package com.evvenex.apps.android.procallmobileng.db;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.evvenex.apps.android.procallmobileng.ProcallApp;
import com.evvenex.asnconnector.event.Callback;
import com.evvenex.asnconnector.manager.AbstractManager;
import com.evvenex.asnconnector.util.ErrorReportUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Worker that asks all managers to persist their data and reports managers that did not finish in time.
 */
public class PersistenceWorker extends Worker
{
    @Nonnull
    private final static String PERSISTENCE_WORKER_TAG = "persistence";

    /**
     * Shared limit in milliseconds, used both for the duration check in the callbacks and as the
     * delay of the timeout check.
     */
    private static int PERSISTING_DATA_TIMEOUT_IN_MS = 20000;

    @Nonnull
    private static Logger LOG = LoggerFactory.getLogger(PersistenceWorker.class);
    private static boolean isDataDirty = false;
    /**
     * Main-looper handler; every access to isDataDirty, and the timeout check, run on it.
     */
    private static Handler handler = new Handler(Looper.getMainLooper());

    public static void setDataDirty() {
        handler.post(() -> isDataDirty = true);
    }

    public static void startPersistingData()
    {
        handler.post(() -> {
            // A start with no preceding setDataDirty is ignored, and several setDataDirty calls
            // before one start produce a single request.
            if (!isDataDirty) {
                    LOG.warn("PersistenceWorker - Persisting not required because data is not dirty");
                    return;
                }

                // Reset flag
                isDataDirty = false;
                // Enqueue the request of database persisting
                WorkManager.getInstance().enqueue(new OneTimeWorkRequest.Builder(PersistenceWorker.class).addTag(PERSISTENCE_WORKER_TAG).build());
        });
    }

    public PersistenceWorker(Context context,
                             WorkerParameters params)
    {
        super(context, params);
    }

    @Override
    public Result doWork()
    {
        LOG.info("PersistenceWorker - Started to execute doWork");

        final long startTime = System.currentTimeMillis();

        LOG.info("PersistenceWorker - Persisting started in thread: " + Thread.currentThread().getName());
        // Order matters, because a manager's list index is its id in persistedManagerIDs and in
        // the timeout report.
        List<AbstractManager> managers = new ArrayList<>();
        managers.add(ProcallApp.getInstance().getContactManager());
        managers.add(ProcallApp.getInstance().getChatManager());
        managers.add(ProcallApp.getInstance().getJournalManager());
        managers.add(ProcallApp.getInstance().getCtiManager());
        managers.add(ProcallApp.getInstance().getVideoManager());
        managers.add(ProcallApp.getInstance().getSettingsManager());
        managers.add(ProcallApp.getInstance().getFileTransferManager());
        managers.add(ProcallApp.getInstance().getPersistenceManager());

        // Synchronized because callbacks may add to the list from other threads while the
        // main-thread check reads it.
        final List<Integer> persistedManagerIDs = Collections.synchronizedList(new ArrayList<>());

        // Push the persist request to managers
        for (int i = 0; i < managers.size(); i++)
        {
            String managerName = managers.get(i).getClass().getSimpleName();

            LOG.info("PersistenceWorker - Persisting manager " + managerName);

            // Effectively final copy of the loop index, so the callback lambda can capture it.
            final int i_final = i;
            Callback<Void> callback = (Void arg1) -> {
                persistedManagerIDs.add(i_final); // Mark this manager as executed

                long durationForExecution = System.currentTimeMillis() - startTime;
                LOG.info("PersistenceWorker - Persisted manager " + managerName + " in " + durationForExecution + " ms");

            // The callback that brings the count up to the list size runs the overall duration
            // check. For example, 25,300 ms exceeds 20,000 and is reported as 25 seconds by
            // integer division.
            if (persistedManagerIDs.size() >= managers.size()) {
                final long durationInMs = System.currentTimeMillis() - startTime;

                if (durationInMs <= PERSISTING_DATA_TIMEOUT_IN_MS) {
                    LOG.info("PersistenceWorker - Persisted all managers in " + durationInMs + "ms");
                } else {
                    LOG.warn("PersistenceWorker - Persisted all managers in " + durationInMs + "ms");

                    ErrorReportUtil.sendMessage("Persisting managers", ErrorReportUtil.Level.ERROR,
                        new ErrorReportUtil.Extra("ElapsedTime(sec):", durationInMs / 1000));
                    }
                }
            };

            managers.get(i).persistData(callback);
        }

        String logHeader = "PersistenceWorker - ";

        // Runs on the main thread 20 seconds after the requests were sent, whatever has happened
        // in the meantime; doWork has already returned by then.
        handler.postDelayed(() -> {
            final long durationInMs = System.currentTimeMillis() - startTime;

            // Check, if all persist requests could be finished in time
            if (persistedManagerIDs.size() < managers.size()) {
                StringBuilder failedManagers = new StringBuilder();
                StringBuilder logMessage = new StringBuilder(logHeader + "Timeout while persisting data (elapsed: " + durationInMs + "ms) ");

                // The boxed Integer index makes contains compare by value against the stored ids.
                // Indexes that are missing are turned into a comma-separated list of manager class
                // names.
                for (Integer i = 0; i < managers.size(); i++)
                {
                    if (!persistedManagerIDs.contains(i))
                    {
                        if (failedManagers.length() > 0)
                        {
                            failedManagers.append(",");
                        }
                        failedManagers.append(managers.get(i).getClass().getSimpleName());
                    }
                }
                logMessage.append(failedManagers.toString() + " did not complete. ");

                LOG.error(logMessage.toString());

                ErrorReportUtil.Extra elapsedTimeExtra = new ErrorReportUtil.Extra("ElapsedTime(ms):", durationInMs);
                ErrorReportUtil.Extra failedManagersExtra = new ErrorReportUtil.Extra("Managers:", failedManagers.toString());
                ErrorReportUtil.sendMessage(logHeader + "Timeout while persisting data", ErrorReportUtil.Level.ERROR, elapsedTimeExtra, failedManagersExtra);
            } else {
                // Every manager completed before the timeout, so only a debug line is logged.
                LOG.debug(logHeader + "Timed out without error after " + durationInMs + " ms");
            }
        }, PERSISTING_DATA_TIMEOUT_IN_MS);

        // Indicate whether the work finished successfully with the Result
        return Result.success();
    }
}
