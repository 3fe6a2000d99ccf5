package pririvik.software.amazon.codeguruprofilerjavaagent;

import java.util.concurrent.CompletableFuture;

/**
 * Implemented by ProfilingCommand. Profiler schedules one on start, stops it on stop, and answers
 * isRunning and isProfiling from its status flags.
 */
interface ProfilingCommands extends Runnable {

    void scheduleProfiling();

    void stopProfiling();

    CompletableFuture<Void> asyncStopProfiling();

    boolean isProfilingScheduled();

    boolean isProfiling();

    boolean isProfileReportingInProgress();

    boolean isAgentConfigurationRefreshInProgress();

    void startSampling();
}
