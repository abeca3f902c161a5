/*
 * Times a span from construction (when startNow) to stop, keeps it for getDurationMS, and on a
 * long wait logs the blocking thread as SerialExecutionQueue.toString renders it.
 */
package com.evvenex.asnconnector.util;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Measures a duration; while ENABLED, a wait longer than the given seconds logs the stack of the thread that blocked it. */
public class PerformanceMeasurement
{
	private static final Logger LOG = LoggerFactory.getLogger(PerformanceMeasurement.class);
	public static boolean ENABLED = false;
	@Nullable
	private final Thread blockingThread;
	private final int warnAfterSeconds;
	private long startTime;
	private long durationMS;

	public PerformanceMeasurement(boolean startNow, @Nullable Thread blockingThread)
	{
		this(startNow, blockingThread, 0);
	}

	public PerformanceMeasurement(boolean startNow, @Nullable Thread blockingThread, int warnAfterSeconds)
	{
		this.blockingThread = blockingThread;
		this.warnAfterSeconds = warnAfterSeconds;
		if (startNow)
		{
			startTime = System.currentTimeMillis();
		}
	}

	public void stop()
	{
		// A measurement never started (startNow false) leaves startTime 0, so stop does nothing
		// and the duration stays 0.
		if (startTime == 0)
		{
			return;
		}
		durationMS = System.currentTimeMillis() - startTime;
		// The two-argument constructor passes 0 seconds and so never logs; with 2 seconds, a wait
		// of 2000 ms or more logs.
		if (ENABLED && warnAfterSeconds > 0 && blockingThread != null && durationMS >= warnAfterSeconds * 1000L)
		{
			LOG.warn("Waited " + durationMS + " ms for " + blockingThread.getName() + ":\n" + SerialExecutionQueue.toString(blockingThread));
		}
	}

	public long getDurationMS()
	{
		return durationMS;
	}
}
