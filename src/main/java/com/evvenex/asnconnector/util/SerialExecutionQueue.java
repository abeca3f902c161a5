/*
 * A bounded, fair blocking queue of Runnables, drained in order by one dedicated worker thread per
 * queue, which runs each task while holding the queue's reentrant lock. Tasks enter through run or
 * offer, which wrap them with the caller's stack so that tasks slower than 500 ms can be logged
 * with their origin; add is refused. Every queue sits in a static list until destroy, which stops
 * the worker by clearing the queue and pushing an empty wake-up task, and cleanup destroys them
 * all. A task that throws is logged and rethrown on the main looper while the worker keeps
 * looping. Other threads can hold the lock through tryLock and unlock to keep tasks from running
 * meanwhile.
 */
package com.evvenex.asnconnector.util;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SerialExecutionQueue extends ArrayBlockingQueue<Runnable> {
    private static final long serialVersionUID = 1L;

    @Nonnull
    protected static Logger LOG = LoggerFactory.getLogger(SerialExecutionQueue.class);

    /**
     * Run time in milliseconds above which a task's creating stack is logged.
     */
    public static final int PERFORMACE_LOG_MAX_DURATION = 500;
    public static final int DEFAULT_CAPACITY = 500;
    /**
     * Read as seconds for offer's wait on a full queue, for each lock attempt and for destroy's
     * join.
     */
    public static final int DEFAULT_TIMEOUT_SEC = 10;

    @Nonnull
    private static final ArrayList<SerialExecutionQueue> instances = new ArrayList<>();

    @Nonnull
    private CommandQueueWorker worker = new CommandQueueWorker();
    @Nonnull
    private CustomReentrantLock lock = new CustomReentrantLock();
    @Nonnull
    private String queueName;
    private boolean isLogDisabled;
    /**
     * Captured at the end of the constructor and logged when a task fails or the worker is
     * interrupted, to show where the queue was created.
     */
    private final Exception stack;

    public SerialExecutionQueue(@Nonnull String queueName) {
        this(DEFAULT_CAPACITY, queueName);
    }

    public SerialExecutionQueue(int count, @Nonnull String queueName) {
        this(count, queueName, false);
    }

    public static void cleanup(boolean doWait) {

        synchronized (instances) {
            // destroy() removes the queue from instances, so iterate over a copy
            for (SerialExecutionQueue instance : new ArrayList<>(instances)) {
                instance.destroy(doWait);
            }
        }
    }

    public SerialExecutionQueue(int capacity, @Nonnull String queueName, boolean isLogDisabled) {
        // Fairness makes blocked producers get their turn in FIFO order.
        super(capacity, true);

        synchronized (instances) {
            // Registered before the worker starts, so cleanup can reach the queue as soon as it
            // exists.
            instances.add(this);
        }

        this.queueName = queueName;
        this.isLogDisabled = isLogDisabled;

        worker.setName(worker.getName() + " - " + queueName);
        worker.setPriority(Thread.NORM_PRIORITY + 1);
        worker.start();

        stack = new Exception("Stack of instantiation point of this queue");
    }

    public void destroy(boolean doWait) {

        try {
            // Clearing first leaves room for the wake-up task. super.offer is used because this
            // class's offer refuses tasks once run is false.
            worker.run = false;
            clear();
            // Wakes the worker up so it can notice the stop request
            super.offer(new RunnableWithStackTrace(new Runnable() {
                @Override
                public void run() {
                }
            }));

            if (doWait) {
                // Waits up to 10 seconds. If the worker is still alive, the lock holder's stack is
                // logged and a RuntimeException is thrown before the queue leaves instances.
                worker.join(DEFAULT_TIMEOUT_SEC * 1000);

                if (worker.isAlive()) {
                    String msg = "Possible dead-lock situation !!! - " + getLockerInfo();
                    writeErrorLogs(msg);
                    throw new RuntimeException(msg);
                }
            }

            synchronized (instances) {
                instances.remove(this);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Passed through untouched by RunnableWithInfo.run.
     */
    public static class Interrupt extends RuntimeException {
    }

    class RunnableWithStackTrace implements Runnable {
        Runnable runnable;
        StackTraceElement[] stackTraceElements;

        public RunnableWithStackTrace(Runnable runnable) {
            this.runnable = runnable;
            // Captures the stack of the thread that queues the task, for the slow-task log.
            this.stackTraceElements = Thread.currentThread().getStackTrace();
        }

        @Override
        public void run() {
            runnable.run();
        }
    }


    private class CommandQueueWorker extends Thread {
        private volatile boolean run = true;

        @Override
        public void run() {
            // run is volatile, so a false set by destroy on another thread is seen on the next
            // pass; the worker still needs a task from take to get there.
            while (run) {
                try {
                    runFirstTaskInQueue();
                } catch (Throwable e) {
                    // This rethrows the exception in the main UI thread
                    new Handler(Looper.getMainLooper()).post(() -> {
                        if (e instanceof RuntimeException) {
                            throw (RuntimeException) e;
                        }
                        if (e instanceof Error) {
                            throw (Error) e;
                        }
                        throw new RuntimeException(e);
                    });
                }
            }
        }


        public void runFirstTaskInQueue() {
            Runnable runnable = null;
            try {
                // Blocks until a task is present; destroy's wake-up task is what ends this wait
                // during shutdown.
                runnable = SerialExecutionQueue.this.take();

                // The worker must own the lock for every task, so a thread holding it through
                // tryLock pauses the queue. Not getting the lock within 10 seconds is treated as a
                // deadlock.
                if (SerialExecutionQueue.this.tryLock() == false) {
                    String message = "Possible deadlock, cannot lock from this thread:" + queueName + " - " + getLockerInfo();
                    writeErrorLogs(message);
                    throw new RuntimeException(message);
                }

                long start = System.currentTimeMillis();
                try {
                    runnable.run();
                } finally {

                    long time = System.currentTimeMillis() - start;

                    if (time > PERFORMACE_LOG_MAX_DURATION) {
                        // The cast holds because offer and destroy only ever enqueue
                        // RunnableWithStackTrace.
                        RunnableWithStackTrace rst = (RunnableWithStackTrace) runnable;
                        String test = new String("PerformanceTest - Total run time:" + time + "\n");

                        for (StackTraceElement el : rst.stackTraceElements) {
                            test = test + "PerformanceTest -             " + el.toString() + "\n";
                        }
                        writeErrorLogs(test);
                    }
                }

            } catch (Throwable e) {
                // Any failure, including a lock timeout, is logged with the queue's creation stack
                // and rethrown wrapped, which lands in the handler in run.
                String error = "Error while executing a task in:" + queueName + ". ";
                writeErrorLogs(error, e);
                writeErrorLogs("Queue stack:", stack);
                throw new RuntimeException(error + e.getMessage(), e);
            } finally {
                // Runs after every take, even when the lock was not gained; unlock only acts while
                // the lock is held.
                SerialExecutionQueue.this.unlock();
            }
        }


        @Override
        public void interrupt() {
            // Logs with the creation stack before delegating to Thread.interrupt.
            writeErrorLogs("CommandWorker got interrupted:" + queueName, stack);
            super.interrupt();
        }
    }

    public boolean run(@Nonnull Runnable runnable) {
        return offer(runnable);
    }

    @Override
    public boolean offer(@Nonnull Runnable runnable) {
        try {
            // Blocks up to 10 seconds while the queue is full and returns false if it is still
            // full; an interrupt during the wait becomes a RuntimeException.
            return offer(runnable, DEFAULT_TIMEOUT_SEC, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new RuntimeException("Thread interrupted. " + e.getMessage(), e);
        }
    }

    @Override
    public boolean offer(Runnable runnable, long timeout, @Nonnull TimeUnit unit) throws InterruptedException {
        // If the worker is stopped, interrupted or dead, the task is dropped with a log line and
        // false is returned.
        if (worker.run == true && worker.isInterrupted() == false && worker.isAlive()) {
            RunnableWithStackTrace task = new RunnableWithStackTrace(runnable);
            if (!super.offer(task, timeout, unit)) {
                return false;
            }
            // A concurrent destroy may have queued its wake-up task ahead of this one, so the
            // worker would leave its loop without running it.
            if (worker.run == false && super.remove(task)) {
                writeErrorLogs("Queue is closed or dead (" + getQueueName() + "). Offered runnable will be ignored !!!");
                return false;
            }
            return true;
        } else {
            writeErrorLogs("Queue is closed or dead (" + getQueueName() + "). Offered runnable will be ignored !!!");

            return false;
        }
    }


    public boolean isCloseRequested() {
        return !worker.run;
    }

    public Thread getLocker() {
        return lock.getOwner();
    }

    public String getLockerInfo() {
        String log = "";
        Thread thread = getLocker();

        if (thread != null) {
            log += "Hold by: " + thread.getName() + " - Stacktrace: \n";
            log += toString(thread);
        } else {
            log += "No locker found\n";
        }

        return log;
    }

    @Nonnull
    public String getQueueName() {
        return queueName;
    }

    public boolean tryLock() {
        return _tryLock(true);
    }


    public boolean tryLock(boolean doPerformaceTests) {
        return _tryLock(doPerformaceTests);
    }

    private boolean _tryLock(boolean doPerformaceTests) {
        PerformanceMeasurement performanceMeasurement = null;

        if (doPerformaceTests) {
            // Started before the lock attempt and stopped in finally, so it covers the whole wait,
            // along with the holder at the time of the call.
            performanceMeasurement = new PerformanceMeasurement(true, getLocker(), 3);
        }

        boolean result;
        try {
            // The lock is reentrant: a thread that already holds it, such as the worker during a
            // task, succeeds at once and must unlock as many times as it locked.
            result = lock.tryLock(DEFAULT_TIMEOUT_SEC, TimeUnit.SECONDS);
            if (result == false) {
                String errorLog = "Failed to acquire Lock - " + getLockerInfo();
                errorLog += "Stacktrace of caller (failed lock acquire):" + toString(Thread.currentThread());
                writeErrorLogs(errorLog);
                // After logging, the failure goes to UniversalAssert.check; if that returns, false
                // is returned.
                UniversalAssert.check(false, errorLog);
            }
        } catch (InterruptedException e) {
            writeErrorLogs(getLockerInfo());
            throw new RuntimeException(e.getMessage(), e);
        } finally {
            if (doPerformaceTests == true) {
                performanceMeasurement.stop();
            }
        }

        return result;
    }

    public void unlock() {
        try {
            // isLocked is true when any thread holds the lock. If that thread is not the caller,
            // unlock throws IllegalMonitorStateException, which is logged and swallowed here.
            if (lock.isLocked()) {
                lock.unlock();
            }
        } catch (IllegalMonitorStateException e) {
            writeErrorLogs(getLockerInfo());
            e.printStackTrace();
        }
    }

    public boolean checkIfRunningSync() {
        Thread thread = getLocker();

        // True inside a task on this queue's worker or in a thread holding the lock through
        // tryLock.
        if (thread != null && thread.getId() == Thread.currentThread().getId()) return true;

        return false;
    }

    @Nonnull
    public static String toString(@Nullable Thread thread) {
        return toString(thread, " ");
    }

    @Nonnull
    public static String toString(@Nullable Thread thread, @Nonnull String prefix) {
        StringBuilder sb = new StringBuilder();

        if (thread != null) {
            // A null thread gives an empty string.
            StackTraceElement[] elements = thread.getStackTrace();

            for (StackTraceElement element : elements) {
                sb.append(prefix + element.toString() + "\n");
            }
        }

        return sb.toString();
    }

    @Override
    public boolean remove(Object runnable) {

        boolean isRemoved = false;
        for (Runnable run : this) {

            // Queued elements are wrappers, so each one's inner Runnable is compared by identity.
            // After the first removal, the short-circuit skips further super.remove calls.
            if (((RunnableWithStackTrace) run).runnable == runnable) {
                if (isRemoved == true || super.remove(run) == true) {
                    isRemoved = true;
                }
            }
        }

        return isRemoved;
    }


    @Override
    public boolean add(Runnable runnable) {
        // Forces tasks through offer, which wraps them; an unwrapped element would break the casts
        // in the worker and in remove.
        throw new RuntimeException("Dont use add, use run() or offer()");
    }

    public void printStack() {
        stack.printStackTrace();
    }

    public static class CustomReentrantLock extends ReentrantLock {
        @Override
        public Thread getOwner() {
            // Widens ReentrantLock's protected getOwner to public so that getLocker can report the
            // holder.
            return super.getOwner();
        }
    }

    public static void main(String[] args) {

        // Queues a task that throws, which goes through the worker's main-looper rethrow path.
        SerialExecutionQueue testQueue = new SerialExecutionQueue("TestQ");
        testQueue.run(new Runnable() {
            @Override
            public void run() {
                throw new RuntimeException("TestExc");
            }
        });
    }


    private void writeErrorLogs(@Nonnull String message) {
        // With logging disabled, every error message of this queue, deadlock reports included, is
        // dropped.
        if (isLogDisabled == false) {
            LOG.error(message);
        }
    }

    private void writeErrorLogs(@Nonnull String message, Throwable e) {
        if (isLogDisabled == false) {
            LOG.error(message, e);
        }
    }
}
