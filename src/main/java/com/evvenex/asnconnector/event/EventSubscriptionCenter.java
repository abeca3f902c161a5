/*
 * Routes subscriptions and events to one ClassEventSubscriptionCenter per listener type, kept in a
 * map keyed by Class. A one-permit semaphore guards the map through tryLock and unlock. Each
 * public method takes the lock, finds or creates the per-class center, and releases the lock only
 * if it was acquired. Every per-class center shares the one SerialExecutionQueue created here, so
 * their work goes through a single queue. fireEvent picks the center from the class of the list's
 * first element, and the whole list goes to that center's subscribers.
 */
package com.evvenex.asnconnector.event;

import com.evvenex.asnconnector.manager.objectwrapper.MutableWrapper;
import com.evvenex.asnconnector.util.SerialExecutionQueue;
import com.evvenex.asnconnector.util.UniversalAssert;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventSubscriptionCenter {
    @Nonnull static private Logger LOG = LoggerFactory.getLogger(EventSubscriptionCenter.class);
    @Nonnull private HashMap<Class, ClassEventSubscriptionCenter<?>> eventSubscriptions = new HashMap<>();
    @Nonnull private Semaphore lock = new Semaphore(1);
    @Nonnull private SerialExecutionQueue executionQueue;

    public EventSubscriptionCenter(@Nonnull  SerialExecutionQueue q) {
        // The passed queue supplies only a name. A new queue is created here and shared by every
        // center this instance makes.
        executionQueue = new SerialExecutionQueue(500, "Event Subscription "+ q.getQueueName());
    }

    /**
     * Waits up to 10 seconds for the single permit. On timeout, UniversalAssert.check(false) runs
     * and false is returned, and callers then go on without the lock.
     */
    public boolean tryLock() {
        long lockWaitTime = System.currentTimeMillis();
        try {
            if (!lock.tryAcquire(10, TimeUnit.SECONDS)) {
                UniversalAssert.check(false);
                return false;
            }
            return true;
        } catch (InterruptedException e) {
            throw new RuntimeException(e.getMessage(), e);
        } finally {
            // Waits longer than 500 ms are logged with the current stack trace, whether or not the
            // permit was obtained.
            lockWaitTime = System.currentTimeMillis() -lockWaitTime;
            if(lockWaitTime > 500) {
                String msg = new String("PerformanceTest - Lock wait "+lockWaitTime+" ms a lot of time on\n");
                for(StackTraceElement cur: Thread.currentThread().getStackTrace()) {
                    msg+="PerformanceTest -             "+cur.toString() + "\n";
                }
                LOG.warn(msg);
            }
        }
    }

    public void unlock() {
        lock.release();
    }

    public <T> void addSubscriber(final @Nonnull UUID id, final @Nonnull EventListener<T> listener) {
        // The lock covers only finding or creating the center; the subscription itself is queued
        // after the lock is released.
        boolean locked = tryLock();
            ClassEventSubscriptionCenter<?> centerList = eventSubscriptions.get(listener.getType());
            if(centerList == null) {
                centerList = new ClassEventSubscriptionCenter<>(executionQueue);
                eventSubscriptions.put(listener.getType(), centerList);
            }
        // Releases only a permit this call took, so a timed-out tryLock does not add an extra
        // permit to the semaphore.
        if (locked) {
            unlock();
        }
        ((ClassEventSubscriptionCenter<T>)centerList).addSubscriber(id, listener);
    }

    /**
     * Subscribes to one object with no filter, so the center groups it with other filterless
     * subscribers of an equal object.
     */
    public <T> void addSubscriber(final @Nonnull UUID id, final @Nonnull T obj, final @Nonnull EventListener<T> listener) {
        boolean locked = tryLock();
            ClassEventSubscriptionCenter<?> centerList = eventSubscriptions.get(listener.getType());
            if(centerList == null) {
                centerList = new ClassEventSubscriptionCenter<>(executionQueue);
                eventSubscriptions.put(listener.getType(), centerList);
            }
        if (locked) {
            unlock();
        }

        ((ClassEventSubscriptionCenter<T>) centerList).addSubscriberForObject(id, obj, listener, null);
    }

    /**
     * Subscribes to one object with a filter. Only subscribers passing the same filter instance
     * for an equal object share a list.
     */
    public <T> void addSubscriber(final @Nonnull UUID id, final @Nonnull T obj, final @Nonnull EventListener<T> listener, final @Nonnull EventFilter<T> filter) {
        boolean locked = tryLock();
            ClassEventSubscriptionCenter<?> centerList = eventSubscriptions.get(listener.getType());
            if(centerList == null) {
                centerList = new ClassEventSubscriptionCenter<>(executionQueue);
                eventSubscriptions.put(listener.getType(), centerList);
            }
        if (locked) {
            unlock();
        }

        ((ClassEventSubscriptionCenter<T>)centerList).addSubscriberForObject(id, obj, listener, filter);
    }

    public void removeSubscriber(final @Nonnull UUID id) {
        boolean locked = tryLock();
            // Removal is queued on every center, because the id's type is not known here. The lock
            // is held while the removals are enqueued.
            for(Map.Entry<Class, ClassEventSubscriptionCenter<?>> subListCurrent : eventSubscriptions.entrySet()) {
                ((ClassEventSubscriptionCenter) subListCurrent.getValue()).removeSubscriber(id);
            }
        if (locked) {
            unlock();
        }
    }

    public <T> void fireEvent(final @Nonnull Action action, final @Nonnull List<T> objectList) {
        boolean locked = tryLock();

        // An empty list or a null first element fires nothing.
        if(!objectList.isEmpty() && objectList.get(0) != null) {
            Class classToSearchFor = objectList.get(0).getClass();
            ClassEventSubscriptionCenter<?> foundCenterList = eventSubscriptions.get(classToSearchFor);
            // When a MutableWrapper subclass has no center of its own, the center of its direct
            // superclass is used. Example: if B extends A and A is a MutableWrapper with a center,
            // events for B objects reach A's subscribers.
            if(foundCenterList == null && MutableWrapper.class.isAssignableFrom(classToSearchFor)) {
                foundCenterList = eventSubscriptions.get(classToSearchFor.getSuperclass());
            }

            if(foundCenterList != null) {
                LOG.debug("Fire event with objects:{} and state:{}", objectList, action);
                ((ClassEventSubscriptionCenter<T>) foundCenterList).fireEvent(action, objectList);
            }
        }

        if (locked) {
            unlock();
        }
    }
}
