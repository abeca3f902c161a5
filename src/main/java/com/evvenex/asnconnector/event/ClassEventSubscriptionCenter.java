/*
 * Keeps the subscribers for one event type and delivers events to them. Every add, remove and fire
 * is wrapped in a RunnableWithInfo and pushed onto the given SerialExecutionQueue by execute, so
 * the lists are touched only inside queued tasks. A global subscriber receives each fired list
 * whole. A subscriber attached to one observed object through an ObjectToObserverList receives a
 * one-element list for each matching fired object, optionally gated by an EventFilter on CHANGED
 * events. Errors such as the size limit are thrown from the queued task, not from the public
 * method; only a failed enqueue reaches the caller.
 */
package com.evvenex.asnconnector.event;

import com.evvenex.asnconnector.AsnConnectorFramwork;
import com.evvenex.asnconnector.util.RunnableWithInfo;
import com.evvenex.asnconnector.util.SerialExecutionQueue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * All actions are executed on the SerialExecutionQueue given to the constructor.
 */
public class ClassEventSubscriptionCenter<T> {
    /**
     * Upper bound on a subscriber list; going past it is treated as a listener leak.
     */
    private static final int MAX_SIZE = 5000;
    static private Logger LOG = LoggerFactory.getLogger(ClassEventSubscriptionCenter.class);
    @Nonnull  private List<EventSubscriber<T>> subscriberList = new ArrayList<>();
    @Nonnull  private List<ObjectToObserverList> objectToSubscriberList = new ArrayList<>();
    @Nonnull  private SerialExecutionQueue executionQueue;

    public ClassEventSubscriptionCenter(@Nonnull SerialExecutionQueue q) {
        executionQueue = q;
    }

    public void addSubscriber(final @Nonnull UUID id, @Nonnull final EventListener<T> listener) {
        execute(new RunnableWithInfo(new Runnable() {
            @Override
            public void run() {
                // The size is checked before adding, so the list can reach MAX_SIZE + 1 (5001)
                // entries, and the throw comes on the next attempt.
                if (subscriberList.size() > MAX_SIZE) {
                    String message = "List limit " + subscriberList.size() + " exceeded, perhaps you leak them. Listener:" + listener.getClass() + " queueName:" + executionQueue.getQueueName();
                    LOG.error(message);
                    throw new RuntimeException(message);
                }
                subscriberList.add(new EventSubscriber<>(id, listener));
            }
        }));
    }


    public void addSubscriberForObject(final @Nonnull UUID id, final @Nonnull T obj, final @Nonnull EventListener<T> listener, @Nullable final EventFilter<T> filter) {
        execute(new RunnableWithInfo(new Runnable() {
            @Override
            public void run() {
                ObjectToObserverList foundList = null;
                // Without a break, the last matching list wins. A match needs the same filter
                // instance and an equal observed object.
                for(ObjectToObserverList curList: objectToSubscriberList) {
                    if(curList.handlesObjectForComparator(obj, filter)) {
                        foundList = curList;
                    }
                }

                if(foundList == null) {
                    foundList = new ObjectToObserverList(obj, filter);
                    objectToSubscriberList.add(foundList);
                }

                foundList.add(new EventSubscriber<>(id, listener));
                // The size is checked after adding, so the subscriber that crossed the limit stays
                // registered even though the task then throws.
                if (foundList.subscriberList.size() > MAX_SIZE) {
                    LOG.error("List limit exceeded {}", foundList);
                    throw new RuntimeException("List limit "+MAX_SIZE+" exceeded, perhaps you leak them "+ listener.getType());
                }
            }
        }));
    }

    public void removeSubscriber(final @Nonnull UUID id) {
        execute(new RunnableWithInfo(() -> {
            // Only the first global subscriber with this id is removed, and its onRemove runs
            // before the removal. The break stops the iteration over the list that was just
            // modified.
            for(EventSubscriber curSubscriber: subscriberList) {
                if (curSubscriber.getId().equals(id)) {
                    curSubscriber.getListener().onRemove();
                    subscriberList.remove(curSubscriber);
                    break;
                }
            }

            //remove if list is empty
            List<ObjectToObserverList> removeList = new ArrayList<>();
            // The id is also removed from every per-object list. Emptied lists are gathered first
            // and dropped afterwards, so objectToSubscriberList is not changed while it is being
            // iterated.
            for(ObjectToObserverList curListener :objectToSubscriberList) {
                curListener.remove(id);
                if(curListener.subscriberList.size() == 0) {
                    removeList.add(curListener);
                }
            }
            objectToSubscriberList.removeAll(removeList);
        }));
    }

