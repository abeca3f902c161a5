/*
 * Wraps a Runnable and, while it is being built, records the text of the first stack frame after
 * the SerialExecutionQueue and AbstractManager frames, so a queued task can be traced to the code
 * that created it. run delegates to the wrapped task. It lets SerialExecutionQueue.Interrupt pass
 * unchanged and wraps any other exception in a RuntimeException.
 */
package com.evvenex.asnconnector.util;

import com.evvenex.asnconnector.manager.AbstractManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RunnableWithInfo implements Runnable {

    @Nonnull
    protected static Logger LOG = LoggerFactory.getLogger(RunnableWithInfo.class);

    private static AtomicInteger count = new AtomicInteger(0);

    private static int getNextID() {
        return count.incrementAndGet();
    }

    @Nonnull
    private Runnable innerRunnable;
    /**
     * Drawn from a shared atomic counter, so each instance gets a distinct, rising ID starting at
     * 1.
     */
    private int ID = getNextID();
    @Nonnull
    private String typeInfo = "UNKNOWN";


    public RunnableWithInfo(@Nonnull Runnable runnable) {
        innerRunnable = runnable;
        // Runs inside the constructor, so the stack also holds this class's own frames;
        // indexOfCaller skips to the first frame past the filtered classes.
        typeInfo = getStackTraceElement(indexOfCaller());
    }

    /**
     * Tasks created from the same call site have the same frame text and so get the same value.
     */
    public int getShortType() {
        return typeInfo.hashCode();
    }

    @Nonnull
    public static String getStackTraceElement(int index) {
        StackTraceElement[] stackTraceElement = Thread.currentThread().getStackTrace();

        if (stackTraceElement.length > index) {
            return stackTraceElement[index].toString();
        } else {
            return "UNKNOWN";
        }
    }

    // Index of the first stack frame after the queue/manager frames
    private int indexOfCaller() {
        // Turns true at the first filtered frame, and the result is the next unfiltered frame. For
        // example, the stack [getStackTrace, indexOfCaller, <init>, AbstractManager.post, Foo.bar]
        // gives 4. If no filtered frame appears, the method falls back to 3.
        boolean first = false;

        List<String> filter = new ArrayList<>();
        filter.add(SerialExecutionQueue.class.getName());
        filter.add(AbstractManager.class.getName());

        StackTraceElement[] stackTraceElement = Thread.currentThread().getStackTrace();
        for (int i = 0; i < stackTraceElement.length; i++) {

            if (first == true && filter.contains(stackTraceElement[i].getClassName()) == false) {
                return i;
            }

            if (filter.contains(stackTraceElement[i].getClassName())) {
                first = true;
            }

        }

        return 3;
    }

    @Override
    public void run() {
        try {
            innerRunnable.run();
        } catch (SerialExecutionQueue.Interrupt ex) {
            // Rethrown as is, so it stays distinct from the wrapped failures.
            throw ex;
        } catch (Exception e) {
            Throwable cause = e;
            while (cause.getCause() != null) {
                cause = cause.getCause();
            }
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    @Nonnull
    public String debugStringOnAdd() {
        return "Originally called from:\n" + typeInfo;
    }

    @Override
    public String toString() {
        return debugStringOnAdd();
    }
}
