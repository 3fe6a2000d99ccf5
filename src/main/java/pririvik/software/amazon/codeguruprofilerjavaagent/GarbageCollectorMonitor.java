/*
 * Measures garbage collection between polls. Each poll reads every collector's cumulative
 * collection time and remembers it by collector name. It also records the moment of the poll, so
 * the next poll can report each collector's growth alongside the wall time that passed. The
 * constructor makes a first poll so that later polls have a baseline. The map and the timestamp
 * are plain fields with no locking.
 */
package pririvik.software.amazon.codeguruprofilerjavaagent;

import pririvik.software.amazon.codeguruprofilerjavaagent.profile.metadata.ErrorsMetadata;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reports, per garbage collector, the collection time spent since the previous poll.
 */
class GarbageCollectorMonitor {

    private static final Logger LOG = Logger.getLogger(GarbageCollectorMonitor.class.getName());

    private final ErrorsMetadata errorsMetadata;
    /**
     * Cumulative collection time in milliseconds, per collector name, as of the last poll.
     */
    private final Map<String, Long> lastCollectionTimes = new HashMap<>();
    private long lastPollNanos;

    GarbageCollectorMonitor(final ErrorsMetadata errorsMetadata) {
        this.errorsMetadata = errorsMetadata;
        // The priming poll reports nothing, because no collector has a previous time yet; its
        // elapsed time, measured from zero, is discarded.
        pollAndReportDiff();
    }

    List<GCTimeSpent> pollAndReportDiff() {
        final long now = System.nanoTime();
        final long elapsedMillis = TimeUnit.NANOSECONDS.toMillis(now - lastPollNanos);
        lastPollNanos = now;
        final List<GCTimeSpent> timesSpent = new ArrayList<>();
        try {
            for (final GarbageCollectorMXBean gc : ManagementFactory.getGarbageCollectorMXBeans()) {
                final long collectionTime = gc.getCollectionTime();
                // A collector that cannot report its time gives -1; it is skipped and never
                // stored.
                if (collectionTime < 0) {
                    continue;
                }
                final Long previous = lastCollectionTimes.put(gc.getName(), collectionTime);
                // Only collectors that have run since the last poll are reported. For example, 120
                // ms before and 150 ms now, with 1,000 ms elapsed, gives a GCTimeSpent of 30 ms
                // out of 1,000 ms. A collector seen for the first time is only recorded.
                if (previous != null && collectionTime > previous) {
                    timesSpent.add(new GCTimeSpent(gc.getName(), collectionTime - previous, elapsedMillis));
                }
            }
        } catch (Exception e) {
            // Collectors handled before the failure keep their new times and reported entries, so
            // a partial list is returned.
            errorsMetadata.recordGc(LOG, Level.INFO, "Could not read the garbage collection times", e);
        }
        return timesSpent;
    }

    static class GCTimeSpent {
        private final String label;
        private final long timeSpentMillis;
        private final long elapsedMillis;

        GCTimeSpent(final String label, final long timeSpentMillis, final long elapsedMillis) {
            this.label = label;
            this.timeSpentMillis = timeSpentMillis;
            this.elapsedMillis = elapsedMillis;
        }

        String getLabel() {
            return label;
        }

        /**
         * Collection time within the elapsed time between two polls.
         */
        long getTimeSpentMillis() {
            return timeSpentMillis;
        }

        long getElapsedMillis() {
            return elapsedMillis;
        }
    }
}