    public void fireEvent(final @Nonnull Action action, final @Nonnull List<T> objectList) {
        execute(new RunnableWithInfo(() -> {
            // Global subscribers are notified first, once, with the whole list.
            for(EventSubscriber<T> curSubscriber: subscriberList) {
                curSubscriber.getListener().onEvent(action, objectList);
            }

            //sub lists
            for(T curObject : objectList) {
                for(ObjectToObserverList curList: objectToSubscriberList) {
                    // Each fired object is checked against every per-object list, so an object
                    // matching several lists notifies each of them.
                    if(AsnConnectorFramwork.areEqual(curList.observedObject, curObject)) {
                        // Example: a list observing v1 with a filter gets CHANGED for v2, and
                        // hasChanged(v1, v2) is false. No listener is called, but v2 becomes the
                        // observed object, so the next CHANGED is compared against v2.
                        if(action == Action.CHANGED && curList.filter != null && !curList.filter.hasChanged(curList.observedObject, curObject))  {
                            curList.observedObject = curObject;
                            LOG.debug("Swallowing event, {} filter forbid for:{} and {}", curList.filter, curList.observedObject, curObject);
                        } else {
                            // Non-CHANGED actions and lists without a filter always notify, after
                            // the stored object is refreshed to the fired one.
                            curList.observedObject = curObject;
                            for(EventSubscriber<T> curSubscriber: curList.subscriberList) {
                                curSubscriber.getListener().onEvent(action, Collections.singletonList(curObject));
                            }
                        }
                    }
                }
            }
        }));
    }


    /**
     * Groups the subscribers that watch one object under one optional filter. observedObject is
     * replaced on each matching event, so it holds the latest fired version.
     */
    private class ObjectToObserverList {
        @Nonnull private List<EventSubscriber<T>> subscriberList = new ArrayList<>();
        @Nonnull private T observedObject;
        @Nullable private EventFilter<T> filter;
        ObjectToObserverList(@Nonnull T observedObject, @Nullable EventFilter<T> filter) {
            this.observedObject = observedObject;
            this.filter = filter;
        }

        void add(EventSubscriber<T> subscriber) {
            subscriberList.add(subscriber);
        }

        void remove(UUID id) {
            for(EventSubscriber<T> curSubscriber: subscriberList) {
                if(curSubscriber.getId().equals(id)) {
                    curSubscriber.getListener().onRemove();
                    subscriberList.remove(curSubscriber);
                    break;
                }
            }
        }

        boolean handlesObjectForComparator(@Nonnull T obj, @Nullable EventFilter<T> filter) {
            // Filters match only when they are the same instance, two nulls included. The object
            // must then be equal to the stored one.
            if(filter == null && this.filter == null || this.filter == filter) {
                if(observedObject.equals(obj)) {
                    return true;
                }
            }

            return false;
        }
    }


    private  void execute(@Nonnull  RunnableWithInfo runnable) {
        try {
            // Waits up to 10 seconds for room in the queue. If it still fails, the caller gets an
            // exception carrying the queue size, its close state and its locker info.
            if(!executionQueue.offer(runnable, 10000, TimeUnit.MILLISECONDS)) {
                throw new RuntimeException("Can not add to EventSubscription queue. Size:"+executionQueue.size()+" Closed:"+executionQueue.isCloseRequested()+" LockerInfo:"+executionQueue.getLockerInfo());
            }
        } catch (InterruptedException e) {
            // An interrupt while waiting is rethrown as a RuntimeException, so the caller learns
            // the task was not queued.
            LOG.warn("Task could not be added since the thread got interrupted!The application handling this thread seems to be dead and collected");
            throw new RuntimeException("Can not add to EventSubsciption queue. Size: "+executionQueue.size()+". "+ e.getMessage(), e);
        }
    }
}
