/*
 * Throttles incoming presence updates through the manager's execute method. Unless a timer is
 * already pending, the first batch ever and any batch at least 2000 ms after the previous one are
 * processed at once. Closer batches are cached, and a single timer task processes the whole cache
 * once 2000 ms have passed since the previous arrival. presenceUpdateTimerTriggered marks a
 * pending timer, so later batches only join the cache.
 */
package com.evvenex.asnconnector.manager;

import com.evvenex.asn.AsnUpdatePresenceOperation;
import com.evvenex.asnconnector.event.Action;
import com.evvenex.asnconnector.event.EventListener;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimerTask;

class UpdatePresenceListener extends EventListener<AsnUpdatePresenceOperation> {
    final  ContactManager manager;

    UpdatePresenceListener(ContactManager manager, Class clazz) {
        super(clazz);
        this.manager = manager;
    }

    @Override
    public void onEvent(Action action, List<AsnUpdatePresenceOperation> events) {
        manager.execute(() -> {
            // 2001 is the default when no earlier update was recorded, so the first batch is not
            // throttled.
            long presenceUpdateTimerTriggerIn = 2001L;

            String logMessage = "AsnUpdatePresence for '" + events.size() + "' contacts.";

            Date now = new Date();
            if (manager.lastPresenceUpdateDate != null) {
                presenceUpdateTimerTriggerIn = now.getTime() - manager.lastPresenceUpdateDate.getTime();
                logMessage += " Last update received " + presenceUpdateTimerTriggerIn + "ms ago.";
            }
            // This is updated for every batch, including cached ones, so the gap is measured
            // between arrivals, not since the last processing.
            manager.lastPresenceUpdateDate = now;

            if (manager.revision.getRevisionNumber() < 0) {
                manager.setRevisionOfRuntimeData(0);
            }

            if (manager.presenceUpdateTimerTriggered) {
                ContactManager.LOG.debug(logMessage + " This is too frequent / Server Nock-Out Protection is active. Updates is already triggered.");

                manager.cachedPresenceUpdatesToBeProcessed.addAll(events);
            } else if (presenceUpdateTimerTriggerIn < 2000L) {
                /*
                  Updates arrive too frequently: cache them and process them later with a timer
                 */
                ContactManager.LOG.debug(logMessage + " This is too frequent / Server Nock-Out Protection is active.");

                manager.cachedPresenceUpdatesToBeProcessed.addAll(events);

                manager.presenceUpdateTimerTriggered = true;

                TimerTask timerTask = new TimerTask() {
                    @Override
                    public void run() {
                        manager.execute(() -> {
                            manager.presenceUpdateTimerTriggered = false;

                            // The cache is copied before being replaced, so processing works on a
                            // fixed snapshot.
                            List<AsnUpdatePresenceOperation> cachedUpdates = new ArrayList<>(manager.cachedPresenceUpdatesToBeProcessed);
                            manager.cachedPresenceUpdatesToBeProcessed = new ArrayList<>(); // Clear current cache to allow caching while processing

                            manager.processAsnUpdatePresence(cachedUpdates);
                        });
                    }
                };

                // The delay is the remainder of the 2000 ms window: a batch arriving 500 ms after
                // the previous one schedules processing 1500 ms later.
                manager.presenceUpdateTimer.schedule(timerTask, 2000L - presenceUpdateTimerTriggerIn);
            } else {
                ContactManager.LOG.debug(logMessage + " Processing now");

                manager.processAsnUpdatePresence(events);
            }
        });
    }
}
