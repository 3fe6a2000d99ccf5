/*
 * Both conversions end in toSamples. It divides by the thread weight when that weight is positive
 * and rounds to a non-negative int. The GC conversion scales the number of samples already taken.
 * The profiling-time conversion divides processing time by one sampling interval.
 */
package pririvik.software.amazon.codeguruprofilerjavaagent;

import java.util.concurrent.TimeUnit;

/**
 * Turns a time into the number of samples that it would have drawn. The report multiplies every
 * count by the thread weight, so the counts here are divided by it.
 */
final class ProfilingCommandUtils {

    private ProfilingCommandUtils() {
    }

    /**
     * A collector busy for a share of the time between two polls would have been seen in that
     * share of the samples taken.
     */
    static int convertGCTimeToSamples(final GarbageCollectorMonitor.GCTimeSpent gcTimeSpent,
                                      final long numberOfTimesSampled, final double threadWeight) {
        if (gcTimeSpent.getElapsedMillis() <= 0) {
            return 0;
        }
        // Capped at 1, so collection time longer than the elapsed time cannot claim more than
        // every sample. For example, 200 ms of 1,000 ms with 50 samples and weight 1 gives 10
        // samples.
        final double share = Math.min(1.0, (double) gcTimeSpent.getTimeSpentMillis() / gcTimeSpent.getElapsedMillis());
        return toSamples(share * numberOfTimesSampled, threadWeight);
    }

    /**
     * One sample stands for one sampling interval, times the sample weight.
     */
    static int convertProfilingTimeToSamples(final long processingNanos, final int sampleWeight,
                                             final long samplingIntervalMillis, final double threadWeight) {
        if (samplingIntervalMillis <= 0) {
            return 0;
        }
        // For example, 2,500,000,000 ns with a 1,000 ms interval, sample weight 1 and thread
        // weight 2 gives 2.5 / 2 = 1.25, which rounds to 1.
        return toSamples((double) processingNanos / TimeUnit.MILLISECONDS.toNanos(samplingIntervalMillis) * sampleWeight,
            threadWeight);
    }

    private static int toSamples(final double samples, final double threadWeight) {
        // A zero or negative thread weight leaves the samples undivided.
        final double weighted = threadWeight > 0 ? samples / threadWeight : samples;
        // NaN and negative values give no samples.
        return (int) Math.max(0, Math.round(weighted));
    }
}
