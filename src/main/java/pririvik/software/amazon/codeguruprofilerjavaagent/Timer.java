package pririvik.software.amazon.codeguruprofilerjavaagent;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * The Timer class is used to help measure collection overhead and also helps bucket multiple
 * invocations of the same method into an average time.
 *
 */
class Timer {

    /**
     * Counter keys are the enum name plus this suffix, for example "flush_timings".
     */
    public static final String TIMINGS_SUFFIX = "_timings";
    private final Map<String, Counter> profilingTimes;

    /**
     * Every enum value gets a counter up front, so recordInvocationTime always finds a key and the
     * map's keys never change after construction.
     */
    Timer() {
        profilingTimes = new HashMap<>();
        for (ProfilingTimes method: ProfilingTimes.values()) {
            profilingTimes.put(method.name() + TIMINGS_SUFFIX, new Counter());
        }
    }

    Map<String, Counter> getProfilingTimes() {
        return profilingTimes;
    }

    /**
     * Zeroes counters in place; the keys stay.
     */
    void reset() {
        for (Counter counter : profilingTimes.values()) {
            counter.reset();
        }
    }

    <T> T time(Callable<T> task, ProfilingTimes method) {
        final long startTime = System.nanoTime();
        T result;
        try {
            result = task.call();
        } catch (Exception e) {
            // Checked exceptions are wrapped as unchecked, and a failed call records no time.
            throw new RuntimeException("Exception occurred during profiling: ", e);
        }
        final long endTime = System.nanoTime();
        recordInvocationTime(method, endTime - startTime);
        return result;
    }

    void time(Runnable task, ProfilingTimes method) {
        final long startTime = System.nanoTime();
        // If the task throws, the exception propagates and no time is recorded.
        task.run();
        final long endTime = System.nanoTime();
        recordInvocationTime(method, endTime - startTime);
    }

    private void recordInvocationTime(ProfilingTimes method, long timeTakenNanos) {
        // This approach is not entirely thread-safe, but is *sufficient* for getting some approximate
        // information on how much time the Profiler is spending agent time vs doing user work.
        final String methodName = method.name() + TIMINGS_SUFFIX;
        profilingTimes.get(methodName).count(timeTakenNanos);
    }

    public enum ProfilingTimes {
        runProfiler,
        flush,
        dumpAllStackTraces,
        aggregateThreadDumps,
        captureProfilerProcessing,
        captureGarbageCollection,
        submitProfilingData,
        runControl,
        // Agent control times
        startProfilingCommand,
        sendAutoEnrollCall,
        sendAgentConfigCall,
        applyProfilingConfiguration,
        resetAgentConfigSchedule,
        updateSamplingConfig
    }
}
